/*
 * Drives the contact picker, black list and white list screens as a user would, over three
 * phone-book contacts and a small call log. The picker's rows arrive late, so contactsScreen polls
 * for them. addAndDelete runs one scenario on both lists: typed numbers and a duplicate, two
 * call-log picks, one phone-book pick, then the sorted labels and a cancelled and a confirmed
 * deletion. Each sub-screen is built from the intent its list recorded while the list is paused
 * and stopped, and the list is then restarted and resumed.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Selected contacts, black list and white list as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new ConfigStore(app).initTables("");
        db = new DatabaseHelper(app);
        Device.install();
        // Ids 1 to 3 with names out of alphabetical order, so sorting shows in the list screens.
        Device.addContact(1, "Zoe", "+12025550101");
        Device.addContact(2, "Adam", "+12025550102");
        Device.addContact(3, "Mia", "+12025550103");
    }

    /** Opens the contacts screen and waits for its rows. */
    private Activity contactsScreen(int mode) throws InterruptedException {
        Activity screen = Robolectric.buildActivity(PhoneContactsListAct.class,
                new Intent(app, PhoneContactsListAct.class).putExtra("m", mode)).setup().get();
        LinearLayout rows = screen.findViewById(R.id.data_rows);
        // Waits up to 300 rounds of 10 ms, about 3 s, stopping at the first row; the sleep gives
        // work off the main looper time and the idle runs pending main-looper tasks.
        for (int i = 0; i < 300 && rows.getChildCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    /** The row of the contacts screen that shows the given name. */
    private static ViewGroup contactRow(Activity screen, String name) {
        ViewGroup rows = screen.findViewById(R.id.data_rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Child 1 of a row is its name text and child 0 its check box, which check relies on.
            if (row.getChildAt(1) instanceof TextView && ((TextView) row.getChildAt(1)).getText().toString().equals(name))
                return row;
        }
        return null;
    }

    private static void check(Activity screen, String name) {
        ((CheckBox) contactRow(screen, name).getChildAt(0)).setChecked(true);
    }

    @Test
    public void selectedContactsAreListedFilteredAndReplaced() throws Exception {
        // A stored selection with phone-book id 9, which matches no contact, must be replaced on
        // save.
        ContentValues old = new ContentValues();
        old.put(app.getString(R.string.tc_phonebookID), 9);
        SelectedContacts.insertEntry(old, app, db);
        Device.addContact(2, "Adam", "+12025550112"); // a second number: still one row
        Activity screen = contactsScreen(0);
        // A header plus one row per contact: Adam's two numbers still give one row and id 9 gives
        // none.
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.data_rows)).getChildCount());

        ((EditText) screen.findViewById(R.id.search_text_et)).setText("ad");
        assertEquals(View.VISIBLE, contactRow(screen, "Adam").getVisibility());
        assertEquals(View.GONE, contactRow(screen, "Zoe").getVisibility());
        ((EditText) screen.findViewById(R.id.search_text_et)).setText("");

        // The header is row 0; checking its box checks all three contact rows.
        ViewGroup header = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.data_rows)).getChildAt(0);
        Device.assertOnScreen(header);
        ((CheckBox) header.getChildAt(0)).setChecked(true);
        for (String name : Arrays.asList("Zoe", "Adam", "Mia"))
            assertTrue(((CheckBox) contactRow(screen, name).getChildAt(0)).isChecked());
        ((CheckBox) contactRow(screen, "Mia").getChildAt(0)).setChecked(false);
        screen.findViewById(R.id.ok_btn).performClick();
        assertTrue(screen.isFinishing());
        // Saving with Mia unchecked leaves exactly ids 1 and 2, with the old id 9 gone; comparing
        // sets ignores order.
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), new HashSet<Long>(SelectedContacts.getPhonebookIds(app, db)));
    }

    /**
     * Reused by rows, which clears it first, so a result must be compared before the next call.
     */
    private final List<String> labels = new ArrayList<String>();

    /** The labels of the list screen's rows, top to bottom. */
    private List<String> rows(Activity list) {
        labels.clear();
        ViewGroup rows = list.findViewById(R.id.rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++)
            labels.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        return labels;
    }

    /** Chooses an option of the list screen's add menu. */
    private void addMenu(Activity list, int option) {
        list.findViewById(R.id.add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void typeNumber(Activity list, String number, String description) {
        addMenu(list, R.id.enternumber_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_et)).setText(number);
        ((EditText) dialog.findViewById(R.id.descr_et)).setText(description);
        dialog.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the sub-screen the list started, then comes back to the list the way Android does. */
    private Activity subScreen(ActivityController<? extends Activity> list, Class<? extends Activity> expected, int mode) {
        // Takes the next activity the list started for a result and checks its class and m extra
        // before running it.
        ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(expected.getName(), request.intent.getComponent().getClassName());
        assertEquals(mode, request.intent.getIntExtra("m", -1));
        // Pausing and stopping the list first follows the lifecycle Android runs when a sub-screen
        // covers it.
        list.pause().stop();
        return Robolectric.buildActivity(expected, request.intent).setup().get();
    }

    private void pickFromCallLog(ActivityController<? extends Activity> list, int mode, String number) {
        addMenu(list.get(), R.id.fromcalllog_btn);
        Activity log = subScreen(list, CallLogAct.class, mode);
        ViewGroup rows = log.findViewById(R.id.rows_ll);
        assertEquals(2, rows.getChildCount()); // the outgoing call is not listed
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Child 2 holds the number; matching its end ignores any prefix shown before the
            // number.
            if (((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(2)).getText().toString().endsWith(number))
                rows.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        if (!log.isFinishing()) { // a number without a name asks for its description
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.descr_et)).setText("Courier");
            dialog.findViewById(R.id.ok_btn).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(log.isFinishing());
        // Brings the list back to the front so the next step acts on it.
        list.restart().resume();
    }

    private void pickContact(ActivityController<? extends Activity> list, int mode, String name) throws Exception {
        addMenu(list.get(), R.id.fromcontacts_btn);
        // The activity built here is not used; contactsScreen builds the picker again with the
        // same mode and waits for its rows.
        subScreen(list, PhoneContactsListAct.class, mode);
        Activity contacts = contactsScreen(mode);
        check(contacts, name);
        contacts.findViewById(R.id.ok_btn).performClick();
        list.restart().resume();
    }

    /**
     * A row click opens a dialog, and answer names the button pressed in it.
     */
    private void deleteRow(Activity list, int row, int answer) {
        ((ViewGroup) list.findViewById(R.id.rows_ll)).getChildAt(row).performClick();
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The same path for both lists: typed number, call log, phone book, duplicates, order, deletion. */
    private void addAndDelete(Class<? extends Activity> screen, int mode) throws Exception {
        // Zoe's incoming call matches contact 1, the second incoming call has no name, and the
        // outgoing call stays off the call-log screen.
        Device.addCall("Zoe", "+12025550101", CallLog.Calls.INCOMING_TYPE);
        Device.addCall("", "+12025550199", CallLog.Calls.INCOMING_TYPE);
        Device.addCall("", "+12025550188", CallLog.Calls.OUTGOING_TYPE);
        ActivityController<? extends Activity> list = Robolectric.buildActivity(screen).setup();

        typeNumber(list.get(), "", "nobody");
        assertEquals(0, rows(list.get()).size());
        typeNumber(list.get(), "+12025550111", "Kiosk");
        // The same number without +1 counts as a duplicate, so only one Kiosk row results.
        typeNumber(list.get(), "2025550111", "again");
        // Zoe's call brings her name and asks for no description; the unnamed call gets Courier.
        pickFromCallLog(list, mode, "+12025550101");
        pickFromCallLog(list, mode, "+12025550199");
        // The phone-book picker is opened with mode + 1 for this list.
        pickContact(list, mode + 1, "Adam");
        // Labels are sorted; a named entry shows its name alone, the others description / number.
        assertEquals(Arrays.asList("Adam", "Courier / +12025550199", "Kiosk / +12025550111", "Zoe"), rows(list.get()));

        // Cancelling keeps all four rows; confirming on row 1 removes the Courier entry.
        deleteRow(list.get(), 1, R.id.cancel_btn);
        assertEquals(4, rows(list.get()).size());
        deleteRow(list.get(), 1, R.id.ok_btn);
        assertEquals(Arrays.asList("Adam", "Kiosk / +12025550111", "Zoe"), rows(list.get()));
    }

    @Test
    public void blackListAddsFromEverySourceAndDeletes() throws Exception {
        addAndDelete(BlackListAct.class, 0);
        // Zoe's number, added from the call log, is still blocked after the deletion.
        assertTrue(BlackListDao.isNumberBlocked(app, "+12025550101"));
    }

    @Test
    public void whiteListAddsFromEverySourceAndDeletes() throws Exception {
        addAndDelete(WhiteListAct.class, 1);
        // Zoe's number is still white-listed after the deletion.
        assertTrue(WhiteList.isNumberListed(app, "+12025550101"));
    }
}
