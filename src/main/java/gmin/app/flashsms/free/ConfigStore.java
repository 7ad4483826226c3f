package gmin.app.flashsms.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps the app configuration as name/value text rows in the config table and creates all app
 * tables on first run. Every method opens its own DatabaseHelper and closes it before returning.
 */
public class ConfigStore {
    private Context context;

    public ConfigStore(Context context) {
        this.context = context;
    }


    /**
     * Fetch all existing configuration variables.
     * @param context needed for accessing the database
     * @return
     * the configuration variables which are currently saved
     * into the database or empty values if the loading fails.
     */
    public static ContentValues loadConfig(Context context) {
        // Stays empty if the query throws or the table has no rows, so callers must treat any key
        // as possibly absent.
        ContentValues cfg = new ContentValues();
        String tbl_config = context.getResources().getString(R.string.tbl_config);
        /// load configuration
        DatabaseHelper helper = new DatabaseHelper(context);
        boolean result = false;
        SQLiteDatabase db = null;
        String[] columns = new String[] { context.getResources().getString(R.string.tc_cfg_param_name), context.getResources().getString(R.string.tc_cfg_param_value) };
        Cursor cur = null;
        try {
            db = helper.getWritableDatabase();
            cur = db.query(tbl_config, columns, null, null, null, null, null, null);
            result = true;
        } catch (Exception e) { }
        // A failed query leaves result false, so a half-open cursor is never read.
        if (result == true && cur != null && cur.moveToFirst()) {
            do {
                // The name column is the primary key of the table built in initTables, so no name
                // repeats and no put overwrites an earlier one.
                cfg.put(cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_name))), cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value))));
            } while(cur.moveToNext());
        }
        // The cursor is closed before the helper, on both the success and the failure path.
        if (cur != null) { cur.close(); }
        helper.close();
        return cfg;
    }


    /**
     * Retrieves the value of the given configuration variable.
     * @param context the context to use
     * @param key configuration variable name
     * @return the value of the requested configuration variable or null if not found
     */
    public static String getConfigValue(Context context, String key) {
        // Returns null both when the key is absent and when the query throws, so the two cases
        // cannot be told apart here.
        DatabaseHelper helper = new DatabaseHelper(context);
        String[] columns = new String[] { context.getResources().getString(R.string.tc_cfg_param_name), context.getResources().getString(R.string.tc_cfg_param_value) };
        String[] whereArgs = new String[] { key };
        // The key is bound through the ? placeholder rather than spliced into the SQL, so quotes
        // in a key need no escaping.
        String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String tbl_config = context.getResources().getString(R.string.tbl_config);
        SQLiteDatabase db = null;
        Cursor cur = null;
        String value = null;
        try {
            db = helper.getWritableDatabase();
            cur = db.query(tbl_config, columns, selection, whereArgs, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                value = cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
            }
        } catch (Exception e) { }
        if (cur != null) { cur.close(); }
        helper.close();
        return value;
    }


    /**
     * Inserts a new configuration variable if it isn't already existing. Otherwise
     * just confirms its existence.
     * @param context needed for accessing the database
     * @param key
     * the variable name
     * @param value
     * the variable value
     * @return true if the configuration variable already exists or has just been added
     */
    private boolean addConfigIfMissing(Context context, String key, String value) {
        /// check if the configuration parameter already exists
        if (getConfigValue(context, key) == null) {
            // The check and the insert are separate steps with no transaction around them. Because
            // the name is the primary key, insertOrThrow throws if a row with this name already
            // exists.
            String tbl_config = context.getResources().getString(R.string.tbl_config);
            /// insert configuration parameter
            ContentValues cVals = new ContentValues();
            cVals.clear();
            cVals.put(context.getString(R.string.tc_cfg_param_name), key);
            cVals.put(context.getString(R.string.tc_cfg_param_value), value);
            DatabaseHelper soh = new DatabaseHelper(context);
            SQLiteDatabase sdb = soh.getWritableDatabase();
            sdb.insertOrThrow(tbl_config, null, cVals);
            soh.close();
        }
        // Always true; a failed insert throws rather than returning false.
        return true;
    }


    /**
     * Updates the passed configuration variable to the given value.
     * @param context needed to connect to the database
     * @param key
     * the configuration variable name
     * @param value
     * the variable value
     */
    public void setConfigValue(Context context ,String key, String value) {
        DatabaseHelper helper = new DatabaseHelper(context);
        ContentValues cv = new ContentValues();
        String[] whereArgs = new String[] { key };
        String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String tbl_config = context.getResources().getString(R.string.tbl_config);
        cv.clear();
        // Appending "" turns a null value into the four-letter string "null", unlike
        // updateConfigValue, which stores NULL.
        cv.put(context.getString(R.string.tc_cfg_param_value), value + "");
        SQLiteDatabase db = helper.getWritableDatabase();
        // Changes only an existing row. An unknown key updates 0 rows and inserts nothing.
        db.update(tbl_config, cv, selection, whereArgs);
        helper.close();
    }


    /**
     * Creates the missing database tables.
     * @param country
     * not used
     * @return
     * true
     */
    public boolean initTables(String country) {
        // The country argument is never read. Each table is probed with a query, and a query that
        // throws is taken to mean the table is missing and must be created.
        boolean result = false;
        Resources localResources = context.getApplicationContext().getResources();
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        String[] columns = new String[] { "_id" };
        String selection = "";
        String[] whereArgs = new String[] { };
        String groupBy = "";
        String having = "";
        String orderBy = "";
        Cursor cur = null;

        // check if config table exists
        String tbl_config = context.getResources().getString(R.string.tbl_config);
        result = false;
        try {
            db = helper.getWritableDatabase();
            String[] allColumns = new String[] { context.getString(R.string.tc_cfg_param_name) };
            // Android leaves empty selection, grouping, order and limit strings out of the built
            // SQL. Only whether the query throws matters here.
            cur = db.query(tbl_config, allColumns, "", whereArgs, groupBy, having, orderBy, "");
            cur.close();
            result = true;
        } catch (Exception e) { }
        if (result == false) {
            // TEXT PRIMARY KEY on the name column makes each variable appear at most once.
            String SQL_Build = "CREATE TABLE " + tbl_config + "(" + localResources.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY," + localResources.getString(R.string.tc_cfg_param_value) + " TEXT )";
            // Create config table in database
            result = false;
            try {
                db = helper.getWritableDatabase();
                db.execSQL(SQL_Build);
                result = true;
            } catch (Exception e) { }
            // Defaults are written only when the table was created in this call, so existing
            // settings are never overwritten.
            if (result == true) {
                // set the current database version
                helper.getWritableDatabase().setVersion(1);
                // set the locale of the database, if necessary
                helper.getWritableDatabase().setLocale(Locale.getDefault());
                // tell the database to put all changes into a transaction
                helper.getWritableDatabase().setLockingEnabled(true);
                String path;
                // default path: internal or external storage, depending on which one is available
                ContentValues cVals = new ContentValues();
                gmin.app.lib.modcsappcommon.StorageAccess fExt = new gmin.app.lib.modcsappcommon.StorageAccess();
                // default path on external storage
                if (fExt.hasSharedStorageAccess(context)) {
                    // Both branches prefix "" to get a String. Every default path below is this
                    // directory plus the app's default files directory name.
                    path = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
                } else {
                    // The first entry of getExternalFilesDirs is the app's directory on primary
                    // external storage.
                    path = "" + ContextCompat.getExternalFilesDirs(context, null)[0];
                }
                // backup path
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_bcpPath));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), path + "/" + localResources.getString(R.string.app_defaultFilesDirName));
                // None of the default inserts is inside a try. A failing insert throws out of
                // initTables before the remaining tables are checked.
                db.insertOrThrow(tbl_config, null, cVals);
                // check if path is valid, if not, create it
                File fPath = new File(path + "/" + localResources.getString(R.string.app_defaultFilesDirName));
                if (!fPath.isDirectory()) {
                    // The result of mkdirs is ignored. If it fails, the stored backup path names a
                    // directory that does not exist.
                    try { fPath.mkdirs(); } catch (Exception e) { }
                }
                // run state
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_runState));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "0");
                db.insertOrThrow(tbl_config, null, cVals);
                // reminder tone name
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_rmdToneName));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(tbl_config, null, cVals);
                // tone URI string
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_rmdToneUriStr));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(tbl_config, null, cVals);
                // reminder volume
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_rmdVolume));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "5");
                db.insertOrThrow(tbl_config, null, cVals);
                // alert period in milliseconds
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_alertPeriodMs));
                // 15000 ms is 15 seconds.
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "15000");
                db.insertOrThrow(tbl_config, null, cVals);
                // selected contacts ON SMS
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_alertOn4SelectedTns));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "3");
                db.insertOrThrow(tbl_config, null, cVals);
                // alert type for selected numbers
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_alertType4SelectedTns));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "3");
                db.insertOrThrow(tbl_config, null, cVals);
                // all other contacts/numbers ON SMS
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_alertOn4OtherTns));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "1");
                db.insertOrThrow(tbl_config, null, cVals);
                // alert type for other numbers
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_alertType4OtherTns));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "2");
                db.insertOrThrow(tbl_config, null, cVals);
                // enable call SMS filter
                cVals.clear();
                cVals.put(localResources.getString(R.string.tc_cfg_param_name), localResources.getString(R.string.appCfg_callSmsFilterEnabled));
                cVals.put(localResources.getString(R.string.tc_cfg_param_value), "1");
                // Inserted here for new databases. The enableCallSmsFilter call at the end adds it
                // to config tables that already existed without it.
                db.insertOrThrow(tbl_config, null, cVals);
            }
        } // /// config table

        // check if selected table exists
        String tbl_selectedTn = localResources.getString(R.string.tbl_selected_tn);
        result = false;
        try {
            db = helper.getWritableDatabase();
            String[] allColumns = new String[] { "_id" };
            // A limit of "1" keeps the probe to at most one row.
            cur = db.query(tbl_selectedTn, allColumns, "", whereArgs, groupBy, having, orderBy, "1");
            cur.close();
            result = true;
        } catch (Exception e) { }
        if (result == false) {
            // In this table the phonebook id defaults to -1. The white and black lists default it
            // to 0.
            String SQL_Build = "CREATE TABLE " + tbl_selectedTn + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + localResources.getString(R.string.tc_phonebookID) + " INTEGER DEFAULT -1 )";
            // create the selected table in the database
            try {
                db = helper.getWritableDatabase();
                db.execSQL(SQL_Build);
            } catch (Exception e) { }
        } // /// selected table


        // check if day period table exists
        String tbl_dayPeriods = localResources.getString(R.string.tbl_cb_day_periods);
        result = false;
        try {
            db = helper.getWritableDatabase();
            String[] allColumns = new String[] { "_id" };
            cur = db.query(tbl_dayPeriods, allColumns, "", whereArgs, groupBy, having, orderBy, "1");
            cur.close();
            result = true;
        } catch (Exception e) { }
        if (result == false) {
            String SQL_Build = "CREATE TABLE " + tbl_dayPeriods + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + localResources.getString(R.string.tc_dp_calendar_day) + " INTEGER DEFAULT  0,"
                    + localResources.getString(R.string.tc_dp_day_enabled) + " INTEGER DEFAULT  1," + localResources.getString(R.string.tc_dp_from_hour24) + " INTEGER DEFAULT  0,"
                    + localResources.getString(R.string.tc_dp_from_mins) + " INTEGER DEFAULT  0," + localResources.getString(R.string.tc_dp_to_hour24) + " INTEGER DEFAULT  0,"
                    + localResources.getString(R.string.tc_dp_to_mins) + " INTEGER DEFAULT  0 )";
            // create the day periods table in the database
            result = false;
            try {
                db = helper.getWritableDatabase();
                db.execSQL(SQL_Build);
                // set the current database version
                helper.getWritableDatabase().setVersion(1);
                // set the locale of the database, if necessary
                helper.getWritableDatabase().setLocale(Locale.getDefault());
                // Set only if the create, setVersion and setLocale all succeed. A failure after
                // the CREATE leaves the table without default rows.
                result = true;
            } catch (Exception e) { }
            if (result == true) {
                // insert default configuration values
                ContentValues cVals = new ContentValues();
                // Calendar.SUNDAY to SATURDAY are the ints 1 to 7, and one row is stored per
                // weekday.
                int[] dayArr = new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
                // One try wraps the whole loop, so a failed insert leaves every later day without
                // a row.
                try {
                    for (int dayNbr : dayArr) {
                        cVals.clear();
                        cVals.put(localResources.getString(R.string.tc_dp_calendar_day), dayNbr);
                        // Weekend days get 9:00 to 20:00. Weekdays get 7:30 to 22:15, enabled.
                        if (dayNbr == Calendar.SATURDAY || dayNbr == Calendar.SUNDAY) {
                            cVals.put(localResources.getString(R.string.tc_dp_from_hour24), 9);
                            cVals.put(localResources.getString(R.string.tc_dp_from_mins), 0);
                            cVals.put(localResources.getString(R.string.tc_dp_to_hour24), 20);
                            cVals.put(localResources.getString(R.string.tc_dp_to_mins), 0);
                            // enable Sunday by default, but disable Saturday
                            if (dayNbr != Calendar.SATURDAY) {
                                cVals.put(localResources.getString(R.string.tc_dp_day_enabled), 1);
                            } else {
                                cVals.put(localResources.getString(R.string.tc_dp_day_enabled), 0);
                            }
                        } else {
                            cVals.put(localResources.getString(R.string.tc_dp_from_hour24), 7);
                            cVals.put(localResources.getString(R.string.tc_dp_from_mins), 30);
                            cVals.put(localResources.getString(R.string.tc_dp_to_hour24), 22);
                            cVals.put(localResources.getString(R.string.tc_dp_to_mins), 15);
                            cVals.put(localResources.getString(R.string.tc_dp_day_enabled), 1);
                        }
                        db.insertOrThrow(tbl_dayPeriods, null, cVals);
                    } // /// for; create day entries
                } catch (Exception e) { }
            }
        } // /// day periods table



        // check if whitelist table exists
        String tbl_whiteList = localResources.getString(R.string.tbl_whiteList);
        result = false;
        try {
            db = helper.getWritableDatabase();
            cur = db.query(tbl_whiteList, columns, selection, whereArgs, groupBy, having, orderBy, "1");
            cur.close();
            result = true;
        } catch (Exception e) { }
        if (result == false) {
            String SQL_Build = "CREATE TABLE " + tbl_whiteList + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + localResources.getString(R.string.tc_cn_number) + " TEXT DEFAULT  '',"
                    + localResources.getString(R.string.tc_cn_name) + " TEXT DEFAULT  '',"
                    + localResources.getString(R.string.tc_phonebookID) + " INTEGER DEFAULT  0 )";
            // create the whitelist table in the database
            try {
                db = helper.getWritableDatabase();
                db.execSQL(SQL_Build);
            } catch (Exception e) { }
        } // /// whitelist table



        // check if blacklist table exists
        String tbl_blackList = localResources.getString(R.string.tbl_blackList);
        result = false;
        try {
            db = helper.getWritableDatabase();
            // This cursor is not closed here; the close after the last table releases it.
            cur = db.query(tbl_blackList, columns, selection, whereArgs, groupBy, having, orderBy, "1");
            result = true;
        } catch (Exception e) { }
        if (result == false) {
            String SQL_Build = "CREATE TABLE " + tbl_blackList + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + localResources.getString(R.string.tc_cn_number) + " TEXT DEFAULT  '',"
                    + localResources.getString(R.string.tc_cn_name) + " TEXT DEFAULT  '',"
                    + localResources.getString(R.string.tc_phonebookID) + " INTEGER DEFAULT  0 )";
            // create the blacklist table in the database
            try {
                db = helper.getWritableDatabase();
                db.execSQL(SQL_Build);
            } catch (Exception e) { }
        } // /// blacklist table


        // cur holds only the most recently assigned cursor. The earlier probes closed theirs
        // already.
        if (cur != null) { cur.close(); }
        // The helper is closed first, because enableCallSmsFilter opens its own.
        helper.close();

        enableCallSmsFilter(context);
        // Always true, even when a CREATE TABLE failed and was swallowed.
        return true;
    } // /// initTables



    /**
     * Adds the configuration variable < call SMS filter enabled> if not already existing.
     * @param context needed for accessing the database
     */
    public void enableCallSmsFilter(Context context) {
        // Needed for config tables that already existed, since initTables writes defaults only
        // when it creates the table.
        String cfgVal1 = context.getString(R.string.appCfg_callSmsFilterEnabled);
        addConfigIfMissing(context, cfgVal1, "1");
        return;
    }


    /**
     * Updates the given configuration variable.
     * @param context needed for accessing the database
     * @param varName
     * the variable name
     * @param newValue
     * the new variable value
     */
    public void updateConfigValue(Context context, String varName, String newValue) {
        String tbl_config = context.getResources().getString(R.string.tbl_config);
        ContentValues cVals = new ContentValues();
        DatabaseHelper sqo = new DatabaseHelper(context);
        cVals.clear();
        cVals.put(context.getResources().getString(R.string.tc_cfg_param_value), newValue);
        String whereClause = context.getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        // Appending "" turns a null name into the string "null", which matches only a row named
        // that way.
        String[] whereArgs = new String[] { "" + varName };
        sqo.getWritableDatabase().update(tbl_config, cVals, whereClause, whereArgs);
        sqo.close();
    }

} // /// class ConfigStore
