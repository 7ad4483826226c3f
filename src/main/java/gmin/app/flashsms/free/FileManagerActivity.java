/*
 * Folder browser that returns a chosen directory path, or, when a suffix filter is requested, a
 * chosen file path. listDirectory is the core: it records currentPath, clears all rows and
 * rebuilds them in order. First come a "Default" shortcut and a ".." parent row, then the writable
 * folders and files sorted by full path. pathView shows the path relative to rootPath, and its
 * content description holds the full path. Both the OK button and a file tap read that description
 * to build the result under the appCfgParam_filesDir key. A long press opens FileMenu, and the add
 * button creates a subfolder through NameEditDialog; both re-list the folder afterwards.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.StorageAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileManagerActivity extends Activity {

    /**
     * Alias for this, for use inside the anonymous listeners.
     */
    Activity activity = this;

    /**
     * The visible text is the path with rootPath removed. The content description keeps the full
     * path that is returned as the result.
     */
    private TextView pathView;
    private List<String> itemNames = null;
    private List<String> itemPaths = null;
    /**
     * rootPath is removed from the displayed path. While it is the listed folder, the Default and
     * ".." rows are hidden, unless it is also the external storage directory.
     */
    private String rootPath = "/mnt";
    /**
     * Replaced by the appCfgParam_filesDir extra when present, and set again by every
     * listDirectory call.
     */
    private String currentPath = "/mnt";

    private LinearLayout rowsLayout = null;
    /**
     * These layout params are built once and shared by every row. Their margins and gravity are
     * set in onCreate.
     */
    private final LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private int iconPadding = 0;

    public static int pickMode = 1;
    public int pickValue = 1;
    // value of the "md" extra that limits the list to files ending with the "sf" extra
    public static int filterMode = 2;
    public int filterValue = 2;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyUiTheme(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // must be preformed before call to setContentView()
        setContentView(R.layout.fm_layout);


        this.pathView = ((TextView)findViewById(R.id.fm_path));
        this.rowsLayout = ((LinearLayout) findViewById(R.id.data_rows));

        fullParams.setMargins(0, 0, 0, 0);
        fullParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        // Icon margins are three times dialog_btn_padding on the left. addRow uses iconParams for
        // both the icon and the label.
        indentParams.setMargins(2 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
        indentParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        iconParams.setMargins(3 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0 , 0);
        iconParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        iconParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        iconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        separatorParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
                , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
                , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
                , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
        );

        // set button listeners
        findViewById(R.id.ok_btn).setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        onButtonClick(v);
                    }
                }
        );
        findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        onButtonClick(v);
                    }
                }
        );

        // The caller can pass a start folder under the same key that the result is returned with.
        if(getIntent().hasExtra(getResources().getString(R.string.appCfgParam_filesDir))){
            currentPath = getIntent().getStringExtra(getResources().getString(R.string.appCfgParam_filesDir));
        }

        findViewById(R.id.add_btn).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button does nothing when there is no current folder.
                if (currentPath == null || currentPath.isEmpty()) return;

                NameEditDialog.showNameEditDialog(
                        activity
                        , getString(R.string.text_Create)+" ?"
                        , getString(R.string.app_defaultFilesDirName)
                        , new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // A folder is created only when the dialog returns the OK button
                                // and a non-empty string. The name is trimmed and made inside
                                // currentPath.
                                if (msg.arg1 != R.id.ok_btn) return false;
                                if (! (msg.obj instanceof String)) return false;
                                if (((String)msg.obj).isEmpty()) return false;
                                File f = new File(currentPath + File.separator + ((String)msg.obj).trim());
                                try {
                                    // mkdir reports failure by returning false, which is ignored.
                                    // The re-list below shows the folder only if it was created.
                                    f.mkdir();
                                } catch (Exception e){
                                }
                                listDirectory(currentPath);
                                return false;
                            }
                        }
                );
            }
        });

        // start folder
        String path;
        // Paths of two characters or fewer, such as "/" or "", fall back to rootPath "/mnt", as
        // does null.
        if (currentPath != null && currentPath.length() > 2 )
            path = currentPath;
        else
            path = rootPath;

        listDirectory(path);

    }

    /**
     * OK returns the full path of the folder being listed, taken from pathView's content
     * description. Every other button returns RESULT_CANCELED with an empty intent.
     */
    public boolean onButtonClick(View v)
    {
        if(v.getId() == R.id.ok_btn )
        {
            Intent resultData = new Intent();
            resultData.putExtra(
                    getResources().getString(R.string.appCfgParam_filesDir)
                    , pathView.getContentDescription().toString()
            );
            setResult(RESULT_OK, resultData);
        } else
            setResult(RESULT_CANCELED, new Intent());

        finish();

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-listing rebuilds the rows, so each label's minimum width picks up the new display
        // width.
        listDirectory(currentPath);
    }

    /**
     * Adds one row: the icon, then the label, each with iconParams, then the row goes into
     * rowsLayout. The label's minimum width is the full display width, so the row reaches across
     * the screen.
     */
    private void addRow(LinearLayout row, TextView txtLabel, String label, int windowWidth, int icoFolder){
        ImageView img;
        img = new ImageView(getApplicationContext());
        img.setImageResource(icoFolder);
        img.setPadding(0, iconPadding, 0, iconPadding);

        row.setBackgroundResource(R.drawable.td_row_selector);

        txtLabel.setPadding(2 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
                , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
                , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
                , activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
        );
        ThemeHelper.applyTextAppearance(activity, txtLabel, R.style.fc_fileName_style);
        txtLabel.setTextColor(ThemeHelper.getThemeColor(this, R.attr.textWhiteColor));
        txtLabel.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());

        txtLabel.setText(label);

        row.addView(img, iconParams);
        row.addView(txtLabel, iconParams);

        rowsLayout.addView(row, fullParams);
    }

    /**
     * Shows the contents of path and makes it the current folder. Every row is rebuilt from
     * scratch, so this also serves as the refresh after any change.
     */
    private void listDirectory(String path) {
        this.currentPath = path;

        String pathString;
        int windowWidth = (getWindowManager().getDefaultDisplay().getWidth()) - 2;
        pathString = path + "";
        // replace removes every occurrence of rootPath, not only the prefix. For example,
        // "/mnt/sdcard/Docs" shows as "/sdcard/Docs", and "/mnt" becomes "" and then "/".
        pathString = pathString.replace(this.rootPath, "");
        if (pathString.equals("")) {
            pathString = "/";
        }

        itemNames = new ArrayList<String>();
        itemPaths = new ArrayList<String>();

        File curFolder = new File(path);

        pathView.setText(pathString);
        pathView.setContentDescription(curFolder.getPath());

        // All old rows are removed before the new ones are added.
        rowsLayout.removeAllViews();

        // The shortcut rows appear for any folder other than rootPath. They also appear at
        // rootPath when it is the external storage directory.
        if ((!path.equals(this.rootPath)) || (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))){
            // default files directory
            LinearLayout row;
            row = new LinearLayout(getApplicationContext());
            TextView defaultNode = new TextView(getApplicationContext());
            // The Default folder is app_defaultFilesDirName inside the external storage root when
            // shared storage access is granted. Otherwise it goes inside the first app-specific
            // external files directory. It is created if missing, and errors are ignored.
            String currDir = (new StorageAccess().hasSharedStorageAccess(getApplicationContext())
                    ? Environment.getExternalStorageDirectory()
                    : ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0])
                    .getAbsolutePath()+ File.separator + getString(R.string.app_defaultFilesDirName);
            File defaultFolder = new File(currDir);
            if (!defaultFolder.isDirectory()) {
                try {
                    defaultFolder.mkdirs();
                } catch(Exception e){
                }
            }

            // Each folder row keeps its target path in its content description, and its click
            // handler reads it back and lists it. All folder rows work this way.
            row.setContentDescription(currDir);

            addRow(row, defaultNode, activity.getString(R.string.text_Default), windowWidth , R.drawable.ic_folder);
            // Set after addRow so the orange colour replaces the white one that addRow applied.
            defaultNode.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textOrangeColor));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String tag = v.getContentDescription().toString();
                    listDirectory(tag);
                }
            });

            // The separator is a TextView with a translucent grey background, capped in height by
            // form_Hseparator_line.
            TextView tv = new TextView(getApplicationContext());
            tv.setBackgroundColor(0x88AFAFAF);
            tv.setMaxHeight(activity.getResources().getDimensionPixelSize(R.dimen.form_Hseparator_line));
            rowsLayout.addView(tv, separatorParams);

            // add parent
            if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                // .. -- one up
                row = new LinearLayout(getApplicationContext());
                TextView upNode = new TextView(getApplicationContext());
                // The parent row is left out at the external storage root, so ".." navigation
                // stops there.
                row.setContentDescription(curFolder.getParent());

                addRow(row, upNode, "..", windowWidth, R.drawable.ic_folder);
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String tag = v.getContentDescription().toString();
                        listDirectory(tag);
                    }
                });
            }

        }

        // For a folder that does not exist, only the shortcut rows are shown.
        if(! curFolder.exists()) return;

        // fill list
        File[] files =  curFolder.listFiles();
        // listFiles returns null when the path cannot be listed as a directory.
        if (files == null) {
            return;
        }
        // Sorting uses the full path, ignoring case, so folders and files are mixed alphabetically
        // rather than grouped.
        Arrays.sort(files, new PathComparator());
        // somtimes file object in array is null
        for (final File file : files) {
            if (file == null) continue;
            // add directories
            if ( file.isDirectory() && file.canWrite() ){
                LinearLayout row;
                row = new LinearLayout(getApplicationContext());
                TextView node = new TextView(getApplicationContext());

                row.setContentDescription(file.getPath());

                addRow(row, node, file.getName() + "/", windowWidth, R.drawable.ic_folder);

                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String tag = v.getContentDescription().toString();
                        listDirectory(tag);
                    }
                });

                // The menu's callback re-lists the current folder only when arg1 is 1.
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        FileMenu.showFileMenu(activity, file
                            , new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if(msg.arg1 == 1){
                                        // refresh
                                        if (currentPath != null && currentPath.length() > 2)
                                            listDirectory(currentPath);
                                    }
                                    return false;
                                }
                            }
                        );
                        return false;
                    }
                });

            } else if (file.canWrite() && ! ( (getIntent().hasExtra("md") && getIntent().hasExtra("sf"))
                    && getIntent().getIntExtra("md", -1) == filterMode
                    && ! file.getName().endsWith(getIntent().getStringExtra("sf")) )
                ){


                LinearLayout row;
                row = new LinearLayout(getApplicationContext());
                TextView node = new TextView(getApplicationContext());

                row.setContentDescription(file.getPath());

                addRow(row, node, file.getName(), windowWidth, R.drawable.ic_file);

                // add file menu
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        FileMenu.showFileMenu(activity, file
                            , new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if(msg.arg1 == 1){
                                        // refresh
                                        if (currentPath != null && currentPath.length() > 2)
                                            listDirectory(currentPath);
                                    }
                                    return false;
                                }
                            }
                        );
                        return false;
                    }
                });

                // empty body
                row.setOnClickListener(new View.OnClickListener() {
                    // Setting a listener makes the row clickable. Without an active filter,
                    // tapping a file does nothing.
                    @Override
                    public void onClick(View v) {
                    }
                });

                // Under the filter, a matching file gets a new listener. A tap returns the current
                // folder plus File.separator plus the file name, with RESULT_OK, under the same
                // key used for folder results.
                if ((getIntent().hasExtra("md") && getIntent().hasExtra("sf"))
                        && getIntent().getIntExtra("md", -1) == filterMode
                        && file.getName().endsWith(getIntent().getStringExtra("sf"))) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // return file info & result
                            Intent resultData = new Intent();
                            resultData.putExtra(
                                    getResources().getString(R.string.appCfgParam_filesDir)
                                    , pathView.getContentDescription().toString() + File.separator + file.getName()
                            );
                            setResult(RESULT_OK, resultData);
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * The comparator casts both arguments to File, so it only works on File arrays.
     */
    public static class PathComparator implements Comparator<Object> {
        public int compareByPath(File file1, File file2)
        {
            // Case-insensitive comparison of absolute paths, so "/a/B" and "/a/b" compare equal.
            return file1.getAbsolutePath().compareToIgnoreCase(file2.getAbsolutePath());
        }

        public int compare(Object object1, Object object2) { return
                compareByPath((File)object1, (File)object2);
        }
    }
}
