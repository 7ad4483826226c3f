/*
 * Manages the app's colour theme and a few shared dialogs. The chosen theme is an index 0..6
 * stored under key "ati" in the private preferences file "athp". applyUiTheme and applyDialogTheme
 * map that index to an activity or dialog style, and setThemeButtonText maps it to a label.
 * cycleThemeAndRestart advances the index and relaunches the activity. The remaining methods read
 * theme attributes, set text appearance across API levels, and build CustomDialog windows that
 * show a timed message, an update prompt or a usage hint.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.CustomDialog;

public class ThemeHelper {
	
/**
 * Resolves a colour attribute from the context's current theme, yielding 0 when the attribute is
 * absent or any step throws. The inner try lets recycle still run if getColor fails.
 */
public static int getThemeColor(Context ownerActivity,int id){		
	int resId = 0;
	try
	{
		   TypedArray themeTypedArray = ownerActivity.getTheme().obtainStyledAttributes(new int[] { id });

		try{
		   resId =  themeTypedArray.getColor(0, 0);
		}catch(Exception e){}
		
		themeTypedArray.recycle();
	
		}
		catch(Exception e){	}
	
	return resId;
}

/**
 * Returns the resource id that the theme attribute points at, or 0 when it has none or a call
 * throws.
 */
public static int getThemeAttrResourceId(Context ownerActivity,int id){		
	int resId = 0;
	try
	{
		   TypedArray themeTypedArray = ownerActivity.getTheme().obtainStyledAttributes(new int[] { id });

			   resId =  themeTypedArray.getResourceId(0, 0);
	
		themeTypedArray.recycle();
	
		}
		catch(Exception e){	}
	
	return resId;
}

/**
 * API 23 added the one-argument setTextAppearance, so older levels need the overload that takes a
 * Context.
 */
public static void applyTextAppearance(Context ctx,TextView textView,int resId){
	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
		textView.setTextAppearance(ctx, resId);
		}
		else{
		textView.setTextAppearance(resId);
		}
}

/**
 * Leaves the dialog untouched when it has no platform title view, so it can be called on dialogs
 * with or without a title.
 */
public static void applyDialogTitleStyle(Dialog dialog) {
	if( dialog.findViewById(android.R.id.title) == null)
		return;

	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
		((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(dialog.getContext(), R.style.dialog_menu_item_style);
	}
	else{
		((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
	}
}

public static void setThemeButtonText(Activity ownerActivity,Button btn){

	try
	{
		// Falls back to 0 when nothing is stored; an index outside 0..6 returns early and leaves
		// the button text as it was.
		int i = ownerActivity.getSharedPreferences("athp",Context.MODE_PRIVATE).getInt("ati", 0);
		String label = "";
		switch(i){
		case 0:/*black */
			label = ownerActivity.getString(R.string.text_uiTheme0_name);
		break;
		case 1:/*dark blue */
			label = ownerActivity.getString(R.string.text_uiTheme1_name);
		break;
		case 2:/*dark green */
			label = ownerActivity.getString(R.string.text_uiTheme2_name);
		break;
		case 3:/*dark purple */
			label = ownerActivity.getString(R.string.text_uiTheme3_name);
		break;
		case 4:/*light blue */
			label = ownerActivity.getString(R.string.text_uiTheme4_name);
		break;
		case 5:/*light blue2 */
			label = ownerActivity.getString(R.string.text_uiTheme5_name);
		break;
		case 6:/*light blue3 */
			label = ownerActivity.getString(R.string.text_uiTheme6_name);
		break;
		default:
			return;
		}
		btn.setText(label);
	}
	catch(Exception e){	}
	
}

public static void cycleThemeAndRestart(final Activity ownerActivity){
	try
	{
		SharedPreferences sp = ownerActivity.getSharedPreferences("athp",Context.MODE_PRIVATE);
		
		SharedPreferences.Editor e = sp.edit();
	    int i = sp.getInt("ati", 0);
	    
	    // Index 5 is skipped on the way up: 4 moves to 6, and 6 becomes 7 and then wraps to 0,
	    // giving the cycle 0, 1, 2, 3, 4, 6, 0.
	    if(i == 4)
	    	i=6;
	    else
	    	i++;
	    
		if(i > 6)
			i = 0;
	
		e.putInt("ati", i);
		// commit writes synchronously, so the new index is stored before the restarted activity
		// calls applyUiTheme and reads it.
		e.commit();
		}
		catch(Exception e){	}
	
	// Shows the progress overlay and hides its text while the restart is pending.
	ownerActivity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
	ownerActivity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
     Handler handler = new Handler();
     // The Handler binds to the calling thread's Looper, so this must be called on such a thread.
     // After 300 ms the activity returns RESULT_OK, finishes, and starts a new instance of its own
     // class with a fade transition.
     handler.postDelayed(new Runnable() {
            

			@Override
            public void run() {
				ownerActivity.setResult(Activity.RESULT_OK);
				ownerActivity.finish();
				ownerActivity.startActivity(new Intent(ownerActivity,ownerActivity.getClass()));
				ownerActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 300);
}

public static void applyUiTheme(Activity ownerActivity){
	try
	{
		SharedPreferences sp = ownerActivity.getSharedPreferences("athp",Context.MODE_PRIVATE);
		// Unlike the other readers, this one tells a never-saved value (-1) apart from a saved one
		// and stores 4 as the default. Later reads that default to 0 therefore also see 4.
		int i = sp.getInt("ati", -1);
		if(i == -1){
			i = 4;
			/*save default*/
			
				SharedPreferences.Editor e = sp.edit();
		
				e.putInt("ati", 4);
				e.commit();
		}
			
		// setTheme affects only views inflated afterwards, so this must run before the activity
		// sets its content view.
		switch(i){
		case 0:/*black */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_BLACK);
		break;
		case 1:/*dark blue */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_DARK_BLUE);
		break;
		case 2:/*dark green */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_DARK_GREEN);
		break;
		case 3:/*dark purple */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_DARK_PURPLE);
		break;
		case 4:/*light blue */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE);
		break;
		case 5:/*light blue2 */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2);
		break;
		case 6:/*light blue3 */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3);
		break;
		}
	}
	catch(Exception e){	}
}

public static void applyDialogTheme(Activity ownerActivity){
	try
	{
		int i = ownerActivity.getSharedPreferences("athp",Context.MODE_PRIVATE).getInt("ati", 0);
		
		// Uses the same index mapping as applyUiTheme but picks the _DLG styles; an unknown index
		// leaves the theme as it is.
		switch(i){
		case 0:/*black */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_BLACK_DLG);
		break;
		case 1:/*dark blue */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_DARK_BLUE_DLG);
		break;
		case 2:/*dark green */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_DARK_GREEN_DLG);
		break;
		case 3:/*dark purple */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_DARK_PURPLE_DLG);
		break;
		case 4:/*light blue */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE_DLG);
		break;
		case 5:/*light blue2 */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2_DLG);
		break;
		case 6:/*light blue3 */
	        ownerActivity.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3_DLG);
		break;
		}
	}
	catch(Exception e){	}
}

/**
 * The user cannot dismiss this dialog, and it cancels itself after 1200 ms if it is still showing.
 * It is returned so the caller can close it sooner.
 */
public static Dialog showTimedMessage(Context ownerActivity,String message){
	   final Dialog dialog =new  CustomDialog(ownerActivity,R.style.notitle_dialog_style);
	      dialog.setContentView(R.layout.tmessage); 
	      // findViewById may return null here, and the resulting exception is caught and ignored.
	      try{
	       
	      	 dialog.findViewById(android.R.id.title).setVisibility(View.GONE);
	      	}catch(Exception e){}
	         
	         applyDialogTitleStyle(dialog);
	    
	       dialog.setCancelable(false); 
	    ((TextView) dialog.findViewById(R.id.alert_text1)).setText(message);
	        
	    dialog.show();
	    Handler handler = new Handler();
	       handler.postDelayed(new Runnable() {
	        	
				@Override
				public void run() {
					 if(dialog != null && dialog.isShowing())
						try{dialog.cancel();}catch(Exception e){};
				}
			}, 1200);
	    return dialog;
}

/**
 * Every exit stores version under the FCMRC_CONFIG_VERSION key in the package-named preferences:
 * the download button, the OK button and any dismissal. cancel also fires the dismiss listener, so
 * a button press writes the same value twice.
 */
public static void showUpdateDialog(final Context context,final long version, final  String url) {
	   final Dialog dialog =new  CustomDialog(context,R.style.notitle_dialog_style);
	  
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
	     dialog.setContentView(R.layout.dlg_app_update); 
    
       dialog.setCancelable(true); 
       
       dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
		     SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		     SharedPreferences.Editor edit = settings.edit();
		     edit.putLong(context.getString(R.string.FCMRC_CONFIG_VERSION), version);
		     edit.commit();
		   }
       });
       dialog.findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {

           @Override
			public void onClick(View v) {
        	   SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			     SharedPreferences.Editor edit = settings.edit();
			     edit.putLong(context.getString(R.string.FCMRC_CONFIG_VERSION), version);
			     edit.commit();
        	   
        	   // Opens url with ACTION_VIEW from the button's context before closing the dialog.
        	   v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        	   dialog.cancel();
               
           }
         });
       dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

           @Override
			public void onClick(View v) {
    	   SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		     SharedPreferences.Editor edit = settings.edit();
		     edit.putLong(context.getString(R.string.FCMRC_CONFIG_VERSION), version);
		     edit.commit();
    	   
    	   dialog.cancel();
               
           }
         });       
           
    dialog.show();
}

/**
 * A null or empty hint or extraHint hides its text view. Only the OK button reports back: it sends
 * a message with arg1 = 1 to callback through a Handler on the thread running the click, so
 * handleMessage runs later on that thread. Closing with the back key sends nothing.
 */
public static void showUsageHint(Context context,String hint,String extraHint,final Handler.Callback callback){
	  final Dialog dialog =new  CustomDialog(context,R.style.notitle_dialog_style);
	  
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
	     dialog.setContentView(R.layout.usage_hint_dlg); 
	 
       dialog.findViewById(R.id.dnsa_rl).setVisibility(View.GONE);
         
       
       dialog.setCancelable(true); 
       if(hint == null || hint.isEmpty()){
      	 dialog.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);
       }
       else{
      	 ((TextView) dialog.findViewById(R.id.hint_tv_white)).setText(hint);
       }
       if(extraHint == null || extraHint.isEmpty()){
      	 dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);
       }
       else{
      	 ((TextView) dialog.findViewById(R.id.hint_tv_blue)).setText(extraHint);
      	 dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
       }
       dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 if(callback != null){
	           Handler handler = new Handler(callback);
			 Message message = new Message();
	                   message.arg1 = 1;
	                   handler.sendMessage(message);
			  }
              dialog.dismiss();
		}
	});
           
    dialog.show();
}
}
