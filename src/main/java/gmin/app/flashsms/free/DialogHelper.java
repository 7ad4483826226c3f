/*
 * Shows a styled, cancelable options dialog in which each listed button dismisses it and posts the
 * clicked button's view id to the caller's Handler.Callback, while the cancel button only
 * dismisses.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import gmin.app.lib.modcsappcommon.CustomDialog;

public class DialogHelper
{
	public static void showOptionsDialog(Activity ownerActivity,final Handler.Callback callback,int dialogLayout, int[]button_ids,String title,int gravity){
		// With no button ids, the dialog is never built or shown.
		if(button_ids.length == 0)
			return;
		
		final  Dialog dialog = new CustomDialog(ownerActivity,R.style.custom_dialog_style);
		// The layout must contain every id in button_ids and R.id.cancel_btn, since findViewById
		// results are used without null checks.
		dialog.setContentView(dialogLayout);
		
		dialog.setTitle(title);
		
	      ThemeHelper.applyDialogTitleStyle(dialog);
	  
		dialog.setCancelable(true);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
	
		wlp.gravity = gravity;
		
		window.setAttributes(wlp);
	
	    for(int i=0;i<button_ids.length;i++){
	       Button button = (Button) dialog.findViewById(button_ids[i]);
	    	button.setMinWidth(ownerActivity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
	      ThemeHelper.applyTextAppearance(ownerActivity,button,R.style.dataForm_labelStyle);
	      button.setTextColor(ThemeHelper.getThemeColor(ownerActivity, R.attr.textWhiteColor));
	      button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogHelper.dismissAndSendResult(v,dialog,callback);	
				}
	        	
	        });
	    }
	        
	      dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

		        @Override
				public void onClick(View v) {
		        	dialog.dismiss();	
		        }
		      });
       
	       
	      dialog.show();
	}
	
	public static boolean dismissAndSendResult(View v,Dialog dialog,Handler.Callback callback){
	
		// The Handler binds to the calling thread's Looper, so the callback runs later on that
		// thread, after dismiss() below has already run.
		Handler handler = new Handler(callback);
		Message message = new Message();
		// arg1 carries the clicked button's id so the callback can tell which option was chosen.
		message.arg1 = v.getId();
        handler.sendMessage(message);
        dialog.dismiss();
 
    return true;
	}
}
