/*
 * Handles reminder intents on the IntentService worker thread. On Android 8 and later every intent
 * that has an action first puts the service in the foreground with a silent notification on a
 * high-importance channel. For action "AT", unless the configured run state is 0, the low byte of
 * the "mdms" extra is OR-ed into the static flags. Bit 0x01 starts the flash service if the device
 * has a flash, and bit 0x02 starts the audio service. Before each start the "alen" preference is
 * set and that service's static wake lock is taken. resetAlertState clears the flags.
 */
package gmin.app.flashsms.free.rmd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.flashsms.free.R;
import gmin.app.flashsms.free.ConfigStore;
import gmin.app.lib.modcsappcommon.WakeLockHelper;

public class ReminderService extends IntentService 
{
  private static boolean alertActive;
  /**
   * Accumulates across intents until resetAlertState: "mdms" 1 and then 2 gives 3, so the second
   * intent starts both services, and a service whose worker is already alive ignores the start.
   */
  private static int alertFlags;
  Context context;
  private static PowerManager.WakeLock wakeLock;
  private IntentFilter actionFilter;

  public static void resetAlertState() 
  {
    alertActive = false;
    alertFlags = 0;
  }

  public ReminderService() 
  {
    super("XTRH"); // name used for worker thread

    actionFilter = new IntentFilter();
    actionFilter.addAction("ST");
    actionFilter.addAction("RM");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    context = this.getApplicationContext();
  }

  @Override
  public void onDestroy()
  {
    if(wakeLock != null && wakeLock.isHeld()) {
      (new WakeLockHelper()).release(getApplicationContext(), wakeLock);
      wakeLock = null;  }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    String action = intent.getAction();
    // An intent with no action does nothing, not even the foreground notification.
    if(action == null)
      return;

    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      String appName = context.getString(R.string.app_name);
      // The app name serves as both the channel id and the builder's channel, so each intent
      // reuses one channel.
      NotificationChannel notificationChannel = new NotificationChannel(appName, appName + "-" + context.getString(R.string.text_Remind).replace(":", ""), NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.setShowBadge(false);
      AudioAttributes.Builder attb = new AudioAttributes.Builder();
      attb.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION);
      // A null sound keeps the notification silent; the audible alert comes from the audio
      // service.
      notificationChannel.setSound(null, attb.build());
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      notificationManager.createNotificationChannel(notificationChannel);
      Notification notification = new NotificationCompat.Builder(context, appName)
              .setContentTitle(appName).setSmallIcon(R.drawable.ic_stbar_autosms_empty).setSound(null, AudioManager.STREAM_NOTIFICATION)
              .setContentText(appName + "-" + context.getString(R.string.text_Remind).replace(":", "")).build();
      // Id 1 is the same every time, so repeated intents update a single notification.
      startForeground(1, notification);
    }

    if(action.equals("AT"))
    {
      SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      try  {
        // A run state of 0 disables alerts. A missing or non-numeric value throws, the catch
        // swallows it, and the alert goes ahead.
        String runState = ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_runState));
        if(Integer.parseInt(runState) == 0)
          return;
      } catch(Exception e) {}

      // Only the low 8 bits count: 0x103 contributes 0x03, and a missing extra contributes 0.
      alertFlags |= (0x000000ff & intent.getIntExtra("mdms", 0));
      if((alertFlags & 0x01) != 0)
      {
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
          editor.putBoolean("alen", true);  // active?
          // commit writes synchronously, so the service's worker reads true on its first check.
          editor.commit();  // asap
          // Taken before startService so the device stays awake until the worker runs; its own
          // acquire sees the lock held and keeps this one.
          AlarmFlashService.acquireWakeLock(getApplicationContext());
          Intent flashService = new Intent(context, AlarmFlashService.class);
          context.startService(flashService);
        }
      }

      if((alertFlags & 0x02) != 0)
      {
        editor.putBoolean("alen", true);  // active?
        editor.commit();  // asap
        AlarmAudioService.acquireWakeLock(getApplicationContext());
        Intent audioService = new Intent(context, AlarmAudioService.class);
        context.startService(audioService);
      }
    }

    return;
  }
}
