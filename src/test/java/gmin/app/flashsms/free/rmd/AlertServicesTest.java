/*
 * Covers ReminderService's "AT" action, the flash and audio services it starts, the alert
 * notification, and ReminderAlertAct. setUp turns the run state on, sets the alert period to 60000
 * ms, reports a camera flash, and resets ReminderService's static alert state so tests do not see
 * each other's alerts. The services and the tests share the boolean "alen" in the package-named
 * preferences: the workers run while it is true and end once it is cleared, and the tests then
 * wait on each service's worker thread.
 */
package gmin.app.flashsms.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import gmin.app.flashsms.free.AppConfigActivity;
import gmin.app.flashsms.free.ConfigStore;
import gmin.app.flashsms.free.NotificationHelper;
import gmin.app.flashsms.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Flash and sound until stopped. */
@RunWith(RobolectricTestRunner.class)
public class AlertServicesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new ConfigStore(app).initTables("");
        setConfig(R.string.appCfg_runState, "1");
        setConfig(R.string.appCfg_alertPeriodMs, "60000");
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Static state outlives a single test, so it is cleared before each one.
        ReminderService.resetAlertState();
    }

    private void setConfig(int key, String value) {
        new ConfigStore(app).setConfigValue(app, app.getString(key), value);
    }

    /**
     * Runs the service synchronously with handleIntent, then drains the started-services queue,
     * which also leaves it empty for the next call. The assertions show mdms 3 starts both
     * services, 1 only the flash service and 2 only the audio service.
     */
    private List<String> alert(int mdms) {
        Intent intent = new Intent(app, ReminderService.class).setAction("AT").putExtra("mdms", mdms);
        Robolectric.buildIntentService(ReminderService.class, intent).create().handleIntent();
        List<String> started = new ArrayList<String>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            started.add(service.getComponent().getClassName());
        return started;
    }

    @Test
    public void reminderStartsFlashAndSound() {
        // With run state "1", two services start and "alen" is set; after a reset with run state
        // "0", none start and "alen" stays false.
        assertEquals(2, alert(3).size());
        assertTrue(prefs.getBoolean("alen", false));
        ReminderService.resetAlertState();
        setConfig(R.string.appCfg_runState, "0");
        prefs.edit().putBoolean("alen", false).commit();
        assertEquals(0, alert(3).size());
        assertFalse(prefs.getBoolean("alen", false));
    }

    /**
     * Polls up to 500 times every 10 ms, about 5 s, until the flag is set, then interrupts the
     * worker to wake it from any sleep and waits up to 5 s for it to end.
     */
    private static void waitFor(Thread worker, boolean[] until) throws InterruptedException {
        for (int i = 0; i < 500 && !until[0]; i++)
            Thread.sleep(10);
        worker.interrupt();
        worker.join(5000);
    }

    @Test
    public void flashServiceSwitchesTheTorch() throws Exception {
        // With no front camera feature and camera "0" added, torch mode on "0" is what the test
        // watches.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
        prefs.edit().putBoolean("alen", true).commit();
        AlarmFlashService service = Robolectric.buildService(AlarmFlashService.class).create().startCommand(0, 1).get();
        boolean[] switchedOn = { false };
        // Polls up to 2000 times every 2 ms, about 4 s, for the torch to come on.
        for (int i = 0; i < 2000 && !switchedOn[0]; i++) {
            Thread.sleep(2);
            switchedOn[0] = shadowOf(cameras).getTorchMode("0");
        }
        prefs.edit().putBoolean("alen", false).commit();
        // Gives the worker 300 ms to see the cleared flag and turn the torch off before it is
        // interrupted.
        Thread.sleep(300);
        waitFor(service.worker, switchedOn);
        assertTrue(switchedOn[0]);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(service.worker.isAlive());
    }

    @Test
    public void audioServicePlaysToneAtVolumeAndPutsVolumeBack() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        setConfig(R.string.appCfg_rmdToneUriStr, tone.toString());
        setConfig(R.string.appCfg_rmdVolume, "7");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 2; it must read 7 while the tone plays and go back to 2 when
        // playback completes.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        prefs.edit().putBoolean("alen", true).commit();

        final AlarmAudioService service = Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1).get();
        boolean[] playing = { false };
        for (int i = 0; i < 500 && !playing[0]; i++) {
            Thread.sleep(10);
            playing[0] = service.player != null && shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED;
        }
        prefs.edit().putBoolean("alen", false).commit();
        waitFor(service.worker, playing);
        assertTrue(playing[0]);
        assertEquals(DataSource.toDataSource(app, tone), shadowOf(service.player).getDataSource());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Firing the completion listener is what puts the earlier volume back.
        shadowOf(service.player).invokeCompletionListener();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private Notification alertNotification() {
        // Posts with id 123 and returns the notification the manager now holds under that id.
        NotificationHelper.showNotification(app, "Flash SMS", "text", R.drawable.ic_stbar_autosms_error, 123);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
    }

    @Test
    public void eachNotificationOpensWithItsOwnMessage() throws Exception {
        // A first notification with "first" is replaced under the same id by one with "text";
        // sending its content intent must carry "text", not the extras of the first.
        NotificationHelper.showNotification(app, "Flash SMS", "first", R.drawable.ic_stbar_autosms_error, 123);
        alertNotification().contentIntent.send();
        assertEquals("text", shadowOf(app).getNextStartedActivity().getStringExtra("bd"));
    }

    /** Checks that the alert is off and both of its services were stopped. */
    private void assertAlertStopped() {
        assertFalse(prefs.getBoolean("alen", true));
        List<String> stopped = new ArrayList<String>();
        for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null; )
            stopped.add(service.getComponent().getClassName());
        assertTrue(stopped.contains(AlarmAudioService.class.getName()));
        assertTrue(stopped.contains(AlarmFlashService.class.getName()));
    }

    @Test
    public void swipingNotificationAwayStopsTheAlert() throws Exception {
        assertEquals(2, alert(3).size());
        // The delete intent is what a swipe sends; idling lets its handling stop both services
        // before the checks.
        alertNotification().deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertAlertStopped();
        // After the stop, a new alert(1) starts just the flash service, so the earlier alert no
        // longer blocks new ones.
        assertEquals(Arrays.asList(AlarmFlashService.class.getName()), alert(1));
    }

    @Test
    public void alertScreenOkAndBackStopTheAlert() throws Exception {
        assertEquals(2, alert(3).size());
        alertNotification().contentIntent.send();
        // The content intent opens the main screen, which in turn starts ReminderAlertAct from the
        // notification's extras.
        Activity main = Robolectric.buildActivity(AppConfigActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Activity screen = Robolectric.buildActivity(ReminderAlertAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertAlertStopped();
        assertEquals(AlarmFlashService.class.getName(), alert(1).get(0));

        // A second alert screen, built without an intent, is closed with the back key instead of
        // OK.
        screen = Robolectric.buildActivity(ReminderAlertAct.class).setup().get();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        // After back, alert(2) starts only the audio service and nothing else is left queued.
        assertEquals(AlarmAudioService.class.getName(), alert(2).get(0));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
