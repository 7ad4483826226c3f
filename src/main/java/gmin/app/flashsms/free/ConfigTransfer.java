/*
 * Moves configuration rows between the config table and a text backup format. exportConfigEntries
 * reads every row except the backup path and wraps each Base64-encoded name and value between
 * marker strings, giving one list item per row. importConfigEntries reverses this for an array of
 * fragments and passes the decoded pair to saveConfigValues, which writes it back by updating the
 * row with that name. Both sides use tag "0" for the name and tag "1" for the value. The marker
 * strings come from string resources, and the caller supplies the DatabaseHelper.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class ConfigTransfer {
    /// id column name ////////
    static String idColumn = "_id"; ///////////////////////


    /**
     * Exports the configuration values, except the backup path.
     * @param activity
     * @param helper
     * @return the exported entries, or null if the config table is empty
     */
    public static ArrayList<String> exportConfigEntries(Activity activity, DatabaseHelper helper) {
        ArrayList<String> entries = new ArrayList<String>();
        String tbl_config = activity.getResources().getString(R.string.tbl_config);
        String a1f = activity.getResources().getString(R.string.a1f);
        // This header is prefixed only to the first stored entry, because refStr is reset to empty
        // after each add.
        String refStr = activity.getResources().getString(R.string.ltt) + a1f + activity.getResources().getString(R.string.nltt);
        Cursor cur = null;

        String[] columns = new String[] { "*" };
        cur = helper.getWritableDatabase().query(tbl_config, columns, null, null, null, null, null, null);
        String _lt, _nlt, _gt, _dr, _ndr;
        _lt = activity.getResources().getString(R.string.lt);
        _nlt = activity.getResources().getString(R.string.nlt);
        _gt = activity.getResources().getString(R.string.gt);
        _dr = activity.getResources().getString(R.string.dr);
        _ndr = activity.getResources().getString(R.string.ndr);
        long rcrdsCtn = 0;
        String[] filterNames = new String[] { activity.getResources().getString(R.string.appCfg_bcpPath) };
        if (cur == null || !cur.moveToFirst()) {
            // A table whose rows are all filtered out yields an empty list, not null.
            entries = null;
        } else {
            int i;
            do {
                i = 0;
                // The bound 1 matches the single filter name. i stays below 1 only when the row's
                // name matched, so that row is skipped. Adding a filter name means raising both
                // bounds.
                while (i < 1) {
                    if (cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_cfg_param_name))).equals(filterNames[i])) {
                        break;
                    }
                    i++;
                }
                // skip filtered entries
                if (i < 1) {
                    // In a do-while, continue jumps to cur.moveToNext(), so skipped rows still
                    // advance the cursor without using up a record number.
                    continue;
                }

                // Records are numbered from 0 in the order they are kept. For example, if the
                // first row is the backup path, the next kept row becomes record 0 and also
                // carries the header.
                refStr += _dr + rcrdsCtn + _gt;

                ////////////////////////////////////////////////////////// script var/field name
                refStr += _lt + "0" + _gt;
                refStr += BackupManager.encodeBase64("" + cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_cfg_param_name))));
                refStr += _nlt + "0" + _gt;

                ////////////////////////////////////////////////////////// script var/field value
                refStr += _lt + "1" + _gt;
                refStr += BackupManager.encodeBase64("" + cur.getString(cur.getColumnIndex(activity.getResources().getString(R.string.tc_cfg_param_value))));
                refStr += _nlt + "1" + _gt;

                ///////////////////////////
                entries.add((int) rcrdsCtn, refStr + _ndr);
                rcrdsCtn++;
                refStr = "";
            } while (cur.moveToNext());
        }
        if (cur != null) { cur.close(); }
        return entries;
    } // /// exportConfigEntries



    /**
     * Imports the configuration values from the given array.
     * @param activity
     * @param helper
     * @param entriesArray
     */
    public static void importConfigEntries(Activity activity, DatabaseHelper helper, String[] entriesArray) {
        ContentValues cv = new ContentValues();
        String localname, _lt, _gt;
        _lt = activity.getResources().getString(R.string.lt);
        _gt = activity.getResources().getString(R.string.gt);
        String bString = "";
        try {
            for (String element : entriesArray) {
                // Repeated puts overwrite the same key, so only the last name and the last value
                // found in the array survive, and one call restores one row.
                if (element.startsWith(_lt + "0" + _gt)) {
                    localname = activity.getResources().getString(R.string.tc_cfg_param_name);
                    // The text after the first '>' character is taken as the Base64 payload.
                    bString = element.substring(element.indexOf(">") + 1, element.length());
                } else if (element.startsWith(_lt + "1" + _gt)) {
                    localname = activity.getResources().getString(R.string.tc_cfg_param_value);
                    bString = element.substring(element.indexOf(">") + 1, element.length());
                } else {
                    continue;
                }
                String eObj = BackupManager.decodeBase64(bString);
                cv.put(localname, eObj);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e); // the caller fails the restore
        }
        if (cv != null) {
            saveConfigValues(cv, activity, helper);
        }
    } // /// importConfigEntries



    /**
     * Updates the configuration variable named in the given values.
     * @param cv
     * @param activity
     * @param helper
     * @return true
     */
    public static boolean saveConfigValues(ContentValues cv, Activity activity, DatabaseHelper helper) {
        String tbl_config = activity.getResources().getString(R.string.tbl_config);
        String whereClause = activity.getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        // If cv holds no name, string concatenation turns null into the text "null" as the match
        // argument.
        String[] whereArgs = new String[] { "" + cv.getAsString(activity.getResources().getString(R.string.tc_cfg_param_name)) };
        // This only updates, so a name not already in the table changes no row and is not
        // inserted. cv also rewrites the name column with its own value.
        helper.getWritableDatabase().update(tbl_config, cv, whereClause, whereArgs);
        return true;
    }
}
