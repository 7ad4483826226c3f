/*
 * Stores and reads one blocking time window per weekday in a SQLite table, exports its rows to a
 * tagged text backup and rebuilds rows from that backup. Reads go through findByDay or findById,
 * which copy six integer columns into a ContentValues, and isNowInPeriod uses findByDay with
 * today's Calendar.DAY_OF_WEEK to decide whether the current minute lies inside the stored window.
 * exportAll writes six fields per row tagged 0 to 5 with Base64 values, and restoreEntry reads the
 * same tags back in the same column order, so the two must change together. All methods are static
 * and use the DatabaseHelper the caller passes in, except isNowInPeriod, which opens and closes
 * its own.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * In android java, 
 * the app calendar instance value has a different scale of 1(Sun) to 7(Sat)
 *
 */
public class DayPeriodDao {
	/**
	 * Row key column: findById filters on it, exportAll reads only it, and restoreEntry writes the
	 * backed-up id into it so a restored row keeps its former id.
	 */
	static String idColumn = "_id";
	
	/**
	 * Insert values into table.
	 * Returns the row id of the new row on success.
	 * Throws exception on failure
	 */
	public static long insert(ContentValues values, Context context, DatabaseHelper databaseHelper){
		String table = context.getResources().getString(R.string.tbl_cb_day_periods);
				
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long newRowIndex = db.insertOrThrow(table, null, values);
        
        return newRowIndex;
	}
	
	/**
	 * @return 
	 * null if day does not exist
	 * otherwise contentValues
	 */
	public static ContentValues findByDay(int calendar_day, Context context, DatabaseHelper databaseHelper) {
		// Copies the six day-period columns of the first row whose calendar day equals
		// calendar_day; the _id column is not copied. The day uses the Calendar.DAY_OF_WEEK scale,
		// so 1 looks up Sunday and 7 looks up Saturday.
		ContentValues returnValues = new ContentValues();

		String table = context.getResources().getString(R.string.tbl_cb_day_periods);
		
		String columns[] = new String[] { "*" };

		String selection = context.getResources().getString(R.string.tc_dp_calendar_day) +" = ?";
		String[] selectionArgs = new String[] { "" + calendar_day };
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Cursor cursor = db.query(
				table,          	/* The table to query */
				columns, 			/* The columns to return */
				selection,			/* The columns for the WHERE clause */
				selectionArgs, 		/* The values for the WHERE clause */
				null, 				/* don't group the rows */
				null, 				/* don't filter by row groups */
				null, 				/* The sort order */
				null            	/* The maximum number of rows to return */
				);
		
		// moveToFirst is false for an empty result, which is how the null return for an unknown
		// day arises; if several rows share a day, only the first one is read.
		if (cursor != null && cursor.moveToFirst()) {
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_calendar_day),
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_calendar_day))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_day_enabled),
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_day_enabled))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_from_hour24), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_hour24))));

			returnValues.put(context.getResources().getString(R.string.tc_dp_from_mins), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_mins))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_to_hour24), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_hour24))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_to_mins), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_mins))));
		} 
		else{
			returnValues = null;
		}
		
		if(cursor != null)
			cursor.close();
		
		return returnValues;
	}
	
	/**
	 * @return
	 * null if id does not exist
	 */
	public static ContentValues findById(long id, Context context, DatabaseHelper databaseHelper) {
		// Reads the same six columns as findByDay but selects by row id; the returned values hold
		// no _id, so exportAll keeps the id it already has and passes it alongside.
		ContentValues returnValues = new ContentValues();
		
		String table = context.getResources().getString(R.string.tbl_cb_day_periods);
		
		String columns[] = new String[] { "*" };
	
		String selection = idColumn +" = ?";
		String[] selectionArgs = new String[] { "" + id };
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Cursor cursor = db.query(
				table,          	/* The table to query */
				columns, 			/* The columns to return */
				selection,			/* The columns for the WHERE clause */
				selectionArgs, 		/* The values for the WHERE clause */
				null, 				/* don't group the rows */
				null, 				/* don't filter by row groups */
				null, 				/* The sort order */
				null            	/* The maximum number of rows to return */
				);
		
		if (cursor != null && cursor.moveToFirst()) {
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_calendar_day),
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_calendar_day))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_day_enabled),
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_day_enabled))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_from_hour24), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_hour24))));

			returnValues.put(context.getResources().getString(R.string.tc_dp_from_mins), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_mins))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_to_hour24), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_hour24))));
			
			returnValues.put(context.getResources().getString(R.string.tc_dp_to_mins), 
					cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_mins))));
		} 
		else{
			returnValues = null;
		}
		
		if(cursor != null)
			cursor.close();
		
		return returnValues;
	}
	
	/**
	 * Rebuilds one row from backup fields, each starting with LT, a digit tag and GT; tags 0 to 5
	 * map to calendar day, enabled flag, from hour, from minutes, to hour and to minutes, the same
	 * order exportAll writes them.
	 */
	public static void restoreEntry(Activity activity, DatabaseHelper databaseHelper, long id, String[] strArrayfields){
		ContentValues entry = new ContentValues();
		
		String LT = activity.getResources().getString(R.string.lt);
		String GT = activity.getResources().getString(R.string.gt);

		try{
			entry.put(idColumn, id);
			
			// Fields with no known tag are skipped, and a repeated tag overwrites the earlier
			// value because put replaces an existing key.
			for(String thisField: strArrayfields){
				
				if(thisField.startsWith(LT+"0"+GT)){
					// Takes the text after the first '>' character, decodes it with
					// BackupManager.decodeBase64 and parses it as an integer; a malformed number
					// throws NumberFormatException, which the catch below turns into an
					// IllegalArgumentException.
					entry.put(activity.getResources().getString(R.string.tc_dp_calendar_day), 
							new Integer(BackupManager.decodeBase64(
									thisField.substring(
											thisField.indexOf(">")+1, 
											thisField.length()))));	
				}
				
				else if(thisField.startsWith(LT+"1"+GT)){
					entry.put(activity.getResources().getString(R.string.tc_dp_day_enabled),
							new Integer(BackupManager.decodeBase64(
									thisField.substring(
											thisField.indexOf(">")+1, 
											thisField.length()))));
				}
				
				else if(thisField.startsWith(LT+"2"+GT)){		
					entry.put(activity.getResources().getString(R.string.tc_dp_from_hour24), 
							new Integer(BackupManager.decodeBase64(
									thisField.substring(
											thisField.indexOf(">")+1, 
											thisField.length()))));
				}
				
				else if(thisField.startsWith(LT+"3"+GT)){
					entry.put(activity.getResources().getString(R.string.tc_dp_from_mins), 
							new Integer(BackupManager.decodeBase64(
									thisField.substring(
										thisField.indexOf(">")+1, 
										thisField.length()))));
				}
				
				else if(thisField.startsWith(LT+"4"+GT)){
					entry.put(activity.getResources().getString(R.string.tc_dp_to_hour24), 
							new Integer(BackupManager.decodeBase64(
									thisField.substring(
										thisField.indexOf(">")+1, 
										thisField.length()))));
				}
				
				else if(thisField.startsWith(LT+"5"+GT)){
					entry.put(activity.getResources().getString(R.string.tc_dp_to_mins), 
							new Integer(BackupManager.decodeBase64(
									thisField.substring(
										thisField.indexOf(">")+1, 
										thisField.length()))));
				}

			}

		}
		catch(Exception e){
			throw new IllegalArgumentException(e); // the caller fails the restore
		}

		if(entry != null){
			// insert uses insertOrThrow, so a database failure here reaches the caller as an
			// SQLException, outside the catch above.
			insert(entry, activity, databaseHelper);
		}
	}
	
	
	/**
	 * Overwrites the columns present in newValues for every row whose calendar day matches; the
	 * result is true whatever the row count, so a day with no row is left unchanged without any
	 * signal.
	 */
	public static boolean updateByDay(int calendar_day, ContentValues newValues, Context context, DatabaseHelper databaseHelper) {

		String table = context.getResources().getString(R.string.tbl_cb_day_periods);
		
		String strFilter = context.getResources().getString(R.string.tc_dp_calendar_day) +" = ?";
		String[] args = new String[] { "" + calendar_day };
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.update(table, newValues, strFilter, args);
		
		return true;
	}
	
	public static boolean deleteAll(Activity activity, DatabaseHelper databaseHelper){
		String table = activity.getResources().getString(R.string.tbl_cb_day_periods);
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // delete with a null where clause removes all rows and returns how many it removed, which
        // is never negative, so the method reports true whenever delete returns.
        int deleteRowIndex = db.delete(table, null, null);
        
        if(deleteRowIndex >= 0)
        	return true;
        else
        	return false;
	}
	
	/**
	 * Returns true if current date time is in block period
	 */
	public static boolean isNowInPeriod(Context context){
		
		// Times are compared as minutes since midnight; at 14:30 the current value is 14*60+30 =
		// 870.
		Calendar calendarNow = Calendar.getInstance();

		calendarNow.set(Calendar.SECOND, 0);
		long currentTimeInMins = 
				(calendarNow.get(Calendar.HOUR_OF_DAY)*60) 	+ 
				(calendarNow.get(Calendar.MINUTE));

		
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		// DAY_OF_WEEK gives 1 for Sunday to 7 for Saturday, the same scale stored in the calendar
		// day column. The helper can be closed right after, because findByDay has already copied
		// the values into a ContentValues.
		ContentValues dayValues = DayPeriodDao.findByDay(
				calendarNow.get(Calendar.DAY_OF_WEEK), 
				context, databaseHelper);
		databaseHelper.close();
		
		if(dayValues.getAsBoolean(context.getResources().getString(R.string.tc_dp_day_enabled))){

			// The stored start hour and minutes are set on the calendar and read back, so a
			// lenient Calendar normalizes them before they are turned into minutes.
			calendarNow.set(Calendar.HOUR_OF_DAY, dayValues.getAsInteger(context.getResources().getString(R.string.tc_dp_from_hour24)));
			calendarNow.set(Calendar.MINUTE, dayValues.getAsInteger(context.getResources().getString(R.string.tc_dp_from_mins)));
			long startTimeInMins = (calendarNow.get(Calendar.HOUR_OF_DAY)*60) + calendarNow.get(Calendar.MINUTE);

			// Both ends are inclusive: with a window of 09:00 to 17:00 (540 to 1020), 870 and 1020
			// count as in the period while 1021 does not. A window whose end is before its start,
			// such as 22:00 to 06:00, matches no minute.
			boolean inPeriod = currentTimeInMins >= startTimeInMins;

			calendarNow.set(Calendar.HOUR_OF_DAY, dayValues.getAsInteger(context.getResources().getString(R.string.tc_dp_to_hour24)));
			calendarNow.set(Calendar.MINUTE, dayValues.getAsInteger(context.getResources().getString(R.string.tc_dp_to_mins)));  
			long endTimeInMins = (calendarNow.get(Calendar.HOUR_OF_DAY)*60) + calendarNow.get(Calendar.MINUTE);

			if(currentTimeInMins > endTimeInMins)
				inPeriod = false;

			return inPeriod;
		}
		else
			return false;
	}

	/** For exporting
	 * @return
	 *  null if no data
	 */
	public static ArrayList<String> exportAll(Activity activity, DatabaseHelper databaseHelper){
		// Builds one string per row; the first one also starts with the table header made from the
		// ltt and nltt resources, and the list is null rather than empty when the table has no
		// rows.
		ArrayList<String> strData =  new ArrayList<String>();

		String table = activity.getResources().getString(R.string.tbl_cb_day_periods);
		String tableName = activity.getResources().getString(R.string.a3f);

		String columns[] = new String[] { idColumn }; // ref: android.provider.BaseColumns

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Cursor  cursor = db.query(
				table,          /* The table to query */
				columns,        /* The columns to return */
				null,         /* The columns for the WHERE clause */
				null,     /* The values for the WHERE clause */
				null,         /*  don't group the rows */
				null,         /*  don't filter by row groups */
				null,         /* The sort order */
				null            /* The maximum number of rows to return */
				);

		String delimiterLT  = activity.getResources().getString(R.string.lt);
		String delimNewLnLT = activity.getResources().getString(R.string.nlt);
		String delimiterGT  = activity.getResources().getString(R.string.gt);
		String newRowDR = activity.getResources().getString(R.string.dr);
		String newLnNewRowDR = activity.getResources().getString(R.string.ndr);

		final String tableHeader = activity.getResources().getString(R.string.ltt) + tableName + activity.getResources().getString(R.string.nltt);

		// only the first row carries the table header
		String strValue = tableHeader;
		if (cursor != null && cursor.moveToFirst()) {
			int i=0;
			do {
				// Only ids are queried here; each row's values come from a separate findById call
				// that shares the same helper and database.
				Long thisId = cursor.getLong(cursor.getColumnIndex(idColumn));

				strValue += newRowDR + thisId + delimiterGT;

				ContentValues thisRow = findById(thisId, activity, databaseHelper);
				
				RecordValues thisEntry = new RecordValues(thisId, thisRow);

				// Each field is written as LT, tag, GT, the Base64 of the value's text form, then
				// nlt, tag, GT; the tag digits must stay aligned with restoreEntry.
				strValue += delimiterLT+ "0" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsInteger(activity.getResources().getString(R.string.tc_dp_calendar_day))) + delimNewLnLT + "0" + delimiterGT;
				strValue += delimiterLT+ "1" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsInteger(activity.getResources().getString(R.string.tc_dp_day_enabled))) + delimNewLnLT + "1" + delimiterGT;
				strValue += delimiterLT+ "2" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsInteger(activity.getResources().getString(R.string.tc_dp_from_hour24))) + delimNewLnLT + "2" + delimiterGT;
				strValue += delimiterLT+ "3" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsInteger(activity.getResources().getString(R.string.tc_dp_from_mins))) + delimNewLnLT + "3" + delimiterGT;
				strValue += delimiterLT+ "4" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsInteger(activity.getResources().getString(R.string.tc_dp_to_hour24))) + delimNewLnLT + "4" + delimiterGT;
				strValue += delimiterLT+ "5" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsInteger(activity.getResources().getString(R.string.tc_dp_to_mins))) + delimNewLnLT + "5" + delimiterGT;


				strValue += newLnNewRowDR;

				strData.add(i,strValue);
				++i;
				// Clearing strValue keeps the table header out of every row string after the
				// first.
				strValue = "";
			} while (cursor.moveToNext());
		}
		else
			strData = null;

		if(cursor != null)
			cursor.close();

		return strData;
	}
}
