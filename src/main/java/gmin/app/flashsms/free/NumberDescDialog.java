/*
 * Shows a dialog to either enter a phone number with a description, or edit only the description
 * of a given number. On OK, submitNumberDesc sends ContentValues with "t" (number) and "d"
 * (description) to the caller's callback, then closes the dialog. The dialog and its mode are kept
 * in static fields, so submitNumberDesc follows the mode set by the most recent
 * showNumberDescDialog call.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.CustomDialog;

public class NumberDescDialog {
    
    /**
     * Static, so only the latest dialog is referenced; showing another replaces it.
     */
    static CustomDialog dialog;
    static int dialogMode; // 1 - number entry, 2 - description of a given number.
    
    public static void showNumberDescDialog(final Activity thisActivity, 
            final Handler.Callback callback, final String number, int listType) {
        
        dialog = new CustomDialog(thisActivity, 
                R.style.custom_dialog_style );
        dialog.setContentView(R.layout.edit_num_and_descr_dlg);
        DateTimeFormatter.applyDialogTitleStyle(dialog);

        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.CENTER;
        window.setAttributes(wmlp);
        
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitNumberDesc(v, dialog, number, callback);
            }
        });
        
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        // A null or empty number selects entry mode. listType 10 gets the black-list title and 11
        // the white-list title; any other value sets no title here.
        if (number == null || number.isEmpty()) {
            // Number entry mode.
            dialogMode = 1;
            if (listType == 10) {
                dialog.setTitle(thisActivity.getString(R.string.text_BlackListNumbersC));
            } else if (listType == 11) {
                dialog.setTitle(thisActivity.getString(R.string.text_WhiteListNumbersC));
            }
        } else {
            // Editing the description of a given number.
            dialogMode = 2;
            // In description mode the number fields are hidden, and the number comes from the
            // argument instead.
            dialog.setTitle(thisActivity.getString(R.string.text_DescriptionC) + 
                    "  " + number);
            ((TextView) dialog.findViewById(R.id.number_lbl_tv)).setVisibility(View.GONE);
            ((EditText) dialog.findViewById(R.id.number_et)).setVisibility(View.GONE);
        }
        
        dialog.show();
    }
    
    /**
     * Returns false and leaves the dialog open when entry mode has an empty number. Otherwise it
     * sends the message, dismisses the dialog and returns true.
     */
    public static boolean submitNumberDesc(final View view, final Dialog dialog,
            final String number, final Handler.Callback callback) {
        Handler h = new Handler(callback);
        Message msg = new Message();
        ContentValues values = new ContentValues();
        
        if (dialogMode == 1) {
            if (((EditText) dialog.findViewById(R.id.number_et)).getText() == null) return false;
            if (((EditText) dialog.findViewById(R.id.number_et)).getText().toString().isEmpty()) {
                return false;
            }
            values.put("t", 
                    ((EditText) dialog.findViewById(R.id.number_et)).getText().toString());
        } else {
            values.put("t", number);
        }
        // The description is trimmed, and null or empty becomes "". Example: "  spam " gives
        // "spam". The entered number is not trimmed.
        values.put("d", 
                (((EditText) dialog.findViewById(R.id.descr_et)).getText() != null && 
                !((EditText) dialog.findViewById(R.id.descr_et)).getText().toString().
                isEmpty()) ?
                ((EditText) dialog.findViewById(R.id.descr_et)).getText().toString().trim() : "");
        
        // arg1 is the clicked view's id, which is R.id.ok_btn when called from the OK listener.
        msg.arg1 = view.getId();
        msg.obj = values;
        h.sendMessage(msg);
        dialog.dismiss();
        return true;
    }
}
