/*
 * Stops a running alert on a broadcast with action "BE" by clearing the "alen" preference,
 * resetting reminder state, then releasing wake locks and stopping the audio and flash alarm
 * services.
 */
package gmin.app.flashsms.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReminderReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // A null or other action returns before anything is written, leaving the services running.
    if(intent.getAction() == null || !intent.getAction().equals("BE"))
      return;

    // stop everything
    editor.putBoolean("alen", false);  // active?
    // commit writes synchronously, so the cleared flag is stored before the services are stopped.
    editor.commit();  // asap
    ReminderService.resetAlertState();
    AlarmAudioService.releaseWakeLock(context);
    context.stopService(new Intent(context, AlarmAudioService.class));
    AlarmFlashService.releaseWakeLock(context);
    context.stopService(new Intent(context, AlarmFlashService.class));
  }
}
