/*
 * Lets the user edit the start and end time of one weekday's daily period, with the day given by
 * the "d" extra of the launching intent. onCreate checks the day, opens the database helper, shows
 * the localised day name and wires the three buttons. onStart sizes the bar and calls
 * refreshDayPeriod, which reads the stored period and redraws the bar and the two button labels.
 * The from and to buttons open TimePickerDlgAct under request code 12763, and onActivityResult
 * stores the picked time through DayPeriodDao.updateByDay and then refreshes. Each change is saved
 * as it is made, so the OK button only finishes with RESULT_OK.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

/**
 * Activity for editing the daily period of one day of the week.
 */
public class SetDayPeriodAct extends Activity {

	/** The adView. */
	private AdView adView;

	/** The context. */
	Activity context = this;

	/** The database helper. */
	private DatabaseHelper dbHelper = null;

	/** The day of week. */
	int dayOfWeek;

	/** The d bar width. */
	int dBarWidth = -1;

	/** The d bar height. */
	int dBarHeight = -1;

	/** The d bar margin bottom. */
	int dBarMarginBottom = -1;

	/** The bar layout params. */
	LinearLayout.LayoutParams barLayoutParams = null;

	/** The day name. */
	String dayName = "";

	/** The from hour. */
	int fromHour = -1;

	/** The from mins. */
	int fromMins = -1;

	/** The to hour. */
	int toHour = -1;

	/** The to mins. */
	int toMins = -1;

	/**
	 * Refresh day period.
	 */
	private void refreshDayPeriod() {
		// The stored row replaces the four time fields, so later picker results start from
		// persisted values; all four keys must be present, because a null from getAsInteger would
		// throw when unboxed into int.
		ContentValues cv = DayPeriodDao.findByDay(dayOfWeek, getApplicationContext(), dbHelper);
		fromHour = cv.getAsInteger(context.getString(R.string.tc_dp_from_hour24));
		fromMins = cv.getAsInteger(context.getString(R.string.tc_dp_from_mins));
		toHour = cv.getAsInteger(context.getString(R.string.tc_dp_to_hour24));
		toMins = cv.getAsInteger(context.getString(R.string.tc_dp_to_mins));

		// A new bar view is built on every refresh and replaces the previous one; it depends on
		// dBarWidth, dBarHeight and barLayoutParams, which onStart sets before it first calls this
		// method.
		DayPeriodView dv = new DayPeriodView(getApplicationContext(), dBarWidth, dBarHeight,
				ThemeHelper.getThemeColor(context, R.attr.textColor_dp1),
				ThemeHelper.getThemeColor(context, R.attr.textColor_dp2),
				ThemeHelper.getThemeColor(context, R.attr.textColor_dp3),
				ThemeHelper.getThemeColor(context, R.attr.textWhiteColor),
				cv.getAsInteger(context.getString(R.string.tc_dp_from_hour24)),
				cv.getAsInteger(context.getString(R.string.tc_dp_from_mins)),
				cv.getAsInteger(context.getString(R.string.tc_dp_to_hour24)),
				cv.getAsInteger(context.getString(R.string.tc_dp_to_mins)), 1, 24, true);
		// remove old view
		((LinearLayout) findViewById(R.id.day_bar_ll)).removeAllViews();
		// add new view
		((LinearLayout) findViewById(R.id.day_bar_ll)).addView(dv, barLayoutParams);

		// set from, to button texts
		Calendar cal = Calendar.getInstance();
		// Only seconds, hour and minute are set on a calendar for the current moment, so only the
		// stored time of day affects the formatted labels.
		cal.set(Calendar.SECOND, 0);

		// The from label must be set before the same calendar is overwritten with the to time
		// below.
		cal.set(Calendar.HOUR_OF_DAY, fromHour);
		cal.set(Calendar.MINUTE, fromMins);
		((Button) findViewById(R.id.from_btn)).setText(DateTimeFormatter.formatCalendarTime(context, cal));

		cal.set(Calendar.HOUR_OF_DAY, toHour);
		cal.set(Calendar.MINUTE, toMins);
		((Button) findViewById(R.id.to_btn)).setText(DateTimeFormatter.formatCalendarTime(context, cal));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// A cancelled picker leaves the fields and the database unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
		case 12763:
			// All three extras are required; if any is missing, nothing is saved or redrawn.
			if (resultIntent.hasExtra("svi") && resultIntent.hasExtra("h") && resultIntent.hasExtra("m")) {
				// svi names the button that opened the picker, so only the matching pair of fields
				// changes.
				if (resultIntent.getIntExtra("svi", -1) == R.id.from_btn) {
					fromHour = resultIntent.getIntExtra("h", 0);
					fromMins = resultIntent.getIntExtra("m", 0);
				} else if (resultIntent.getIntExtra("svi", -1) == R.id.to_btn) {
					toHour = resultIntent.getIntExtra("h", 23);
					toMins = resultIntent.getIntExtra("m", 59);
				}
				// The full row is rebuilt from the fields, so the side that was not edited keeps
				// its value; for example, picking 07:30 for the start while the end is 22:00
				// stores 7, 30, 22, 0.
				ContentValues cv = new ContentValues();
				cv.put(context.getString(R.string.tc_dp_calendar_day), dayOfWeek);
				cv.put(context.getString(R.string.tc_dp_from_hour24), fromHour);
				cv.put(context.getString(R.string.tc_dp_from_mins), fromMins);
				cv.put(context.getString(R.string.tc_dp_to_hour24), toHour);
				cv.put(context.getString(R.string.tc_dp_to_mins), toMins);
				DayPeriodDao.updateByDay(dayOfWeek, cv, context, dbHelper);
				// Redraws from the database and not from the fields, so the screen shows what was
				// actually stored.
				refreshDayPeriod();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyUiTheme(context);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_day_period);

		AdConsentHelper acHelper = new AdConsentHelper();

		// The ad is loaded before the day is checked, so it is requested even when the activity
		// finishes at once.
		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(acHelper.buildAdRequest(context));

		// get selected day from calling intent
		if (!getIntent().hasExtra("d") || (dayOfWeek = getIntent().getIntExtra("d", -1)) == -1) {
			// A missing "d" extra, or the value -1, ends the activity before dbHelper is created;
			// onDestroy then skips closing it because it is still null.
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// create access to sqlite
		dbHelper = new DatabaseHelper(getApplicationContext());

		// get localised name of the day
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		// d is used directly as a Calendar DAY_OF_WEEK value, so it must follow that class's
		// numbering.
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		// %tA gives the full weekday name in the default locale; the second calendar argument is
		// ignored by the format.
		dayName = String.format("%tA", calendar, calendar);
		// Only the first letter is upper-cased, so "lundi" becomes "Lundi".
		dayName = dayName.substring(0, 1).toUpperCase() + dayName.substring(1);
		((TextView) findViewById(R.id.hdr_lbl)).setText(dayName);

		findViewById(R.id.from_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// modify start time of the daily period
				Intent intent = new Intent(context, TimePickerDlgAct.class);
				// The picker opens on the current start time.
				intent.putExtra("h", fromHour);
				intent.putExtra("m", fromMins);
				intent.putExtra("mg", 5);// minute gap to use in picker
				intent.putExtra("svi", R.id.from_btn);// store view id
				intent.putExtra("tt", context.getString(R.string.text_FromC));
				startActivityForResult(intent, 12763);
			}
		});

		findViewById(R.id.to_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// modify stop time of the daily period
				Intent intent = new Intent(context, TimePickerDlgAct.class);
				// The picker opens on the current end time.
				intent.putExtra("h", toHour);
				intent.putExtra("m", toMins);
				intent.putExtra("mg", 5);// minute gap to use in picker
				intent.putExtra("svi", R.id.to_btn);// store view id
				intent.putExtra("tt", context.getString(R.string.text_ToC));
				startActivityForResult(intent, 12763);
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss this screen
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Null checks cover the case where onCreate finished early.
		if (adView != null) {
			adView.destroy();
		}
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The bar takes 80% of the screen width, so a 1080 px screen gives an 864 px bar.
		int windowWidth = (int) (DisplayUtils.getScreenSize(context)[0] * 0.80);
		dBarWidth = windowWidth;
		// The bar is twice the text-size dimension in pixels tall, for example 48 px for a 24 px
		// size; the top margin is a fixed 10 px.
		dBarHeight = 2 * getResources().getDimensionPixelSize(R.dimen.dailyPeriods_graphicsTextSize_sp);
		dBarMarginBottom = getResources().getDimensionPixelSize(R.dimen.dailyPeriods_dayLbl_marginBottom);
		barLayoutParams = new LinearLayout.LayoutParams(dBarWidth, dBarHeight);
		barLayoutParams.setMargins(0, 10, 0, dBarMarginBottom);
		// Refreshing in onStart reloads the stored period each time the screen becomes visible
		// again.
		refreshDayPeriod();
	}
}
