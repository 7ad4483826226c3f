/*
 * Shows the stored block-list entries as tappable rows and lets the user add or remove entries.
 * onCreate opens the DatabaseHelper that refreshList and deleteCallback share, and onDestroy
 * closes it. onStart calls refreshList on every start, which reads all entries from BlackListDao,
 * builds display text, sorts it and rebuilds the rows. Adding goes from the add button to
 * addMenuCallback, which opens a picker activity or the number dialog, and the dialog's result
 * reaches saveCallback. Tapping a row stores its id in selectedId before the delete confirmation
 * runs deleteCallback.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class BlackListAct extends Activity {
	private static Dialog dialog;
	Activity activity = this;
	private DatabaseHelper dbHelper = null;
	/**
	 * Set by a row tap and read later by deleteCallback, so a delete always targets the most
	 * recently tapped row.
	 */
	long selectedId;
	int listWidth = -1;
	int rowHeight = -1;
	int marginBottom = -1;
	LinearLayout.LayoutParams layoutParams = null;

	Callback addMenuCallback = new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Intent activityIntent = null;
			// arg1 carries the id of the pressed option button. Both pickers use request code 1120
			// and tell the source apart only by the "m" extra, 0 for the call log and 1 for
			// contacts.
			switch (msg.arg1) {
			case R.id.fromcalllog_btn:
				// call log
				activityIntent = new Intent(activity, CallLogAct.class);
				activityIntent.putExtra("m", 0);
				startActivityForResult(activityIntent, 1120);
				break;
			case R.id.fromcontacts_btn:
				// phone contacts
				activityIntent = new Intent(activity, PhoneContactsListAct.class);
				activityIntent.putExtra("m", 1);
				startActivityForResult(activityIntent, 1120);
				break;
			case R.id.enternumber_btn:
				// number description
				NumberDescDialog.showNumberDescDialog(activity, saveCallback, "", 10);
				break;
			}
			return true;
		}
	};

	final Callback saveCallback = new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.id.ok_btn:
				// The dialog must supply ContentValues holding both "t" (number) and "d"
				// (description). If either is missing, nothing is saved, yet the message still
				// counts as handled.
				if (msg.obj == null) {
					return true;
				}
				if (!((ContentValues) msg.obj).containsKey("t")) {
					return true;
				}
				if (!((ContentValues) msg.obj).containsKey("d")) {
					return true;
				}
				ContentValues cv = new ContentValues();
				// A phonebook id of -1 marks the entry as typed in rather than tied to a contact,
				// and refreshList relies on it to pick the display text.
				cv.put(getString(R.string.tc_phonebookID), -1);
				cv.put(getString(R.string.tc_cn_number), ((ContentValues) msg.obj).getAsString("t"));
				cv.put(getString(R.string.tc_cn_name), ((ContentValues) msg.obj).getAsString("d"));

				// A duplicate is dropped silently, with no insert and no refresh.
				if (!BlackListDao.isDuplicate(activity, cv)) {
					// Uses a short-lived helper closed right after the insert, separate from the
					// activity's shared dbHelper.
					DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
					BlackListDao.insert(cv, activity, dbHelper);
					dbHelper.close();
					refreshList();
				}
				return true;
			default:
				return false;
			}
		}
	};

	final Callback deleteCallback = new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.id.ok_btn:
				BlackListDao.deleteById(selectedId, activity, dbHelper);
				refreshList();
				return true;
			default:
				return false;
			}
		}
	};

	/**
	 * Rebuilds the whole list from the database on each call, so callers run it after any insert
	 * or delete to keep the rows in step.
	 */
	private void refreshList() {
		ArrayList<ContactRow> list = new ArrayList<ContactRow>();
		for (ContentValues ble : BlackListDao.getAll(activity, dbHelper)) {
			String denyingEntity;
			final long id = ble.getAsLong("_id");
			// Linked entries get their name from contacts by contact_id. Others show "name /
			// number" when a name exists, for example "Work / 555", or just "555" when the name is
			// null or empty.
			if (ble.getAsInteger(getString(R.string.tc_phonebookID)) != -1) {
				denyingEntity = ContactQuery.getDisplayName(activity,
						ble.getAsInteger(getString(R.string.tc_phonebookID)), "contact_id");
			} else {
				denyingEntity = (ble.getAsString(getString(R.string.tc_cn_name)) != null
						&& !ble.getAsString(getString(R.string.tc_cn_name)).isEmpty())
								? ble.getAsString(getString(R.string.tc_cn_name)) + " / "
										+ ble.getAsString(getString(R.string.tc_cn_number))
								: ble.getAsString(getString(R.string.tc_cn_number));
			}
			list.add(new ContactRow(denyingEntity, id));
		}

		// Sorted case-insensitively through ContactRow.compareTo, so "bob" comes before "Carl".
		Collections.sort(list);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 1, 0,
				activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 1);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		lp1.setMargins(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, getResources()
						.getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
				0);
		lp1.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp2.setMargins(1, 0, 1, 0);
		lp2.gravity = Gravity.CENTER_VERTICAL;

		((LinearLayout) findViewById(R.id.rows_ll)).removeAllViews();
		// rows_ll was emptied just before, so repeated refreshes replace rows instead of appending
		// duplicates.
		for (ContactRow cr : list) {
			// Copied into finals so each click listener captures its own row's id and text.
			final long rowId = cr.getId();
			final String rowName = cr.getName();
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setBackgroundResource(R.drawable.list_item_selector);
			ll.setPadding(0, 0, 0, 0);
			ImageView iv = new ImageView(activity);
			iv.setImageResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.ic_black_list));
			iv.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 3, 0,
					activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH) * 3);
			TextView tv = new TextView(activity);
			ThemeHelper.applyTextAppearance(activity, tv, R.style.dataForm_labelStyle);
			tv.setTextColor(ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor));
			tv.setMinEms(5);
			tv.setSingleLine();
			tv.setGravity(Gravity.LEFT);
			tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
					activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 2,
					activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
					activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 2);
			tv.setText(cr.getName());
			ll.addView(iv, lp1);
			ll.addView(tv, lp2);
			((LinearLayout) findViewById(R.id.rows_ll)).addView(ll, lp);
			ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedId = rowId;
					String confirmMsg = "? " + activity.getString(R.string.text_BlackListNumbersC) + "   " + rowName;
					ConfirmDeleteDialog.showConfirmDialog(v, confirmMsg, deleteCallback, false);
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
		setContentView(R.layout.black_list_act);
		// Shared by refreshList and deleteCallback for the activity's lifetime.
		dbHelper = new DatabaseHelper(getApplicationContext());
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The three ids passed here match the cases addMenuCallback switches on.
				DialogHelper.showOptionsDialog(activity, addMenuCallback, R.layout.add_blacklist_item_dlg, new int[] {
						R.id.fromcalllog_btn, R.id.fromcontacts_btn, R.id.enternumber_btn }, "?",
						Gravity.CENTER);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Closes the shared helper, then dismisses the static dialog only if it is still showing.
		if (dbHelper != null)
			dbHelper.close();
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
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
		// Takes 65% of the first screen-size value, for example 1080 gives 702. The row height is
		// twice the text-size dimension.
		listWidth = (int) (DisplayUtils.getScreenSize(activity)[0] * 0.65);
		rowHeight = getResources().getDimensionPixelSize(R.dimen.dailyPeriods_graphicsTextSize_sp) * 2;
		marginBottom = getResources().getDimensionPixelSize(R.dimen.dailyPeriods_dayLbl_marginBottom);
		layoutParams = new LinearLayout.LayoutParams(listWidth, rowHeight);
		layoutParams.setMargins(0, 10, 0, marginBottom);
		// Runs on every start, so the list reloads when the user returns from a picker activity.
		refreshList();
	}

	/**
	 * Pairs a row's display text with its database id so a tap can delete the right entry.
	 */
	class ContactRow implements Comparable<Object> {

		private String name;
		private long id;

		ContactRow(String name, long id) {
			this.name = name;
			this.id = id;
		}

		// Case-insensitive ordering by display name
		public int compareByName(ContactRow ob) {
			return this.getName().toLowerCase().compareTo(ob.getName().toLowerCase());
		}

		public String getName() {
			return name;
		}

		public long getId() {
			return id;
		}

		@Override
		public int compareTo(Object ob) {
			// The cast means comparing against anything other than a ContactRow throws
			// ClassCastException.
			return this.compareByName((ContactRow) ob);
		}

	}
}
