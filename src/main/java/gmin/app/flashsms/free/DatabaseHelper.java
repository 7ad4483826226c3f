/*
 * Opens the app's SQLite database, named by the db_name string resource, at schema version 3; both
 * lifecycle hooks are empty, so no tables are created or migrated here.
 */
package gmin.app.flashsms.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
  private static String databaseName;
  private static int   	databaseVersion = 3;
  
  public DatabaseHelper(Context context) {
	super(context, 
		  context.getResources().getString(R.string.db_name),
		  null, 
		  databaseVersion);
	// Static, so each new helper overwrites it with the same resource name passed to super.
	databaseName = context.getResources().getString(R.string.db_name);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {}

  /**
   * Runs when a stored database is older than version 3, but leaves its schema unchanged.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
