/*
 * Repeats the reminder alert until the "alen" shared preference turns false. onStartCommand starts
 * one worker thread. The worker holds the static wake lock, reads the alert period from
 * ConfigStore, and loops: it calls playAlert, sleeps one period, then re-reads "alen". playAlert
 * acts on the ringer mode. In normal mode it raises the music stream to the configured volume,
 * plays the configured tone, and puts the earlier volume back when the tone completes or fails.
 * The wake lock is static, so ReminderService can take it before the service starts, and the
 * worker or onDestroy releases it.
 */
package gmin.app.flashsms.free.rmd;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

import gmin.app.flashsms.free.R;
import gmin.app.flashsms.free.ConfigStore;
import gmin.app.lib.modcsappcommon.WakeLockHelper;

public class AlarmAudioService extends Service
{
  /**
   * Music stream volume from before playAlert changed it, or -1 when there is nothing to put back;
   * the completion listener reads it after playAlert has returned.
   */
  static int savedVolume = -1;
  /**
   * Static so the static helpers and every instance share one lock across start, worker and
   * onDestroy.
   */
  private static PowerManager.WakeLock wakeLock;

  Thread worker;
  MediaPlayer player = null;
  private final IBinder binder = new AudioBinder();
  public class AudioBinder extends Binder {}
  public static String getWakeLockTag()
  {
    return "flsms:lt:ALS643k93aU";
  }
  /**
   * Acquires only when no lock is held, so calls from ReminderService and then from the worker
   * leave a single lock rather than stacking them.
   */
  public static void acquireWakeLock(Context ctx) {
    if(wakeLock == null || !wakeLock.isHeld())
      wakeLock = ((new WakeLockHelper()).acquire(ctx, getWakeLockTag())); }

  /**
   * Synchronized on the service, as the completion listener is, so the listener cannot null player
   * while this method is using it.
   */
  private synchronized void playAlert()
  {
    AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    int audioMode = audio.getRingerMode();

    // Silent does nothing and vibrate gives one 350 ms buzz per period; any other mode falls
    // through to tone playback.
    switch(audioMode)
    {
      case AudioManager.RINGER_MODE_SILENT:
        return; // do nothing
      case AudioManager.RINGER_MODE_VIBRATE:
        Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        if(v == null)
          return;
        if(v.hasVibrator())
        {
          try {
            v.vibrate(350);
          } catch(Exception e) {}
        }
        return;
    }

    // audioMode = NORMAL
    if(player == null)
      player = new MediaPlayer();
    ContentValues cv = ConfigStore.loadConfig(getApplicationContext());
    String str = cv.getAsString(getApplicationContext().getString(R.string.appCfg_rmdToneUriStr));
    // A missing or blank tone setting means no sound at all, not a default tone.
    if(str == null || str.trim().length() == 0)
      return;

    int volume = cv.getAsInteger(getApplicationContext().getString(R.string.appCfg_rmdVolume));
    Uri notifyTone = Uri.parse(str);
    // Reset before the try, so a failure ahead of getStreamVolume leaves no stale value to
    // restore.
    savedVolume = -1;
    try {
      audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
      // Sets the stream level rather than the player level, so the configured value applies
      // whatever the user's media volume is; for example, a setting of 7 keeps STREAM_MUSIC at
      // index 7 until completion.
      audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
      player.setDataSource(getApplicationContext(), notifyTone);
      player.setOnCompletionListener(
        new MediaPlayer.OnCompletionListener()
        {
          @Override
          public void onCompletion(MediaPlayer mp)
          {
            synchronized(AlarmAudioService.this) { // playAlert runs on the worker thread
              if(savedVolume != -1)
              {
                AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
              }
              // The player is released and dropped after each tone, so the next playAlert builds a
              // fresh one at the null check.
              player.reset();
              player.release();
              player = null;
            }
          } });
      player.prepare();
      player.start();
    } catch (Exception e) {
      if(!player.isPlaying())
        player.reset(); // a tone that failed to load leaves the player unusable
      // Puts the earlier volume back even when playback fails, so a bad tone URI does not leave
      // the stream raised.
      if(savedVolume != -1)
      {
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
      }
    }
  }

  public static void releaseWakeLock(Context ctx) {
    if(wakeLock != null && wakeLock.isHeld()) {
      (new WakeLockHelper()).release(ctx, wakeLock);
      wakeLock = null;  }  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return (binder);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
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
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    // Only one worker runs at a time; a start command that arrives while the loop is alive just
    // returns, so repeated starts do not multiply alerts.
    if(worker == null || !worker.isAlive())
    {
      worker = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
          acquireWakeLock(getApplicationContext());
          String svalue = ConfigStore.getConfigValue(getApplicationContext(), getApplicationContext().getString(R.string.appCfg_alertPeriodMs));
          // The alert period in milliseconds; for example, "3000" gives one alert roughly every 3
          // s.
          long msLoop = Long.parseLong(svalue);
          SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
          boolean alen = prefs.getBoolean("alen", false);  // active?
          long endMs;
          while(alen)
          {
            playAlert();
            endMs = System.currentTimeMillis();
            // Each pass sleeps the whole period and then re-reads the flag, after which the time
            // check normally ends the inner loop. A cleared flag is therefore seen within one
            // period, at most about 3 s with 3000 ms.
            while(alen && System.currentTimeMillis() < endMs + msLoop)
            {
              try {
                Thread.sleep(msLoop);
              } catch (Exception e) {}
              alen = prefs.getBoolean("alen", false);
            }
          }

          // Reached only once "alen" reads false, so the lock is held for the whole alert.
          releaseWakeLock(getApplicationContext());
        }
      });

      worker.start();
    }

    return(super.onStartCommand(intent, flags, startId));
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    return super.onUnbind(intent);
  }
}
