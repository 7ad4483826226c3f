/*
 * Returns the default display's width and height in pixels, using getSize from HONEYCOMB_MR2
 * onward and the older getWidth and getHeight before it.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
	public static int[] getScreenSize(Activity context){
		Point size = new Point();
		WindowManager wmgr = context.getWindowManager();
		int apiVersion = Build.VERSION.SDK_INT;
		Display display = wmgr.getDefaultDisplay();
		if(apiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2){
			display.getSize(size);
			return new int[]{size.x,size.y};
		}
		return new int[]{display.getWidth(),display.getHeight()};
	}
}
