/*
 * Shows a popup at the bottom of the window with three NumberPickers for month, day and year, and
 * hands the chosen date to a listener along with a caller-supplied callback string.
 * showBirthdaySelector inflates the layout and calls initDateSelector, which sets the picker
 * ranges and starts at January 1, 1980, with years running from 100 before the current year up to
 * it. The class is itself the change listener and formatter for the pickers. onValueChange keeps
 * the month, day and year fields in step with the pickers, trims the day to the month's length,
 * and caps month and day at today when the current year is chosen. setDefaultValue reads the
 * pickers, so it must run after showBirthdaySelector.
 */
package com.jalrivik.dctrail.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalrivik.dctrail.R;

import java.util.Calendar;

public class BirthdaySelector  implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter {
	/**
	 * Define the BirthdaySelectorListener
	 *
	 */
	public interface BirthdaySelectorListener{
		public void onBirthdayChange(int month, int day, int year, String jsCallback);
	}
	/**
	 * Stored by showBirthdaySelector and handed to the listener unchanged.
	 */
	private String jsCallBack;
	
	/**
	 * An instance of {@link BirthdaySelectorListener}
	 */
	private BirthdaySelectorListener listener = null;
	
	/**
	 * Store current month
	 */
	private int month;
	
	/**
	 * Store current day
	 */
	private int day;
	
	/**
	 * Store current year
	 */
	private int year;
	
	/**
	 * Month number picker
	 */
	NumberPicker monthPicker = null;
	
	/**
	 * Day number picker
	 */
	NumberPicker dayPicker = null;
	
	/**
	 * Year number picker
	 */
	NumberPicker yearPicker = null;
	
	/**
	 * Get current date
	 */
	Calendar now = Calendar.getInstance();
	
	
	/**
	 * Call this before setDefaultValue, because the pickers are null until initDateSelector runs.
	 * jsCallBack is passed back unchanged when Done is pressed. The dismiss button and the mark
	 * layout close the popup without notifying the listener.
	 */
	public BirthdaySelector showBirthdaySelector(final Activity mContext, BirthdaySelectorListener mListener, String jsCallBack){	
		
		this.listener = mListener;
		this.jsCallBack  = jsCallBack;
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View contentView = inflater.inflate( R.layout.birthday_selector, null);
		
		initDateSelector(contentView);
		
		final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		popupWindow.setAnimationStyle(R.style.PopupAnimation);  
		popupWindow.update();
		
		popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.transparency));  
		popupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		
		Button doneBtn = (Button)contentView.findViewById(R.id.done_btn);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the tracked fields rather than reading the pickers, so each field must
				// already match the shown value; mListener must not be null, since it is called
				// without a check.
				listener.onBirthdayChange(month, day, year, jsCallBack);
				popupWindow.dismiss();
			}
		});
		
		
		Button dismissBtn = (Button)contentView.findViewById(R.id.dismiss_btn);
		dismissBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		RelativeLayout markLayout = (RelativeLayout)contentView.findViewById(R.id.mark_layout);
		markLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		popupWindow.setTouchable(true);
		// Returning false lets every touch go on to the popup's normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		return this;
	}
	
	private void initDateSelector(View dateView){
		monthPicker = (NumberPicker)dateView.findViewById(R.id.bmonth);
		dayPicker = (NumberPicker)dateView.findViewById(R.id.bday);
		yearPicker = (NumberPicker)dateView.findViewById(R.id.byear);
		
		// Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
		// values are only scrolled, not typed.
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		monthPicker.setOnValueChangedListener( this);
		monthPicker.setMaxValue(12);
		monthPicker.setMinValue(1);
		
		// Calling setValue does not fire onValueChange, so the month field is set by hand on the
		// next step; the same holds for day and year below.
		monthPicker.setValue( 1);
		
		month = 1;
		
		// Twelve names for the range 1..12; setDisplayedValues needs at least max - min + 1
		// entries.
		String[] displayedValues = {"Jan", "Feb", "Mar","Apr", "May", "Jun","Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		monthPicker.setDisplayedValues(displayedValues);
		monthPicker.invalidate();
		
		// Day and year are padded by format; month shows the names above instead.
		dayPicker.setFormatter(this);
		dayPicker.setOnValueChangedListener( this);
		dayPicker.setMaxValue(31);
		dayPicker.setMinValue(1);
		
		dayPicker.setValue( 1);
		day = 1;
		
		int tempNow = Calendar.getInstance().get(Calendar.YEAR);
		yearPicker.setFormatter(this);
		yearPicker.setOnValueChangedListener( this);
		yearPicker.setMaxValue(tempNow);
		yearPicker.setMinValue(tempNow-100);
		// 1980 lies in the range only while the current year is within 100 years of it.
		yearPicker.setValue( 1980);
		
		year = 1980;
	}

	/* (non-Javadoc)
	 * @see android.widget.NumberPicker.Formatter#format(int)
	 */
	@Override
	public String format(int value) {
		// Pads single digits, so 7 becomes "07" and 12 stays "12".
		String tmpStr = String.valueOf( value);
		
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}

		return tmpStr;
	}

	/* (non-Javadoc)
	 * @see android.widget.NumberPicker.OnValueChangeListener#onValueChange(android.widget.NumberPicker, int, int)
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		int maxDay = 0;
		// Branches on picker identity; any picker that is neither month nor day is treated as the
		// year.
		if ( monthPicker == picker){
			month = newVal;
			// Uses the stored year, so February gives 29 in 2000 and 28 in 1999.
			maxDay = getDays(month, this.year);
			
			dayPicker.setMaxValue(maxDay);
			// Moving from day 31 to April gives a maximum of 30, so the day becomes 30.
			if (day > maxDay){
				dayPicker.setValue(maxDay);
				day = maxDay;
			}
			
			// In the current year, do not allow a date later than today
			if (this.year == now.get(Calendar.YEAR)){
				// Calendar.MONTH is zero-based, and adding one matches the picker's 1..12.
				int nowMonth = now.get(Calendar.MONTH) + 1;
				monthPicker.setMaxValue(nowMonth);
				if (month > nowMonth){
					monthPicker.setValue(nowMonth);
					month = nowMonth;
				}
				
				if (month == nowMonth){
					int nowDay = now.get(Calendar.DAY_OF_MONTH);
					dayPicker.setMaxValue(nowDay);
					if (day > nowDay){
						dayPicker.setValue(nowDay);
						day = nowDay;
					}
				}else{
					maxDay = getDays(month, this.year);
					dayPicker.setMaxValue(maxDay);
				}
			}else{
				// Outside the current year, all twelve months are offered again.
				monthPicker.setMaxValue(12);
			}
			
		}else if (dayPicker == picker){
			day = newVal;
			
		}else{
			// Same trimming as the month branch, driven by the year; February 29 in 2000 turns
			// into 28 when the year becomes 2001.
			year = newVal;
			maxDay = getDays(month, this.year);
			
			dayPicker.setMaxValue(maxDay);
			
			if (day > maxDay){
				dayPicker.setValue(maxDay);
				day = maxDay;
			}
			
			if (year == now.get(Calendar.YEAR)){
				int nowMonth = now.get(Calendar.MONTH) + 1;
				monthPicker.setMaxValue(nowMonth);
				if (month > nowMonth){
					monthPicker.setValue(nowMonth);
					month = nowMonth;
				}
				
				if (month == nowMonth){
					int nowDay = now.get(Calendar.DAY_OF_MONTH);
					dayPicker.setMaxValue(nowDay);
					if (day > nowDay){
						day = nowDay;
						dayPicker.setValue(nowDay);
					}
				}else{
					// Restores the full month length, lifting a cap left by today's day when the
					// month is earlier than the current one.
					maxDay = getDays(month, this.year);
					dayPicker.setMaxValue(maxDay);
				}
			}else{
				monthPicker.setMaxValue(12);
			}
		}
	}
	
	
	/**
	 * Get month days
	 * @param monthNum
	 * @param year
	 * @return
	 */
	private int getDays(int monthNum, int year){
		// Month lengths, with February depending on leap year; any other value, including one
		// outside 1..12, gets 31.
		switch (monthNum){
			case 2 :
				return isLeapYear(year) ? 29 : 28;
			case 4:
			case 6:
			case 9:
			case 11:
				return 30;
			default:
				return 31;
		}
	}
	
	
	/**
	 * Check year is LeapYear
	 * @param year
	 * @return
	 */
	private boolean isLeapYear(int year){
		// Century years are leap only when divisible by 400, so 1900 is not and 2000 is; other
		// years are leap when divisible by 4.
		if(year % 100 == 0)
			if(year % 400 == 0) 
				return true;
			else return false;
		else
			if(year % 4 == 0) 
				return true;
			else
				return false;
	} 
	
	
	
	/**
	 * Defaults are applied in month, day, year order. A null or empty string leaves that field
	 * unchanged, and text that isn't a number makes parseInt throw. The day is checked against the
	 * month's length, and the year then trims it to that month's length in the year.
	 */
	public void setDefaultValue(String defMonth, String defDay, String defYear){
       
		if (defMonth != null && !"".equals(defMonth)){
			
			int tmpInt = Integer.parseInt(defMonth);
			if(tmpInt > 0 && tmpInt < 13){
				monthPicker.setValue(tmpInt);
				month = tmpInt;           	   
				// Uses the year held at this point; a default year given below recomputes the
				// length.
				dayPicker.setMaxValue(getDays(month, year));
			}
		}
       

		if (defDay != null && !"".equals(defDay)){
	
			int tmpInt = Integer.parseInt(defDay);
			// The day is checked against the range just set from the month.
			if(tmpInt >= dayPicker.getMinValue() && tmpInt <= dayPicker.getMaxValue()){
				dayPicker.setValue(tmpInt);
				day = tmpInt;           	   
			}
		}
		
		
		if (defYear != null && !"".equals(defYear)){
	
			int tmpInt = Integer.parseInt(defYear);
			if(tmpInt >= yearPicker.getMinValue() && tmpInt <= yearPicker.getMaxValue()){
				yearPicker.setValue(tmpInt);
				year = tmpInt;           	   
				// The day range follows the month's length in that year
				dayPicker.setMaxValue(getDays(month, year));
				// setMaxValue pulls the picker's value down when it exceeds the new maximum, so
				// the field is read back; February 29 becomes 28 when the year becomes 1981.
				day = dayPicker.getValue();
			}
					
			// Runs whenever a year string is given, using the year field whether or not the new
			// value was accepted.
			if (year == now.get(Calendar.YEAR)){
				int nowMonth = now.get(Calendar.MONTH) + 1;
				monthPicker.setMaxValue(nowMonth);
				if (month > nowMonth){
					monthPicker.setValue(nowMonth);
					month = nowMonth;
				}
				
				if (month == nowMonth){
					int nowDay = now.get(Calendar.DAY_OF_MONTH);
					dayPicker.setMaxValue(nowDay);
					if (day > nowDay){
						dayPicker.setValue(nowDay);
						day = nowDay;
					}
				}
			}
		}
	}
	
}
