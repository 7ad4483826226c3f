/*
 * Walks through the quiet-period screens as a user would: the day list, the screen for one day,
 * and the time picker. Robolectric does not chain activities, so each screen is built by hand from
 * the intent the previous screen asked to start. The picker's result code and intent are then fed
 * back to the day screen, and the DayPeriodDao rows and views are checked after each step.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** Quiet periods as a user sets them. */
@RunWith(RobolectricTestRunner.class)
public class QuietPeriodsTest {
    /**
     * Clicks every child of the column whose text equals the given text; each child must be a
     * TextView or the cast throws.
     */
    private static void clickText(Activity screen, int column, String text) {
        ViewGroup buttons = screen.findViewById(column);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(text))
                buttons.getChildAt(i).performClick();
    }

    @Test
    public void daysAreShownCheckedAndTimesPicked() {
        Application app = RuntimeEnvironment.getApplication();
        // initTables("") writes the default rows, with Monday enabled and Saturday disabled.
        new ConfigStore(app).initTables("");
        DatabaseHelper db = new DatabaseHelper(app);
        Activity days = Robolectric.buildActivity(SetDailyPeriodsAct.class).setup().get();
        assertTrue(((CheckBox) days.findViewById(R.id.mon_cb)).isChecked());
        assertFalse(((CheckBox) days.findViewById(R.id.sat_cb)).isChecked());

        days.findViewById(R.id.fri_cb).performClick();
        String enabled = app.getString(R.string.tc_dp_day_enabled);
        // Clicking the Friday box writes enabled = 0 to Friday's row at once, without any save
        // step.
        assertEquals(0, DayPeriodDao.findByDay(Calendar.FRIDAY, app, db).getAsInteger(enabled).intValue());

        days.findViewById(R.id.mon_bar_ll).performClick();
        ShadowActivity.IntentForResult dayRequest = shadowOf(days).getNextStartedActivityForResult();
        // The day screen is asked for with extra "d" set to Calendar.MONDAY.
        assertEquals(Calendar.MONDAY, dayRequest.intent.getIntExtra("d", -1));
        Activity day = Robolectric.buildActivity(SetDayPeriodAct.class, dayRequest.intent).setup().get();

        day.findViewById(R.id.from_btn).performClick();
        ShadowActivity.IntentForResult timeRequest = shadowOf(day).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(TimePickerDlgAct.class, timeRequest.intent).setup().get();
        clickText(picker, R.id.hr_ll, "9");
        clickText(picker, R.id.mins_ll, "45");
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        assertTrue(picker.isFinishing());
        // Handing the picker's result back to the day screen is what writes 9:45 as Monday's start
        // time.
        shadowOf(day).receiveResult(timeRequest.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ContentValues monday = DayPeriodDao.findByDay(Calendar.MONDAY, app, db);
        assertEquals(9, monday.getAsInteger(app.getString(R.string.tc_dp_from_hour24)).intValue());
        assertEquals(45, monday.getAsInteger(app.getString(R.string.tc_dp_from_mins)).intValue());
        // The end hour keeps its default of 22; only the start time was picked.
        assertEquals(22, monday.getAsInteger(app.getString(R.string.tc_dp_to_hour24)).intValue());
        assertEquals("9:45", ((Button) day.findViewById(R.id.from_btn)).getText().toString());
        // The first child of the day bar is redrawn with the new start hour, 9.
        assertEquals(9, ((DayPeriodView) ((ViewGroup) day.findViewById(R.id.day_bar_ll)).getChildAt(0)).startHour);
        db.close();
    }
}
