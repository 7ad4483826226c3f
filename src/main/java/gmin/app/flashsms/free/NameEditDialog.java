/*
 * Shows a cancelable dialog for editing one line of text, prefilled with the trimmed original. OK
 * passes the trimmed text to the caller's callback through a Handler message, and Cancel dismisses
 * without sending anything. Titles that begin with either password prompt string turn the field
 * into a password entry capped at 32 characters.
 */
package gmin.app.flashsms.free;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.CustomDialog;

public class NameEditDialog {
    
    public static void showNameEditDialog(final Context thisActivity, 
            final String title, final String orgName, final Handler.Callback callback) {
        
        final CustomDialog dialog = new CustomDialog(thisActivity, 
                R.style.custom_dialog_style );
        dialog.setContentView(R.layout.name_edit_dlg);
        dialog.setTitle(title);
        ThemeHelper.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        ((TextView) dialog.findViewById(R.id.et_lbl)).setVisibility(View.GONE);
        
        // The mode is chosen by title prefix only, so any title starting with the new-password or
        // password label gets the password input type, hint and length filter.
        if (title.startsWith(thisActivity.getString(R.string.text_NewPasswordC)) ||
                title.startsWith(thisActivity.getString(R.string.text_PasswordC))) {
            ((EditText) dialog.findViewById(R.id.name_edit)).setInputType(
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|
                    InputType.TYPE_TEXT_VARIATION_PASSWORD|
                    InputType.TYPE_CLASS_TEXT);
            ((EditText) dialog.findViewById(R.id.name_edit)).setHint(R.string.text_hintMax32Letters);
            ((EditText) dialog.findViewById(R.id.name_edit)).setFilters(new InputFilter[] { 
                    new InputFilter.LengthFilter(32) });
        }
        
        ((EditText) dialog.findViewById(R.id.name_edit)).setText(
                orgName.trim());
        
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitName(v, dialog, callback);
            }
        });
            
        dialog.show();
    }
    
    public static boolean submitName(final View view, final Dialog dialog,
            final Handler.Callback callback) {
        // The Handler binds to the calling thread's Looper, here the UI thread running onClick, so
        // the callback runs later from the queue rather than inside this call.
        Handler h = new Handler( callback );
        Message msg = new Message();
        
        // arg1 carries the clicked view's id, which is ok_btn when reached from the dialog, so one
        // callback can tell buttons apart.
        msg.arg1 = view.getId();
        msg.obj = ((EditText) dialog.findViewById(R.id.name_edit)).getText().toString().trim();
        h.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

}
