/*
 * Runs once for each theme index from 0 to 6. Each run saves the index as "ati" in the "athp"
 * preferences, then opens every activity in the manifest. For each activity it checks that every
 * attribute in THEME_ATTRS resolves in its theme and that the screens in AD_SCREENS contain an
 * AdView.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/** Every activity of the manifest opens under each colour theme and resolves every theme attribute. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ThemedActivitiesTest {
    /**
     * Attributes every theme must define; a missing value in any theme fails with the activity
     * name and the attribute's index.
     */
    private static final int[] THEME_ATTRS = { R.attr.textWhiteColor, R.attr.textOrangeColor, R.attr.textColor_r1,
            R.attr.textColor_r3, R.attr.textColor_dp1, R.attr.textColor_dp2, R.attr.textColor_dp3,
            R.attr.timepickerItemOnTextColor, R.attr.timepickerItemOnBackground, R.attr.ic_black_list, R.attr.ic_white_list };
    /**
     * Only these screens must contain an AdView; other screens may have none.
     */
    private static final List<String> AD_SCREENS = Arrays.asList(SetDailyPeriodsAct.class.getName(),
            SetDayPeriodAct.class.getName(), PhoneContactsListAct.class.getName());

    @ParameterizedRobolectricTestRunner.Parameters(name = "theme {0}")
    public static Collection<Object[]> themes() {
        List<Object[]> themes = new ArrayList<Object[]>();
        // Seven themes, indexes 0 to 6; index 6 is the one the main screen's theme button saves.
        for (int i = 0; i < 7; i++)
            themes.add(new Object[] { i });
        return themes;
    }

    private final int theme;

    public ThemedActivitiesTest(int theme) {
        this.theme = theme;
    }

    @Test
    public void everyActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionHelper.permissions);
        // commit() writes synchronously, so the theme is stored before any activity is built.
        app.getSharedPreferences("athp", 0).edit().putInt("ati", theme).commit();
        new ConfigStore(app).initTables("");

        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // At least 11 entries must come back, so a short manifest read cannot pass with few
        // checks.
        assertTrue(activities.length >= 11);
        for (ActivityInfo info : activities) {
            // Every activity gets the same extras, so screens that read them when created find
            // values.
            Intent intent = new Intent().setClassName(app, info.name)
                    .putExtra("d", Calendar.MONDAY).putExtra("h", 8).putExtra("m", 0).putExtra("svi", R.id.from_btn);
            // asSubclass throws at once if a manifest entry is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            ShadowLooper.idleMainLooper();
            TypedArray values = activity.getTheme().obtainStyledAttributes(THEME_ATTRS);
            for (int i = 0; i < THEME_ATTRS.length; i++)
                assertTrue(info.name + " attr " + i, values.hasValue(i));
            values.recycle();
            View adView = activity.findViewById(R.id.adView);
            // Passes when the screen is not in the ad list, or when its adView is an AdView.
            assertTrue(info.name, !AD_SCREENS.contains(info.name) || adView instanceof AdView);
        }
    }
}
