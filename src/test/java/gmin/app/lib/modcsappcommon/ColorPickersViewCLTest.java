package gmin.app.lib.modcsappcommon;

import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 20: the colour picker takes a selection and follows a drag on the hue bar. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickersViewCLTest {
    @Test
    public void dragOnHueBarChangesSelection() {
        ColorPickersViewCL picker = new ColorPickersViewCL(RuntimeEnvironment.getApplication());
        picker.layout(0, 0, 400, 600);
        picker.draw(new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
        picker.setSelection(picker.getCurrentSelection());
        ContentValues before = picker.getCurrentSelection();

        // portrait layout: the hue bar is the lowest of the three bars
        float y = 560, x = 300;
        long now = SystemClock.uptimeMillis();
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
        picker.dispatchTouchEvent(move);

        assertNotEquals(before.getAsInteger("h"), picker.getCurrentSelection().getAsInteger("h"));
    }
}
