/*
 * Requests the app's runtime permissions and reacts to the user's answer. requestPermissions picks
 * a permission list by API level and, if any entry is missing, requests the whole list with code
 * 3892. onPermissionResult handles that code: it either closes the activity after a message or
 * initializes the config tables. From API 30 on, both steps ignore the external storage
 * permissions.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class PermissionHelper {
    
    /**
     * Used from API 26. It includes ANSWER_PHONE_CALLS, which exists only from that level and is
     * needed for TelecomManager.endCall.
     */
    static final String[] permissions = new String[] {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.ANSWER_PHONE_CALLS,
            
            android.Manifest.permission.READ_CALL_LOG,
            
            android.Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE
    };
    
    /**
     * Used below API 26. It is the same list without ANSWER_PHONE_CALLS.
     */
    static final String[] legacyPermissions = new String[] {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.CALL_PHONE,
            
            android.Manifest.permission.READ_CALL_LOG,
            
            android.Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WAKE_LOCK, 
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE
    };
    
    /**
     * Returns 1 when a checked permission was denied and schedules finish() after 4000 ms through
     * mHandler. It returns 0 otherwise, including for any other request code. When everything is
     * granted, the config tables are set up using the default locale's country code.
     */
    public static int onPermissionResult(final Activity thisActivity, Handler mHandler,
            int requestCode, String[] permissions, int[] grantResults) {
        int exit = 0;
        if (requestCode == 3892) {
            int neededRight = 0;
            // Example: a denied CAMERA sets neededRight, while a denied READ_EXTERNAL_STORAGE on
            // API 30 is skipped.
            for (int I = 0; I < permissions.length; I++) {
                // From API 30 on, the external storage permissions are not checked.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && (permissions[I].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        || permissions[I].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    continue;
                }
                if (grantResults[I] != PackageManager.PERMISSION_GRANTED) {
                    neededRight = 1;
                }
            }
            
            if (neededRight == 1) {
                ThemeHelper.showTimedMessage(thisActivity, 
                        thisActivity.getString(R.string.text_PermissionRequired));
                mHandler.postDelayed(new Runnable() {
                        public void run() {
                            thisActivity.finish();
                        }
                    }, 4000);
                exit = 1;
            } else {
                new ConfigStore(thisActivity).initTables(
                        Locale.getDefault().getCountry());
            }
        }
        
        return exit;
    }
    
    /**
     * Requests the permissions where needed.
     * Returns false if all requested permissions
     * are granted, otherwise true.
     */
    public static boolean requestPermissions(final Activity thisActivity,
            Handler mHandler) {
        // The full list is always requested, not only the missing entries.
        String[] thePermissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            thePermissions = PermissionHelper.legacyPermissions;
        } else {
            thePermissions = PermissionHelper.permissions;
        }
        boolean neededRight = false;
        boolean shouldShowRequestPermissionRationale = false;
        for (int I = 0; I < thePermissions.length; I++) {
            // From API 30 on, the external storage permissions are not checked.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if (thePermissions[I].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                        || thePermissions[I].
                        equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    continue;
                }
            }
            if (ContextCompat.checkSelfPermission(thisActivity,
                    thePermissions[I]) 
                    != PackageManager.PERMISSION_GRANTED) {
                // The user has already refused this permission before.
                if ((ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                        thePermissions[I])) && !shouldShowRequestPermissionRationale) {
                    shouldShowRequestPermissionRationale = true;
                }
                neededRight = true;
            }
        }
        
        if (shouldShowRequestPermissionRationale || neededRight) {
            // The answer arrives later with request code 3892, the code onPermissionResult checks.
            ActivityCompat.requestPermissions(thisActivity,
                    thePermissions,
                    3892);
        }
        return neededRight ;
    }
}
