/*
 * Posts a high-priority, silent notification on a channel named after the app, creating that
 * channel first on API 26 and later with no badge and no sound. Tapping it opens AppConfigActivity
 * with the message as an extra. Swiping it away broadcasts action "BE" to ReminderReceiver. The
 * notification cancels itself when tapped.
 */
package gmin.app.flashsms.free;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.flashsms.free.rmd.ReminderReceiver;

public class NotificationHelper {
    /**
     * Overwritten with the app name on every call, before any use.
     */
    private static String channelId = "?";
    
    public static void showNotification(Context context, String title, String message, int ic_stbar,
            int notificationId) {
        channelId = context.getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			android.app.NotificationChannel channel = 
				new android.app.NotificationChannel(channelId, 
					context.getString(R.string.app_name),
					android.app.NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            channel.setSound(null, 
                new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            
            // Creating a channel whose id already exists does not change its sound or importance,
            // so the settings from the first creation stay in force.
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(ic_stbar)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(null ,
                            android.media.AudioManager.STREAM_NOTIFICATION)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setFullScreenIntent(null , true);
        
        Intent resultIntent = new Intent(context, AppConfigActivity.class);
		resultIntent.putExtra("tt",  "cxxxx");
		resultIntent.putExtra("bd", new String(message));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap always delivers the latest message.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context, 
                0, resultIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT
                );
		mBuilder.setContentIntent(resultPendingIntent);
		
		Intent deleteIntet = new Intent(context, ReminderReceiver.class);
        deleteIntet.setAction("BE");
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 
                0, deleteIntet, 0);
        mBuilder.setDeleteIntent(deleteIntent);
        mBuilder.setAutoCancel(true);
		// Posting with an id already shown replaces that notification instead of adding a new one.
		NotificationManagerCompat.from(context).notify(notificationId, mBuilder.build());
    }
}
