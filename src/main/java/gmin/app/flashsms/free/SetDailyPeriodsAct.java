/*
 * Shows one bar per weekday that draws that day's stored time period, with a check box per day
 * that turns the day on or off. refreshBars sizes the bars from the screen and calls addDayBar for
 * each day; addDayBar reads the day's row through DayPeriodDao, ticks the box and installs a
 * DayPeriodView. Tapping a bar opens SetDayPeriodAct for that day, and a successful result redraws
 * all bars. Ticking a box writes the enabled flag and redraws that one bar. The bar size fields
 * are shared with the check box listeners, which ignore changes until refreshBars has set them.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class SetDailyPeriodsAct extends Activity {
    
	private AdView adView;
    /**
     * While false, onCreate loads the ad banner; when true, the banner view is hidden instead.
     */
    private boolean adHidden = false;
	
	Activity activity = this;
    private DatabaseHelper dbHelper = null;
    //
    int barSlotWidth = -1;
    int barSlotHeight  = -1;
    LinearLayout.LayoutParams barSlotParams = null;
    
    /**
     * Rebuilds the period bars of all seven days.
     */
    private void refreshBars() {
    	((LinearLayout) findViewById(R.id.mon_bar_ll)).removeAllViews();
    	((LinearLayout) findViewById(R.id.tue_bar_ll)).removeAllViews();
    	((LinearLayout) findViewById(R.id.wed_bar_ll)).removeAllViews();
    	((LinearLayout) findViewById(R.id.thu_bar_ll)).removeAllViews();
    	((LinearLayout) findViewById(R.id.fri_bar_ll)).removeAllViews();
    	((LinearLayout) findViewById(R.id.sat_bar_ll)).removeAllViews();
    	((LinearLayout) findViewById(R.id.sun_bar_ll)).removeAllViews();
    	
        // Layout params
		int[] winSize = DisplayUtils.getScreenSize(activity);
		// Bars take 72 percent of the screen width, truncated: a 1080 px wide screen gives 777 px.
		double  fwinWidth =  winSize[0];
		fwinWidth *= 0.72;
		barSlotWidth = (int)fwinWidth;
		float probeEditSize = getResources().getDimensionPixelSize(R.dimen.edit_text_height);
        
        // Height is 1.2 times the edit text height, e.g. 48 px gives 57 px.
        barSlotHeight = (int)(1.2f * probeEditSize);
        barSlotParams = new LinearLayout.LayoutParams(
        			barSlotWidth,
        			barSlotHeight);
        barSlotParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dailyPeriods_dayLbl_marginTop),   
        			               0, getResources().getDimensionPixelSize(R.dimen.dailyPeriods_dayLbl_marginBottom));
        barSlotParams.gravity = Gravity.CENTER_VERTICAL;

        // barSlotParams is already set at this point, so a box whose state changes inside
        // addDayBar fires its listener, which writes the same flag back and redraws that bar once
        // more.
        addDayBar(barSlotParams, Calendar.MONDAY,    R.id.mon_bar_ll, R.id.mon_cb, barSlotWidth, barSlotHeight);
        addDayBar(barSlotParams, Calendar.TUESDAY,   R.id.tue_bar_ll, R.id.tue_cb, barSlotWidth, barSlotHeight);
        addDayBar(barSlotParams, Calendar.WEDNESDAY, R.id.wed_bar_ll, R.id.wed_cb, barSlotWidth, barSlotHeight);
        addDayBar(barSlotParams, Calendar.THURSDAY,  R.id.thu_bar_ll, R.id.thu_cb, barSlotWidth, barSlotHeight);
        addDayBar(barSlotParams, Calendar.FRIDAY,    R.id.fri_bar_ll, R.id.fri_cb, barSlotWidth, barSlotHeight);
        addDayBar(barSlotParams, Calendar.SATURDAY,  R.id.sat_bar_ll, R.id.sat_cb, barSlotWidth, barSlotHeight);
        addDayBar(barSlotParams, Calendar.SUNDAY,    R.id.sun_bar_ll, R.id.sun_cb, barSlotWidth, barSlotHeight);
    }

    /**
     * Draws the period bar of one day and syncs its enabled check box.
     */
    private void addDayBar(final LinearLayout.LayoutParams params,
    		               final int day, int rootId, int cbId,
    		               final int barWidth, 
    		               final int barHeight) {
    			
		// stored settings of this day
    	ContentValues dayValues = DayPeriodDao.findByDay(day, getApplicationContext(), this.dbHelper);
    	// Any nonzero stored flag draws the bar as enabled, while the box below is ticked only for
    	// exactly 1.
    	boolean isEnabled = (0 != (dayValues.getAsInteger(this.activity.getString(R.string.tc_dp_day_enabled)).intValue()));
    	int flag = dayValues.getAsInteger(this.activity.getString(R.string.tc_dp_day_enabled)).intValue();
    	CheckBox dayCb = (CheckBox) findViewById(cbId);
    	if (flag == 1) {
    		dayCb.setChecked(true);
    	}
    	else {
    		dayCb.setChecked(false);
    	}

        
		// The bar gets four theme colors, the stored from and to hours and minutes, an hour range
		// of 1 to 24 and the enabled state.
		DayPeriodView dayPeriodView =  new DayPeriodView (getApplicationContext(), 
				barWidth, barHeight,
				ThemeHelper.getThemeColor(this.activity, R.attr.textColor_dp1),
				ThemeHelper.getThemeColor(this.activity, R.attr.textColor_dp2),
				ThemeHelper.getThemeColor(this.activity, R.attr.textColor_dp3),
				ThemeHelper.getThemeColor(this.activity, R.attr.textWhiteColor), 
				dayValues.getAsInteger(this.activity.getString(R.string.tc_dp_from_hour24)),
				dayValues.getAsInteger(this.activity.getString(R.string.tc_dp_from_mins)),
				dayValues.getAsInteger(this.activity.getString(R.string.tc_dp_to_hour24)),
				dayValues.getAsInteger(this.activity.getString(R.string.tc_dp_to_mins)),
				1, 24,   // min, max hours
				isEnabled);
		if (day == Calendar.MONDAY) {
			// Only the Monday bar gets this fixed id and content description.
			dayPeriodView.setId(323021);  // UNIQUE ID
			dayPeriodView.setContentDescription("draw_mon");
		}
		((LinearLayout) findViewById(rootId)).removeAllViews();
		((LinearLayout) findViewById(rootId)).addView(dayPeriodView, params);
    
    	((LinearLayout) findViewById(rootId)).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		// open dialogue
	    		Intent intent = new Intent(getApplicationContext(), SetDayPeriodAct.class);
	    		intent.putExtra("d", day);
	    		// The weekday is passed as "d"; request code 1907 is matched in onActivityResult.
	    		startActivityForResult(intent, 1907);
	        }
	    });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed edit leaves the bars as they are.
        if(resultCode != RESULT_OK) {
        	return;
        }
        //
        switch(requestCode) {
        case 1907: {
        	// All seven days are redrawn, since the result does not say which day changed.
        	refreshBars();
        }
        break;
        default: {
        	// void;
        }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, reading each day's row afresh and setting the size fields the check
        // box listeners depend on.
        refreshBars();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyUiTheme(activity);
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_daily_periods);
        // show or hide the ad banner
    	if (!adHidden) {
	        AdConsentHelper adConsentHelper = new AdConsentHelper();
	        adView = (AdView) findViewById(R.id.adView);
	        adView.loadAd(adConsentHelper.buildAdRequest(activity));
    	}
    	else {
        	findViewById(R.id.adView).setVisibility(View.GONE);
        }
      	// open the database
      	dbHelper = new DatabaseHelper(getApplicationContext());
	
        // Ok button
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				finish();
	        }
	    });
       
        // All seven boxes share one listener body, which maps the box id to its weekday and bar
        // container.
        int cbIds[] = {R.id.mon_cb, R.id.tue_cb, R.id.wed_cb, R.id.thu_cb, R.id.fri_cb, R.id.sat_cb, R.id.sun_cb };
        for(int id : cbIds) {
        	((CheckBox) findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Changes arriving before the first refreshBars are ignored because no bar
					// size is known yet.
					if (barSlotWidth == -1)  return;
					if (barSlotHeight== -1)  return;
					if (barSlotParams == null)  return;
					//
					ContentValues values = new ContentValues();
					int day = -1;
					int rootId = -1;
					switch (buttonView.getId()) {
					case R.id.mon_cb:
						day = Calendar.MONDAY;
						rootId = R.id.mon_bar_ll;
						break;
					case R.id.tue_cb:
						day = Calendar.TUESDAY;
						rootId = R.id.tue_bar_ll;
						break;
					case R.id.wed_cb:
						day = Calendar.WEDNESDAY;
						rootId = R.id.wed_bar_ll;
						break;
					case R.id.thu_cb:
						day = Calendar.THURSDAY;
						rootId = R.id.thu_bar_ll;
						break;
					case R.id.fri_cb:
						day = Calendar.FRIDAY;
						rootId = R.id.fri_bar_ll;
						break;
					case R.id.sat_cb:
						day = Calendar.SATURDAY;
						rootId = R.id.sat_bar_ll;
						break;
					case R.id.sun_cb:
						day = Calendar.SUNDAY;
						rootId = R.id.sun_bar_ll;
						break;
					}
					//
					if (isChecked) { 
						values.put(activity.getString(R.string.tc_dp_day_enabled), 1);
					}
					else {
						values.put(activity.getString(R.string.tc_dp_day_enabled), 0);
					}
					
					// Only the enabled flag is written; the day's stored times stay unchanged.
					DayPeriodDao.updateByDay(day, values, activity, dbHelper);
					
					//redraw day with selected flag
					addDayBar(barSlotParams, day, rootId, buttonView.getId(), barSlotWidth, barSlotHeight);
				}
			});
       
        }
        
    }

	@Override
    protected void onDestroy() {
		// The ad and the database helper are released before super.onDestroy runs.
		if (adView != null) {
		    adView.destroy();
        }
	    //
	    if (dbHelper != null) {
		    dbHelper.close();
	    }
		//
		super.onDestroy();
	}


	 @Override
	protected void onResume() {
		    super.onResume();
		    //
		    if (adView != null) {
		        adView.resume();
	        }
	}


	 @Override
		protected void onPause() {        
			super.onPause();        
			//
			if (adView != null) {
			       adView.pause();
			}
		}
}
