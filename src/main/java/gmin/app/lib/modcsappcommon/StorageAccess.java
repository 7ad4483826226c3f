/*
 * Reports whether shared storage can be written. The storage must first be mounted. On Android 11
 * (R) and later the app then needs all-files access, while earlier versions need the
 * WRITE_EXTERNAL_STORAGE permission.
 */
package gmin.app.lib.modcsappcommon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public class StorageAccess {
    /**
     * True if the shared storage is mounted and this app may write to it.
     */
    public boolean hasSharedStorageAccess(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
