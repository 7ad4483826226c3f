/*
 * Drives the main settings screen, AppConfigActivity, with Robolectric clicks and then checks what
 * each action left behind: ConfigStore values, the home screen widget, started intents, dialogs
 * and database rows. A fresh activity is built before each test with the PermissionHelper
 * permissions already granted. The helpers click a view and then run queued main-looper work, read
 * a config value by its string-resource key, or answer an activity started for a result with
 * RESULT_OK. The backup and restore tests build on each other's steps: they set the backup folder
 * or password, take a backup, change the tables, and only then restore and compare.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import gmin.app.flashsms.free.rmd.ReminderAlertAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

/** Settings, lists, alerts, backup, restore, password, theme and help driven through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Robolectric's application, used as the Context for every ConfigStore, DAO and
     * shared-preferences call.
     */
    private Application app;
    private Activity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its creation already sees the permissions.
        shadowOf(app).grantPermissions(PermissionHelper.permissions);
        // setup() runs the activity through create, start and resume, so its views and listeners
        // are ready to click.
        main = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
    }

    /**
     * Values come back as strings, e.g. "1" or "0" for a switch, so the assertions compare text.
     */
    private String config(int key) {
        return ConfigStore.getConfigValue(app, app.getString(key));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // A click may post work to the main looper; idling runs that work before any assertion
        // reads the result.
        ShadowLooper.idleMainLooper();
    }

    private Intent started() {
        // Each call takes the next intent off the shadow's queue, so calls must follow the order
        // in which the activities were started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Clicks the button and answers the activity it started for a result. */
    private void answer(int button, Intent data) {
        click(button);
        // The request is looked up so that its own intent can be handed back, which lets the
        // activity match the result to the request it made.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    private String timedMessage() {
        // Backup and restore report through this dialog text, so the latest dialog must be the one
        // they showed.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString();
    }

    @Test
    public void runStateSwitchUpdatesWidget() {
        // A widget bound to the provider is needed, or the run-state switch has no widget icon to
        // update.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
        ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.rdr_iv);
        // The first click turns the run state on ("1", icon app_ico) and the second turns it off
        // again ("0", icon app_ico2).
        click(R.id.run_state_sw);
        assertEquals("1", config(R.string.appCfg_runState));
        assertEquals(R.drawable.app_ico, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(R.id.run_state_sw);
        assertEquals("0", config(R.string.appCfg_runState));
        assertEquals(R.drawable.app_ico2, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void checkBoxesShowAndSetAlertBits() {
        // These two defaults come from the freshly built screen: the selected-call box starts
        // checked and the other-SMS box unchecked.
        assertTrue(((android.widget.CheckBox) main.findViewById(R.id.sel_call_cb)).isChecked());
        assertFalse(((android.widget.CheckBox) main.findViewById(R.id.oth_sms_cb)).isChecked());
        click(R.id.sel_call_cb);
        click(R.id.oth_sms_cb);
        click(R.id.oth_flash_cb);
        click(R.id.sel_sound_cb);
        click(R.id.filter_cb);
        // Values are read only after all five clicks, so each assertion checks the combined result
        // stored for its key.
        assertEquals("2", config(R.string.appCfg_alertOn4SelectedTns));
        assertEquals("3", config(R.string.appCfg_alertOn4OtherTns));
        assertEquals("3", config(R.string.appCfg_alertType4OtherTns));
        assertEquals("1", config(R.string.appCfg_alertType4SelectedTns));
        assertEquals("0", config(R.string.appCfg_callSmsFilterEnabled));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        click(R.id.selected_btn);
        Intent intent = started();
        assertEquals(PhoneContactsListAct.class.getName(), intent.getComponent().getClassName());
        // The contacts list is opened with extra "m" set to 0.
        assertEquals(0, intent.getIntExtra("m", -1));
        click(R.id.black_list_btn);
        assertEquals(BlackListAct.class.getName(), started().getComponent().getClassName());
        click(R.id.white_list_btn);
        assertEquals(WhiteListAct.class.getName(), started().getComponent().getClassName());
        click(R.id.periods_btn);
        assertEquals(SetDailyPeriodsAct.class.getName(), started().getComponent().getClassName());
        click(R.id.info_btn);
        assertEquals(Moved2UrlAlertAct.class.getName(), started().getComponent().getClassName());
        click(R.id.restore_btn);
        intent = started();
        assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
        // Restore opens the file manager in filter mode, limited to ".zip" and starting in the
        // configured backup folder.
        assertEquals(FileManagerActivity.filterMode, intent.getIntExtra("md", -1));
        assertEquals(".zip", intent.getStringExtra("sf"));
        assertEquals(config(R.string.appCfg_bcpPath), intent.getStringExtra(app.getString(R.string.appCfgParam_filesDir)));
    }

    @Test
    public void toneAndVolumeAreStored() {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Robolectric's media player only accepts a data source with registered info; here the
        // tone lasts 1000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        answer(R.id.tone_btn, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), config(R.string.appCfg_rmdToneUriStr));
        // The stored tone name is "7", the same text the tone button shows.
        assertEquals("7", config(R.string.appCfg_rmdToneName));
        assertEquals("7", ((TextView) main.findViewById(R.id.tone_btn)).getText().toString());

        click(R.id.volume_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.vol_sb)).setProgress(7);
        // The volume is read only after cancel, so the seek bar value of 7 must be saved by the
        // time the dialog is dismissed.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("7", config(R.string.appCfg_rmdVolume));
    }

    /** Changes a row of every table. */
    private void changeTables(DatabaseHelper db) {
        // Every table is changed away from its backed-up state: volume becomes "9", Monday's start
        // hour becomes 3, selected contacts and the white list are emptied, and black-list row 1
        // is removed.
        new ConfigStore(app).setConfigValue(app, app.getString(R.string.appCfg_rmdVolume), "9");
        ContentValues day = new ContentValues();
        day.put(app.getString(R.string.tc_dp_from_hour24), 3);
        DayPeriodDao.updateByDay(Calendar.MONDAY, day, app, db);
        SelectedContacts.deleteAll(app, db);
        // A delete with a null where clause removes every white-list row.
        db.getWritableDatabase().delete(app.getString(R.string.tbl_whiteList), null, null);
        BlackListDao.deleteById(1, app, db);
    }

    private File backup() {
        click(R.id.backup_btn);
        // Returns the first ".zip" in the configured backup folder, or null if there is none.
        File[] files = new File(config(R.string.appCfg_bcpPath)).listFiles();
        for (File file : files)
            if (file.getName().endsWith(".zip"))
                return file;
        return null;
    }

    private void setPassword(String password) {
        click(R.id.password_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText(password);
        dialog.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backupFolderBackupAndRestoreBringBackEveryTable() throws Exception {
        // The folder sits under the app's external files directory and is chosen through the
        // folder button's result.
        File folder = new File(app.getExternalFilesDir(null), "bcp");
        folder.mkdirs();
        answer(R.id.folder_btn, new Intent().putExtra(app.getString(R.string.appCfgParam_filesDir), folder.getPath()));
        assertEquals(folder.getPath(), config(R.string.appCfg_bcpPath));

        DatabaseHelper db = new DatabaseHelper(app);
        SelectedContacts.insertEntry(contact(5), app, db);
        WhiteList.insertEntry(Device.listEntry(app, -1, "+12025550123"), app, db);
        BlackListDao.insert(Device.listEntry(app, -1, "+12025550199"), app, db);
        File backup = backup();
        assertNotNull(backup);
        // The success message ends with the full path of the file written.
        assertTrue(timedMessage().endsWith(backup.getPath()));

        changeTables(db);
        // A ".zip" that is not a backup: restoring it must report failure and leave the volume at
        // "9".
        File notBackup = new File(folder, "other.zip");
        FileWriter writer = new FileWriter(notBackup);
        writer.write("not a backup");
        writer.close();
        answer(R.id.restore_btn, new Intent().putExtra(app.getString(R.string.appCfgParam_filesDir), notBackup.getPath()));
        assertEquals(app.getString(R.string.text_RestoreFailed), timedMessage());
        assertEquals("9", config(R.string.appCfg_rmdVolume));

        answer(R.id.restore_btn, new Intent().putExtra(app.getString(R.string.appCfgParam_filesDir), backup.getPath()));
        assertEquals(app.getString(R.string.text_RestoreDone), timedMessage());
        // After the restore, the backed-up defaults are back: volume 5, Monday from hour 7, and
        // one row in each list.
        assertEquals("5", config(R.string.appCfg_rmdVolume));
        assertEquals(7, DayPeriodDao.findByDay(Calendar.MONDAY, app, db).getAsInteger(app.getString(R.string.tc_dp_from_hour24)).intValue());
        assertEquals(5L, SelectedContacts.getPhonebookIds(app, db).get(0).longValue());
        assertEquals("+12025550123", WhiteList.loadAll(app, db).get(0).getAsString(app.getString(R.string.tc_cn_number)));
        assertEquals("+12025550199", BlackListDao.getAll(app, db).get(0).getAsString(app.getString(R.string.tc_cn_number)));
        db.close();
    }

    @Test
    public void backupThatCannotBeZippedFails() {
        // A directory with this name sits where the backup wants to write, so the backup reports
        // failure.
        new File(config(R.string.appCfg_bcpPath), "info.dat").mkdirs();
        click(R.id.backup_btn);
        assertEquals(app.getString(R.string.text_BackupFailed), timedMessage());
    }

    @Test
    public void clearingTablesForARestoreReportsSuccess() {
        DatabaseHelper db = new DatabaseHelper(app);
        // Two rows go into each table; both contact ids are the number length, 12, so selected
        // contacts gets the same id twice.
        for (String number : new String[] { "+12025550198", "+12025550199" }) {
            BlackListDao.insert(Device.listEntry(app, -1, number), app, db);
            WhiteList.insertEntry(Device.listEntry(app, -1, number), app, db);
            SelectedContacts.insertEntry(contact(number.length()), app, db);
        }
        assertTrue(BlackListDao.deleteAll(main, db));
        assertTrue(WhiteList.clearList(main, db));
        assertTrue(SelectedContacts.clearSelected(main, db));
        assertTrue(DayPeriodDao.deleteAll(main, db)); // the seven days
        db.close();
    }

    private ContentValues contact(long id) {
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.tc_phonebookID), id);
        return values;
    }

    @Test
    public void backupPasswordIsStoredAndNeededToRestore() {
        // The password is kept in the package-named shared preferences, not in ConfigStore.
        setPassword("secret");
        assertEquals("secret", app.getSharedPreferences(app.getPackageName(), 0)
                .getString(app.getString(R.string.appBackupPass_shPrefName), ""));
        File backup = backup();
        new ConfigStore(app).setConfigValue(app, app.getString(R.string.appCfg_rmdVolume), "9");

        // With a different password set, the backup made under "secret" must fail to restore and
        // leave the volume at "9".
        setPassword("other");
        answer(R.id.restore_btn, new Intent().putExtra(app.getString(R.string.appCfgParam_filesDir), backup.getPath()));
        assertEquals(app.getString(R.string.text_RestoreFailed), timedMessage());
        assertEquals("9", config(R.string.appCfg_rmdVolume));

        // With the original password set again, the restore succeeds and the volume returns to 5.
        setPassword("secret");
        answer(R.id.restore_btn, new Intent().putExtra(app.getString(R.string.appCfgParam_filesDir), backup.getPath()));
        assertEquals("5", config(R.string.appCfg_rmdVolume));
    }

    @Test
    public void themeButtonCyclesTheTheme() {
        assertEquals(app.getString(R.string.text_uiTheme4_name), ((TextView) main.findViewById(R.id.theme_btn)).getText().toString());
        click(R.id.theme_btn);
        // The looper is moved 300 ms forward so that work posted with a delay runs; only then is
        // the new theme index 6 saved and the screen restarted.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(6, app.getSharedPreferences("athp", 0).getInt("ati", -1));
        assertTrue(main.isFinishing());
        assertEquals(AppConfigActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void helpShowsUsageHint() {
        click(R.id.help_btn);
        TextView hint = ShadowDialog.getLatestDialog().findViewById(R.id.hint_tv_white);
        assertEquals(app.getString(R.string.text_usageHint), hint.getText().toString());
    }

    @Test
    public void notificationExtrasOpenAlertScreen() {
        // The "tt" and "bd" extras on the launch intent make the main screen start
        // ReminderAlertAct.
        Intent intent = new Intent(app, AppConfigActivity.class).putExtra("tt", "cxxxx").putExtra("bd", "text");
        Activity opened = Robolectric.buildActivity(AppConfigActivity.class, intent).setup().get();
        assertEquals(ReminderAlertAct.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }
}
