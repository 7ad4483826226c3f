/*
 * Turns calendar values into display strings, choosing 12- or 24-hour output from the system
 * TIME_12_24 setting that is24HourFormat reads. formatCalendarTime and formatDateTime both send
 * their time part through formatTime. One method styles a dialog's title text.
 */
package gmin.app.flashsms.free;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeFormatter {
	 public static String formatCalendarTime(Context context, Calendar time) {
		    return formatTime(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		  }
	 
	 /**
	  * The hour is never padded and the minute always has two digits. In 24-hour mode, 9 and 5
	  * give "9:05". In 12-hour mode, 15 and 5 give "3:05 p", and 0 and 5 give "12:05" followed by
	  * two spaces.
	  */
	 public static String formatTime(Context context, int hourOfDay, int minute) {
		    boolean is24 = is24HourFormat(context);
		    StringBuilder builder = new StringBuilder();
		    if (is24) {
		      if (minute < 10) {
		        builder.append(hourOfDay + ":" + "0" + minute);
		      } else {
		        builder.append(hourOfDay + ":" + minute);
		      }
		    } else {
		      Calendar c = Calendar.getInstance();
		      c.set(Calendar.HOUR_OF_DAY,hourOfDay);
		      c.set(Calendar.MINUTE, minute);
		      // noon and midnight are shown as 12 on the 12-hour clock
		      if (hourOfDay != 12 && hourOfDay != 0) {
		        builder.append(c.get(Calendar.HOUR)+":");
		      } else {
		        builder.append(12 + ":");
		      }

		      if (minute < 10) {
		        builder.append("0" + minute);
		      } else {
		        builder.append(minute);
		      }

		      // AM gets two spaces and PM gets " p", so both suffixes are two characters wide.
		      if (c.get(Calendar.AM_PM) == Calendar.AM) {
		        builder.append("  ");
		      } else {
		        builder.append(" p");
		      }
		    }
		    return builder.toString();
		  }
	 
	
	 /**
	  * Returns unchanged when the dialog has no view with the platform title id. Below API 23 the
	  * Context overload of setTextAppearance is called, because the one-argument form exists only
	  * from that level.
	  */
	 public static void applyDialogTitleStyle(Dialog dialog) {
	  		 if( dialog.findViewById(android.R.id.title) == null)
	  			 return;

	  		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
	  		 ((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(dialog.getContext(), R.style.dialog_menu_item_style);
	  		}
	  		else{
	  		 ((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
	  		}
	  		
	  	}
	 
	  /**
	   * Reports 24-hour unless the setting reads exactly 12; a missing setting keeps the default
	   * of true.
	   */
	  public static boolean is24HourFormat(Context context) {
		    boolean is24 = true;

		    try {
		      if (Settings.System.getInt(
		          context.getContentResolver(),
		          Settings.System.TIME_12_24) == 12)
		        is24 = false;
		    }
		    catch (Settings.SettingNotFoundException e) {
		    }


		    return is24;

		  }
	  
	  public static String formatDate(Context context, Calendar date) {
		  // Gives the day of month without padding, the short month name in the default locale and
		  // the four-digit year, all taken from the one calendar.
		  return String.format(Locale.getDefault(), "%te %tb %tY", date, date,date);
		}
	  
	  public static String formatDateTime(Context context, Calendar dateTime) {
		   boolean is24 = is24HourFormat(context);
		   StringBuilder builder = new StringBuilder();
		    if (is24) {
		    	builder.append(String.format(Locale.getDefault(), "%te %tb %tY  ", dateTime, dateTime, dateTime));
		    } else {
		    	  if (dateTime.get(Calendar.AM_PM) == Calendar.AM) {
				    	builder.append(String.format(Locale.getDefault(), "%te %tb %tY  ", dateTime, dateTime, dateTime));
				    } else {
				    	builder.append(String.format(Locale.getDefault(), "%te %tb %tY  ", dateTime, dateTime, dateTime));
				    }
		    }
		    
		    builder.append(formatTime(context, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE)));
		    
		    return builder.toString();
	  }
	  
   
}
