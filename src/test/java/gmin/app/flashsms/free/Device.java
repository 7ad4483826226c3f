package gmin.app.flashsms.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** What the tests put on the device: phone-book and call-log rows, incoming SMS, the local time. */
public class Device extends ContentProvider {
    /**
     * One in-memory database shared by every provider instance; install replaces it.
     */
    private static SQLiteDatabase db;

    /** Installs the contacts and call-log providers, empty. */
    public static void install() {
        // A null path gives a fresh in-memory database, so each install starts with no contacts
        // and no calls.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data4 TEXT, display_name TEXT)");
        db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, name TEXT, number TEXT, type INTEGER, date INTEGER, duration INTEGER)");
        // One class serves both authorities. query tells them apart by authority and path.
        Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Device.class, CallLog.AUTHORITY);
    }

    /** Fails unless the view, after the window's layout pass and scrolled to, has a height and is seen inside the window. */
    public static void assertOnScreen(View view) {
        ShadowLooper.idleMainLooper();
        // With immediate set, scrolling parents move at once, so the check below sees the scrolled
        // position.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when the view is clipped away entirely, for example if it
        // is scrolled out of the window.
        Assert.assertTrue(view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.height() > 0);
    }

    /** Adds a phone-book contact with its name row and one phone row. */
    public static void addContact(int id, String name, String number) {
        // Both rows share contact_id. Calling this again with the same id adds only another phone
        // row under the same contact.
        db.execSQL("INSERT INTO data(contact_id, mimetype, data1, display_name) VALUES(?,?,?,?)",
                new Object[] { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, name });
        db.execSQL("INSERT INTO data(contact_id, mimetype, data1, display_name) VALUES(?,?,?,?)",
                new Object[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, name });
    }

    /** A black or white list row: a phone-book contact, or -1 and a typed number. */
    public static ContentValues listEntry(Context context, long phonebookId, String number) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.tc_phonebookID), phonebookId);
        values.put(context.getString(R.string.tc_cn_number), number);
        values.put(context.getString(R.string.tc_cn_name), "");
        return values;
    }

    public static void addCall(String name, String number, int type) {
        db.execSQL("INSERT INTO calls(name, number, type, date, duration) VALUES(?,?,?,?,?)",
                new Object[] { name, number, type, System.currentTimeMillis(), 10 });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Call-log queries read the calls table with the caller's own selection.
        if (uri.getAuthority().equals(CallLog.AUTHORITY))
            return db.query("calls", projection, selection, args, null, null, sortOrder);
        // Phone queries must not return name rows. The caller's selection is wrapped in
        // parentheses so an OR inside it cannot escape the mimetype filter.
        if (uri.getPath().contains("phones")) {
            selection = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                    + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
        }
        return db.query("data", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes through the provider are ignored; rows are added only by the static helpers.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** An SMS-DELIVER PDU from the given international number with the text "hi". */
    public static byte[] smsPdu(String number) {
        String digits = number.replace("+", "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The length field counts digits, not bytes: "+12025550123" gives 11.
        pdu.write(digits.length());
        pdu.write(0x91); // international
        // An odd count is padded with F and each pair is written low digit first. For example,
        // "12025550123" becomes 0x21 0x20 0x55 0x05 0x21 0xF3.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit default alphabet
        byte[] timeStamp = { 0x62, 0x21, 0x01, 0x21, 0x00, 0x00, 0x00 };
        pdu.write(timeStamp, 0, timeStamp.length);
        // This length counts septets, not the two bytes that follow.
        pdu.write(2); // "hi" packed in septets
        pdu.write(0xE8);
        pdu.write(0x34);
        return pdu.toByteArray();
    }

    /** Sets the default time zone so that the local time is now at the given day of week, hour and minute. */
    public static void setLocalTime(int dayOfWeek, int hour, int minute) {
        // The zone offset is the wanted wall time read as UTC minus now. A default zone with that
        // offset makes the local clock show the wanted time.
        long now = System.currentTimeMillis();
        Calendar wall = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        wall.setTimeInMillis(now);
        wall.set(Calendar.HOUR_OF_DAY, hour);
        wall.set(Calendar.MINUTE, minute);
        wall.set(Calendar.SECOND, 30);
        // Moves 0 to 6 days forward. For example, from Wednesday (4) to Saturday (7): (7 - 4 + 7)
        // % 7 = 3. The offset can reach about a week, which still fits in an int.
        wall.add(Calendar.DAY_OF_MONTH, (dayOfWeek - wall.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        TimeZone.setDefault(new SimpleTimeZone((int) (wall.getTimeInMillis() - now), "device"));
    }
}
