/*
 * Pairs a row id with its ContentValues as one record; only the values have a getter.
 */
package gmin.app.flashsms.free;

import android.content.ContentValues;

public class RecordValues {

    private long rowId;
    private ContentValues values;
    
    public RecordValues(long rowId, ContentValues values) {
        this.rowId = rowId;
        this.values = values;
    }
    
    public ContentValues getValues() {
        return values;
    }
}
