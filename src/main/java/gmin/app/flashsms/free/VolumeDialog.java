/*
 * Shows a dialog with a seek bar for choosing a music-stream volume, playing the alert tone at
 * each new level and showing the level as a percentage in the title. showVolumeDialog stores its
 * arguments in static fields, which the single shared seek listener then reads, so a later call
 * replaces the state of an earlier dialog. When the dialog is cancelled, by back key or outside
 * touch, dismissWithResult sends the last chosen volume in arg1 of a Message to the caller's
 * callback and closes the dialog.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import gmin.app.flashsms.free.rmd.AlertPlayer;
import gmin.app.lib.modcsappcommon.CustomDialog;

public class VolumeDialog {

    static CustomDialog audioDialog;
    static int volume;
    static AlertPlayer tonePlayer;
    static String toneUri;
    /**
     * One listener instance serves every dialog; it reads volume, tonePlayer, toneUri, audioDialog
     * and activity, so these must be set before the seek bar can fire.
     */
    static VolumeSeekListener seekListener = new VolumeSeekListener();

    static VolumeOwner listener;
    static Activity activity;

    public static void showVolumeDialog(final Activity activity, VolumeOwner _listener, int _volume, String _toneUri, final Handler.Callback callback) {

        VolumeDialog.activity=activity;
        listener=_listener;
        volume= _volume;
        toneUri=_toneUri;

        // A new player is created for each dialog; the listener plays through whichever one was
        // created last.
        tonePlayer = new AlertPlayer(activity);

        audioDialog = new CustomDialog(activity, R.style.custom_dialog_style);
        audioDialog.setContentView(R.layout.audio_cfg_dlg);
        ThemeHelper.applyDialogTitleStyle(audioDialog);

        audioDialog.setCancelable(true);
        Window window = audioDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity=Gravity.CENTER;
        // Clears the blur flag so the screen behind the dialog is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar sb = (SeekBar) audioDialog.findViewById(R.id.vol_sb);
        // The bar's range is 0 to the device's maximum STREAM_MUSIC volume, so progress is in the
        // same units as the stored volume.
        sb.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The progress is set before the listener is attached, so showing the dialog does not play
        // a tone.
        sb.setProgress(_volume);
        sb.setOnSeekBarChangeListener(seekListener);

        // Integer percentage, for example volume 7 on a maximum of 15 gives 700 / 15 = 46 %.
        audioDialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + _volume * 100 / sb.getMax() + " %");

        audioDialog.setCanceledOnTouchOutside(true);
        audioDialog.show();

        audioDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling is the only path in this class that reports the volume back.
                dismissWithResult(audioDialog,callback);
            }
        });
    }

    /**
     * Always returns true; the Message reaches callback asynchronously on the Looper of the
     * calling thread.
     */
    public static boolean dismissWithResult(Dialog dialog,Handler.Callback callback){

        // new Handler(callback) binds to the current thread's Looper, so this must run on a thread
        // that has one.
        Handler h_settingsQuit= new Handler(callback);
        Message msgQuit = new Message();
        msgQuit.arg1 = volume;
        h_settingsQuit.sendMessage(msgQuit);

        // dismiss() does not fire the cancel listener, so this call does not re-enter
        // dismissWithResult.
        dialog.dismiss();

        return true;
    }

    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // fromUser is ignored, so programmatic changes also update the volume and play the
            // tone.
            volume=progress;
            tonePlayer.playTone(volume, toneUri);

            // Same percentage formula as the initial title, recomputed for each new position.
            audioDialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + progress * 100 / seekBar.getMax()+ " %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

}
