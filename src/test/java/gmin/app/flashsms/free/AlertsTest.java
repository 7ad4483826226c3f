/*
 * Drives the app's SMS receiver and its call-state listener under Robolectric, then checks what
 * each event leaves behind: posted notifications, whether ReminderService started and with which
 * alert type, the ringer mode, endCall requests, and whether the SMS reached a later receiver.
 * setUp grants permissions, creates the config tables, turns runState on, adds one phone-book
 * contact, pins the local time to Saturday noon and registers a priority-0 receiver. Each test
 * changes one setting or list, delivers an SMS or a sequence of call states, and reads the
 * results.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import gmin.app.flashsms.free.rmd.ReminderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

/** Incoming SMS, missed and blocked calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlertsTest.EndCallShadow.class)
public class AlertsTest {
    /**
     * OTHER is in no phone-book row; CONTACT is the number of contact 5 added in setUp.
     */
    private static final String OTHER = "+12025550123";
    private static final String CONTACT = "+12025550177";
    private Application app;
    private DatabaseHelper db;
    private AudioManager audio;
    /**
     * Captured before setUp runs, because Device.setLocalTime replaces the JVM default time zone
     * and tearDown must put this one back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set only by the priority-0 receiver, so it stays false when a receiver earlier in the
     * ordered broadcast aborts it.
     */
    private boolean passedOn;

    /**
     * Makes endCall count instead of acting on a call; the counter is static and reset in setUp so
     * counts never carry over between tests.
     */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        static int endCalls;

        @Implementation
        @Override
        public boolean endCall() {
            endCalls++;
            return true;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionHelper.permissions);
        // The config tables must exist before the helper opens the database and before setConfig
        // writes to them.
        new ConfigStore(app).initTables("");
        db = new DatabaseHelper(app);
        setConfig(R.string.appCfg_runState, 1);
        Device.install();
        Device.addContact(5, "Ann", CONTACT);
        Device.setLocalTime(Calendar.SATURDAY, 12, 0); // Saturday has no quiet period by default
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        EndCallShadow.endCalls = 0;
        // At priority 0 this receiver comes after any higher-priority receiver of the ordered
        // broadcast, so it only sees an SMS none of them aborted.
        IntentFilter lowPriority = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        lowPriority.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn = true;
            }
        }, lowPriority);
    }

    @After
    public void tearDown() {
        db.close();
        TimeZone.setDefault(zone);
    }

    private void setConfig(int key, int value) {
        new ConfigStore(app).setConfigValue(app, app.getString(key), "" + value);
    }

    /**
     * Delivers one SMS as the platform does, with a single PDU under pdus and the 3gpp format, as
     * an ordered broadcast so it can be aborted; passedOn is cleared first and the looper is idled
     * so every receiver has run before the caller asserts.
     */
    private void receiveSms(String from) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { Device.smsPdu(from) });
        intent.putExtra("format", "3gpp");
        passedOn = false;
        app.sendOrderedBroadcast(intent, null);
        ShadowLooper.idleMainLooper();
    }

    /** The alert type the reminder service was started with, or -1 if it was not started. */
    private int startedAlert() {
        // Each call takes the next recorded start, so a second call after a single start returns
        // null.
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null)
            return -1;
        assertEquals(ReminderService.class.getName(), service.getComponent().getClassName());
        assertEquals("AT", service.getAction());
        return service.getIntExtra("mdms", -1);
    }

    private int notifications() {
        // Counts every notification posted so far in the test, not just the last event's.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void smsFromOtherNumberFollowsOtherSettings() {
        // With this setting at 3, an SMS from OTHER posts one notification, starts the service
        // with alert type 2 and still reaches the low-priority receiver.
        setConfig(R.string.appCfg_alertOn4OtherTns, 3);
        receiveSms(OTHER);
        assertEquals(1, notifications());
        assertEquals(2, startedAlert());
        assertTrue(passedOn);

        setConfig(R.string.appCfg_alertOn4OtherTns, 1);
        receiveSms(OTHER);
        assertEquals(-1, startedAlert());
    }

    @Test
    public void smsFromSelectedContactFollowsSelectedSettings() {
        ContentValues selected = new ContentValues();
        selected.put(app.getString(R.string.tc_phonebookID), 5);
        SelectedContacts.insertEntry(selected, app, db);
        // The sender lacks the +1 of the stored +12025550177 yet still matches contact 5, now a
        // selected contact, and gets alert type 3.
        receiveSms("2025550177");
        assertEquals(3, startedAlert());
    }

    @Test
    public void smsFromBlackListedNumberIsSilencedAndAborted() {
        setConfig(R.string.appCfg_alertOn4OtherTns, 3);
        // Blocked as a typed number: phone-book id -1 plus OTHER.
        BlackListDao.insert(Device.listEntry(app, -1, OTHER), app, db);
        receiveSms(OTHER);
        assertFalse(passedOn);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(-1, startedAlert());
        assertEquals(0, notifications());
    }

    @Test
    public void quietPeriodSilencesAllButWhiteListed() {
        setConfig(R.string.appCfg_alertOn4OtherTns, 3);
        // Monday noon falls inside a quiet period, so the SMS that alerted on Saturday is now
        // silenced.
        Device.setLocalTime(Calendar.MONDAY, 12, 0);
        receiveSms(OTHER);
        assertEquals(-1, startedAlert());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // White-listing contact 5 by phone-book id alone lets CONTACT alert during the quiet
        // period, with type 2 as OTHER got at this setting on Saturday.
        WhiteList.insertEntry(Device.listEntry(app, 5, ""), app, db);
        receiveSms(CONTACT);
        assertEquals(2, startedAlert());
    }

    @Test
    public void nothingHappensWhenAlertsAreOff() {
        setConfig(R.string.appCfg_alertOn4OtherTns, 3);
        setConfig(R.string.appCfg_runState, 0);
        receiveSms(OTHER);
        assertEquals(-1, startedAlert());
        assertEquals(0, notifications());
    }

    /** The listener the main screen registered with the telephony manager. */
    private PhoneStateListener callListener() {
        // Cleared so starting the activity registers a listener for this test rather than keeping
        // one stored earlier; the shadow TelephonyManager then returns the last listener
        // registered.
        ReflectionHelpers.setStaticField(AppConfigActivity.class, "callStateListener", null);
        Robolectric.buildActivity(AppConfigActivity.class).setup();
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
    }

    @Test
    public void blackListedCallIsEndedAndRingerComesBack() {
        // Blocks contact 5 by phone-book id with no number, so the caller must be matched through
        // the phone book.
        BlackListDao.insert(Device.listEntry(app, 5, ""), app, db);
        PhoneStateListener listener = callListener();
        // A blocked ringing call is ended once and silences the ringer; going idle restores the
        // normal ringer and starts no missed-call alert.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, CONTACT);
        assertEquals(1, EndCallShadow.endCalls);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(-1, startedAlert());
    }

    @Test
    public void missedCallAlertsAndAnsweredCallDoesNot() {
        PhoneStateListener listener = callListener();
        // Ringing, then off-hook, then idle is an answered call and raises no alert.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, OTHER);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, OTHER);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(-1, startedAlert());

        // Ringing straight to idle is a missed call: not ended, one notification, and exactly one
        // service start with type 2, so the queue is then empty.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, OTHER);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(0, EndCallShadow.endCalls);
        assertEquals(1, notifications());
        assertEquals(2, startedAlert());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
