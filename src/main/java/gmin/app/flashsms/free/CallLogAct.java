/*
 * Shows the device call log, newest first, as a list of incoming calls only, and adds the caller
 * the user taps to the black list or the white list before finishing with RESULT_OK. The list mode
 * comes from the "m" extra in onCreate, and onStart rebuilds the rows through loadCallLog. A
 * tapped row goes to onRecentCallSelected, which takes one of two paths. A caller with no cached
 * name goes through NumberDescDialog and the save callback, which store the number and a
 * description. A named caller is matched to a phonebook contact by findBookIdByNumber, and that
 * contact ID is stored instead. Cancel returns RESULT_CANCELED.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CallLogAct extends Activity {

    /**
     * Alias for this, so the anonymous listeners and callbacks below can reach the activity.
     */
    Activity activity = this;
    // 0 = black list, 1 = white list
    private int callMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyUiTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // must be preformed before call to setContentView()
        setContentView(R.layout.call_log_act);

        // get call mode
        if (getIntent() != null) {
            // With no intent or no "m" extra the mode is 0, the black list. Other values are not
            // rejected: the list-writing branches then do nothing, but the activity still finishes
            // with RESULT_OK.
            if (getIntent().hasExtra("m")) {
                callMode = getIntent().getIntExtra("m", 0);
            }else{
                callMode = 0;
            }
        }else{
            callMode = 0;
        }

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED tells the caller that no entry was added.
                activity.setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Because loading runs in onStart, the rows are rebuilt every time the activity becomes
        // visible again.
        loadCallLog();
    }

    /**
     * Reads every call-log row and adds a tappable row to rows_ll for each incoming call, showing
     * its date, its time and either the number or "name / number".
     */
    private void loadCallLog() {
        String callType;
        String phoneNumber;
        String callDate;
        String contactName;

        // param1 makes each row full width. param2 wraps each of the three text cells in a row.
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param1.setMargins(1, 1, 1, 1);

        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param2.setMargins(1, 1, 1, 1);

        // A null projection returns all columns. Sorting on DATE " DESC" puts the newest calls
        // first.
        final Cursor managedCursor = activity.getContentResolver().query( CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " DESC");

        // ContentResolver.query may return null. The method then returns and the existing rows
        // stay as they are.
        if (managedCursor == null) return;

        int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);

        // One Calendar is reused for every row. Each row's date and time are turned into text
        // before the next row sets a new time.
        Calendar cal = Calendar.getInstance();

        ((LinearLayout) findViewById(R.id.rows_ll)).removeAllViews();
        if (managedCursor != null && managedCursor.moveToFirst()) {
            do {
                contactName = managedCursor.getString(name);
                // Nulls become empty strings so the isEmpty checks and string joins below work. An
                // empty name later selects the number-only label and the dialog path.
                if (contactName == null) contactName = "";

                phoneNumber = managedCursor.getString(number);
                if (phoneNumber == null) phoneNumber = "";

                callType = managedCursor.getString(type);
                if (callType == null) callType = "";

                callDate = managedCursor.getString(date);
                if (callDate == null) callDate = "";

                // TYPE holds an integer code, read here as a string and parsed. For example "1"
                // parses to 1, which matches CallLog.Calls.INCOMING_TYPE.
                int dircode = Integer.parseInt(callType);
                // DATE is in epoch milliseconds.
                cal.setTimeInMillis(Long.valueOf(callDate)); // in millis

                // only incoming calls are listed
                if (dircode == CallLog.Calls.INCOMING_TYPE) {
                    // Final copies are captured by the click listener, because phoneNumber and
                    // contactName are reassigned on each pass of the loop.
                    final String phoneno = phoneNumber;
                    final String cname = contactName;

                    LinearLayout rowLL = new LinearLayout(activity);
                    rowLL.setOrientation(LinearLayout.HORIZONTAL);
                    rowLL.setBackgroundResource(R.drawable.list_item_selector);
                    rowLL.setPadding(1, 2 * activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 1, 2 * activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));
                    rowLL.setLayoutParams(param1);

                    TextView tv1 = new TextView(activity);
                    // tv1 shows the call date, tv2 the time of day and tv3 the caller. The first
                    // two use setMinEms(5) and right gravity.
                    tv1.setText(DateTimeFormatter.formatDate(activity, cal));
                    ThemeHelper.applyTextAppearance(activity, tv1, R.style.dataForm_labelStyle);
                    tv1.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textColor_r1));
                    tv1.setMinEms(5);
                    tv1.setSingleLine();
                    tv1.setGravity(Gravity.RIGHT);
                    tv1.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH), 1, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH), 1);

                    TextView tv2 = new TextView(activity);
                    tv2.setText(DateTimeFormatter.formatCalendarTime(activity, cal));
                    ThemeHelper.applyTextAppearance(activity, tv2, R.style.dataForm_labelStyle);
                    tv2.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textColor_r3));
                    tv2.setMinEms(5);
                    tv2.setSingleLine();
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH), 1, 2 * activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH), 1);

                    TextView tv3 = new TextView(activity); // to display both name & no
                    // With no cached name only the number is shown. Otherwise the label is the
                    // name, " / " and the number.
                    if (contactName.isEmpty())
                        tv3.setText(phoneNumber);
                    else
                        tv3.setText(contactName + " / " + phoneNumber);
                    ThemeHelper.applyTextAppearance(activity, tv3, R.style.dataForm_labelStyle);
                    tv3.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor));
                    tv3.setSingleLine();
                    tv3.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH), 1, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH), 1);

                    rowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRecentCallSelected(cname, phoneno);
                        }
                    });

                    rowLL.addView(tv1, param2);
                    rowLL.addView(tv2, param2);
                    rowLL.addView(tv3, param2);

                    ((LinearLayout) findViewById(R.id.rows_ll)).addView(rowLL, param1);
                }

            } while (managedCursor.moveToNext());
        }
        // The cursor is closed only after every row has been read.
        managedCursor.close();
    }

    /**
     * Saves the tapped caller to the list chosen by callMode, then finishes with RESULT_OK. A
     * caller with no name is saved through a dialog; a named caller is saved directly as a
     * phonebook reference.
     */
    private void onRecentCallSelected(String cName, String cNumber) {
        ContentValues values = null;
        // NumberDescDialog calls this back with msg.obj as ContentValues holding "t", the number,
        // and "d", a description. If either key or the object is missing, it returns without
        // saving and the activity stays open.
        final Handler.Callback saveHandler = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.obj == null) return true;
                if(  ! ((ContentValues)msg.obj).containsKey("t")) return true;
                if(  ! ((ContentValues)msg.obj).containsKey("d")) return true;

                ContentValues data = new ContentValues();
                // A phonebook ID of -1 marks an entry that is not tied to a contact. The number
                // and name come from the dialog.
                data.put(activity.getString(R.string.tc_phonebookID), -1);
                data.put(activity.getString(R.string.tc_cn_number), ((ContentValues)msg.obj).getAsString("t"));
                data.put(activity.getString(R.string.tc_cn_name), ((ContentValues)msg.obj).getAsString("d"));

                DatabaseHelper databaseHelper;
                // A new DatabaseHelper is made for each save and closed right after the insert.
                databaseHelper = new DatabaseHelper(getApplicationContext());
                if (callMode == 0){
                    // A duplicate is not inserted again, but the activity still finishes with
                    // RESULT_OK.
                    if (!BlackListDao.isDuplicate(activity, data))
                        BlackListDao.insert(data, activity, databaseHelper);
                } else if (callMode == 1){
                    if (!WhiteList.isDuplicate(activity, data))
                        WhiteList.insertEntry(data, activity, databaseHelper);
                }
                databaseHelper.close();

                activity.setResult(RESULT_OK);
                finish();
                return true;
            }
        };

        if (cName.isEmpty()){
            // The request ID passed to the dialog is 10 for the black list and 11 for the white
            // list. Any other mode keeps 10.
            int reqID = 10;
            if (callMode == 0){
                reqID = 10;
            }else if (callMode == 1){
                reqID = 11;
            }
            NumberDescDialog.showNumberDescDialog(activity, saveHandler, cNumber, reqID);
        }else{
            // If no contact has a number matching the call, the method returns silently and the
            // activity stays open.
            long pbid = findBookIdByNumber(cNumber);
            if (pbid == -1) return;
            values = new ContentValues();
            // Contact entries store only the phonebook ID, with empty number and name. This is the
            // reverse of the dialog path, which stores -1 with a number and a name.
            values.put(activity.getString(R.string.tc_phonebookID), pbid);
            values.put(activity.getString(R.string.tc_cn_number), "");
            values.put(activity.getString(R.string.tc_cn_name), "");

            DatabaseHelper databaseHelper;
            databaseHelper = new DatabaseHelper(getApplicationContext());
            if (callMode == 0){
                if (!BlackListDao.isDuplicate(activity, values))
                    BlackListDao.insert(values, activity, databaseHelper);
            } else if (callMode == 1){
                if (!WhiteList.isDuplicate(activity, values))
                    WhiteList.insertEntry(values, activity, databaseHelper);
            }
            databaseHelper.close();

            activity.setResult(RESULT_OK);
            finish();
        }
    }

    // find entry number (phonebook ID ) by number
    private int findBookIdByNumber(String number) {
        // Scans every contact and loads its phone numbers, returning the first contact ID with a
        // matching number, or -1 when nothing matches or the contact list is null.
        HashMap<Integer, NamedValue> bookData = ContactQuery.getAllContacts(activity);
        if (bookData == null) return -1;
        // Each contact costs its own number query, so the work grows with the number of contacts
        // times their numbers.
        for (Map.Entry<Integer, NamedValue> entry : bookData.entrySet()) {
            String[] pnos = ContactQuery.getPhoneNumbers(activity, entry.getValue().id);
            for (String no : pnos){
                // toCallerIDMinMatch reduces both numbers to their trailing digits, so differences
                // in formatting or a country prefix do not stop a match.
                if (PhoneNumberUtils.toCallerIDMinMatch(no).equals(PhoneNumberUtils.toCallerIDMinMatch(number)))
                    return entry.getValue().id;
            }
        }
        return -1;
    }


    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
