/*
 * Lets the user tick phonebook contacts and stores the ticked ones in one of three lists chosen by
 * the "m" intent extra: the selected contacts, the blacklist or the whitelist. onCreate reads the
 * mode, opens the database and wires the buttons and the search field. onStart starts
 * LoadContactsTask, which waits briefly, queries all contacts off the main thread and then builds
 * one row per contact under data_rows, ticking those already stored for the mode. Typing in the
 * search field hides rows that do not match, and the header check box ticks or unticks every row.
 * OK walks the rows' ContactCheckBox views, writes the ticked contact ids and closes the screen.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Select Phonebook Contacts
 *
 * Mode:
 * - 0: selected contacts (the previous selection is replaced)
 * - 1: select blacklist numbers from PhoneBook Contact
 * - 2: select whitelist numbers from PhoneBook Contact
 */
public class PhoneContactsListAct extends Activity {

    private static Dialog progressDialog;
    /**
     * Filled by LoadContactsTask and keyed by an Integer index that populateRows walks from 0
     * upward; while it is null, onStart loads it again.
     */
    HashMap<Integer, NamedValue> contacts;
    private AdView adView;
    Activity activity = this;
    DatabaseHelper dbHelper = null;
    /**
     * Stays -1 until onCreate sets it from the "m" extra, or to 0 without one; populateRows and
     * saveSelection act only on 0, 1 and 2.
     */
    private int mode = -1;

    private void loadContacts() {     
        new LoadContactsTask().execute();
    }

    /**
     * Shows only the rows whose label contains the search text (case-insensitive).
     * @param s search text
     */
    private void filterRows(Editable s) {
        String pattern = s.toString();

        if (pattern == null)
            pattern = "";
        
        // loop through the parent LinearLayout (all rows including row0 is Header)

        for (int i = 0; i < ((LinearLayout) findViewById(R.id.data_rows)).getChildCount(); i++) {
            if (((LinearLayout) findViewById(R.id.data_rows)).getChildAt(i) instanceof LinearLayout) {

                LinearLayout currentChild = (LinearLayout) (((LinearLayout) findViewById(R.id.data_rows)).getChildAt(i));

                // NOTE: inside each row there are 2 (two) children
                // 1) Checkbox
                // 2) label

                //show or hide the row basing on the search param
                for (int j = 0; j < currentChild.getChildCount(); j++) {
                    if (currentChild.getChildAt(j) instanceof TextView) {
                        String sText = ((TextView) currentChild.getChildAt(j)).getText().toString();
                        if ((sText != null) && (!sText.isEmpty())) {
                            // An empty pattern shows every row; otherwise this is a
                            // case-insensitive substring test, so "an" keeps "Anna" and "Dana"
                            // visible and hides "Bob".
                            if (pattern.isEmpty() || sText.toLowerCase().contains(pattern.toLowerCase())){
                                currentChild.setVisibility(View.VISIBLE);
                            }
                            else {
                                currentChild.setVisibility(View.GONE);
                            }
                            currentChild.invalidate();
                        }
                    }
                }
            }
        }
    }
    
    
    /*
     * Header row, inserted at the top:
     * 
     * <CheckBox/>  checks or unchecks all contacts
     * <Button/>    empty
     */
    private void addHeaderRow(LinearLayout.LayoutParams params) {
        LinearLayout ll = (LinearLayout) PhoneContactsListAct.this.findViewById(R.id.data_rows);
        LinearLayout dataRow = new LinearLayout(PhoneContactsListAct.this.activity);
        dataRow.setOrientation(LinearLayout.HORIZONTAL);
       
        dataRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Left padding is the sum of both dimensions, e.g. 8 px padding plus 4 px margin gives 12
        // px.
        int padLeft = PhoneContactsListAct.this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
        	+ PhoneContactsListAct.this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        dataRow.setPadding(padLeft, 0, 0, 0);
        // A plain CheckBox rather than a ContactCheckBox, so saveSelection and this box's own
        // listener skip it.
        CheckBox headerCbx = new CheckBox(PhoneContactsListAct.this.getApplicationContext());
        headerCbx.setPadding(0, 0, 0, 0);
        headerCbx.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check", "drawable", "android"));
        dataRow.addView(headerCbx, params);
        //
        Button headerLbl = new Button(PhoneContactsListAct.this.getApplicationContext());
        // 0xCCCCCC has a zero alpha byte, so this background is fully transparent.
        headerLbl.setBackgroundColor(0xCCCCCC);
        dataRow.addView(headerLbl, params);
        //
        ll.addView(dataRow, 0);
        
         //set the onCheckedChange listener
        headerCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Sets every ContactCheckBox in data_rows, including rows hidden by the search filter,
			// because visibility is not checked here.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
		    	for(int i=0;i<((LinearLayout) findViewById(R.id.data_rows)).getChildCount();i++) {
					if (((LinearLayout) findViewById(R.id.data_rows)).getChildAt(i) instanceof LinearLayout) {
        
					    LinearLayout currentChild = (LinearLayout) (((LinearLayout) findViewById(R.id.data_rows)).getChildAt(i));
					    //
		                for (int j = 0; j < currentChild.getChildCount(); j++) {
		                	if (currentChild.getChildAt(j) instanceof ContactCheckBox) {
		                		((ContactCheckBox) currentChild.getChildAt(j)).setChecked(isChecked);
		                	}
		                }
		            }
		    	}					
			}
		});
    }
    
    
    /**
     * Check box carrying the phonebook id of its contact
     */
    class ContactCheckBox extends CheckBox {

        /**
         * Phonebook id of the row's contact; saveSelection stores it under tc_phonebookID.
         */
        private int contactId;

        public ContactCheckBox(Context context, int contactId) {
            super(context);
            this.contactId = contactId;
        }

        int getContactId () {
            return contactId;
        }
    }

    
    /**
     * onPreExecute shows the progress indicator on the main thread, loadInBackground fills
     * contacts off it, and populateRows builds the rows back on the main thread once loading ends.
     */
    private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {
    	
		@Override
		protected void onPreExecute() {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return loadInBackground(arg0);
		}

		protected Void loadInBackground(Void... arg0) {
			try {
				// wait() requires holding the task's monitor, hence the synchronized block; the
				// five 150 ms waits delay the query by about 750 ms.
				synchronized (this) {
					for(int i=0; i<=4; i++) {
						this.wait(150);
					}
					PhoneContactsListAct.this.contacts = ContactQuery.getAllContacts (PhoneContactsListAct.this.activity);
				}
			}
			catch (Exception e) {
				// On any exception the trace is printed and contacts keeps its previous value, so
				// on a first load it stays null and populateRows shows no rows.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		
		protected void updateProgress(Integer... values) {
			//Do nothing
		}
    
		@Override
		protected void onPostExecute(Void arg0) {
			populateRows(arg0);
		}
		

		protected void populateRows(Void arg0) {
	        // The system check box drawable is looked up by name once and reused for every contact
	        // row.
	        int imageResourceId =  Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
	        int textColor = ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor);
            LinearLayout parentLayout = (LinearLayout) findViewById(R.id.data_rows);
	        // Clearing first keeps a reload from duplicating rows; the header row is added back
	        // further down.
	        parentLayout.removeAllViews();
	        //
	    	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    			(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.07f));
	        // Rows are 1.07 times the edit text height, e.g. 48 px becomes 51 px after truncation,
	        // a little taller than the check box and label at 1.0 times.
	        rowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
	        		0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
	        rowParams.gravity = Gravity.CENTER_VERTICAL;
	        //
	    	LinearLayout.LayoutParams cbxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    			(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.f));
	    	cbxParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
	    	cbxParams.gravity = Gravity.CENTER_VERTICAL;
	    	//
	    	LinearLayout.LayoutParams lblP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    			(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.f));
	    	lblP.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
	    			getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
	    			getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
	    	lblP.gravity = Gravity.CENTER_VERTICAL;
	        
			
			// With no contacts loaded, the progress indicator is hidden and the list stays empty,
			// without even a header row.
			if (PhoneContactsListAct.this.contacts == null) {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
				return;
			}
			
			//header
	        addHeaderRow(cbxParams);
	        
	        // already selected  (checked) items
	        ArrayList<Long> alreadySelected = new ArrayList<Long> ();
	        
	        // The ids already stored for the current mode decide which boxes start ticked; a mode
	        // outside 0 to 2 stops right after the header row is added.
	        if (PhoneContactsListAct.this.mode == 0) {
	        	alreadySelected = SelectedContacts.getPhonebookIds(PhoneContactsListAct.this.activity, dbHelper);
	        }
	        else 
	        if (PhoneContactsListAct.this.mode == 1) {
	        	alreadySelected = BlackListDao.getPhonebookIds(PhoneContactsListAct.this.activity, dbHelper);
	        }
	        else 
	        if (PhoneContactsListAct.this.mode == 2) {
	        	alreadySelected = WhiteList.getIds(PhoneContactsListAct.this.activity, dbHelper);
	        }
	        else {
	        	return;
	        }
	        
	        // retrieve data rows
	        for(int i=0; i < contacts.size(); i++) {

	                // Keys are probed from 0 to size minus 1 and missing ones are skipped, so rows
	                // appear in ascending key order.
	                if (!contacts.containsKey(i))  continue;
	                	
	                Integer pbId = contacts.get(i).id;
	                // After trimming, a name made only of spaces is empty, and filterRows never
	                // hides such a row.
	                String pbName = contacts.get(i).name.trim();

	                LinearLayout dataRow = new LinearLayout(PhoneContactsListAct.this.activity);
	                dataRow.setOrientation(LinearLayout.HORIZONTAL);
	                dataRow.setPadding(PhoneContactsListAct.this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1, 0, 0, 0);
	                // Each box carries its contact's id, so saveSelection can store it without
	                // reading the row's label.
	                ContactCheckBox contItCbx = new ContactCheckBox(PhoneContactsListAct.this.getApplicationContext(), pbId);
	                contItCbx.setPadding(0, 0, 0, 0);
	                contItCbx.setButtonDrawable(imageResourceId);
	                contItCbx.setChecked(false);
	                // Linear scan of the stored ids; the int id is widened to long for the
	                // comparison, and the first match ticks the box.
	                for(long pbIdItem : alreadySelected) {
		                if (pbId.intValue() == pbIdItem)  { 
		                	contItCbx.setChecked(true);
		                	break;
		                }
	                }
	                dataRow.addView(contItCbx, cbxParams);
	                //
	                TextView contItLbl2 = new TextView(PhoneContactsListAct.this.getApplicationContext());
	                contItLbl2.setContentDescription("cn_" + i);
	                contItLbl2.setText(pbName);
	                ThemeHelper.applyTextAppearance(activity, contItLbl2, R.style.dataForm_labelStyle);
	                contItLbl2.setTextColor(textColor);
	                contItLbl2.setBackgroundColor(0xCCCCCC);
	                contItLbl2.setPadding(PhoneContactsListAct.this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);
	                contItLbl2.setGravity(Gravity.CENTER_VERTICAL);
	                dataRow.addView(contItLbl2, lblP);
	                //
	                parentLayout.addView(dataRow, rowParams);
	        }  
      
	        // redraw the parent
	        parentLayout.invalidate();
	        //hide progressBar
	        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}
    }

    /*
     * Stores the checked contacts for the current mode and closes the activity.
     */
    private void saveSelection(){
	    // One ContentValues object is reused for every ticked contact and cleared before each use.
	    ContentValues cvs = new ContentValues();

 	    // deleteAll entries only in mode 0
 	    if (this.mode == 0) {
 	    	// In mode 0 every stored selection is deleted before inserting, so the ticked rows
 	    	// replace the previous selection; modes 1 and 2 only add to their lists.
 	    	SelectedContacts.deleteAll(activity, dbHelper);
 	    }
 	    // Loop through the Table Rows

 		for(int i=0; i<((LinearLayout) findViewById(R.id.data_rows)).getChildCount(); i++) {
 		    if (!(((LinearLayout) findViewById(R.id.data_rows)).getChildAt(i) instanceof LinearLayout)) continue;
		    
		    // Loop through the Row Cells: 1) CheckBox ; 2) TextView
	        LinearLayout currentChild = (LinearLayout) (((LinearLayout) findViewById(R.id.data_rows)).getChildAt(i));
	        for (int j=0; j<currentChild.getChildCount(); j++) {
	            // Skips the header box, which is a plain CheckBox, and every unticked contact box.
	            if (!(currentChild.getChildAt(j) instanceof ContactCheckBox)) continue;
	            if (!(((ContactCheckBox)currentChild.getChildAt(j)).isChecked())) continue;
	            //
	            // if Selected/checked:
	            // read contact:  title and phone numbers
	            ContactReader.readContact(activity, ((ContactCheckBox) currentChild.getChildAt(j)).getContactId());
			    // Clearing drops the previous contact's id and its empty name and number fields.
			    cvs.clear();
			    cvs.put(this.activity.getString(R.string.tc_phonebookID), new Integer(((ContactCheckBox) currentChild.getChildAt(j)).getContactId()));
			    //
			    // mode:
			    // 	    "0" --> selected contacts
			    //      "1" --> blacklist
			    // 		"2" --> whitelist
			    if (mode != 0) {
			        // Blacklist and whitelist entries get an empty name and number next to the
			        // phonebook id.
			        cvs.put(this.activity.getString(R.string.tc_cn_name), "");
			        cvs.put(this.activity.getString(R.string.tc_cn_number), "");
			    }
		        if (this.mode == 0) {
	        	    SelectedContacts.insertEntry(cvs, activity, dbHelper);
		    	    
		    	}
		    	else 
		        if (this.mode == 1) {
		        	// Contacts that isDuplicate reports as already listed are not inserted again,
		        	// so saving twice adds no second entry.
		        	if (!BlackListDao.isDuplicate(activity, cvs))
		        	    BlackListDao.insert(cvs, activity, dbHelper);
		    	}
		        else 
	    	    if (this.mode == 2) {
	    	    	if (!WhiteList.isDuplicate(activity, cvs)) {        	
	    	    		WhiteList.insertEntry(cvs, activity, dbHelper);
	    	    	}
	    	    }
		    	else {  // N/A
		    		// An unknown mode returns before finish(), so the activity stays open.
		    		return;
		    	}
	       }
		}	        
		// Reached only after every ticked row has been written.
		finish();
    }

    @Override
	public void onStart() {
		super.onStart();
		if (contacts == null) // keep the rows and their ticks when the screen comes back
			loadContacts();
	}

	@Override
	public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        ThemeHelper.applyUiTheme(activity);
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window features are requested before this call because Android rejects feature
        // requests once content has been set.
        setContentView(R.layout.fm_layout);
        AdConsentHelper adConsentHelper = new AdConsentHelper();
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adConsentHelper.buildAdRequest(activity));
              
      	if(getIntent() != null && getIntent().hasExtra("m")) {
      		// If the extra is present it is read with a default of 0, so either path ends with a
      		// mode of 0 unless the caller passes another value.
      		mode = getIntent().getIntExtra("m", 0);
      	}
      	else {
      		mode = 0;
      	}
      	
      	// open the database
      	dbHelper = new DatabaseHelper(getApplicationContext());
	
	    ((TextView) findViewById(R.id.fm_path)).setText(activity.getString(R.string.text_phoneContacts));
        
        //
	    // buttons listeners
	    // cancel button
	    findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				// Cancel closes without touching any stored list.
				finish();
	        }
	    });
       
	    //  OK button
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	saveSelection();
	        }
	    });
        //
	    ((EditText) findViewById(R.id.search_text_et)).setText("");
	    ((EditText) findViewById(R.id.search_text_et)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters once per edit, after the text has changed, so each keystroke re-tests
				// every row.
				filterRows(s);
			}
		});
    }


	@Override
    protected void onDestroy() {
        super.onDestroy();
		if (adView != null) {
		    adView.destroy();
        }
	    //
	    if (dbHelper != null) {
		    // The database helper opened in onCreate is closed here with the activity.
		    dbHelper.close();
	    }
		//
        if ((progressDialog != null) && (progressDialog.isShowing())) {
      	  progressDialog.dismiss();
        }
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
	}


	 @Override
	    protected void onResume()
	    {
		    super.onResume();
		    //
		    if (adView != null) {
		        adView.resume();
	        }
	}


	 @Override
		protected void onPause()
		{
			super.onPause();        
			if (adView != null) {
			       adView.pause();
			}
		}
}
