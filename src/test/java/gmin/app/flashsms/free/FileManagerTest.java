/*
 * Opens FileManagerActivity on a folder under the app's external files directory holding a
 * sub-folder, notes.txt and bcp-1.zip. It finds rows by their content description, which is the
 * absolute path they stand for. One test browses down and back, creates a folder, shares and then
 * deletes a file, and returns the current folder. The other uses filter mode and returns the
 * chosen .zip file.
 */
package gmin.app.flashsms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The folder browser. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private Application app;
    private File folder;
    private String filesDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This string is the extra key both for the folder handed in and for the path handed back.
        filesDir = app.getString(R.string.appCfgParam_filesDir);
        folder = new File(app.getExternalFilesDir(null), "data");
        // mkdirs also creates data, so the two files below have a parent to be created in.
        new File(folder, "sub").mkdirs();
        new File(folder, "notes.txt").createNewFile();
        new File(folder, "bcp-1.zip").createNewFile();
    }

    private Activity open(Intent intent) {
        // Sets the class on the caller's intent so mode extras it carries are kept, then adds the
        // start folder.
        return Robolectric.buildActivity(FileManagerActivity.class, intent.setClass(app, FileManagerActivity.class)
                .putExtra(filesDir, folder.getPath())).setup().get();
    }

    /** The row that stands for the given path, or null. */
    private static View row(Activity screen, String path) {
        ViewGroup rows = screen.findViewById(R.id.data_rows);
        // Returns the first row whose description equals the path; a row with no description reads
        // as the text null and matches no real path.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (path.equals("" + rows.getChildAt(i).getContentDescription()))
                return rows.getChildAt(i);
        return null;
    }

    private static String shownPath(Activity screen) {
        return "" + screen.findViewById(R.id.fm_path).getContentDescription();
    }

    private static void confirmDelete() {
        // Deleting asks twice: delete_btn opens a second dialog, so the latest dialog is looked up
        // again before ok_btn.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browsesCreatesReturnsDeletesAndShares() {
        Activity screen = open(new Intent());
        File sub = new File(folder, "sub");
        Device.assertOnScreen(row(screen, sub.getPath()));
        row(screen, sub.getPath()).performClick();
        assertEquals(sub.getPath(), shownPath(screen));
        // The parent row carries the parent folder's path, so the same lookup finds it.
        row(screen, folder.getPath()).performClick(); // ".."
        assertEquals(folder.getPath(), shownPath(screen));

        screen.findViewById(R.id.add_btn).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name_edit)).setText("made");
        name.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(folder, "made").isDirectory());
        assertTrue(row(screen, new File(folder, "made").getPath()) != null);

        File notes = new File(folder, "notes.txt");
        row(screen, notes.getPath()).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        // The started activity is a chooser; the ACTION_SEND intent it offers sits in
        // EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file's path below the external files directory follows the provider's external_files
        // root.
        assertEquals(Uri.parse("content://gmin.app.flashsms.free.provider/external_files/data/notes.txt"), send.getData());
        assertEquals(send.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row(screen, notes.getPath()).performLongClick();
        confirmDelete();
        assertFalse(notes.exists());
        assertNull(row(screen, notes.getPath()));

        // ok_btn hands back the folder now shown, the start folder again after the trip into sub.
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(folder.getPath(), shadowOf(screen).getResultIntent().getStringExtra(filesDir));
    }

    @Test
    public void filterModeListsAndReturnsOnlyBackups() {
        // md selects filter mode and sf the suffix, so notes.txt gets no row.
        Activity screen = open(new Intent().putExtra("md", FileManagerActivity.filterMode).putExtra("sf", ".zip"));
        assertNull(row(screen, new File(folder, "notes.txt").getPath()));
        File backup = new File(folder, "bcp-1.zip");
        Device.assertOnScreen(row(screen, backup.getPath()));
        // In filter mode a click on a file ends the screen at once with RESULT_OK and that file's
        // path.
        row(screen, backup.getPath()).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(backup.getPath(), shadowOf(screen).getResultIntent().getStringExtra(filesDir));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
