/*
 * Reads the contacts provider's phone table through the context's ContentResolver. One method
 * fetches a single display name, one lists every named contact once, and one collects all numbers
 * of a contact. Each method runs its own query, reads the cursor and closes it, with no shared
 * state. Each returns an empty result ("", an empty map or an empty array) when the cursor is null
 * or has no rows.
 */
package gmin.app.flashsms.free;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.HashSet;

public class ContactQuery {
	
    /**
     * The type string picks the column the id is matched against: "_id" matches a single phone
     * row, while CONTACT_ID matches any phone row of that contact. Only the first row is read, so
     * the result is "" when nothing matches or when that row's name is null or empty.
     */
    public static String getDisplayName(Context context,int contactId,String type) {
      String[] projection = new String[] { "_id", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
     String selection = "";
     if(type.equals("_id"))
     	 selection = "_id = ?";
     else if(type.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
      	selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?";
       
       
      String[] selectionArgs = {contactId+""};
    	
      Cursor cursor = context.getContentResolver().query(
	      ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	      projection,
	      selection,
	      selectionArgs, 
	      null
	     );
            
	 String strName = "";
     if (cursor != null && cursor.moveToFirst()) {       
          	if(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null && !cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).isEmpty())
          		strName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));	
       }
       if(cursor != null)
           cursor.close();
           
           return strName;
   }
    
    
    public static HashMap<Integer, NamedValue> getAllContacts(Context context) {
    	HashMap<Integer, NamedValue> map = new HashMap<Integer, NamedValue>();
    	
    	HashSet<Integer> listedIds = new HashSet<Integer>(); // one phone row per number: list each contact once
      String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
      Cursor cursor = context.getContentResolver().query(
	      ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	      projection,
	      null,
	      null, 
	      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
	     );
            
	 int i = 0;
     if (cursor != null && cursor.moveToFirst()) {       
           do{
          	// The null check runs first, so a nameless row never reaches listedIds.add, and a
          	// later row of the same contact that does have a name can still be listed.
          	if(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null
          			&& listedIds.add(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)))){
          		// Keys come from a counter that advances only on listed rows, so they run 0..n-1
          		// in display-name order with no gaps: rows Ann(7), Ann(7), Bob(3) give {0: Ann/7,
          		// 1: Bob/3}.
          		map.put(new Integer(i),new NamedValue(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))));
          		i++;
          	}
      } while (cursor.moveToNext());
       }       
	      if(cursor != null)
	       cursor.close();
	      
       return map;
}
    
    public static String[] getPhoneNumbers(Context context,int id) {
    	String[] projection = new String[] { "_id", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER };
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?";
        String[] selectionArgs = {id+""};
        Cursor cursor = context.getContentResolver().query(
        	      ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
        	      projection,
        	      selection,
        	      selectionArgs, 
        	      null
      );
      
      String phones_str = "";
      if (cursor != null && cursor.moveToFirst()) {       
      	do{
      		if(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) != null){
      			// The separator goes only between entries, so numbers "123" and "456" build
      			// "123;456", which splits back into two entries.
      			if(!phones_str.isEmpty())
      				phones_str += ";";
      			phones_str += cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
      		}
      	} while (cursor.moveToNext());
      }
      
      if(cursor != null)
	        	cursor.close();
      
      String[] phones = new String[0];
      // The empty case is handled apart because "".split(";") yields one empty element rather than
      // a zero-length array.
      return (phones_str.isEmpty() ? phones : phones_str.split(";"));
    	
    }
}
