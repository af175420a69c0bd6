/*
 * Lets the user step a date, and optionally a 12-hour time, up and down with plus/minus buttons,
 * then hands the result back as text. The caller sets value and the hide flags before the dialog
 * is shown, because onCreate reads them once. initFromValue turns value, or the current time when
 * it is empty, into the month, day, year, hour, minute and pm fields. Every button press goes
 * through doClick, which edits those fields, calls clampDay for date changes and redraws through
 * updateDisplay. Confirm and Clear report through the OnResultListener, which must be set before
 * either is pressed.
 */
package com.talvero.rmappsuite;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Month runs 1 to 12 and hour runs 1 to 12, with pm carrying the half of the day.
	 */
	public int month, dayOfMonth, year, hour, minute;
	public boolean pm;
	/**
	 * These are read only in onCreate and initFromValue, so they must be set before show() to take
	 * effect.
	 */
	public boolean hideClear = false, hideTime = false;
	/**
	 * Starting text. Empty means start from the current time; otherwise it is month/day/year or
	 * year/month/day, optionally followed by a time such as "hh:mm am".
	 */
	public String value = "";	
	
	OnResultListener listener;
	
	public void setListener(OnResultListener listener) {
		this.listener = listener;
	}
	
	public interface OnResultListener {
		public void onResult(String value);
	}	
	
	public Activity activity;
		
	public DateTimePickerDialog(Activity a) {
		super(a);
		activity = a;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.system_control_datetimepicker);

		((Button)findViewById(R.id.month_plus)).setOnClickListener(this);
		((Button)findViewById(R.id.month_minus)).setOnClickListener(this);		
		((Button)findViewById(R.id.date_plus)).setOnClickListener(this);
		((Button)findViewById(R.id.date_minus)).setOnClickListener(this);
		((Button)findViewById(R.id.year_plus)).setOnClickListener(this);
		((Button)findViewById(R.id.year_minus)).setOnClickListener(this);
		((Button)findViewById(R.id.hour_plus)).setOnClickListener(this);
		((Button)findViewById(R.id.hour_minus)).setOnClickListener(this);		
		((Button)findViewById(R.id.min_plus)).setOnClickListener(this);
		((Button)findViewById(R.id.min_minus)).setOnClickListener(this);
		((Button)findViewById(R.id.ampm_plus)).setOnClickListener(this);
		((Button)findViewById(R.id.ampm_minus)).setOnClickListener(this);
		
		((Button)findViewById(R.id.btn_Clear)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_Reset)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_yes)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_no)).setOnClickListener(this);
		
		if(hideClear)
			((Button)findViewById(R.id.btn_Clear)).setVisibility(View.GONE);
		
		if(hideTime) {
			((LinearLayout)findViewById(R.id.hour_container)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.min_container)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.ampm_container)).setVisibility(View.GONE);
		}
		
		initFromValue();
		updateDisplay();
		
	}


	/**
	 * Reset also calls this, so it rebuilds every field from value and discards the user's edits.
	 */
	private void initFromValue() {
		if(value.equals("")) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			// Time counts months from 0, so the month is shifted to the 1-based value the rest of
			// the dialog uses.
			month = now.month; month++;
			dayOfMonth = now.monthDay;
			year = now.year;
			hour = now.hour;
			pm = now.hour >= 12;
			// Converts the 24-hour clock to 12-hour: 0 becomes 12 am, 12 stays 12 pm, and 15
			// becomes 3 pm.
			if(hour == 0)
				hour = 12;
			if(hour > 12) {
				hour = hour - 12;
				pm = true;
			}
			minute = now.minute;
			
		}
		else {
						
			// A third piece longer than two characters holds the year and any time after it:
			// "03/15/2024 10:30 am" gives month 3, day 15, year 2024. Otherwise "2024/03/15" is
			// read as year, month, day. Only the first four characters of the year piece are used.
			String[] datetime = value.split("\\/");
			
			// Either month/day/year or year/month/day
			if(datetime[2].length() > 2) {
				month = DateFormatter.parseInt(datetime[0]);
				dayOfMonth = DateFormatter.parseInt(datetime[1]);
				year = DateFormatter.parseInt(datetime[2].substring(0,4));
			}
			else {				
				month = DateFormatter.parseInt(datetime[1]);
				dayOfMonth = DateFormatter.parseInt(datetime[2]);
				year = DateFormatter.parseInt(datetime[0].substring(0,4));
			}
			
			// In date-only mode the time is zeroed instead of parsed.
			if(hideTime) {
				hour = 0; minute = 0; pm = false;
			}
			else {
							
				// The time is read with this fixed US pattern, so only month/day/year text with a
				// time yields a parsed hour; any other text goes to the fallback below.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", new Locale("en", "US"));
	
				Date date = null;
				try {
				    date = sdf.parse(value);
				} catch (ParseException e) {
					e.printStackTrace();
					// Falls back to midnight when the time cannot be read.
					date = new Date(0, 0, 1);
				}
				
				// Uses the same 12-hour conversion as above, so 14:05 becomes 2:05 with pm set.
				hour = date.getHours();
				minute = date.getMinutes();
				pm = date.getHours() >= 12;
				if(hour == 0)
					hour = 12;
				if(hour > 12) {
					hour = hour - 12;
					pm = true;
				}
			}
			
		}			
	}

	/**
	 * Keeps dayOfMonth inside the current month after any date change by wrapping rather than
	 * clamping: going past the last day gives 1, and going below 1 gives the last day.
	 */
	private void clampDay() {
		int ceil = 31;
		
		// The February rules run in order, so later ones override earlier ones. 2024 gives 29;
		// 1900 first gets 29 and then 28 from the century rule; 2000 keeps 29.
		if(month == 2 && ((year % 4) == 0))
			ceil = 29;

		if(month == 2 && ((year % 100) == 0) && ((year % 400) != 0))
			ceil = 28;

		if(month == 2 && ((year % 4) > 0))
			ceil = 28;
		
		if(month == 4)
			ceil = 30;

		if(month == 6)
			ceil = 30;

		if(month == 9)
			ceil = 30;

		if(month == 11)
			ceil = 30;
		
		// Wrap the day around within the month
		if(dayOfMonth > ceil)
			dayOfMonth = 1;

		// For example, date_minus on March 1 gives 0, which becomes 31.
		if(dayOfMonth < 1)
			dayOfMonth = ceil;
	}

	/**
	 * Looks up the six text views on each call and rewrites every field, so it can only run after
	 * setContentView in onCreate.
	 */
	private void updateDisplay() {

		TextView monthView = ((TextView)findViewById(R.id.month_display));
		TextView dayView = ((TextView)findViewById(R.id.date_display));
		TextView yearView = ((TextView)findViewById(R.id.year_display));
		TextView hourView = ((TextView)findViewById(R.id.hour_display));
		TextView minView = ((TextView)findViewById(R.id.min_display));
		TextView ampmView = ((TextView)findViewById(R.id.ampm_display));

		String monthStr = "";
		
		if(month == 1)
			monthStr = "Jan";
		else if(month == 2)
			monthStr = "Feb";
		else if(month == 3)
			monthStr = "Mar";		
		else if(month == 4)
			monthStr = "Apr";
		else if(month == 5)
			monthStr = "May";		
		else if(month == 6)
			monthStr = "Jun";
		else if(month == 7)
			monthStr = "Jul";		
		else if(month == 8)
			monthStr = "Aug";
		else if(month == 9)
			monthStr = "Sep";			
		else if(month == 10)
			monthStr = "Oct";	
		else if(month == 11)
			monthStr = "Nov";	
		else if(month == 12)
			monthStr = "Dec";	
		
		monthView.setText(monthStr);
		dayView.setText(Integer.toString(dayOfMonth));
		yearView.setText(Integer.toString(year));
		
		hourView.setText(Integer.toString(hour));
		// Minutes are zero-padded to two digits; the hour and day are not.
		minView.setText((minute < 10 ? "0" : "") + minute);
		
		if(pm)
			ampmView.setText("PM");
		else
			ampmView.setText("AM");		
	}
	
	
	/**
	 * Shared handler for every button. After the switch it always redraws, even after the dialog
	 * has been dismissed.
	 */
	public void doClick(View v) {
		
		switch(v.getId()) {
		case R.id.month_plus:
			month++;			
			if(month == 13)
				month = 1;
			
			// A month change can leave an invalid day; Jan 31 moved to Feb becomes Feb 1 through
			// the wrap in clampDay.
			clampDay();
			
			break;
			
			
		case R.id.month_minus:
			month--;
			if(month == 0)
				month = 12;
			
			clampDay();
			break;	
			
		case R.id.date_plus:
			dayOfMonth++;
			clampDay();
			break;
		case R.id.date_minus:
			dayOfMonth--;		
			clampDay();
			break;
			
		case R.id.year_plus:
			year++;
			clampDay();
			break;			
		case R.id.year_minus:
			year--;
			clampDay();
			break;			
			
		// Stepping past 12 wraps to 1 and flips AM/PM, so 12 pm plus one hour gives 1 am.
		case R.id.hour_plus:
			hour++;
			if(hour >= 13) {
				hour = 1;
				pm = pm ? false : true;
			}
			break;
			
		case R.id.hour_minus:
			hour--;
			if(hour <= 0) {
				hour = 12;
				pm = pm ? false : true;
			}
			break;
			
		case R.id.min_plus:
			minute++;
			if(minute >= 60)
				minute = 0;
			break;	
		
		case R.id.min_minus:
			minute--;
			if(minute < 0)
				minute = 59;
			break;	

		case R.id.ampm_plus:
		case R.id.ampm_minus:
			pm = pm ? false : true;				
			break;
			
		// Reports an empty string to the listener, which the caller can tell apart from a
		// confirmed value.
		case R.id.btn_Clear:
			listener.onResult("");
			dismiss();
			break;
		case R.id.btn_Reset:
			initFromValue();
			updateDisplay();
			break;
		case R.id.btn_no:
			dismiss();
			break;
		// Builds month/day/year without padding, plus the time when it is shown, such as "3/5/2024
		// 2:07 pm". Minutes are padded and am/pm is lowercase.
		case R.id.btn_yes:
			
			String new_value = "";

			new_value += month + "/" + dayOfMonth + "/" + year;
			
			if(!hideTime) {
				
				String ampm = pm ? "pm" : "am";
				String minStr = minute < 10 ? "0" : "";
				
				new_value += " " + hour + ":" + minStr + minute + " " + ampm;				
			}
			
			listener.onResult(new_value);
			
			dismiss();
			
			break;
		}
		
		updateDisplay();
	}
	@Override
	public void onClick(View v) {		
		doClick(v);
	}
}
