/*
 * Builds a flat summary of one contact from the ContactsContract Data table using four queries,
 * each filtered by contact id and one MIME type: display name, phone number, email address and
 * street. Only the first matching row of each kind is used, and a kind with no rows yields "". The
 * display name is then split into its first word, "fn", and the remaining words, "nm". The result
 * goes into ContentValues under the keys fn, nm, tn, em and ad.
 */
package gmin.app.flashsms.free;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactReader {

    /**
     * aId is the contact id matched against Data.CONTACT_ID in every query.
     */
    public static ContentValues readContact(Context context, int aId) {
        ContentValues values = new ContentValues();
        
        ContentResolver cr = context.getContentResolver();

        boolean gotIt;
        String contactType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
        String[] projection = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
        };
        // The contact id is bound as a selection argument, while the MIME type constant is written
        // into the clause as a quoted literal.
        String selection = 
                ContactsContract.Data.CONTACT_ID + "=? AND " + 
                ContactsContract.Data.MIMETYPE + "=" + "'" + contactType + "'";
        String[] selArgs = new String[] { String.valueOf(aId) };

        String name = "";
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection,
                selArgs, null);
        // moveToNext returns false when there is no row, so name stays "".
        gotIt = cursor.moveToNext();
        if (gotIt) {
            int nameIndex = cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
            name = cursor.getString(nameIndex);
        }
        
        contactType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        projection = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        selection = 
                ContactsContract.Data.CONTACT_ID + "=? AND " + 
                ContactsContract.Data.MIMETYPE + "=" + "'" + contactType + "'";
        selArgs = new String[] { String.valueOf(aId) };

        String tn = "";
        Cursor cPhone = context.getContentResolver().
            query(ContactsContract.Data.CONTENT_URI, projection, selection,
                selArgs, null);
        // Same pattern for the phone number: the first matching row wins, and no row leaves tn
        // empty.
        gotIt = cPhone.moveToNext();
        if (gotIt) {
            int phoneIndex = cPhone.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER);
            tn = cPhone.getString(phoneIndex);
        }
        
        contactType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        projection = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
        };
        selection = 
                ContactsContract.Data.CONTACT_ID + "=? AND " + 
                ContactsContract.Data.MIMETYPE + "=" + "'" + contactType + "'";
        selArgs = new String[] { String.valueOf(aId) };

        String em = "";
        Cursor cEmail = context.getContentResolver().
            query(ContactsContract.Data.CONTENT_URI, projection, selection,
                selArgs, null);
        gotIt = cEmail.moveToNext();
        if (gotIt) {
            int EmailIndex = cEmail.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.ADDRESS);
            em = cEmail.getString(EmailIndex);
        }
        
        contactType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        projection = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
        };
        selection = 
                ContactsContract.Data.CONTACT_ID + "=? AND " + 
                ContactsContract.Data.MIMETYPE + "=" + "'" + contactType + "'";
        selArgs = new String[] { String.valueOf(aId) };

        String ad = "";
        Cursor cursor1;
        cursor1 = context.getContentResolver().
            query(ContactsContract.Data.CONTENT_URI, projection, selection,
                selArgs, null);
        // The postal query reads only the STREET column, not the full formatted address.
        gotIt = cursor1.moveToNext();
        if (gotIt) {
            int adIndex = cursor1.getColumnIndex(
                    ContactsContract.CommonDataKinds.StructuredPostal.STREET);
            ad = cursor1.getString(adIndex);
        }
        
        // Splits on single spaces or tabs. Example: "Anna Maria Smith" gives fn "Anna" and nm
        // "Maria Smith"; "Anna" gives nm "". An empty name gives fn "".
        String names[] = name.split("[ \t]");
        String fn = "";
        String nm = "";
        for (int J = 0; J < names.length; J++) {
            if (J == 0) {
                fn = names[J];
            } else {
                // The space is added only between words already in nm, so nm never starts with a
                // space.
                if (nm.length() > 0) nm += " "; 
                nm += names[J];
            }
        }
        
        values.put("fn", fn);
        values.put("nm", nm);
        
        values.put("tn", tn);
        values.put("em", em);
        values.put("ad", ad);
        
        // All four cursors are closed together after every value has been copied out.
        if (cursor1 != null) {
            cursor1.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        if (cPhone != null) {
            cPhone.close();
        }
        if (cEmail != null) {
            cEmail.close();
        }
        
        return values;
    }
}
