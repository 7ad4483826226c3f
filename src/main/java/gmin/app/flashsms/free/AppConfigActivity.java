/*
 * Runs the main settings screen. onCreate asks for permissions through PermissionHelper, then
 * calls startApp at once when none are pending, or later from onRequestPermissionsResult when the
 * helper returns 0. startApp registers a single call state listener for the whole process, fills
 * the controls from ConfigStore and attaches listeners. Check boxes flip single bits of integer
 * config values, and buttons go through onButtonClick to other screens, dialogs, backup or
 * restore. Screens started for a result report back in onActivityResult, which stores the tone,
 * the backup folder or the restored data and refreshes the controls.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;

import gmin.app.flashsms.free.rmd.ReminderAlertAct;

import java.util.Locale;

/**
 * Main screen: asks for the permissions, creates the tables, listens to the call state
 * and holds the controls of all settings, lists, backup and restore.
 */
public class AppConfigActivity extends Activity implements VolumeOwner {

    /**
     * Static, so it outlives this activity; a new instance of the screen finds it set and does not
     * register a second listener.
     */
    private static CallStateListener callStateListener = null;
    // check box, config key, bit of the config value
    private static final int[][] configBits = {
            { R.id.run_state_sw, R.string.appCfg_runState, 1 },
            { R.id.sel_call_cb, R.string.appCfg_alertOn4SelectedTns, 1 },
            { R.id.sel_sms_cb, R.string.appCfg_alertOn4SelectedTns, 2 },
            { R.id.sel_flash_cb, R.string.appCfg_alertType4SelectedTns, 1 },
            { R.id.sel_sound_cb, R.string.appCfg_alertType4SelectedTns, 2 },
            { R.id.oth_call_cb, R.string.appCfg_alertOn4OtherTns, 1 },
            { R.id.oth_sms_cb, R.string.appCfg_alertOn4OtherTns, 2 },
            { R.id.oth_flash_cb, R.string.appCfg_alertType4OtherTns, 1 },
            { R.id.oth_sound_cb, R.string.appCfg_alertType4OtherTns, 2 },
            { R.id.filter_cb, R.string.appCfg_callSmsFilterEnabled, 1 } };
    /**
     * Request codes that tell onActivityResult which started screen is answering; each must be
     * distinct.
     */
    private static final int toneRequest = 2001;
    private static final int folderRequest = 2002;
    private static final int restoreRequest = 2003;

    Activity activity = this;
    Handler handler = new Handler();
    ConfigStore configStore;
    DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_config_act);
        configStore = new ConfigStore(activity);
        dbHelper = new DatabaseHelper(getApplicationContext());

        // A false result means nothing has to be asked, so setup runs now. Otherwise it waits for
        // onRequestPermissionsResult.
        if (!PermissionHelper.requestPermissions(activity, handler)) {
            configStore.initTables(Locale.getDefault().getCountry());
            startApp();
        }

        // opened from the alert notification
        if (getIntent().hasExtra("tt") && getIntent().hasExtra("bd"))
            startActivity(new Intent(activity, ReminderAlertAct.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result of 0 starts the app; any other value leaves the controls without
        // listeners.
        if (PermissionHelper.onPermissionResult(activity, handler, requestCode, permissions, grantResults) == 0)
            startApp();
    }

    @Override
    protected void onDestroy() {
        // Releases the database helper that this activity opened and that the backup and restore
        // calls use.
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Registers the call state listener once for the whole app and sets up the controls.
     */
    private void startApp() {
        if (callStateListener == null) {
            callStateListener = new CallStateListener(getApplicationContext(), 0, "");
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Runs before the change listeners are attached, so setting the boxes from stored values
        // does not write those values back.
        showValues();

        for (final int[] configBit : configBits) {
            ((CompoundButton) findViewById(configBit[0])).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String key = getString(configBit[1]);
                    // Reads the current stored value each time, so bits kept by the other box
                    // under the same key are preserved. Text that is not a number makes parseInt
                    // throw NumberFormatException.
                    int value = Integer.parseInt(ConfigStore.getConfigValue(activity, key));
                    // Sets or clears only this box's bit. Example: stored 3, unchecking the SMS
                    // box (bit 2) gives 3 & ~2 = 1; checking it again gives 1 | 2 = 3.
                    value = isChecked ? (value | configBit[2]) : (value & ~configBit[2]);
                    configStore.setConfigValue(activity, key, "" + value);
                    // Only the run state switch changes what the home screen widgets show, so only
                    // it triggers a widget refresh.
                    if (configBit[1] == R.string.appCfg_runState)
                        updateWidgets();
                }
            });
        }

        // A single listener serves all buttons and dispatches on the view id in onButtonClick.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v.getId());
            }
        };
        int[] buttonIds = { R.id.selected_btn, R.id.black_list_btn, R.id.white_list_btn, R.id.periods_btn, R.id.tone_btn,
                R.id.volume_btn, R.id.folder_btn, R.id.backup_btn, R.id.restore_btn, R.id.password_btn, R.id.theme_btn,
                R.id.help_btn, R.id.info_btn };
        for (int id : buttonIds)
            findViewById(id).setOnClickListener(buttonListener);
        ThemeHelper.setThemeButtonText(activity, (Button) findViewById(R.id.theme_btn));
    }

    /**
     * Shows the stored settings on the controls.
     */
    private void showValues() {
        for (int[] configBit : configBits) {
            // Each box is checked when its bit is non-zero in the stored value of its key.
            int value = Integer.parseInt(ConfigStore.getConfigValue(activity, getString(configBit[1])));
            ((CompoundButton) findViewById(configBit[0])).setChecked((value & configBit[2]) != 0);
        }
        // Falls back to the default label when no tone has been picked or the picked tone had no
        // title.
        String toneName = ConfigStore.getConfigValue(activity, getString(R.string.appCfg_rmdToneName));
        ((Button) findViewById(R.id.tone_btn)).setText(toneName == null || toneName.isEmpty() ? getString(R.string.text_Tone) : toneName);
    }

    private void updateWidgets() {
        // Collects the ids of every placed widget of this provider and broadcasts a standard
        // update, so each one redraws with the new state.
        int[] ids = AppWidgetManager.getInstance(activity).getAppWidgetIds(new ComponentName(activity, MyAppWidgetProvider.class));
        Intent intent = new Intent(activity, MyAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * Opens the file manager at the stored backup path; folder choice and restore both use it.
     */
    private Intent fileManagerIntent() {
        Intent intent = new Intent(activity, FileManagerActivity.class);
        intent.putExtra(getString(R.string.appCfgParam_filesDir),
                ConfigStore.getConfigValue(activity, getString(R.string.appCfg_bcpPath)));
        return intent;
    }

    private void onButtonClick(int id) {
        switch (id) {
        case R.id.selected_btn:
            startActivity(new Intent(activity, PhoneContactsListAct.class).putExtra("m", 0));
            break;
        case R.id.black_list_btn:
            startActivity(new Intent(activity, BlackListAct.class));
            break;
        case R.id.white_list_btn:
            startActivity(new Intent(activity, WhiteListAct.class));
            break;
        case R.id.periods_btn:
            startActivity(new Intent(activity, SetDailyPeriodsAct.class));
            break;
        case R.id.tone_btn:
            // The picked tone arrives in onActivityResult under toneRequest.
            startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), toneRequest);
            break;
        case R.id.volume_btn:
            VolumeDialog.showVolumeDialog(activity, this,
                    Integer.parseInt(ConfigStore.getConfigValue(activity, getString(R.string.appCfg_rmdVolume))),
                    ConfigStore.getConfigValue(activity, getString(R.string.appCfg_rmdToneUriStr)),
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // The dialog reports the chosen volume in arg1, and it is saved as
                            // text like every other config value.
                            configStore.setConfigValue(activity, getString(R.string.appCfg_rmdVolume), "" + msg.arg1);
                            return true;
                        }
                    });
            break;
        case R.id.folder_btn:
            startActivityForResult(fileManagerIntent(), folderRequest);
            break;
        case R.id.backup_btn:
            String backupFile = BackupManager.createBackup(
                    ConfigStore.getConfigValue(activity, getString(R.string.appCfg_bcpPath)), activity, dbHelper);
            // A null file name is taken as a failed backup; otherwise the message shows where the
            // file was written.
            ThemeHelper.showTimedMessage(activity, backupFile == null ? getString(R.string.text_BackupFailed)
                    : getString(R.string.text_BackupC) + " " + backupFile);
            break;
        case R.id.restore_btn:
            Intent intent = fileManagerIntent();
            // Limits the file list to names ending in the backup suffix.
            intent.putExtra("md", FileManagerActivity.filterMode);
            intent.putExtra("sf", getString(R.string.text_bcp_zipFileSuffix));
            startActivityForResult(intent, restoreRequest);
            break;
        case R.id.password_btn:
            NameEditDialog.showNameEditDialog(activity, getString(R.string.text_NewPasswordC), "", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only the OK button saves the password. commit writes to the preferences file
                    // synchronously before returning.
                    if (msg.arg1 == R.id.ok_btn)
                        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
                                .putString(getString(R.string.appBackupPass_shPrefName), (String) msg.obj).commit();
                    return true;
                }
            });
            break;
        case R.id.theme_btn:
            ThemeHelper.cycleThemeAndRestart(activity);
            break;
        case R.id.help_btn:
            ThemeHelper.showUsageHint(activity, getString(R.string.text_usageHint), getString(R.string.text_usageHint2), null);
            break;
        case R.id.info_btn:
            startActivity(new Intent(activity, Moved2UrlAlertAct.class));
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data are ignored, so stored settings stay
        // unchanged.
        if (resultCode != RESULT_OK || data == null)
            return;
        // Read for every request, but only the folder and restore cases use it.
        String path = data.getStringExtra(getString(R.string.appCfgParam_filesDir));
        switch (requestCode) {
        case toneRequest:
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(activity, uri);
            // A null URI, such as picking silence, stores empty strings for both URI and name, and
            // showValues then shows the default label.
            configStore.setConfigValue(activity, getString(R.string.appCfg_rmdToneUriStr), uri == null ? "" : uri.toString());
            configStore.setConfigValue(activity, getString(R.string.appCfg_rmdToneName), ringtone == null ? "" : ringtone.getTitle(activity));
            showValues();
            break;
        case folderRequest:
            configStore.setConfigValue(activity, getString(R.string.appCfg_bcpPath), path);
            break;
        case restoreRequest:
            // Restoring can replace the stored settings, so the controls are read again
            // afterwards.
            boolean restored = BackupManager.restoreBackup(BackupManager.decryptMode, path, activity, dbHelper);
            ThemeHelper.showTimedMessage(activity, getString(restored ? R.string.text_RestoreDone : R.string.text_RestoreFailed));
            showValues();
            break;
        }
    }
}
