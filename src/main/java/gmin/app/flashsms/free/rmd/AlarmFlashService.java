/*
 * Flashes the camera torch once per alert period until the "alen" shared preference turns false,
 * following the same single-worker, static-wake-lock pattern as the audio alert service.
 * flashTorch picks an API by platform level. Below Android 6 it opens the legacy Camera in torch
 * mode and starts a preview for about 100 ms. From Android 6 it first checks for a flash, then
 * switches camera2 torch mode on the first camera for about 150 ms.
 */
package gmin.app.flashsms.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import gmin.app.flashsms.free.R;
import gmin.app.flashsms.free.ConfigStore;
import gmin.app.lib.modcsappcommon.WakeLockHelper;

public class AlarmFlashService extends Service
{
  static int savedVolume = -1;
  /**
   * Static so ReminderService can acquire it before this service starts; the worker or onDestroy
   * releases it.
   */
  private static PowerManager.WakeLock wakeLock;

  Thread worker;
  MediaPlayer player = null;
  private final IBinder binder = new FlashBinder();
  public class FlashBinder extends Binder {}
  public static String getWakeLockTag()
  {
    return "flsms:lt:ALF743k93aU";
  }
  public static void acquireWakeLock(Context ctx) {
    if(wakeLock == null || !wakeLock.isHeld()) {
      wakeLock = ((new WakeLockHelper()).acquire(ctx, getWakeLockTag()));  }  }

  private void flashTorch()
  {
    // Both branches measure the flash from this point, so the time spent opening and configuring
    // the camera counts toward the duration.
    long start = System.currentTimeMillis();

    if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      Camera camera = null;
      try {
        camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        camera.startPreview();

        // Busy-waits on the worker thread rather than sleeping, keeping the torch lit until about
        // 100 ms after entry.
        while(System.currentTimeMillis() - start < 100)
        {  }

        camera.stopPreview();
        camera.release();
      } catch (Exception e) { if(camera != null) camera.release(); }
      return;
    }
    else if(!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        return;

    // Android 6+: torch mode through the camera2 API
    try {
      CameraManager camManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
      // Uses the first listed camera id; an empty list throws an index exception, the catch below
      // swallows it, and nothing flashes.
      String cameraId = camManager.getCameraIdList()[0];
      camManager.setTorchMode(cameraId, true);
      while(System.currentTimeMillis() - start < 150)  ;
      camManager.setTorchMode(cameraId, false);
    } catch(Exception e) {}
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
    // A start command that arrives while the worker is alive starts nothing new.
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
          // Alert period in milliseconds, e.g. "3000" flashes about every 3 s.
          long msLoop = Long.parseLong(svalue);
          SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
          boolean alen = prefs.getBoolean("alen", false);
          long endMs;
          while(alen)
          {
            flashTorch();
            endMs = System.currentTimeMillis();
            // Sleeps one full period, then re-reads the flag, so a stop takes effect within one
            // period.
            while(alen && System.currentTimeMillis() < endMs + msLoop)
            {
              try {
                Thread.sleep(msLoop);
              } catch (Exception e) {}
              alen = prefs.getBoolean("alen", false);
            }
          }

          // Runs only after "alen" reads false.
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
