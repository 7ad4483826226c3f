/*
 * Starts the app from the launcher activity that the manifest declares and answers its permission
 * request. It then checks what start-up leaves behind: stored config values, a day-period row for
 * each weekday, a CallStateListener on the TelephonyManager, and whether the activity finishes.
 * launch is public and static, so other tests can start the app the same way.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

/** The app starts the way a launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Cleared so the start registers a new listener, which the first test looks for.
        ReflectionHelpers.setStaticField(AppConfigActivity.class, "callStateListener", null);
    }

    /** Starts the launcher activity resolved from the manifest. */
    public static Activity launch(Context context) throws Exception {
        // setPackage limits resolution to this app, so the result is its own launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        assertNotNull("launcher activity", info);
        // Makes the intent explicit and builds the activity with it, so the activity receives the
        // action and category a launcher sends.
        main.setClassName(context, info.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    }

    private static int[] results(String[] permissions, int result) {
        // One equal result per requested permission, since the callback pairs the two arrays by
        // index.
        int[] r = new int[permissions.length];
        java.util.Arrays.fill(r, result);
        return r;
    }

    @Test
    public void grantedPermissionsCreateTablesAndListenToCalls() throws Exception {
        Activity activity = launch(context);
        // Answering exactly the permissions the activity asked for keeps the test in step with
        // whatever it requests.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(3892, asked, results(asked, PackageManager.PERMISSION_GRANTED));

        // Both values are stored as strings: runState 0 and an alert period of 15000 ms.
        assertEquals("0", ConfigStore.getConfigValue(context, context.getString(R.string.appCfg_runState)));
        assertEquals("15000", ConfigStore.getConfigValue(context, context.getString(R.string.appCfg_alertPeriodMs)));
        DatabaseHelper db = new DatabaseHelper(context);
        // Calendar.SUNDAY to SATURDAY runs 1 to 7, so all seven days need a row.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
            assertNotNull("day " + day, DayPeriodDao.findByDay(day, context, db));
        db.close();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        assertTrue(shadowOf(tm).getListener() instanceof CallStateListener);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storageRefusedByNewAndroidStillStarts() throws Exception {
        Activity activity = launch(context);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = results(asked, PackageManager.PERMISSION_GRANTED);
        // indexOf gives -1 when storage write was not requested, and the array write would then
        // throw, so the test also requires that request.
        results[java.util.Arrays.asList(asked).indexOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(3892, asked, results);

        // Four seconds of delayed main-looper work run before the activity is checked to still be
        // running with runState written.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        assertEquals("0", ConfigStore.getConfigValue(context, context.getString(R.string.appCfg_runState)));
    }

    @Test
    public void refusedPermissionShowsMessageAndFinishes() throws Exception {
        Activity activity = launch(context);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(3892, asked, results(asked, PackageManager.PERMISSION_DENIED));

        // The activity does not finish at once, only after four seconds of delayed work, and
        // runState is never written.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(null, ConfigStore.getConfigValue(context, context.getString(R.string.appCfg_runState)));
    }
}
