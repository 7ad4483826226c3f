package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Code to manage database reads/writes for the White List addresses.
 */
public class WhiteList {
	// the column names only used in this class
	static String idColumn = "_id";


	/**
	 * Method to insert a row into the database
	 * @param values ContentValues with the table data
	 * @return id of the inserted row
	 */
	public static long insertEntry(ContentValues values, Context a, DatabaseHelper dh) {
		String tb = a.getResources().getString(R.string.tbl_whiteList); 
		SQLiteDatabase db = dh.getWritableDatabase();
		// insertOrThrow raises SQLException on failure rather than returning -1.
		long r = db.insertOrThrow(tb, null, values);
		return r;
	}

	/**
	 * Use an ID to read in a single row of Values
	 * @param id ID of the desired row
	 * @param cx Context to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return ContentValues with the row data, or null if the row was not found
	 */
	public static ContentValues loadRow(long id, Context cx, DatabaseHelper dh) {
		ContentValues r = new ContentValues();
		String tb = cx.getResources().getString(R.string.tbl_whiteList); 
		String [] columns = { "*" };
		String selection = idColumn + " = ?";  //_id = ?
		String [] selargs = {id + ""};
		SQLiteDatabase db = dh.getWritableDatabase();
		Cursor cursor = db.query(tb, columns, selection, selargs, null, null, null, null);
		// Only the first matching row is read, and the returned values hold no _id, unlike
		// loadAll.
		if(cursor!=null && cursor.moveToFirst()) {
			//PH ID
			r.put(cx.getResources().getString(R.string.tc_phonebookID),cursor.getLong(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_phonebookID))));
			//Number
			r.put(cx.getResources().getString(R.string.tc_cn_number),  cursor.getString(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_cn_number))));
			//Name
			r.put(cx.getResources().getString(R.string.tc_cn_name), cursor.getString(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_cn_name))));
		} else {
			// A missing _id returns null rather than empty values.
			r = null;
		}

		if(cursor!=null) cursor.close();
		return r;
	}


	/**
	 * Method to retrieve all entries for the white list as an array.
	 * @param cx Context to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return ArrayList<ContentValues> containing all the stored data
	 */
	public static ArrayList<ContentValues> loadAll(Context cx, DatabaseHelper dh) {
		ArrayList<ContentValues> r = new ArrayList<ContentValues>();
		String tb = cx.getResources().getString(R.string.tbl_whiteList); 
		ContentValues values = new ContentValues();
		String [] columns = { "*" };
		// Sorting by name with NOCASE puts "adam" before "Bob", where the default binary order
		// would put it after.
		String order  = cx.getResources().getString(R.string.tc_cn_name) + " COLLATE NOCASE";

		//extract all the rows from this cursor into the container
		int count = 0;
		SQLiteDatabase db = dh.getWritableDatabase();
		Cursor cursor = db.query(tb, columns, null, null, null, null, order, null);
		// An empty table gives an empty list, not null.
		if(cursor!=null && cursor.moveToFirst()) {
			do {
				//create a ContentValues object for this row in the cursor
				values = new ContentValues();

				//deal separately with the long _id
				values.put(WhiteList.idColumn, cursor.getLong(cursor.getColumnIndex(WhiteList.idColumn)));
				//PH ID
				values.put(cx.getResources().getString(R.string.tc_phonebookID),cursor.getLong(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_phonebookID))));
				//Number
				values.put(cx.getResources().getString(R.string.tc_cn_number),  cursor.getString(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_cn_number))));
				//Name
				values.put(cx.getResources().getString(R.string.tc_cn_name), cursor.getString(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_cn_name))));

				//add this to the array
				r.add(count++,values);

			} while(cursor.moveToNext());
		}

		if(cursor!=null) cursor.close();
		return r;
	}

	/**
	 * Utility function to import a row from an external file. 
	 * @param a Activity
	 * @param dh DatabaseHelper 
	 * @param uid long of the unique ID
	 * @param data String[] with the data for this row
	 */
	public static void saveEntry(Activity a, DatabaseHelper dh, long uid, String [] data) {
		ContentValues values = new ContentValues();
		String lt = a.getResources().getString(R.string.lt);
		String gt = a.getResources().getString(R.string.gt);
		
		try {
			//seed a ContentValues object with the row ID
			values.put(WhiteList.idColumn, uid);
			// Tags 0, 1 and 2 fill phonebook ID, number and name. Other tags are ignored, and a
			// missing tag leaves that column out of the insert. Payloads are the text after the
			// first '>', base64-decoded.
			for(String e: data) {
				if(e.startsWith(lt+"0"+gt)) {
					//this is the phonebook ID that's being set
					values.put(a.getResources().getString(R.string.tc_phonebookID), new Long(BackupManager.decodeBase64(e.substring(e.indexOf(">")+1,e.length()))));
				} else if(e.startsWith(lt+"1"+gt)) {
					//number
					values.put(a.getResources().getString(R.string.tc_cn_number),BackupManager.decodeBase64(e.substring(e.indexOf(">")+1,e.length())));
				} else if(e.startsWith(lt+"2"+gt)) {
					//name
					values.put(a.getResources().getString(R.string.tc_cn_name),BackupManager.decodeBase64(e.substring(e.indexOf(">")+1,e.length())));
				}
			}
		} catch(Exception e) {
			// Because the insert follows this block, a parse failure means nothing is inserted for
			// this row.
			throw new IllegalArgumentException(e); // the caller fails the restore
		}

		//save the entry.
		if(values!=null) {
			// The backed-up _id is kept, so an existing row with that _id makes insertOrThrow
			// throw.
			insertEntry(values,a,dh);
		}
	}


	/**
	 * Wipe the list of white list entries
	 * @param a Activity to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return Boolean True once the records are deleted
	 */
	public static boolean clearList(Activity a, DatabaseHelper dh) {
		String tb = a.getResources().getString(R.string.tbl_whiteList);
		int r = dh.getWritableDatabase().delete(tb, null, null);
		return (r>=0);
	}


	/**
	 * Valid addresses for the WhiteList previously entered can reappear,
	 * which needs checking to prevent duplicates from being added.
	 * @param cx Context to use to access resources
	 * @param addr ContentValues received
	 * @return Boolean True if this address is a duplicate and should not
	 * be saved to the database again
	 */
	public static boolean isDuplicate(Context cx, ContentValues addr) {
		//there's no point in saving a spurious entry to the whitelist database
		//if either the phonebookID or the number is missing. If this happens return true.
		if(!addr.containsKey(cx.getResources().getString(R.string.tc_phonebookID))) return true;
		// Returning true for a missing phonebook ID or number makes callers treat the entry as
		// already stored and skip it.
		if(!addr.containsKey(cx.getResources().getString(R.string.tc_cn_number)))   return true;

		//a set of comparison data to know if this is a duplicate
		String number1 = addr.getAsString(cx.getResources().getString(R.string.tc_cn_number));
		// The phonebook ID must convert to a long; otherwise getAsLong returns null and unboxing
		// it throws.
		long   phbkID1 = addr.getAsLong(cx.getResources().getString(R.string.tc_phonebookID));

		//run through the database of values and compare the phonebook ID and the number
		DatabaseHelper dh = new DatabaseHelper(cx);
		// The helper opened above is closed on every return path below.
		for(ContentValues existentEntry: WhiteList.loadAll(cx,dh)) {
			//get the phonebook ID on the current existent entry
			long phbkID2 = existentEntry.getAsLong(cx.getResources().getString(R.string.tc_phonebookID));
			//they both have a valid ID and the IDs match, this is a duplicate returning true
			if(phbkID2 != -1 && phbkID1 == phbkID2) {
				dh.close();
				return true;
			}
			//the IDs don't match if we get to here.
			String number2 = existentEntry.getAsString(cx.getResources().getString(R.string.tc_cn_number));
			// An ID of -1 marks an entry without a phonebook contact, so such entries never match
			// by ID and fall through to this number check. An empty stored number is skipped.
			if(!number2.isEmpty()) {
				//compare the provided number from the address to the current one in the iterator.
				String calleridmin1 = PhoneNumberUtils.toCallerIDMinMatch(number1);
				String calleridmin2 = PhoneNumberUtils.toCallerIDMinMatch(number2);
				// Minimum-match compares trailing digits, so "+1 555 123 4567" and "555-123-4567"
				// count as the same number.
				if(calleridmin1.equals(calleridmin2))  {
					//the numbers match, so this duplicate exists, exit the loop and return true
					dh.close();
					return true;
				}
			}
		}
		
		//if we get to here a duplicate was not matched, this ContentValues object is new to the database
		dh.close();
		return false;
	}
	
	/**
	 * Method to check if a number is listed in the array of WhiteList ContentValues.
	 * @param cx Context to use to access resources
	 * @param s String with the number to check
	 * @return Boolean indicating whether the number is listed or not
	 */
	public static boolean isNumberListed(Context cx, String s) {
		// The helper opened here is closed before each return.
		DatabaseHelper dh = new DatabaseHelper(cx);
		ArrayList<ContentValues> vals = WhiteList.loadAll(cx, dh);
		for(ContentValues val: vals) {
			int phonebookID = val.getAsInteger(cx.getResources().getString(R.string.tc_phonebookID));
			String manNumber = val.getAsString(cx.getResources().getString(R.string.tc_cn_number));
			// For phonebook entries the contact's current numbers are read at call time, so
			// numbers added to the contact after it was listed also match.
			if(phonebookID != -1) {
				//match inside the contact's phonebook numbers
				String [] phbkNumbers = ContactQuery.getPhoneNumbers(cx,phonebookID);
				for(String number: phbkNumbers) {
					String calleridmin1 = PhoneNumberUtils.toCallerIDMinMatch(number);
					String calleridmin2 = PhoneNumberUtils.toCallerIDMinMatch(s);
					if(calleridmin1.equals(calleridmin2))  {
						dh.close();
						return true;
					}
				}			}
			// An entry can match through either its contact numbers or its stored number, and both
			// are tried before moving on.
			if(!manNumber.isEmpty()) {
				//match against the manually added number
				String calleridmin1 = PhoneNumberUtils.toCallerIDMinMatch(s);
				String calleridmin2 = PhoneNumberUtils.toCallerIDMinMatch(manNumber);
				if(calleridmin1.equals(calleridmin2))  {
					dh.close();
					return true;
				}
			}
		}
		//couldn't find a match, so return false as the default
		dh.close();
		return false;
	}


	/**
	 * Method to read all white list rows from the Database and construct
	 * a format suitable for export to an externally stored file.
	 * 
	 * @param a Activity that is attempting to read the database and
	 * prepare for an export activity.
	 * @param dh DatabaseHelper containing the app database
	 * @return ArrayList<String> containing the Database data as formatted <row> items,
	 * or null if there are no rows.
	 */
	public static ArrayList<String> exportList(Activity a, DatabaseHelper dh) {
		//retrieve all the white list rows from the database
		ArrayList<String> contents = new ArrayList<String>();
		String tb = a.getResources().getString(R.string.tbl_whiteList);   //database table name
		String guid = a.getResources().getString(R.string.a5f);             //root node name
		String [] columns = { WhiteList.idColumn };   //load only the ID column from the table
		SQLiteDatabase db = dh.getReadableDatabase();
		Cursor cursor = db.query(tb, columns, null, null, null, null, null, null);

		//extract all the rows from this cursor into the container
		int count = 0;
		String lt = a.getResources().getString(R.string.lt);     //left arrow tag char
		String nlt = a.getResources().getString(R.string.nlt);   //null arrow tag char
		String gt = a.getResources().getString(R.string.gt);     //right arrow tag char
		String or = a.getResources().getString(R.string.dr);     //open text replacement
		String nr = a.getResources().getString(R.string.ndr);    //close text replacement
		String s = "";
		// As in the selected-contacts export, the root header lands only at the front of the first
		// row's string.
		s +=a.getResources().getString(R.string.ltt); //line start
		s += guid;                                    //root node name
		s += a.getResources().getString(R.string.nltt); //line end
		if(cursor!=null && cursor.moveToFirst()) {
			do {
				//create a record extraction for this row in the cursor and set the GUID
				Long id = new Long(cursor.getLong(cursor.getColumnIndex(WhiteList.idColumn)));
				s += or+id+gt;

				// Each row is reloaded by _id, one query per row. Tags 0, 1 and 2 (phonebook ID,
				// number, name) must match the tags saveEntry reads. Concatenating with "" turns a
				// null value into the text "null" before encoding.
				RecordValues record = new RecordValues(id,WhiteList.loadRow(id,a,dh));

				//write each of the data items for this row to the file
				s+=lt+"0"+gt+BackupManager.encodeBase64(""+record.getValues().getAsLong(a.getResources().getString(R.string.tc_phonebookID)))+nlt+"0"+gt;
				s+=lt+"1"+gt+BackupManager.encodeBase64(""+record.getValues().getAsString(a.getResources().getString(R.string.tc_cn_number)))+nlt+"1"+gt;
				s+=lt+"2"+gt+BackupManager.encodeBase64(""+record.getValues().getAsString(a.getResources().getString(R.string.tc_cn_name)))+nlt+"2"+gt;
				
				//add this String to the running total for the row text
				s+=nr;

				//add this row as an element in the array structure
				contents.add(count++,s);
				s = "";
			} while(cursor.moveToNext());
		} else {
			// An empty table yields null, not an empty list, and the header is dropped.
			contents = null;
		}

		//close the cursor and return all the rows as Strings
		if(cursor!=null) cursor.close();
		return contents;
	}


	/**
	 * Method to retrieve the phonebook IDs stored in the white list, skipping entries without one.
	 * @param cx Context to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return ArrayList<Long> of phonebook IDs from the white list records
	 */
	public static ArrayList<Long> getIds(Context cx, DatabaseHelper dh) {
		ArrayList<Long> r = new ArrayList<Long>();
		String tb = cx.getResources().getString(R.string.tbl_whiteList);  
		String [] columns = { WhiteList.idColumn, cx.getResources().getString(R.string.tc_phonebookID) };
		SQLiteDatabase db = dh.getWritableDatabase();
		Cursor cursor = db.query(tb, columns, null, null, null, null, null, null);
		if(cursor!=null && cursor.moveToFirst()) {
			do {
				long upid = cursor.getLong(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_phonebookID)));
				// -1 marks entries without a phonebook contact, and those are left out.
				if(upid!=-1) {
					Long pid = new Long(cursor.getLong(cursor.getColumnIndex(cx.getResources().getString(R.string.tc_phonebookID))));
					r.add(pid);
				}
			} while(cursor.moveToNext());
		}

		if(cursor!=null) cursor.close();
		return r;
	}


	/**
	 * Method to delete one record from the database by ID.
	 * @param id id of the record to be deleted
	 * @param cx Context to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return Always true
	 */
	public static boolean removeById(long id, Context cx, DatabaseHelper dh) {
		String tb = cx.getResources().getString(R.string.tbl_whiteList);
		String [] ids = {id+""}; 
		// Deleting an _id that doesn't exist removes nothing and still returns true.
		dh.getWritableDatabase().delete(tb, "_id = ?", ids);
		return true;
	}
	
}
