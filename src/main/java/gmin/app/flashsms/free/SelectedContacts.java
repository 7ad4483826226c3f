package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Persist/load all data regarding Selected Contacts from the database.
 */
public class SelectedContacts {
	// the column names only used in this class
	static String idColumn = "_id";

	/**
	 * Method to insert a row into the list of selected contacts.
	 * @param values ContentValues object containing the column values
	 * for the row to be inserted.
	 * @param a Context to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return ID of the inserted row
	 */
	public static long insertEntry(ContentValues values, Context a, DatabaseHelper dh) {
		String tb = a.getResources().getString(R.string.tbl_selected_tn);
		SQLiteDatabase db = dh.getWritableDatabase();
		// insertOrThrow raises SQLException on failure instead of returning -1 as insert does.
		long r = db.insertOrThrow(tb, null, values);
		return r;
	}

	/**
	 * Method to retrieve a list of contact IDs for the selected contacts list.
	 * @param a Context to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return ArrayList<Long> with all the contact IDs from the selected list
	 */
	public static ArrayList<Long> getPhonebookIds(Context a, DatabaseHelper dh) {
		ArrayList<Long> r = new ArrayList<Long>();
		String tb = a.getResources().getString(R.string.tbl_selected_tn);
		String[] columns = { a.getResources().getString(R.string.tc_phonebookID) };
		SQLiteDatabase db = dh.getWritableDatabase();
		Cursor cursor = db.query(tb, columns, null, null, null, null, null, null);
		// An empty table or a null cursor gives an empty list, not null.
		if(cursor!=null && cursor.moveToFirst()) {
			do {
				Long tbl = new Long(cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_phonebookID))));
				r.add(tbl);
			} while(cursor.moveToNext());
		}

		if(cursor!=null) cursor.close();
		return r;
	}
	
	/**
	 * Add a row to the selected contacts database using a parsed <row> entry
	 * from the backup file.
	 * @param a Activity
	 * @param dh DatabaseHelper object from the calling class
	 * @param uid Long of the unique ID that was read from the file for this record
	 * @param data String[] containing the collection of TAGS from the row
	 */
	public static void saveEntry(Activity a, DatabaseHelper dh, long uid, String[] data) {
		ContentValues values = new ContentValues();
		String lt = a.getResources().getString(R.string.lt);
		String gt = a.getResources().getString(R.string.gt);
		
		try {
			//seed a ContentValues object with the row ID
			values.put(SelectedContacts.idColumn, uid);
			// Only the element tagged 0 is read and any other tag is ignored. Its payload is the
			// text after the first '>', base64-decoded and parsed as a Long, so a bad encoding or
			// non-numeric text lands in the catch below.
			for(String e: data) {
				//check if this is an ID
				if(e.startsWith(lt+"0"+gt)) {
					//this is the phonebook ID that's being set
					values.put(a.getResources().getString(R.string.tc_phonebookID), new Long(BackupManager.decodeBase64(e.substring(e.indexOf(">")+1,e.length()))));
				}
			}
		} catch(Exception e) {
			// The insert runs after this block, so a malformed element leaves nothing written for
			// this row.
			throw new IllegalArgumentException(e); // the caller fails the restore
		}

		//insert the record into the table
		if(values!=null) {
			// The row keeps the _id read from the backup, so restoring into a table that already
			// holds that _id makes insertOrThrow raise an SQLException.
			insertEntry(values,a,dh);
		}
	}

	/**
	 * Method to clear the list of all selected contacts.
	 * @param a Activity to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return True once the records are deleted
	 */
	public static boolean clearSelected(Activity a, DatabaseHelper dh) {
		String tb = a.getResources().getString(R.string.tbl_selected_tn);
		int r = dh.getWritableDatabase().delete(tb, null, null);
		// delete returns the count of removed rows, which is never negative, so this is true
		// whenever delete returns, including on an empty table.
		return (r>=0);
	}
	
	/**
	 * Utility function to check whether a number has been selected as a send target
	 * @param cx Context to use to access resources
	 * @param dh DatabaseHelper used to access the app database
	 * @param num String containing the number that needs to be checked
	 * @return Boolean representing whether the number is in the list of selected
	 * contacts or not, determined by matching the caller ID minimum match
	 */
	public static boolean isSelected(Context cx, DatabaseHelper dh, String num) {
		//load the selected phonebook IDs and all contacts, return if the contacts failed
		ArrayList<Long> pbids = SelectedContacts.getPhonebookIds(cx,dh);
		// Each contact's numbers are queried one contact at a time until a match, so the cost
		// grows with the phonebook size. A null contact map means no match.
		HashMap<Integer,NamedValue> contacts = ContactQuery.getAllContacts(cx);
		if(contacts==null) return false;
		boolean isIt = false;
		//iterate through all the contacts using their phonebook ID to get their numbers
		for(Map.Entry<Integer,NamedValue> entry: contacts.entrySet()) {
			//iterate through the list of numbers for this contact
			String [] pnums = ContactQuery.getPhoneNumbers(cx,entry.getValue().id);
			for(String qnum: pnums) {
				//compare the number being checked with this number
				try {
					// Minimum-match keys compare trailing digits, so "+1 555 123 4567" and
					// "555-123-4567" give equal keys. Any exception here skips only this stored
					// number.
					String calleridmin1 = PhoneNumberUtils.toCallerIDMinMatch(qnum);
					String calleridmin2 = PhoneNumberUtils.toCallerIDMinMatch(num);
					if(calleridmin1.equals(calleridmin2))  {
						//matching number, now check if the phonebook ID of this contact
						//matches one in the list of selected contacts
						for(int i=0;i<pbids.size();i++) {
							// A number counts only if it belongs to a contact whose phonebook ID
							// is in the selected list; matching the number alone is not enough.
							if(entry.getValue().id == pbids.get(i).longValue()) {
								//match the selected contact ID: the number is appropriate
								isIt = true;
								break;
							}
						}
						// This break and the one in the outer loop stop the search at the first
						// match.
						if(isIt) break;
					} else {
						continue;
					}
				} catch(Exception e) {
					continue;
				}
			}
			if(isIt) break;
		}
		return isIt;
	}

	/**
	 * Method to read all selected contact rows from the Database and construct
	 * a format suitable for export to an externally stored file.
	 * 
	 * @param a Activity that is attempting to read the database and
	 * prepare for an export activity.
	 * @param dh DatabaseHelper containing the app database
	 * @return ArrayList<String> containing the Database data as formatted <row> items,
	 * or null if there are no rows.
	 */
	public static ArrayList<String> exportSelected(Activity a, DatabaseHelper dh) {
		//retrieve all the selected contact rows from the database
		ArrayList<String> contents = new ArrayList<String>();
		String tb = a.getResources().getString(R.string.tbl_selected_tn);   //database table name
		String guid = a.getResources().getString(R.string.a2f);             //root node name
		String [] columns = { "*" };   //load all columns from the table
		Cursor cursor = dh.getWritableDatabase().query(tb, columns, null, null, null, null, null, null);

		//extract all the rows from this cursor into the container
		int count = 0;
		String lt = a.getResources().getString(R.string.lt);     //left arrow tag char
		String nlt = a.getResources().getString(R.string.nlt);   //null arrow tag char
		String gt = a.getResources().getString(R.string.gt);     //right arrow tag char
		String or = a.getResources().getString(R.string.dr);     //open text replacement
		String nr = a.getResources().getString(R.string.ndr);    //close text replacement
		// The root node header goes into s before the loop, so it ends up at the front of the
		// first row's string only, since s is reset after each row.
		String s = "";
		s +=a.getResources().getString(R.string.ltt); //line start
		s += guid;                                    //root node name
		s += a.getResources().getString(R.string.nltt); //line end
		if(cursor!=null && cursor.moveToFirst()) {
			do {
				//create a record extraction for this row in the cursor and set the GUID
				Long gd = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
				// Each row opens with its _id, which the restore passes back as uid to saveEntry.
				s += or+gd+gt;
				//show the unique numeric key from the phonebook
				s+=lt+"0"+gt+BackupManager.encodeBase64(""+cursor.getLong(cursor.getColumnIndex(a.getResources().getString(R.string.tc_phonebookID))))+nlt+"0"+gt;
				//add this String to the running total for the row text
				s+=nr;
				//add this row as an element in the array structure
				contents.add(count++,s);
				s = "";
			} while(cursor.moveToNext());
		} else {
			// An empty table yields null rather than an empty list, and the root header is
			// dropped, so callers must test for null before writing.
			contents = null;
		}

		//close the cursor and return all the rows as Strings
		if(cursor!=null) cursor.close();
		return contents;
	}


	/**
	 * Function to delete all of the records in the selected contacts table in the database.
	 * @param a Context to use to access app resources
	 * @param dh DatabaseHelper used to access the app database
	 * @return Always true
	 */
	public static boolean deleteAll(Context a, DatabaseHelper dh) {
		String tb = a.getResources().getString(R.string.tbl_selected_tn);
		dh.getWritableDatabase().delete(tb, null, null);
		return true;
	}
}
