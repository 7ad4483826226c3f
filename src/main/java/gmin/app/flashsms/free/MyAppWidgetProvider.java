/*
 * Home-screen widget that shows whether the app's run state is on and opens AppConfigActivity when
 * tapped. onUpdate makes sure the config tables exist. Then, for each widget ID, it builds fresh
 * RemoteViews with the click intent and the state icon and pushes them to the AppWidgetManager.
 * The other overrides only delegate to the superclass.
 */
package gmin.app.flashsms.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Locale;

public class MyAppWidgetProvider extends AppWidgetProvider{
    /**
     * Overwritten for each widget in onUpdate, so it holds the views built last.
     */
    static RemoteViews widgetViews = null;
    static boolean widgetEnabled = false;

    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
    }

    public void onDisabled(Context context)
    {
        super.onDisabled(context);
    }

    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }

    public void onReceive(Context context, Intent intent)
    {
        AppWidgetManager.getInstance(context);
        super.onReceive(context, intent);
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        ConfigStore cfgStore;
        cfgStore = new ConfigStore(context);

        // Tables are set up with the default locale string, for example "en_US", before the run
        // state is read from them.
        cfgStore.initTables(Locale.getDefault() + "");

        for (int appWidgetId : appWidgetIds)
        {
            // Request code 0 and flags 0 are the same for every widget, so they all share one
            // PendingIntent to the config screen.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, AppConfigActivity.class), 0);

            widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
            // open the config activity on click
            widgetViews.setOnClickPendingIntent(R.id.rdr_rl, pIntent);

            // run state icon
            int runState;
            // A stored value of 1 shows app_ico. Any other number shows app_ico2.
            runState = Integer.parseInt(ConfigStore.getConfigValue(context, context.getString(R.string.appCfg_runState)));
            if (runState == 1) {
                widgetViews.setImageViewResource(R.id.rdr_iv, R.drawable.app_ico);
            } else {
                widgetViews.setImageViewResource(R.id.rdr_iv, R.drawable.app_ico2);
            }

            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        }
    }

    public IBinder peekService(Context context, Intent intent)
    {
        return super.peekService(context, intent);
    }
}
