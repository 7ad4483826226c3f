/*
 * Shows a small action dialog for a file or directory. For a regular file the share button sends
 * it through a FileProvider URI as a zip attachment; the view button is hidden in every case, and
 * directories also lose share. Delete opens a confirmation dialog; on OK it removes the file or
 * the whole tree, and the outcome is reported to the caller's callback through sendResult as 1
 * (deleted) or 0 (cancelled).
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.lib.modcsappcommon.CustomDialog;

import java.io.File;
import java.util.Calendar;

public class FileMenu {
    
    /**
     * The callback receives msg.arg1 = 1 after a delete, or 0 when the confirmation is cancelled.
     * Closing the menu with its own cancel button sends nothing.
     */
    public static void showFileMenu(final Activity thisActivity, final File file,
            final Handler.Callback callback) {
        final CustomDialog dlg = new CustomDialog(thisActivity, R.style.custom_dialog_style );
        dlg.setContentView(R.layout.dlg_file_menu);
        dlg.setTitle("?");
        ThemeHelper.applyDialogTitleStyle(dlg);
        dlg.setCancelable(true);
        
        if (file.isDirectory()) {
            dlg.findViewById(R.id.view_btn).setVisibility(View.GONE);
            dlg.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            dlg.findViewById(R.id.share_btn).setVisibility(View.GONE);
            dlg.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
        } else {
            String fileSuffix = file.getName().
                substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
            dlg.findViewById(R.id.view_btn).setVisibility(View.GONE);
            dlg.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            
            dlg.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The authority packageName + ".provider" must match a declared FileProvider.
                    // The MIME type is fixed to application/zip whatever the file name, and the
                    // read grant lets the receiving app open the URI.
                    sendIntent.setDataAndType(FileProvider.getUriForFile(thisActivity, 
                            thisActivity.getPackageName() + ".provider", file), "application/zip");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, sendIntent.getData());
                    // The subject combines the app name, a label and the current date and time.
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, 
                            thisActivity.getString(R.string.app_name) + " - " + 
                            thisActivity.getString(R.string.text_BackupC) + "  " + 
                            DateTimeFormatter.
                            formatDateTime(thisActivity, Calendar.getInstance()));
                    thisActivity.startActivity(Intent.createChooser(sendIntent, 
                    thisActivity.getResources().getText(R.string.text_Send)));
                    dlg.dismiss();
                }
            });
        }

        dlg.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConfirmDeleteDialog.showConfirmDialog(v, 
                        thisActivity.getString(R.string.text_confirm2delete),
                        new Handler.Callback() {
                            public boolean handleMessage (Message msg) {
                                // handle the choice made in the dialog
                                if (msg.arg1 == R.id.ok_btn) {
                                    if (!file.isDirectory()) {
                                        file.delete();
                                    } else {
                                        deleteRecursiveQuiet(file);
                                    }
                                    sendResult(1, dlg, callback);
                                } else if (msg.arg1 == R.id.cancel_btn) {
                                    sendResult(0, dlg, callback);
                                }
                                
                                // The menu is dismissed here for any arg1, including ids other
                                // than ok and cancel.
                                if (dlg != null) {
                                    dlg.dismiss();
                                }
                                return false;
                            }
                        },
                        false );
            }
        });

        dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        
        dlg.show();
    }
    
    /**
     * Wraps the callback in a new Handler bound to the calling thread's Looper, so it must be
     * called on a thread with a Looper, such as the UI thread. The message is handled later, after
     * the dialog is dismissed, and the method always returns true.
     */
    public static boolean sendResult(final int res, final Dialog dlg,
            final Handler.Callback callback) {
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = res;
        h.sendMessage(msg);
        dlg.dismiss();
        return true;
    }
    
    /**
     * Deletes depth-first: children go first so each directory is empty before its own delete.
     * listFiles is null for non-directories or on I/O error, and a failed delete is ignored.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null && 
                fileOrDirectory.listFiles().length > 0)
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        try {
            fileOrDirectory.delete();
        } catch (Exception e) {
        }
    }
    
    /**
     * Same steps for the top entry, with each child handed to deleteRecursive.
     */
    private static void deleteRecursiveQuiet(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null && 
                fileOrDirectory.listFiles().length > 0)
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        try {
            fileOrDirectory.delete();
        } catch (Exception e) {
        }
    }
}
