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

/** The colour picker takes a selection and follows a drag on its bars. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickersViewCLTest {
    private ColorPickersViewCL picker() {
        ColorPickersViewCL picker = new ColorPickersViewCL(RuntimeEnvironment.getApplication());
        // Gives the view its 400 by 600 size; without it the view would still be 0 by 0 when
        // drawn.
        picker.layout(0, 0, 400, 600);
        picker.draw(new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
        return picker;
    }

    /** A drag to the view's point (x, y); the view stands at (50, 200) on the screen, as in a dialog. */
    private static void drag(ColorPickersViewCL picker, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Built at the screen point (x + 50, y + 200) and then shifted back, so getX and getY give
        // (x, y) while getRawX and getRawY keep the screen point.
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 50, y + 200, 0);
        move.offsetLocation(-50, -200);
        picker.dispatchTouchEvent(move);
    }

    @Test
    public void dragOnHueBarChangesSelection() {
        ColorPickersViewCL picker = picker();
        picker.setSelection(picker.getCurrentSelection());
        ContentValues before = picker.getCurrentSelection();

        drag(picker, 300, 560); // portrait layout: the hue bar is the lowest of the three bars
        assertNotEquals(before.getAsInteger("h"), picker.getCurrentSelection().getAsInteger("h"));
    }

    @Test
    public void hueDragThatShortensTheSaturationRangeKeepsASaturation() {
        ColorPickersViewCL picker = picker();
        drag(picker, 77, 560); // a hue range of 87 saturations
        drag(picker, 389, 460); // the last saturation
        // There is no assertion, so the test passes as long as this drag throws nothing.
        drag(picker, 78, 560); // a hue range of 86: the selection moves to its last saturation
    }
}
