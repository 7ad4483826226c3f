/*
 * Handles SMS_RECEIVED broadcasts and returns early when the run-state setting is 0 or when either
 * alert-on setting is missing. It decodes each PDU and takes its sender. With the call/SMS filter
 * on, it silences the ringer and aborts the broadcast for a blocked number, and does the same for
 * a number that is neither selected nor whitelisted while the current time falls in a day period.
 * Any other sender goes on to startAlert only when bit value 2 is set in the alert-on setting for
 * its group (selected or other). The ringer mode in force before silencing is kept in a static
 * field and put back five seconds later.
 */
package gmin.app.flashsms.free;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import gmin.app.flashsms.free.rmd.ReminderService;

/**
 * Receives incoming SMS, silences filtered senders and starts the alert for the others.
 */
public class SmsListener extends BroadcastReceiver {

    /**
     * Overwritten for every decoded PDU; the checks below always use the latest one.
     */
    private String sender = "";
    private String pendingSender = "";
    /**
     * Static, so it is shared by every receiver instance; -1 means that no mode is waiting to be
     * restored.
     */
    private static int savedRingerMode = -1;

    /**
     * Silence the ringer on API 23+ when Do Not Disturb policy access has been granted.
     */
    private void silenceRinger(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 23 on, switching to silent mode requires Do Not Disturb policy access, so
        // without that access the ringer is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nm.isNotificationPolicyAccessGranted()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    /**
     * Show the notification, flag the alert as enabled and start the reminder service
     * with the given alert type.
     */
    private void startAlert(Context context, int mdms) {
        NotificationHelper.showNotification(context, context.getString(R.string.app_name),
                context.getString(R.string.text_Call), R.drawable.ic_stbar_autosms_error, 123);

        SharedPreferences settings = null;
        // Settings are read from the private preferences file named after the package.
        settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("alen", true);
        // commit writes synchronously, so alen is already stored when the service starts.
        editor.commit();

        Intent mi = new Intent(context, ReminderService.class);
        // The action "AT" and the mdms extra are passed on to ReminderService.
        mi.setAction("AT");
        mi.putExtra("mdms", mdms);
        // ContextCompat starts it as a foreground service on API 26 and later and as a plain
        // service before that.
        ContextCompat.startForegroundService(context, mi);
    }

    /**
     * Restore the saved ringer mode after five seconds and clear the saved state.
     */
    private void restoreRingerMode(final Context context) {
        // The handler uses the looper of the thread running onReceive, so the delayed restore runs
        // there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context == null)
                    return;

                // Several silencings share one saved mode, so the first callback restores it and
                // resets the field to -1, and any later callback returns here. For example, two
                // blocked messages arriving within five seconds save NORMAL once, and the ringer
                // goes back to NORMAL five seconds after the first one.
                if (savedRingerMode == -1)
                    return;

                AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (savedRingerMode != -1) {
                    audioManager.setRingerMode(savedRingerMode);
                    savedRingerMode = -1;
                }
            }
        }, 5000);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than SMS_RECEIVED is ignored.
        if (!intent.getAction().equalsIgnoreCase(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
            return;

        // A run-state value of 0 turns off all handling; the value must parse as an integer.
        if (Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources()
                .getString(R.string.appCfg_runState))) == 0)
            return;

        Bundle bundle = intent.getExtras();

        // Both alert-on settings must exist before any message is examined.
        if (ConfigStore
                .getConfigValue(context, context.getResources().getString(R.string.appCfg_alertOn4SelectedTns)) == null)
            return;
        if (ConfigStore
                .getConfigValue(context, context.getResources().getString(R.string.appCfg_alertOn4OtherTns)) == null)
            return;

        SmsMessage[] messages = null;
        if (bundle != null) {
            // The "pdus" extra holds the raw PDUs of the message, and each one is decoded in
            // order.
            Object[] pdus = (Object[]) bundle.get("pdus");
            messages = new SmsMessage[pdus.length];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                sender = messages[i].getOriginatingAddress();

                // A class 0 message ends handling of the whole broadcast, including any PDUs after
                // it.
                if (messages[i].getMessageClass() == SmsMessage.MessageClass.CLASS_0)
                    return;

                // The filter applies only when its setting equals 1.
                if (Integer.parseInt(ConfigStore
                        .getConfigValue(context, context.getString(R.string.appCfg_callSmsFilterEnabled))) == 1) {
                    final AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(
                            Context.AUDIO_SERVICE);

                    // Blocked sender: silence the ringer and abort the broadcast.
                    boolean isSpam = BlackListDao.isNumberBlocked(context, sender);
                    if (isSpam) {
                        // save the current ringer mode before silencing
                        if (savedRingerMode == -1)
                            savedRingerMode = audioManager.getRingerMode();
                        // The restore is scheduled before silencing and fires five seconds later.
                        restoreRingerMode(context);
                        try {
                            // Below API 23 the ringer is switched to silent directly.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // on lower versions we can switch to mute mode
                                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                silenceRinger(context);
                            }
                        } catch (SecurityException e) {
                            // lack of permissions, swallow exception
                        }
                        try {
                            // Aborting keeps this broadcast from reaching later receivers; a
                            // failure is caught so it cannot end the receiver.
                            abortBroadcast();
                        } catch (Exception e) {
                            // ignore failures
                        }
                        return;
                    }
                    DatabaseHelper dbh = new DatabaseHelper(context);
                    final boolean isSelected = SelectedContacts.isSelected(context, dbh, sender);
                    // Second silencing rule: a sender that is neither selected nor whitelisted,
                    // during a daily period.
                    if (!isSelected && DayPeriodDao.isNowInPeriod(context)
                            && !WhiteList.isNumberListed(context, sender)) {
                        // save the current ringer mode before silencing
                        if (savedRingerMode == -1)
                            savedRingerMode = audioManager.getRingerMode();
                        restoreRingerMode(context);
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // on lower versions we can switch to mute mode
                                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                silenceRinger(context);
                            }
                        } catch (SecurityException e) {
                            // lack of permissions, swallow exception
                        }
                        try {
                            abortBroadcast();
                        } catch (Exception e) {
                            // ignore failures
                        }
                        return;
                    }
                }

                // Selection is looked up again here because the lookup above exists only when the
                // filter is on.
                final boolean isSelected = SelectedContacts.isSelected(context, new DatabaseHelper(context), sender);
                if (isSelected) {
                    int alertOn = Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(
                            R.string.appCfg_alertOn4SelectedTns)));
                    // Only bit value 2 is tested; for example, a setting of 3 passes (3 & 2 = 2)
                    // and 1 returns (1 & 2 = 0).
                    if ((alertOn & 2) == 0)
                        return;
                } else {
                    int alertOn = Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(
                            R.string.appCfg_alertOn4OtherTns)));
                    if ((alertOn & 2) == 0)
                        return;
                }

                // The alert type comes from the setting of the sender's group.
                int mdms;
                if (isSelected) {
                    mdms = Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(
                            R.string.appCfg_alertType4SelectedTns)));
                } else {
                    mdms = Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(
                            R.string.appCfg_alertType4OtherTns)));
                }

                // Called once for each PDU that reaches this point.
                startAlert(context, mdms);
            }
        }
    }
}
