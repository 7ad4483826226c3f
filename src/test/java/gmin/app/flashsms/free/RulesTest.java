/*
 * Checks the rules behind alerts: DayPeriodDao.isNowInPeriod against the defaults written by
 * initTables(""), and black- and white-list matching of incoming numbers. Device installs a
 * contact with id 8 before each test. The default time zone is saved when the instance is created
 * and put back after each test.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** The rules under the alerts: quiet periods, black and white list matching. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;
    private DatabaseHelper db;
    /**
     * Captured before any test runs, so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new ConfigStore(app).initTables("");
        db = new DatabaseHelper(app);
        Device.install();
        Device.addContact(8, "Bob", "+442079460018");
    }

    @After
    public void tearDown() {
        db.close();
        TimeZone.setDefault(zone);
    }

    /**
     * Sets the device clock to the given weekday and time, then asks whether that moment falls in
     * a quiet period.
     */
    private boolean inPeriodAt(int day, int hour, int minute) {
        Device.setLocalTime(day, hour, minute);
        return DayPeriodDao.isNowInPeriod(app);
    }

    @Test
    public void quietPeriodIncludesBothEdgesOfEnabledDaysOnly() {
        // weekdays: 7:30 to 22:15; Saturday is disabled by default
        assertFalse(inPeriodAt(Calendar.MONDAY, 7, 29));
        // Both edges count as inside: 7:30 and 22:15 are in, while 7:29 and 22:16 are out.
        assertTrue(inPeriodAt(Calendar.MONDAY, 7, 30));
        assertTrue(inPeriodAt(Calendar.MONDAY, 22, 15));
        assertFalse(inPeriodAt(Calendar.MONDAY, 22, 16));
        assertFalse(inPeriodAt(Calendar.SATURDAY, 12, 0));
        ContentValues off = new ContentValues();
        off.put(app.getString(R.string.tc_dp_day_enabled), 0);
        // Once Monday is disabled, even midday is outside any period.
        DayPeriodDao.updateByDay(Calendar.MONDAY, off, app, db);
        assertFalse(inPeriodAt(Calendar.MONDAY, 12, 0));
    }

    @Test
    public void blackListMatchesTypedNumbersAndContactsOnMinimumMatch() {
        BlackListDao.insert(Device.listEntry(app, -1, "+12025550123"), app, db);
        // The stored "+12025550123" matches "2025550123" without the country code but not a number
        // one digit off; the contact's number only matches after contact id 8 is listed with an
        // empty number.
        assertTrue(BlackListDao.isNumberBlocked(app, "2025550123"));
        assertFalse(BlackListDao.isNumberBlocked(app, "2025550124"));
        assertFalse(BlackListDao.isNumberBlocked(app, "02079460018"));
        BlackListDao.insert(Device.listEntry(app, 8, ""), app, db);
        assertTrue(BlackListDao.isNumberBlocked(app, "02079460018"));
    }

    @Test
    public void whiteListMatchesTypedNumbersAndContactsOnMinimumMatch() {
        // This mirrors the black list: a number stored without "+1" matches an incoming number
        // that has it.
        WhiteList.insertEntry(Device.listEntry(app, -1, "2025550123"), app, db);
        assertTrue(WhiteList.isNumberListed(app, "+12025550123"));
        assertFalse(WhiteList.isNumberListed(app, "+12025550124"));
        assertFalse(WhiteList.isNumberListed(app, "+442079460018"));
        WhiteList.insertEntry(Device.listEntry(app, 8, ""), app, db);
        assertTrue(WhiteList.isNumberListed(app, "02079460018"));
    }
}
