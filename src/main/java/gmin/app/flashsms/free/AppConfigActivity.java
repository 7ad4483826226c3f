package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;

import java.util.Locale;

/**
 * Main screen: asks for the permissions, creates the tables and listens to the call state.
 */
public class AppConfigActivity extends Activity implements VolumeOwner {

    private static CallStateListener callStateListener = null;
    Activity activity = this;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_config_act);

        if (!PermissionHelper.requestPermissions(activity, handler)) {
            new ConfigStore(activity).initTables(Locale.getDefault().getCountry());
            startApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionHelper.onPermissionResult(activity, handler, requestCode, permissions, grantResults) == 0)
            startApp();
    }

    /**
     * Registers the call state listener once for the whole app.
     */
    private void startApp() {
        if (callStateListener == null) {
            callStateListener = new CallStateListener(getApplicationContext(), 0, "");
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
