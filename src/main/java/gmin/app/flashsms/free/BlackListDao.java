package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Data access for the blacklist table. Table and column names all come from string resources, so
 * these lookups and the schema must stay in step.
 */
public class BlackListDao {
    static String idColumn = "_id";

    /**
     * Inserts values in blackList. Returns the row id of the new row on
     * success. Throws exception on failure.
     */
    public static long insert(ContentValues values, Context context, DatabaseHelper databaseHelper){
        String table = context.getResources().getString(R.string.tbl_blackList);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // insertOrThrow raises an SQLException on failure rather than returning -1, so a returned
        // value is always a real row id.
        long newRowIndex = db.insertOrThrow(table, null, values);

        return newRowIndex;
    }

    /**
     * @return
     * null if id does not exist
     * ContentValues for the given id
     */
    public static ContentValues findById(long id, Context context, DatabaseHelper databaseHelper) {
        // The result holds the phone book id, number and name, but not the _id column, which the
        // caller already has.
        ContentValues entry = new ContentValues();

        String table = context.getResources().getString(R.string.tbl_blackList);

        String columns[] = new String[] { "*" };

        String selection = idColumn + " = ?";
        String[] selectionArgs = new String[] { "" + id };

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor = db.query(
                table,          /* The table to query */
                columns,        /* The columns to return */
                selection,      /* The columns for the WHERE clause */
                selectionArgs,  /* The values for the WHERE clause */
                null,         /*  don't group the rows */
                null,         /*  don't filter by row groups */
                null,         /* The sort order */
                null            /* The maximum number of rows to return */
        );

        // Returns null when no row has this id. If several rows matched, only the first would be
        // read.
        if (cursor != null && cursor.moveToFirst()) {
            entry.put(context.getResources().getString(R.string.tc_phonebookID),
                    cursor.getLong(
                            cursor.getColumnIndex(context.getResources().getString(R.string.tc_phonebookID))));

            entry.put(context.getResources().getString(R.string.tc_cn_number),
                    cursor.getString(
                            cursor.getColumnIndex(context.getResources().getString(R.string.tc_cn_number))));

            entry.put(context.getResources().getString(R.string.tc_cn_name),
                    cursor.getString(
                            cursor.getColumnIndex(context.getResources().getString(R.string.tc_cn_name))));
        }
        else{
            entry = null;
        }

        if(cursor != null)
            cursor.close();

        return entry;
    }

    /**
     * Query BlackList. Return ArrayList of ContentValues
     */
    public static ArrayList<ContentValues> getAll(Context context, DatabaseHelper databaseHelper){
        ArrayList<ContentValues> tableRows = new ArrayList<ContentValues>();

        String table = context.getResources().getString(R.string.tbl_blackList);

        ContentValues entry = new ContentValues();

        String columns[] = new String[] { "*" }; // ref: android.provider.BaseColumns

        //org by cname
        String orderby =
                context.getResources().getString(R.string.tc_cn_name) +
                " COLLATE NOCASE";

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor  cursor = db.query(
                table,          /* The table to query */
                columns,        /* The columns to return */
                null,      /* The columns for the WHERE clause */
                null,  /* The values for the WHERE clause */
                null,         /*  don't group the rows */
                null,         /*  don't filter by row groups */
                orderby,         /* The sort order */
                null            /* The maximum number of rows to return */
        );

        // An empty table gives an empty list, never null, so the match loops in this class simply
        // run zero times.
        if (cursor != null && cursor.moveToFirst()) {
            int i=0;
            do {
                entry = new ContentValues();

                entry.put(idColumn,
                        cursor.getLong(
                                cursor.getColumnIndex(idColumn)));

                // A phone book id of -1 marks a row with no linked contact. The checks below skip
                // such ids.
                entry.put(context.getResources().getString(R.string.tc_phonebookID),
                        new Long(cursor.getLong(
                                cursor.getColumnIndex(context.getResources().getString(R.string.tc_phonebookID)))));

                entry.put(context.getResources().getString(R.string.tc_cn_number),
                        cursor.getString(
                                cursor.getColumnIndex(context.getResources().getString(R.string.tc_cn_number))));

                entry.put(context.getResources().getString(R.string.tc_cn_name),
                        cursor.getString(
                                cursor.getColumnIndex(context.getResources().getString(R.string.tc_cn_name))));

                tableRows.add(i, entry);

                ++i;
            } while (cursor.moveToNext());
        }

        if(cursor != null)
            cursor.close();

        return tableRows;
    }



    /**
     * Rebuilds one row from a backup record. Each field starts with LT, a digit tag and GT. Tags
     * 0, 1 and 2 map to phone book id, number and name, the same tags exportAll writes. Fields
     * with any other tag are ignored, and a missing tag leaves that column out of the insert. The
     * backed-up _id is put as given rather than letting the database assign one.
     */
    public static void restoreEntry(Activity activity, DatabaseHelper databaseHelper, long id, String[] strArrayfields){
        ContentValues entry = new ContentValues();

        String LT = activity.getResources().getString(R.string.lt);
        String GT = activity.getResources().getString(R.string.gt);

        // Any decode or parse failure is wrapped, so nothing is inserted for that record.
        try{
            entry.put(idColumn, id);

            for(String thisField: strArrayfields){

                if(thisField.startsWith(LT+"0"+GT)){
                    // The encoded value begins after the first '>' character in the field. Tag 0
                    // must decode to a decimal long, or Long's constructor throws
                    // NumberFormatException.
                    entry.put(activity.getResources().getString(R.string.tc_phonebookID),
                            new Long(BackupManager.decodeBase64(
                                    thisField.substring(
                                            thisField.indexOf(">")+1,
                                            thisField.length()))));
                }

                else if(thisField.startsWith(LT+"1"+GT)){
                    entry.put(activity.getResources().getString(R.string.tc_cn_number),
                            BackupManager.decodeBase64(
                                    thisField.substring(
                                            thisField.indexOf(">") + 1,
                                            thisField.length())));
                }

                else if(thisField.startsWith(LT+"2"+GT)){
                    entry.put(activity.getResources().getString(R.string.tc_cn_name),
                            BackupManager.decodeBase64(
                                    thisField.substring(
                                            thisField.indexOf(">") + 1,
                                            thisField.length())));
                }
            }

        }
        catch(Exception e){
            throw new IllegalArgumentException(e); // the caller fails the restore
        }

        if(entry != null){
            insert(entry, activity, databaseHelper);
        }
    }

    public static boolean deleteAll(Activity activity, DatabaseHelper databaseHelper){
        String table = activity.getResources().getString(R.string.tbl_blackList);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // With a null where clause every row is deleted. delete returns the count removed, which
        // is never negative, so this returns true unless delete throws.
        int deleteRowIndex = db.delete(table, null, null);

        if(deleteRowIndex >= 0)
            return true;
        else
            return false;
    }

    /**
     * Returns true if entry PhonebookID/CN_number is found duplicate
     */
    public static boolean isDuplicate(Context context, ContentValues values){

        // A value missing either key counts as a duplicate, so incomplete entries are rejected
        // before any query.
        if(!values.containsKey(context.getResources().getString(R.string.tc_phonebookID)))
            return true;

        if(!values.containsKey(context.getResources().getString(R.string.tc_cn_number)))
            return true;

        String  cn_number      = values.getAsString(context.getResources().getString(R.string.tc_cn_number));
        long phonebookID       = values.getAsLong(context.getResources().getString(R.string.tc_phonebookID));

        // Opens and closes its own helper, so callers only need a Context.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ArrayList<ContentValues> tableRows      = BlackListDao.getAll(context, databaseHelper);

        boolean match = false;

        for(ContentValues thisRow: tableRows){
            long contactId = thisRow.getAsLong(context.getResources().getString(R.string.tc_phonebookID));
            // Rows with id -1 are not linked to a contact, so two unlinked entries never match on
            // id alone.
            if(contactId != -1)                                       //check the phonebookId
                if(phonebookID == contactId){                         //it matches!
                    match = true;

                    break;                                            //break the loop if a match is found
                }

            String number = thisRow.getAsString(context.getResources().getString(R.string.tc_cn_number));
            // Rows with an empty stored number are skipped so they cannot match.
            if(!number.isEmpty())                                     //if contact has a number
                if(PhoneNumberUtils.toCallerIDMinMatch(cn_number).equals(
                   PhoneNumberUtils.toCallerIDMinMatch(number))){     //it matches!
                    match = true;

                    break;                                            //break the loop if a match is found
                }
        }

        databaseHelper.close();

        return match;
    }

    /**
     * Returns true if phonebook entry number or displaynumber=contactnumber is found duplicate
     */
    public static boolean isNumberBlocked(Context context, String strNumber){

        // Each row is checked in two ways. If it is linked to a contact, the check uses every
        // number ContactQuery returns for that contact. It then uses the row's own stored number.
        // The scan stops at the first match.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ArrayList<ContentValues> tableRows  = BlackListDao.getAll(context, databaseHelper);

        boolean found = false;

        for(ContentValues thisRow: tableRows){
            // The stored id is read as an int here, because that is the type
            // ContactQuery.getPhoneNumbers takes.
            int phonebookID = thisRow.getAsInteger(context.getResources().getString(R.string.tc_phonebookID));
            String cn_number      = thisRow.getAsString(context.getResources().getString(R.string.tc_cn_number));

            if(phonebookID != -1){                                   //if contact is set
                String[] numbers = ContactQuery.getPhoneNumbers(context, phonebookID);

                for (String thisNum : numbers)
                    if (PhoneNumberUtils.toCallerIDMinMatch(thisNum).equals(
                            PhoneNumberUtils.toCallerIDMinMatch(strNumber))) {
                        found = true;

                        break;
                    }

                // The inner break only leaves the loop over the contact's numbers. This one ends
                // the loop over rows.
                if(found)
                    break;                                            //stop at the first contact number match
            }

            if(!cn_number.isEmpty())                                  //if phonebook entry with a number is set in the row
                if(PhoneNumberUtils.toCallerIDMinMatch(strNumber).equals(
                        PhoneNumberUtils.toCallerIDMinMatch(cn_number))){  //it matches!
                    found = true;

                    break;                                            //break the loop if a match is found
                }
        }

        databaseHelper.close();

        return found;
    }

    /**
     * @return
     * always true
     */
    public static boolean deleteById(long id, Context context, DatabaseHelper databaseHelper) {
        // Returns true whether or not a row had this id.
        String sqlTableName = context.getResources().getString(R.string.tbl_blackList);

        String strSQL = "_id = ?";
        String[] args = new String[] {""+id};

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(sqlTableName, strSQL, args);

        return true;
    }

    /** For exporting
     * @return
     *  null if no data
     */
    public static ArrayList<String> exportAll(Activity activity, DatabaseHelper databaseHelper){
        // Serialises every row for backup, one string per row. Returns null rather than an empty
        // list when the table is empty.
        ArrayList<String> strData = new ArrayList<String>();

        String table = activity.getResources().getString(R.string.tbl_blackList);
        String tableName = activity.getResources().getString(R.string.a4f);

        // Only ids are read here. Each row's fields are fetched with a separate findById query.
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
                Long thisId = cursor.getLong(cursor.getColumnIndex(idColumn));

                // Row layout is: DR marker, id, GT. Then for each tag n comes LT n GT, the base64
                // value, and NLT n GT. The row ends with NDR. restoreEntry recognises tags 0 to 2,
                // so tag numbers here must match its branches.
                strValue += newRowDR + thisId + delimiterGT;

                ContentValues thisRow = findById(thisId, activity, databaseHelper);
                RecordValues thisEntry = new RecordValues(thisId, thisRow);

                strValue += delimiterLT+ "0" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsLong(activity.getResources().getString(R.string.tc_phonebookID))) + delimNewLnLT + "0" + delimiterGT;
                strValue += delimiterLT+ "1" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsString(activity.getResources().getString(R.string.tc_cn_number))) + delimNewLnLT + "1" + delimiterGT;
                strValue += delimiterLT+ "2" + delimiterGT + BackupManager.encodeBase64(""+ thisEntry.getValues().getAsString(activity.getResources().getString(R.string.tc_cn_name))) + delimNewLnLT + "2" + delimiterGT;


                strValue += newLnNewRowDR;

                strData.add(i,strValue);
                ++i;
                strValue = "";
            } while (cursor.moveToNext());
        }
        else
            strData = null;

        if(cursor != null)
            cursor.close();

        return strData;
    }


    /**
     * Returns the linked contact ids in table order, skipping rows whose id is -1. Empty when
     * there are none.
     */
    public static ArrayList<Long> getPhonebookIds(Context context, DatabaseHelper databaseHelper){
        ArrayList<Long> phonebookIds = new ArrayList<Long>();

        String table = context.getResources().getString(R.string.tbl_blackList);

        String columns[] = new String[] { idColumn,
                context.getResources().getString(R.string.tc_phonebookID)
        }; // ref: android.provider.BaseColumns

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor  cursor = db.query(
                table,          /* The table to query */
                columns,        /* The columns to return */
                null,      /* The columns for the WHERE clause */
                null,  /* The values for the WHERE clause */
                null,         /*  don't group the rows */
                null,         /*  don't filter by row groups */
                null,         /* The sort order */
                null            /* The maximum number of rows to return */
        );

        if (cursor != null && cursor.moveToFirst()) {

            do
                if(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_phonebookID))) != -1)
                    phonebookIds.add(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_phonebookID))));

            while (cursor.moveToNext());
        }

        if(cursor != null)
            cursor.close();

        return phonebookIds;
    }
}
