/*
 * Shows a dialog-styled activity where the user picks an hour and a minute from two scrolling
 * columns of buttons, and returns the choice to the caller. onCreate reads the starting time, the
 * hour and minute bounds, the minute step and a caller-chosen view id from intent extras, and
 * wires the OK and Cancel buttons. onStart writes the header text and builds both columns.
 * onResume, after a 300 ms delay, highlights the current hour and minute and scrolls to them. The
 * hour and minute fields are shared by the click handlers, the header and the OK result.
 */
package gmin.app.flashsms.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

public class TimePickerDlgAct extends Activity{

	Activity activity = this;
	/**
	 * Keeps the time passed in, so the result can report both the starting and the chosen values;
	 * -1 means the extra was absent.
	 */
	private int fromHour = -1;
	private int fromMinute = -1;
	/**
	 * Current selection; click handlers change it through setTimeField, and the OK button returns
	 * it.
	 */
	private int hour = -1;
	private int minute = -1;
	/**
	 * Returned unchanged as "svi", so the caller can tell which of its fields this pick belongs
	 * to.
	 */
	private int storeViewId = -1;
	/**
	 * Minute column lists minMinute, minMinute+step, and so on up to maxMinute; with 0..59 and
	 * step 5 that gives 0, 5, ..., 55, which is 12 buttons.
	 */
	private int minuteStep = 5;
	private int minHour = 0;
	private int maxHour = 23;
	private int minMinute = 0;
	private int maxMinute = 59;

	static Calendar startCalendar, endCalendar;
	static long startMillis=-1, endMillis=-1, pickedMillis=-1;
	static Dialog dialog;

	/**
	 * In 24-hour mode this returns the formatter's text unchanged. Otherwise it checks
	 * Calendar.AM_PM and replaces every "A" with "AM" (morning) or every "P" with "PM" (afternoon)
	 * in the formatter's output.
	 */
	public static String formatTime(Context context, Calendar time){
		String AMPM = "A";
		if(DateTimeFormatter.is24HourFormat(context)){
			return DateTimeFormatter.formatTime(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		}else{
			if(time.get(Calendar.AM_PM) == Calendar.AM){
				return DateTimeFormatter.formatTime(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).replace(AMPM, "AM");
			}else{
				AMPM = "P";
				return DateTimeFormatter.formatTime(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).replace(AMPM, "PM");
			}
		}
	}
	
	/**
	 * As an ARGB int, -1 is opaque white; onCreate replaces both colors with theme values.
	 */
	private static int textColor=-1;
	private static int selectedTextColor=0xffaaffff;
	private static int editTextBackground;

	/**
	 * set 0 stores val as the hour, 1 stores it as the minute, and any other value stores nothing.
	 * It then builds a Calendar for the current day with seconds zeroed and shows the formatted
	 * time in the header.
	 */
	private void setTimeField(int val, int set) {

		if(set==0){
			hour = val;
		}else if(set==1){
			minute = val;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		((TextView)findViewById(R.id.hdr_time_tv)).setText(formatTime(activity,calendar));
	}

	/**
	 * Clears and refills the hour and minute columns. Each column is framed by blank spacer
	 * buttons with values -1 and 61. No hour or minute equals those values, so onResume never
	 * highlights a spacer, and spacers get no click listener.
	 */
	private void buildPickerColumns(String day, String from_to){
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		int aux=activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		layoutParams.topMargin = layoutParams.bottomMargin=aux;
		aux=activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		layoutParams.leftMargin = layoutParams.rightMargin=aux;

		((LinearLayout) activity.findViewById(R.id.hr_ll)).removeAllViews();
		// empty spacer item above the first hour
		TimeButton btn = new TimeButton(activity,-1);
		ThemeHelper.applyTextAppearance(activity, btn, R.style.dataForm_labelStyle);
		btn.setSingleLine();
		btn.setText("");
		btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		btn.setEms(6);
		((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(btn,layoutParams);

		for(int i = minHour; i <= maxHour; i++){
			final TimeButton tbtn = new TimeButton(activity,i);
			ThemeHelper.applyTextAppearance(activity, tbtn, R.style.dataForm_labelStyle);
			tbtn.setSingleLine();
			tbtn.setTextColor(textColor);
			tbtn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
			tbtn.setEms(6);
			// Button text depends on the clock mode, but the stored value stays 0..23. In 12-hour
			// mode, 0 shows as "12  am", 1..11 as am, 12 as "12  pm", and 13..23 as i-12 pm; for
			// example 15 shows "3  pm".
			if(DateTimeFormatter.is24HourFormat(activity)){
				tbtn.setText("" + i);
			}else if(i > 11){
				if(i == 12)
					tbtn.setText("" + i + "  pm");
				else
					tbtn.setText("" + (i-12) + "  pm");
			}else{
				tbtn.setText("" + (i == 0 ? 12 : i) + "  am");
			}

			tbtn.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// Resets every TimeButton in the column, spacers included, before the tapped
					// one is highlighted, so at most one looks selected.
					for(int i=0; i<((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildCount(); i++){
						if( ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeButton ){
							TimeButton tdb = (TimeButton)((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i);
							tdb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
							tdb.setTypeface(null, Typeface.NORMAL);
							tdb.setTextColor(textColor);
						}
					}
					final TimeButton tbtn = (TimeButton) v;

					tbtn.setBackgroundResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
					tbtn.setTypeface(null, Typeface.BOLD);
					tbtn.setTextColor(selectedTextColor);

					// Stores the hour and refreshes the header. The scroll below leaves 1.5 button
					// heights above the tapped button; for example, top 400 and height 40 scroll
					// to 340.
					TimePickerDlgAct.this.setTimeField(tbtn.getValue(),0);

					((ScrollView) activity.findViewById(R.id.hr_sv)).scrollTo(0, tbtn.getTop() - (int) (tbtn.getHeight()*1.5f));

				}
			});

			((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(btn = tbtn,layoutParams);
		}
		
		// empty spacer item below the last hour
		btn = new TimeButton(activity,61);
		ThemeHelper.applyTextAppearance(activity, btn, R.style.dataForm_labelStyle);
		btn.setSingleLine();
		btn.setText("");
		btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		btn.setEms(6);
		((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(btn,layoutParams);

		((LinearLayout) activity.findViewById(R.id.mins_ll)).removeAllViews();
		btn = new TimeButton(activity,-1);
		ThemeHelper.applyTextAppearance(activity, btn, R.style.dataForm_labelStyle);
		btn.setSingleLine();
		btn.setText("");
		btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		btn.setEms(6);
		((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(btn,layoutParams);
		// If the step does not land exactly on maxMinute, the last button is the largest step
		// value below it. Labels are plain numbers, so 5 shows as "5".
		for(int i = minMinute; i <= maxMinute; i+=minuteStep){
			final TimeButton tbtn = new TimeButton(activity,i);
			ThemeHelper.applyTextAppearance(activity, tbtn, R.style.dataForm_labelStyle);
			tbtn.setSingleLine();

			tbtn.setTextColor(textColor);

			tbtn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
			tbtn.setEms(6);
			tbtn.setText(""+i);

			tbtn.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {


					for(int i=0; i<((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildCount(); i++){
						if( ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeButton ){
							TimeButton tdb = (TimeButton)((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i);
							tdb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
							tdb.setTypeface(null, Typeface.NORMAL);
							tdb.setTextColor(textColor);
						}
					}
					final TimeButton tbtn = (TimeButton) v;
					tbtn.setBackgroundResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
					tbtn.setTypeface(null, Typeface.BOLD);
					tbtn.setTextColor(selectedTextColor);
					// Stores the minute and refreshes the header text.
					TimePickerDlgAct.this.setTimeField(tbtn.getValue(),1);

					((ScrollView) activity.findViewById(R.id.mins_sv)).scrollTo(0, tbtn.getTop() - (int) (tbtn.getHeight()*1.5f));

				}
			});

			((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(btn = tbtn,layoutParams);
		}
		btn = new TimeButton(activity,61);
		ThemeHelper.applyTextAppearance(activity, btn, R.style.dataForm_labelStyle);
		btn.setSingleLine();
		btn.setText("");
		btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		btn.setEms(6);
		((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(btn,layoutParams);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeHelper.applyDialogTheme(activity);
		
		// Colors go into static fields before onStart builds the columns, which read them.
		textColor = ThemeHelper.getThemeColor(activity,  R.attr.textWhiteColor);
		selectedTextColor = ThemeHelper.getThemeColor(activity, R.attr.timepickerItemOnTextColor);
		editTextBackground = R.drawable.edit_text_selector;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker_dlg);
		
		// Extra keys: h and m give the start time, mg the minute step, dh and uh the hour range,
		// dm and um the minute range, svi the view id. Each extra that is absent keeps its field
		// default.
		if(getIntent().hasExtra("h") ){
			fromHour = hour= getIntent().getIntExtra("h", -1);
		}
		if(getIntent().hasExtra("m") ){
			fromMinute= minute=getIntent().getIntExtra("m", -1);
		}
		if(getIntent().hasExtra("mg") ){
			minuteStep=getIntent().getIntExtra("mg", 5);
		}
		if(getIntent().hasExtra("dh") ){
			minHour=getIntent().getIntExtra("dh", 0);
		}
		if(getIntent().hasExtra("uh") ){
			maxHour=getIntent().getIntExtra("uh", 23);
		}
		if(getIntent().hasExtra("dm") ){
			minMinute=getIntent().getIntExtra("dm", 0);
		}
		if(getIntent().hasExtra("um") ){
			maxMinute=getIntent().getIntExtra("um", 59);
		}
		if(getIntent().hasExtra("svi") ){
			storeViewId=getIntent().getIntExtra("svi", -1);
		}

		// If the start hour, start minute or view id is missing, this returns before setting the
		// title and before the OK and Cancel buttons get listeners, so those buttons then do
		// nothing.
		if( hour == -1 || minute == -1 || storeViewId==-1)
			return;
		
		if(getIntent().hasExtra("tt")){
			((TextView)findViewById(R.id.hdr_text_tv)).setText(getIntent().getStringExtra("tt"));
		}else{
			((TextView)findViewById(R.id.hdr_text_tv)).setText("");
		}

		((ImageButton)activity.findViewById(R.id.dlg_ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result carries svi, the chosen h and m, and the starting values as fh and
				// fm.
				Intent intent = new Intent();

				intent.putExtra("svi",storeViewId);
				intent.putExtra("h",hour);
				intent.putExtra("m",minute);
				intent.putExtra("fh", fromHour);
				intent.putExtra("fm", fromMinute);

				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		});

		((ImageButton)activity.findViewById(R.id.dlg_cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns no data, so the caller's time stays as it was.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Carries the numeric value behind each button, so handlers read an hour or minute directly
	 * instead of parsing text that may end in am or pm.
	 */
	class TimeButton extends Button{
		private int value;

		private int selectedColor = -1;

		public TimeButton(Context context, int value) {
			super(context);
			this.value = value;

		}

		public int getValue(){
			return this.value;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The 300 ms delay lets the columns built in onStart get laid out first; before layout,
		// getTop and getHeight return 0, so the scroll offset would be meaningless.
		Handler handler= new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int scrollTo=-1;
				((LinearLayout) activity.findViewById(R.id.hr_ll)).invalidate();
				for(int i=0; i<((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildCount(); i++){
					if( ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeButton ){
						TimeButton tdb = (TimeButton)((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i);
						// Highlights the first button whose value equals hour. If none matches,
						// for example an hour outside minHour..maxHour, scrollTo stays -1 and
						// nothing scrolls.
						if(tdb.getValue() == hour){
							scrollTo=tdb.getTop() - (int) (tdb.getHeight()*1.5f);
							tdb.setBackgroundResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
							tdb.setTypeface(null, Typeface.BOLD);
							tdb.setTextColor(selectedTextColor);
							tdb.setPressed(false);
							break;
						}
					}
				}
				if(scrollTo!=-1){
					((ScrollView) activity.findViewById(R.id.hr_sv)).smoothScrollTo(0, scrollTo);
				}
			}
		}, 300);
		
		handler= new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int scrollTo=-1;
				((LinearLayout) activity.findViewById(R.id.hr_ll)).invalidate();
				for(int i=0; i<((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildCount(); i++){
					if( ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeButton ){
						TimeButton tdb = (TimeButton)((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i);
						// Matches only when the minute lies on the step grid; minute 7 with step 5
						// highlights nothing and leaves the column unscrolled.
						if(tdb.getValue() == minute){
							scrollTo=tdb.getTop() - (int) (tdb.getHeight()*1.5f);
							tdb.setBackgroundResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
							tdb.setTypeface(null, Typeface.BOLD);
							tdb.setTextColor(selectedTextColor);
							break;
						}
					}
				}
				if(scrollTo!=-1){
					((ScrollView) activity.findViewById(R.id.mins_sv)).smoothScrollTo(0, scrollTo);
				}
			}
		}, 300);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The header is filled first, then the columns are rebuilt, so onResume's delayed search
		// finds the fresh buttons.
		setTimeField(hour,0);
		buildPickerColumns("Sat", "from_to_text");

	}
}
