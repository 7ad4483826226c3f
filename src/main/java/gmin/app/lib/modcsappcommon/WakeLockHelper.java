/*
 * Wraps a partial wake lock, which keeps the CPU running while the screen may turn off. acquire
 * holds it with no timeout until release, which skips a null or unheld lock, so extra release
 * calls do nothing.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
    public PowerManager.WakeLock acquire(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
        return wakeLock;
    }

    public void release(Context context, PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }
}
