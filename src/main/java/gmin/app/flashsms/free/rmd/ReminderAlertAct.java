/*
 * Shows a dialog-themed reminder screen. The OK button, the start-app button and the Back key each
 * stop the reminder and finish the activity. Stopping clears ReminderService's static alert state
 * and broadcasts action "BE" to ReminderReceiver. A partial wake lock is held from onCreate to
 * onDestroy, and the DatabaseHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.flashsms.free.rmd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.flashsms.free.R;
import gmin.app.flashsms.free.DatabaseHelper;
import gmin.app.flashsms.free.ThemeHelper;

public class ReminderAlertAct extends Activity
{
  private Activity activity = this;
  DatabaseHelper dbHelper = null;
  /**
   * Static; each onCreate replaces it with a new lock.
   */
  private static PowerManager.WakeLock wakeLock;

  private void stopReminder()
  {
    // Clears the flags first, so a later "AT" intent starts from zero instead of being OR-ed into
    // the old flags.
    ReminderService.resetAlertState();
    sendBroadcast(new Intent(this, ReminderReceiver.class).setAction("BE"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ThemeHelper.applyDialogTheme(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.rmd_alert);
    // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    dbHelper = new DatabaseHelper(getApplicationContext());
    View button = findViewById(R.id.ok_btn);
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        stopReminder();
        finish();
      }
    });

    // This button stops the reminder exactly as OK does.
    button = findViewById(R.id.start_app_btn);
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        stopReminder();
        finish();
      }
    });

    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // A partial lock keeps the CPU running but not the screen.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FSPAD43k93aU");
    if(wakeLock != null) {
      try {
        wakeLock.acquire();
      } catch (Exception e) {}   }
  }

  @Override
  protected void onDestroy()
  {
    if(dbHelper != null)
      dbHelper.close();

    if(wakeLock != null) {
      try  {
        // WakeLock.release throws if the lock is not held; the catch absorbs that.
        wakeLock.release();
      } catch (Exception e) {}  }

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch(keyCode)
    {
      // Back stops the reminder as well, so leaving the screen never leaves the alert running.
      case KeyEvent.KEYCODE_BACK:
      {
        stopReminder();
        finish();
        return true;
      }
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }
}
