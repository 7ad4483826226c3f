/*
 * Lists whitelisted phone numbers as tappable rows, lets the user add entries and removes an entry
 * after confirmation. refreshList loads the stored rows, builds a label for each, sorts the labels
 * case-insensitively and rebuilds the row layout. The add button opens an options dialog handled
 * by addMenuCallback; a number typed by hand reaches insertCallback. Tapping a row stores its id
 * in selectedId and opens a confirm dialog whose callback deletes that id. dbHelper is opened in
 * onCreate, used by refreshList and deletion, and closed in onDestroy.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WhiteListAct extends Activity{
	Activity activity = this;
	long selectedId;
	private DatabaseHelper dbHelper = null;
	int listWidth=-1;
	int rowHeight=-1;
	int rowBottomMargin = -1;
	LinearLayout.LayoutParams layoutParams=null;
	private static Dialog dialog;

	/**
	 * msg.arg1 is the id of the tapped option. The call log and contacts options start activities
	 * with mode extra "m" (1 or 2) under request code 1120. Manual entry opens the number dialog
	 * wired to insertCallback. Any other id is consumed with no action.
	 */
	Handler.Callback addMenuCallback = new Handler.Callback() {
		@Override public boolean handleMessage(Message msg) {
			Intent intent = null;
			switch (msg.arg1){
			case R.id.fromcalllog_btn:
			{
				intent = new Intent(activity, CallLogAct.class);
				intent.putExtra("m", 1);
				break;
			}
			case R.id.fromcontacts_btn:
			{
				intent = new Intent(activity, PhoneContactsListAct.class);
				intent.putExtra("m", 2);
				break;
			}
			case R.id.enternumber_btn:
			{
				NumberDescDialog.showNumberDescDialog(activity, insertCallback,"",11);
				return true;
			}
			default:
				return true;
			}
			startActivityForResult(intent,1120);
			return true;
		}
	};

	/**
	 * Acts only on the OK button and needs a ContentValues holding "t" (number) and "d"
	 * (description); otherwise it returns without inserting. Phonebook id -1 marks a hand-entered
	 * number. A duplicate is skipped, and the list is refreshed only after an insert.
	 */
	final Handler.Callback insertCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.id.ok_btn: {
				if ( msg.obj == null) return true;
				if( ! ((ContentValues)msg.obj).containsKey("t"))
					return true;
				if( ! ((ContentValues)msg.obj).containsKey("d"))
					return true;
				ContentValues ctvs = new ContentValues();
				ctvs.put(getString(R.string.tc_phonebookID), -1);
				ctvs.put(getString(R.string.tc_cn_number), ((ContentValues)msg.obj).getAsString("t"));
				ctvs.put(getString(R.string.tc_cn_name), ((ContentValues)msg.obj).getAsString("d"));
				if(!WhiteList.isDuplicate(activity, ctvs)){
					// Uses its own DatabaseHelper, closed right after the insert, rather than the
					// activity's dbHelper.
					DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
					WhiteList.insertEntry(ctvs, activity, dbh);
					dbh.close();
					refreshList();
				}
				return true;
			}
			}
			return false;
		}
	};

	final Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.id.ok_btn: {
				// selectedId is set by the row click just before the confirm dialog opens, so this
				// removes the row that was tapped last.
				WhiteList.removeById(selectedId, activity, dbHelper);
				refreshList();
				return true;
			}
			}
			return false;
		}
	};

	private void refreshList(){
		ArrayList<WhiteListEntry> listEntries =  new ArrayList<WhiteListEntry>();
		List<ContentValues> whiteListRows = WhiteList.loadAll(activity, dbHelper);

		for(ContentValues ctvs : whiteListRows){
			final long id = ctvs.getAsLong("_id");
			String label = "";
			// A row linked to a contact (phonebook id not -1) shows the contact's display name.
			// Otherwise it shows "name / number" when a name is stored, such as "Home / 123", or
			// the number alone.
			if(ctvs.getAsInteger(getString(R.string.tc_phonebookID))!=-1){
				label = ContactQuery.getDisplayName(activity, ctvs.getAsInteger(getString(R.string.tc_phonebookID)), "contact_id");
			}else{
				if(ctvs.getAsString(getString(R.string.tc_cn_name))!=null && !ctvs.getAsString(getString(R.string.tc_cn_name)).isEmpty()){
					label = ctvs.getAsString(getString(R.string.tc_cn_name)) + " / " + ctvs.getAsString(getString(R.string.tc_cn_number));
				}else{
					label = ctvs.getAsString(getString(R.string.tc_cn_number));
				}
			}
			listEntries.add(new WhiteListEntry(label, id));
		}
		// Sorts by lowercased label through WhiteListEntry.compareTo; Collections.sort is stable,
		// so equal labels keep their load order.
		Collections.sort(listEntries);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int w = 0;
		w= activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*1;
		llp.setMargins(0,w, 0, w);

		LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		w = 0;

		w = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2;
		prms.setMargins(w, 0, w, 0);
		prms.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams prms2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		prms2.setMargins(1, 0, 1, 0);
		prms2.gravity = Gravity.CENTER_VERTICAL;

		((LinearLayout)activity.findViewById(R.id.rows_ll)).removeAllViews();
		// Each row is a horizontal layout with the whitelist icon and the label, added to rows_ll,
		// which was emptied above so a refresh does not duplicate rows.
		for(final WhiteListEntry nl : listEntries){
			final long id = nl.getId();
			
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			ll.setBackgroundResource(R.drawable.list_item_selector);
			ll.setPadding(0, 0, 0, 0);
			
			ImageView iv = new ImageView(activity);
			iv.setImageResource(ThemeHelper.getThemeAttrResourceId(activity,R.attr.ic_white_list));
			
			w = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*3;
			iv.setPadding(0, w, 0, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH)*3);
			TextView tv = new TextView(activity);
			ThemeHelper.applyTextAppearance(activity, tv, R.style.dataForm_labelStyle);
			tv.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor));
			tv.setMinEms(5);

			tv.setSingleLine();
			tv.setGravity(Gravity.LEFT);

			w = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);
			tv.setPadding(w,activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*2,
					w, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*2);

			final String label=nl.getLabel(); 
			tv.setText(nl.getLabel());
			ll.addView(iv,prms);
			ll.addView(tv,prms2);
			((LinearLayout)activity.findViewById(R.id.rows_ll)).addView(ll,llp);

			// tapping a row asks for confirmation before removing the entry
			ll.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Only one id is held at a time; tapping another row before confirming
					// replaces it.
					selectedId=id;
					ConfirmDeleteDialog.showConfirmDialog(v, "? "+ activity.getString(R.string.text_WhiteListNumbersC) 
							+ "   " + label, deleteCallback, false);
				}
			});

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyUiTheme(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.white_list_act);

		// Created here so that refreshList in onStart and deleteCallback can use it; it is closed
		// in onDestroy.
		dbHelper = new DatabaseHelper(getApplicationContext());

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish(); 
			}
		});

		findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				int[] buttonIds = {R.id.fromcalllog_btn,
						R.id.fromcontacts_btn, R.id.enternumber_btn};
				DialogHelper.showOptionsDialog(activity, addMenuCallback, R.layout.add_whitelist_item_dlg,buttonIds,"?",Gravity.CENTER);
			}
		});


	}

	@Override
	protected void onDestroy() {
		if(dbHelper!=null)
			dbHelper.close();
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		int[] scrsize = DisplayUtils.getScreenSize(activity);
		// Row sizing depends on the screen; a 1080 px wide screen gives listWidth 702.
		listWidth = (int) (scrsize[0]*0.65);
		rowHeight = getResources().getDimensionPixelSize(R.dimen.dailyPeriods_graphicsTextSize_sp)*2;
		rowBottomMargin = getResources().getDimensionPixelSize(R.dimen.dailyPeriods_dayLbl_marginBottom);
		layoutParams = new LinearLayout.LayoutParams(listWidth, rowHeight);
		layoutParams.setMargins(0,10,0,rowBottomMargin);

		// Runs on every start, so entries added while another activity was showing appear on
		// return.
		refreshList();

	}

	/**
	 * Orders entries by label, ignoring case by lowercasing both sides. compareTo casts its
	 * argument, so it must only be compared with other WhiteListEntry objects.
	 */
	class WhiteListEntry implements Comparable{
		private String label;
		private long id;
		WhiteListEntry(String label, long id) {
			this.label = label; 
			this.id = id;
		}

		public int compareLabel(WhiteListEntry other) {
			return this.getLabel().toLowerCase().compareTo(other.getLabel().toLowerCase()); 
		}

		public String getLabel() {
			return label;
		}

		public long getId(){
			return this.id;
		}

		@Override
		public int compareTo(Object o) {
			return this.compareLabel((WhiteListEntry)o);
		}
	}
}
