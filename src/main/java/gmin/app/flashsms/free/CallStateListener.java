/*
 * Handles phone call state changes for one listener: when a call rings it records the caller's
 * number and a formatted time, then may silence the ringer and end the call if the number is
 * filtered. When the state returns to idle, it restores any saved ringer mode. For a call that
 * rang but was never taken off hook, it may post a missed-call notification and start the reminder
 * service. The static fields callActive, lastIncomingNumber and savedRingerMode are shared by
 * every instance, while callHandled and the last-call fields belong to one listener. Ringing must
 * come before idle for the missed-call path, because idle alerts only while callActive is still
 * true and no off-hook state was seen in between.
 */
package gmin.app.flashsms.free;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;

import gmin.app.flashsms.free.rmd.ReminderService;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public class CallStateListener extends PhoneStateListener {

    /**
     * Used for every system service and config lookup. The ringing path dereferences it directly,
     * so it must not be null there.
     */
    private Context context;
    /**
     * Set true on ringing and false on off-hook and idle. Because it is static, the ring and idle
     * events can arrive on different listener objects.
     */
    private static boolean callActive = false;
    private static String lastIncomingNumber = null;
    /**
     * -1 means no ringer mode is saved. endFilteredCall stores the mode only when nothing is saved
     * yet, and idle restores it and resets it to -1.
     */
    private static int savedRingerMode = -1;
    /**
     * True once off-hook is seen. It separates answered calls from missed ones at idle and is
     * cleared there for the next call.
     */
    private boolean callHandled = false;
    private String lastCallNumber = "";
    private String lastCallName = "";
    private String lastCallTime = "";
    private static int extraInt;
    private static String extraString;
    
    /**
     * Each new listener overwrites the static extraInt and extraString for all instances.
     */
    public CallStateListener(Context context, int _extraInt, String _extraString) {
        super();
        this.context = context;
        extraInt = _extraInt;
        extraString = _extraString;
    }

    /**
     * Acts only on API 23 and later, and only when notification policy access has been granted.
     * Without that access the ringer is left unchanged, because setting silent mode there can
     * throw SecurityException.
     */
    private void silenceRinger(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager.isNotificationPolicyAccessGranted()) {
                AudioManager audio = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
    }
    
    /**
     * Skips everything while the device is already in a phone or VoIP call. Otherwise it posts
     * notification id 123, which replaces any earlier one with that id, sets the "alen" flag, and
     * starts ReminderService with action "AT" and the alert mode chosen by maybeAlert.
     */
    private void notifyCall(Context context, int mode) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if ((am.getMode() != AudioManager.MODE_IN_CALL)
             && (am.getMode() != AudioManager.MODE_IN_COMMUNICATION)) {
            NotificationHelper.showNotification(
                    context,
                    context.getString(R.string.app_name),
                    context.getString(R.string.text_Call),
                    R.drawable.ic_stbar_autosms_error,
                    123);
			
			SharedPreferences mSharedPref;
			SharedPreferences.Editor mPreferencesEditor;
            mSharedPref = context.getSharedPreferences(
                    context.getPackageName(),
                    Context.MODE_PRIVATE );
            mPreferencesEditor = mSharedPref.edit();
			mPreferencesEditor.putBoolean("alen", true);
			// commit writes synchronously, so the flag is stored before the service below is
			// started.
			mPreferencesEditor.commit();
			
			Intent reminderServiceIntent = new Intent(context, ReminderService.class);
			reminderServiceIntent.setAction("AT");
			reminderServiceIntent.putExtra("mdms", mode);
			ContextCompat.startForegroundService(context, reminderServiceIntent);
        }
    }
    
    private void endFilteredCall(Context context, String incomingNumber) {
            // The run-state value must parse as an integer; parseInt throws otherwise. A value of
            // 0 means the app is stopped, so nothing is blocked.
            if (Integer.parseInt(ConfigStore.getConfigValue(context, 
                    context.getResources().getString( R.string.appCfg_runState))) == 0) {
                return;
            }
            
            final int filterEnabled = Integer.parseInt(ConfigStore.getConfigValue(context, 
                    context.getString( R.string.appCfg_callSmsFilterEnabled)));

            if (filterEnabled != 1) return;
            
            // A number is blocked when it is on the black list, or when now falls in the
            // configured day period and it is not on the white list. Example: not black-listed,
            // inside the period, not white-listed, so it is blocked.
            boolean isNumberBlocked = BlackListDao.isNumberBlocked(context, incomingNumber);

            if (DayPeriodDao.isNowInPeriod(context)
                    && !WhiteList.isNumberListed(context, incomingNumber)) {
                isNumberBlocked = true;
            }
            
            if (!isNumberBlocked) {
                return;
            }
            
            AudioManager mAudioManager = (AudioManager) 
                    context.getApplicationContext().getSystemService(
                            Context.AUDIO_SERVICE);
            
            // Saving only when nothing is saved keeps the user's original mode, rather than an
            // already silenced one, if a second blocked call rings before idle.
            if (savedRingerMode == -1) {
                savedRingerMode = mAudioManager.getRingerMode();
            }
            
            // Below API 23 the ringer is set directly; from 23 on, silenceRinger checks policy
            // access first. A SecurityException is swallowed so the call is still ended.
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
                        setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    silenceRinger(context);
                }
                
            } catch (SecurityException e) {}
            
            TelephonyManager tm = 
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return;
            ITelephony ext = null;
            try {
                Method getITelephony;
                // getITelephony is a hidden TelephonyManager method reached through reflection.
                // Any failure leaves ext null, and then the pre-P branch does nothing.
                Class cl = Class.forName(tm.getClass().getName());
                getITelephony = cl.getDeclaredMethod("getITelephony");
                getITelephony.setAccessible(true);
                ext = (ITelephony) getITelephony.invoke(tm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // From API 28 the public TelecomManager.endCall is used, which needs the
            // ANSWER_PHONE_CALLS permission. A SecurityException is only printed, so the call
            // keeps ringing silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				TelecomManager telecomManager =
						(TelecomManager) 
						context.getSystemService(Context.TELECOM_SERVICE);
				if (telecomManager != null) {
					try
					{
						telecomManager.endCall();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
            } else {
                // Silencing and ending sit in separate try blocks, so a failure to silence does
                // not stop the attempt to end the call.
                if (ext != null) {
                    try {
                        // Silence the ringer
                        ext.silenceRinger();
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    try {
                        // Try to end the call
                        ext.endCall();
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    private void maybeAlert(Context context, String incomingNumber) {
            // These null checks guard the later parseInt calls on the same keys: missing config
            // means no alert at all.
            if (ConfigStore.getConfigValue(context, 
                    context.getResources().getString( R.string.appCfg_runState)) == null) {
                return;
            }
            
            if (ConfigStore.getConfigValue(context, 
                    context.getResources().getString( R.string.appCfg_alertType4SelectedTns)) 
                    == null) {
                return;
            }
            
            if (ConfigStore.getConfigValue(context, 
                    context.getResources().getString( R.string.appCfg_alertType4OtherTns)) 
                    == null) {
                return;
            }

            if (Integer.parseInt(ConfigStore.getConfigValue(context, 
                    context.getResources().getString( R.string.appCfg_runState))) == 0) {
                return;
            }
            
            final int filterEnabled = Integer.parseInt(ConfigStore.getConfigValue(context, 
                    context.getString( R.string.appCfg_callSmsFilterEnabled)));

            // With the filter on, black-listed numbers never alert. Numbers that are not selected
            // also get no alert inside the day period unless white-listed. Selected contacts skip
            // the period and white-list test here.
            if (filterEnabled == 1) {
                
                boolean isBlocked = BlackListDao.isNumberBlocked(context, incomingNumber);
                if (isBlocked) {
                    return;
                }
                
                boolean isSelected = SelectedContacts.isSelected(
                        context, new DatabaseHelper(context), incomingNumber);
    
                if (!isSelected) {
                    
                    if (DayPeriodDao.isNowInPeriod(context)) {
                        boolean isWhiteListed = WhiteList.isNumberListed(context, incomingNumber);
                        if (!isWhiteListed) {
                            return;
                        }
                    }
                }
            }
            
            // Queried again with a fresh DatabaseHelper so the value exists whether or not the
            // filter branch ran. It picks which alert settings apply.
            boolean isSelected = SelectedContacts.isSelected(
                    context, new DatabaseHelper(context), incomingNumber);
        
            if (isSelected) {
                // Only bit 0 of the alert-on value enables the alert. Example: 3 & 1 = 1, so the
                // alert goes on; 2 & 1 = 0, so it returns.
                if ((Integer.parseInt(
                        ConfigStore.getConfigValue(context, 
                                context.getResources().getString( R.string.appCfg_alertOn4SelectedTns)))
                    & 0x1) == 0) {
                    return;
            }
            } else {
                if ((Integer.parseInt(
                        ConfigStore.getConfigValue(context, 
                                context.getResources().getString( R.string.appCfg_alertOn4OtherTns)))
                    & 0x1) == 0) {
                    return;
                }
            }

            // The alert type for the matching group becomes the mode handed to ReminderService.
            notifyCall(context, Integer.parseInt(ConfigStore.getConfigValue(context, 
                            isSelected? 
                            context.getResources().
                            getString( R.string.appCfg_alertType4SelectedTns) :
                            context.getResources().
                            getString( R.string.appCfg_alertType4OtherTns))));
    }
    
    /**
     * Resets only this listener's last-call fields; the static call-tracking state is untouched.
     */
    public void clearLastIncommingCallNumber() {
    	lastCallNumber = "";
    	lastCallName = "";
    	lastCallTime = "";
    }

    public String getLastIncommingCallName(){
           return lastCallName;
    }

    public String getLastIncommingCallNumber(){
           return lastCallNumber;
    }

    public String getLastIncommingCallTime(){
           return lastCallTime;
    }

    /**
     * Each state is tested by its own if. Idle is handled in two blocks: first the ringer is
     * restored, then the missed-call check runs.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber){

           // CALL_STATE_RINGING
           if (state == TelephonyManager.CALL_STATE_RINGING) {

               callActive = true;
               lastIncomingNumber = incomingNumber;
               lastCallNumber = incomingNumber;
               // A null number is stored as "", so the later trim() works and a call with no
               // number produces no missed-call alert.
               if (lastIncomingNumber == null) {
                 lastIncomingNumber = "";
                 }
               if (lastCallNumber == null) {
                 lastCallNumber = "";
                 }
        		   
				Calendar mCalendar = Calendar.getInstance();  
				// "%tR" gives a 24-hour time such as 14:05. When the system TIME_12_24 setting is
				// 12, it is reformatted as "2:05 pm" (unpadded hour, locale am/pm).
				lastCallTime = String.format(Locale.getDefault(), "%tR", mCalendar );

				try {  
					// If the setting does not exist, the exception is ignored and the 24-hour text
					// stays.
					if (Settings.System.getInt( context.getContentResolver(),  
							Settings.System.TIME_12_24 ) == 12)  
						lastCallTime = String.format(Locale.getDefault(), 
								"%tl:%tM %tp", mCalendar, mCalendar, mCalendar );
				} catch (Settings.SettingNotFoundException e) {  
				}

               // The raw incomingNumber, which may be null, is what the filter checks.
               endFilteredCall(context, incomingNumber);
           }

           // CALL_STATE_OFFHOOK
           if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
               // Off-hook marks the call as taken, which suppresses the missed-call alert at the
               // following idle.
               callActive = false;
               lastIncomingNumber = "";
               callHandled = true;
           }

           // CALL_STATE_IDLE
           if (state == TelephonyManager.CALL_STATE_IDLE) {
               // Went to idle-- this is the end of a call.  What type depends
               // on previous state(s)
               if (context != null) {
                   // The saved mode is restored once, then cleared so a later idle without a
                   // blocked call changes nothing.
                   if (savedRingerMode != -1) {
                       // restore ringer mode
                       Context appCon = context.getApplicationContext();
                       AudioManager mAudioManager = (AudioManager) 
                               appCon.getSystemService(
                                       Context.AUDIO_SERVICE);
                       mAudioManager.setRingerMode(savedRingerMode);
                       
                       savedRingerMode = -1;
                   }
               }
           }
           // CALL_STATE_IDLE
           if (state == TelephonyManager.CALL_STATE_IDLE) {
               // Example: RINGING then IDLE leaves callActive true and callHandled false, so
               // maybeAlert runs. RINGING, OFFHOOK, IDLE sets callHandled, so no alert is posted.
               if (callActive && !callHandled) {
                   // Was previously ringing, but never talked and to idle
                   // Must be a missed call
            	   if (lastCallNumber.trim().length() != 0) {
            		   maybeAlert(context, lastIncomingNumber);
            	   }
               }
               // Both flags are reset so the next call starts from a clean state.
               callActive = false;
               if (callHandled)
                 callHandled = false;
           }
    }
}
