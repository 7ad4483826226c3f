/*
 * Draws one day as a horizontal timeline bar with a period marked on it and its start and end
 * times printed above. The constructor computes edges, gradients, paints and three paths once, and
 * onDraw paints the background, then the period, then the border, then the two labels. When the
 * period wraps past midnight the colors swap: the whole bar takes the period colors and the gap
 * between end and start is drawn over it in gray, so the colored parts show the overnight span.
 */
package gmin.app.flashsms.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DayPeriodView extends TextView {
	List<Point> points = new ArrayList<Point>();
	Paint fillPaint = new Paint();
	Paint strokePaint = new Paint();
	Paint secondaryPaint = new Paint();
	Path backgroundPath = new Path();
	Path periodPath = new Path();
	Path borderPath = new Path();
	Context context;
	int height, totalWidth, timelineWidth, leftEdge, rightEdge;
	int startColor, endColor, firstColor, secondColor, highlightColor;
	int baseMinutes, startHour, startMinute, endHour, endMinute, hoursPerDay, textColor;
	int textSize;
	/**
	 * Set to 1 when the start is not before the end, equal times included, meaning the period runs
	 * over midnight.
	 */
	int isOvernight = 0;
	boolean highlighted;
	LinearGradient primaryGradient, secondaryGradient;
	CornerPathEffect cornerEffect;
	int midGray = Color.argb(255, 120, 120, 120);
	int darkGray = Color.argb(255, 55,55,55);
	
	public DayPeriodView(Context ctx, int width, int height, int startColor, int endColor, int highlightColor, int textColor, 
					int startHour, int startMinute, int endHour, int endMinute, int dayStart, int hoursPerDay, boolean active) {
		super(ctx);
		context = ctx;
		textSize = context.getResources().getDimensionPixelSize(R.dimen.dailyPeriods_graphicsTextSize_sp);
		totalWidth = width; this.height = height;
		this.startHour = startHour; this.startMinute = startMinute;
		this.endHour = endHour; this.endMinute = endMinute;
		this.baseMinutes = 0;
		this.hoursPerDay = 24;
		this.highlighted = active;
		if(startHour*60+startMinute < endHour*60+endMinute) isOvernight = 0;
		else isOvernight = 1;
		// Margins proportional to text size leave room for labels at both ends; with textSize 20
		// and width 300, leftEdge is 12, rightEdge 282 and timelineWidth 270.
		leftEdge = 
		(int)(1.0d * textSize*0.6);
		rightEdge = 
		(int)(totalWidth - textSize*0.9*1.0);
		timelineWidth = rightEdge - leftEdge;
		this.startColor = startColor; this.firstColor = startColor;
		this.endColor = endColor; this.secondColor = endColor;
		this.highlightColor = highlightColor;
		this.textColor = textColor;
		
		int startPoint = 0;
		if(isOvernight == 1){
		// Gradients run vertically over half the height with MIRROR, so the lower half reflects
		// the upper; the stops at 0.5 and 1.0 keep the first color solid up to a quarter of the
		// height. When not highlighted, grays replace the period colors.
		primaryGradient = this.highlighted ? 
			new LinearGradient(0, 0, 0, (this.height-startPoint)/2, new int[] {this.startColor,this.endColor}, new float[] { 0.50f, 1.0f }, Shader.TileMode.MIRROR)
			: new LinearGradient(0, 0, 0, (this.height-startPoint)/2, new int[] {Color.GRAY,Color.DKGRAY}, new float[] { 0.50f, 1.0f }, Shader.TileMode.MIRROR);
		fillPaint.setShader(primaryGradient); 
		secondaryGradient = new LinearGradient(0, 0, 0, (this.height-startPoint)/2, new int[] {0xff666666,0xff333333}, new float[] { 0.50f, 1.0f }, Shader.TileMode.MIRROR);
		secondaryPaint.setShader(secondaryGradient);
		}else{
			primaryGradient = new LinearGradient(0, 0, 0, (this.height-startPoint)/2, new int[] {0xff666666,0xff333333}, new float[] { 0.50f, 1.0f }, Shader.TileMode.MIRROR);
			fillPaint.setShader(primaryGradient);
			secondaryGradient = this.highlighted ? 
					new LinearGradient(0, 0, 0, (this.height-startPoint)/2, new int[] {this.startColor,this.endColor}, new float[] { 0.50f, 1.0f }, Shader.TileMode.MIRROR)
					: new LinearGradient(0, 0, 0, (this.height-startPoint)/2, new int[] {Color.GRAY,Color.DKGRAY}, new float[] { 0.50f, 1.0f }, Shader.TileMode.MIRROR);
			secondaryPaint.setShader(secondaryGradient);
		}
		 strokePaint.setColor(this.highlighted ? this.highlightColor : 0xffaaaaaa);
				// Alpha 0 makes the view's own background transparent.
				setBackgroundColor(0x00112233);
				setPadding(0, 0, 0, 0);
		// Only fillPaint and strokePaint get this rounding, so the background and border have
		// rounded corners while the period rectangle keeps square ones.
		cornerEffect = new CornerPathEffect(context.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_radius));
		if(isOvernight == 1){
			fillPaint.setStyle(Style.FILL);
			fillPaint.setStrokeCap(Cap.ROUND);
			fillPaint.setStrokeWidth(0);
			fillPaint.setStrokeJoin(Join.ROUND);
			fillPaint.setStrokeCap(Cap.ROUND);
			fillPaint.setPathEffect(cornerEffect);
			fillPaint.setAntiAlias(true);

			secondaryPaint.setStyle(Style.FILL);
			secondaryPaint.setStrokeCap(Cap.ROUND);
			secondaryPaint.setStrokeWidth(0);
			secondaryPaint.setStrokeJoin(Join.ROUND);
			secondaryPaint.setStrokeCap(Cap.ROUND);
			secondaryPaint.setAntiAlias(true);
		}else{
			secondaryPaint.setStyle(Style.FILL);
			secondaryPaint.setStrokeCap(Cap.ROUND);
			secondaryPaint.setStrokeWidth(0);
			secondaryPaint.setStrokeJoin(Join.ROUND);
			secondaryPaint.setStrokeCap(Cap.ROUND);
			secondaryPaint.setAntiAlias(true);

			fillPaint.setStyle(Style.FILL);
			fillPaint.setStrokeCap(Cap.ROUND);
			fillPaint.setStrokeWidth(0);
			fillPaint.setStrokeJoin(Join.ROUND);
			fillPaint.setStrokeCap(Cap.ROUND);
			fillPaint.setPathEffect(cornerEffect);
			fillPaint.setAntiAlias(true);
		}
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_border));
		strokePaint.setStrokeJoin(Join.ROUND);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setPathEffect(cornerEffect);
		strokePaint.setAntiAlias(true);
		float top =  0, bottom = this.height, left, right;
		left = leftEdge;
		right = rightEdge;
		float px = 
		context.getResources().getDimensionPixelSize(R.dimen.dailyPeriods_graphicsTextSize_sp);

		// The rectangle starts px below the top, leaving a strip for the labels; backgroundPath
		// and borderPath trace the same shape.
		backgroundPath.moveTo(left, bottom);
		backgroundPath.lineTo(left, top+px);
		backgroundPath.lineTo(right, top+px);
		backgroundPath.lineTo(right, bottom);
		backgroundPath.lineTo(left, bottom);
		backgroundPath.close();
		
		float periodStart, periodEnd;
		// Minutes of the day map linearly onto the timeline: with the example edges, a 06:00 start
		// gives 12 + 270*360/1440 = 79.5 and an 18:00 end gives 282 - 67.5 = 214.5. For an
		// overnight period periodStart lies right of periodEnd, so the path covers the daytime
		// gap.
		periodStart = leftEdge + timelineWidth * ((startHour*60+startMinute - 0)/1440f);
		periodEnd = rightEdge - timelineWidth * ((1440-(endHour*60+endMinute))/1440f);

		{
		periodPath.moveTo(periodStart, bottom);
		periodPath.lineTo(periodStart, top+px);
		periodPath.lineTo(periodEnd, top+px);
		periodPath.lineTo(periodEnd, bottom);
		periodPath.lineTo(periodStart, bottom);
		periodPath.close();
		}

		borderPath.moveTo(left, bottom);
		borderPath.lineTo(left, top +px);
		borderPath.lineTo(right, top +px);
		borderPath.lineTo(right, bottom);
		borderPath.lineTo(left, bottom);
		borderPath.close();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The period is painted over the background, and the border comes last so it stays on top.
		canvas.drawPath(backgroundPath, fillPaint);

		canvas.drawPath(periodPath, secondaryPaint);
		
		canvas.drawPath(borderPath, strokePaint);
		
		
		Paint textPaint = new Paint(); 
		if(highlighted)
			textPaint.setColor(textColor);
		else{
		textPaint.setColor(textColor);		
		// Inactive views draw their labels at alpha 170 out of 255.
		textPaint.setAlpha(170);
		}
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize((int) (1.0d *textSize*0.85));
		float startLabelLeft = leftEdge + timelineWidth * ( (startHour*60+startMinute - 0)/1440f);
		// Labels too close to the right edge move 2.5 text sizes left, and ones left of leftEdge
		// move right; an end at 23:00 lands at 270.75, past 282 - 50 = 232, and shifts to 220.75.
		if(startLabelLeft > rightEdge- 2.5f*textSize) 
			startLabelLeft -= 2.5f*textSize;
		if(startLabelLeft < leftEdge ) 
			startLabelLeft += 2.5f*textSize;
		float endLabelLeft = rightEdge - timelineWidth * ( (1440-(endHour*60+endMinute))/1440f);
		if(endLabelLeft > rightEdge- 2.5f*textSize) 
			endLabelLeft -= 2.5f*textSize;
		if(endLabelLeft < leftEdge ) 
			endLabelLeft += 2.5f*textSize;
		// One Calendar is reused: set to today with the start time for the first label, then to
		// the end time for the second.
		Calendar startDate = Calendar.getInstance();
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.HOUR_OF_DAY, startHour); startDate.set(Calendar.MINUTE, startMinute);
		String startLabel = DateTimeFormatter.formatCalendarTime(context, startDate);
		// Both labels share a baseline at 0.85 text sizes, inside the strip above the bar.
		canvas.drawText(startLabel, startLabelLeft, (float)(1.0d*textSize*0.85), textPaint);
		startDate.set(Calendar.HOUR_OF_DAY, endHour); startDate.set(Calendar.MINUTE, endMinute);
		String endLabel = DateTimeFormatter.formatCalendarTime(context, startDate);
		
		canvas.drawText(endLabel, endLabelLeft, (float)(1.0d*textSize*0.85), textPaint);
	}
}
