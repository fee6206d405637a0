/*
 * Shows a native date, time, or date-then-time picker seeded from a start date string. It reports
 * the chosen value to a Cordova web view by running window.app.CallBackExecute with the callback
 * expression and the value formatted in the same pattern. setFormat must be called before
 * setMinDate and setMaxDate, which parse with the current pattern, and showPicker parses the start
 * date with it too. mIsFired makes each showPicker report at most once, and mIsTimeDialogFired
 * keeps a date-then-time flow from opening more than one time dialog.
 */
package com.midavel.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CordovaWebView;

public class DatePicker {

	/**
	 * Values compared ignoring case are "date", "time" and "datetime"; any other type makes
	 * showPicker open nothing.
	 */
	private String mType = "datetime";
	private String mFormat = "";
	private String mStartDate = "";
	/**
	 * Held as epoch milliseconds in string form, or empty for no limit.
	 */
	private String minDate = "";
	private String maxDate = "";
	private int minHour = -1;
	private int maxHour = 25;
	private int minMinute = -1;
	private int maxMinute = 60;
	private String mCallback = "";
	private Calendar mCalendar = Calendar.getInstance();
	private CordovaWebView mTargetWebView = null;
	private Boolean mIsFired = false;
	private Boolean mIsTimeDialogFired = false;

	Activity mActivity;

	private AlertDialog dialog;
	
	public DatePicker(Activity parent, CordovaWebView webView){
		mTargetWebView = webView;
		mActivity = parent;
	}
	
	public void showPicker() throws ParseException{
		DateFormat df = new SimpleDateFormat(mFormat);
		// Throws ParseException to the caller when mStartDate does not match mFormat, and no
		// dialog is shown then.
		Date objStartDate = df.parse(mStartDate);
		this.mCalendar.setTime(objStartDate);
		final int mYear = mCalendar.get(Calendar.YEAR);
		final int mMonth = mCalendar.get(Calendar.MONTH);
		final int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		final int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		final int mMinutes = mCalendar.get(Calendar.MINUTE);

		// Reset so a new showing can report again after a previous one fired.
		mIsTimeDialogFired = false;
		mIsFired = false;

		if(this.mType.equalsIgnoreCase("datetime") || this.mType.equalsIgnoreCase("date")){
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					DateSetListener mDateSetListener = new DateSetListener(mHour, mMinutes);
					DatePickerDialog dialog = new DatePickerDialog(mActivity, mDateSetListener, mYear, mMonth, mDay);
					DatePicker.this.dialog = dialog;

					// Limits are converted from the stored epoch string back to the long the
					// platform picker expects.
					if(!minDate.equals(""))
						dialog.getDatePicker().setMinDate(Long.valueOf(minDate));
					if(!maxDate.equals(""))
						dialog.getDatePicker().setMaxDate(Long.valueOf(maxDate));
					dialog.show();
				}
			});
		}else if(this.mType.equalsIgnoreCase("time")){
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					TimeSetListener mTimeSetListener = new TimeSetListener(mYear, mMonth, mDay);
					// true selects 24-hour display.
					TimePickerDialog dialog =  new TimePickerDialog(mActivity, mTimeSetListener, mHour,mMinutes, true);
					DatePicker.this.dialog = dialog;

					dialog.show();
				}
			});
		}
	}

    public void hidePicker(){
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// dialog is null until showPicker has created one.
				if(dialog != null && dialog.isShowing()) {
                    dialog.hide();
				}
			}
		});
	}

    protected final class DateSetListener implements DatePickerDialog.OnDateSetListener {
		private final int mHour, mMinutes;

		private DateSetListener(int hours, int minutes) {
			this.mHour = hours;
			this.mMinutes = minutes;

		}

		@Override
		public void onDateSet(android.widget.DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!mIsFired){
						if(mType.equalsIgnoreCase("date")){
							// For type "date" the hour and minute become 0 before reporting.
							mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0);
							throwDate();
						}else{
							// A second onDateSet for the same showing does not open another time
							// dialog; the chosen date travels into the TimeSetListener.
							if(!mIsTimeDialogFired) {
								mIsTimeDialogFired = true;
								TimeSetListener timeSetListener = new TimeSetListener(year, monthOfYear, dayOfMonth);
								// Starts at the start date's hour and minute captured in
								// showPicker.
								TimePickerDialog dialog =  new TimePickerDialog(mActivity, timeSetListener, mHour, mMinutes, true);
								DatePicker.this.dialog = dialog;
								dialog.show();
							}
						}
					}
				}
			});
		}
	};

	private final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		private final int mYear, mMonth, mDay;

		private TimeSetListener(int year, int month, int day) {
			this.mYear = year;
			this.mMonth = month;
			this.mDay = day;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Skipped once a value has already been reported for this showing.
			if(!mIsFired){
				mCalendar.set(mYear, mMonth, mDay, hourOfDay, minute);
				throwDate();
			}
		}
	}

    public String getType(){
		return mType;
	}

	public void setType(String pickertype){
		mType = pickertype;
	}

	public String getFormat(){
		return mFormat;
	}

	public void setFormat(String format){
		mFormat = format;
	}

	public String getStartDate(){
		return mStartDate;
	}

	public void setStartDate(String startDate){
		mStartDate = startDate;
	}

	public void setMinDate(String minDate){
		if(!minDate.equals("")){
			SimpleDateFormat df = new SimpleDateFormat(mFormat);
			try {
				Date date = df.parse(minDate);
				long epoch = date.getTime();

				// A date that fails to parse keeps the earlier limit and only prints the stack
				// trace.
				this.minDate = String.valueOf(epoch);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else
			this.minDate = minDate;
	}

	public void setMaxDate(String maxDate){
		if(!maxDate.equals("")){
			SimpleDateFormat df = new SimpleDateFormat(mFormat);
			try {
				Date date = df.parse(maxDate);
				long epoch = date.getTime();

				this.maxDate = String.valueOf(epoch);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else
			this.maxDate = maxDate;
	}

	public void setMinHour(int minHour){
		this.minHour = minHour;
	}

	public void setMaxHour(int maxHour){
		this.maxHour = maxHour;
	}

	public void setMinMinute(int minMinute){
		this.minMinute = minMinute;
	}

	public void setMaxMinute(int maxMinute){
		this.maxMinute = maxMinute;
	}

	public void setCallback(String callback){
		mCallback = callback;
	}

	public void throwDate(){
		mIsFired = true;
		DateFormat df = new SimpleDateFormat(mFormat);
		String date = df.format(mCalendar.getTime());
		// The callback is inserted unquoted, so it is evaluated as a JavaScript expression, while
		// the date goes in single quotes: a callback of onPicked gives
		// window.app.CallBackExecute(onPicked,'<formatted date>');.
		String callJS = String.format("window.app.CallBackExecute(%s,'%s');", this.mCallback, date);
		mTargetWebView.sendJavascript(callJS);
	}
}
