/*
 * Plays a tone on demand with one MediaPlayer that is created once and reset before each use, and
 * honours the ringer mode. In normal mode playTone saves the music stream volume the first time,
 * sets the stream to the requested level and starts the tone. The completion listener resets the
 * player and restores the saved volume, but only while the ringer is still normal.
 */
package gmin.app.flashsms.free.rmd;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

public class AlertPlayer
{
  Context context;
  MediaPlayer player = null;
  int streamType = AudioManager.STREAM_ALARM;
  MediaPlayer.OnCompletionListener completionListener;
  /**
   * -1 means not yet saved. It is set only on the first playTone, so later calls restore the
   * original level rather than one a previous call already raised.
   */
  int savedVolume = -1;

  public AlertPlayer(Context ctx)
  {
    this.context = ctx;

    player = new MediaPlayer();
    this.completionListener =
            new MediaPlayer.OnCompletionListener()
            {
              @Override
              public void onCompletion(MediaPlayer mp)
              {
                try {
                  player.reset();
                } catch (Exception e) {}

                AudioManager audio = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int audioMode = audio.getRingerMode();
                // In silent or vibrate mode the volume is left as it is; only normal mode restores
                // it.
                switch(audioMode) {
                  case AudioManager.RINGER_MODE_SILENT:
                  case AudioManager.RINGER_MODE_VIBRATE:
                    return;
                  default:
                    if(savedVolume != -1)
                      audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    return;
                }
              }
            };
  }

  public void playTone(int volume, String tonePath)
  {
    if(tonePath == null)
      return;
    AudioManager audio = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    int audioMode = audio.getRingerMode();
    switch(audioMode)
    {
      case AudioManager.RINGER_MODE_SILENT:
        return; // do nothing
      case AudioManager.RINGER_MODE_VIBRATE:
        Vibrator v = (Vibrator)context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if(v == null)
          return;
        if(v.hasVibrator())
          try { v.vibrate(350); } catch(Exception e) {}
        return;
    }

    // audioMode = NORMAL
    Uri notifyTone = Uri.parse(tonePath);
    // Reset before setDataSource so a player that a previous call used or failed on can take a new
    // source.
    player.reset();
    player.setOnCompletionListener(completionListener);
    if(savedVolume == -1)
      savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    try {
      player.setDataSource(context, notifyTone);
      player.setVolume(Math.min(1f, volume), Math.min(1f, volume)); // a 0..1 scale: the stream volume above sets the level
      player.prepare();
      player.start();
    } catch(Exception e) {
      // Restores the saved level when the tone cannot be loaded or started.
      if(savedVolume != -1)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
  }
}
