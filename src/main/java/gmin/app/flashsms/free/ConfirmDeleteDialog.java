/*
 * Shows a centered, cancelable confirmation dialog and reports the user's button choice through a
 * Handler.Callback. Both buttons go to sendResultAndDismiss, which posts a Message whose arg1 is
 * the clicked view's id. The callback tells OK from Cancel by comparing arg1 with R.id.ok_btn or
 * R.id.cancel_btn. The del_pbook_also_rl row is shown or hidden by bShowAlsoDeleteCb.
 */
package gmin.app.flashsms.free;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.lib.modcsappcommon.CustomDialog;

public class ConfirmDeleteDialog {
    public static void showConfirmDialog(View view, String message, final Handler.Callback callback, boolean bShowAlsoDeleteCb){
        final Dialog dialog=new CustomDialog(view.getContext(),R.style.custom_dialog_style);
        dialog.setContentView(R.layout.confirm_delete_dialog);
        dialog.setTitle(message);
        ThemeHelper.applyDialogTitleStyle(dialog);
        // Cancelling with the back key closes the dialog without sending any message to the
        // callback.
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity=Gravity.CENTER;
        // Clears blur-behind so the screen under the dialog is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultAndDismiss(v,dialog,callback);
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultAndDismiss(v,dialog,callback);
            }
        });

        if(bShowAlsoDeleteCb){
            dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
        }
        else{
            dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);
        }


        dialog.show();
    }

    public static boolean sendResultAndDismiss(View view, Dialog dialog, Handler.Callback callback){

        // The handler uses the calling thread's looper, so the callback runs later from the queue,
        // not during this call.
        Handler h_settingsQuit= new Handler(callback);
        Message msgQuit = new Message();
        msgQuit.arg1 = view.getId();
        h_settingsQuit.sendMessage(msgQuit);

        dialog.dismiss();

        return true;
    }
}
