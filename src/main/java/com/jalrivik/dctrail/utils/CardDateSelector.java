/*
 * Shows a popup at the bottom of the window with month and year pickers and hands the chosen month
 * and year to a listener, with a callback string, when Done is pressed. showCardDateSelector
 * inflates the layout and calls initDateSelector, which offers years from the current one to ten
 * ahead and starts at January of next year. onValueChange and setDefaultValue keep the month and
 * year fields in step with the pickers, and in the current year they raise the month to at least
 * the current month. setDefaultValue must run after showCardDateSelector, which assigns the
 * pickers, and reads its year as two digits.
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

public class CardDateSelector  implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter
{
	
	/**
	 * Define the CardDateSelectorListener
	 * 
	 */
	public interface CardDateSelectorListener {
		void onCardDateChange(int month, int year, String jsCallback);
	}

	/**
	 * An instance of {@link CardDateSelectorListener}
	 */
	private CardDateSelectorListener listener = null;

	/**
	 * Store current month
	 */
	private int month;

	/**
	 * Store current year
	 */
	private int year;

	/**
	 * Month number picker
	 */
	NumberPicker monthPicker = null;

	/**
	 * Year number picker
	 */
	NumberPicker yearPicker = null;

	/**
	 * Get current date
	 */
	Calendar now = Calendar.getInstance();

	/* (non-Javadoc)
	 * @see android.widget.NumberPicker.Formatter#format(int)
	 */
	@Override
	public String format(int value) {
		// Used by both pickers, so 3 shows as "03".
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
		
		if (monthPicker == picker) {
			// In the current year, the month cannot be earlier than this month
			month = year == now.get(Calendar.YEAR) ? Math.max(newVal, now.get(Calendar.MONTH) + 1) : newVal;
			monthPicker.setValue(month);
		}else {
			// A year change leaves the month alone unless the new year is the current one.
			year = newVal;
			// In the current year, the month cannot be earlier than this month
			if (year == now.get(Calendar.YEAR)) {
				int nowMonth = now.get(Calendar.MONTH) + 1;
				// Calendar.MONTH is zero-based, so one is added above to compare with the picker's
				// 1..12.
				if (month < nowMonth) {
					monthPicker.setValue(nowMonth);
					month = nowMonth;
				}
			}
			else{
				monthPicker.setMinValue(1);
			}
		}
	}


	public CardDateSelector showCardDateSelector(final Activity activity, CardDateSelectorListener mListener, String jsCallBack) {
		this.listener = mListener;	
		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate( R.layout.card_date_selector, null);
		initDateSelector(contentView );
		
		// A final copy lets the anonymous click listener capture the callback string.
		final String tempJsCallback = jsCallBack;
		final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);  
		popupWindow.update();
		
		popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparency));  
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		
		Button doneBtn = (Button)contentView.findViewById(R.id.done_btn);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the tracked month and year, which only onValueChange and setDefaultValue
				// update.
				listener.onCardDateChange(month, year, tempJsCallback);
				popupWindow.dismiss();
			}
		});
		
		
		Button dismissBtn = (Button)contentView.findViewById(R.id.card_dismiss_btn);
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
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		return this;

		
	}
	
	private void initDateSelector(View dateView){
		
		monthPicker = (NumberPicker)dateView.findViewById(R.id.month);
		yearPicker = (NumberPicker)dateView.findViewById(R.id.year);
		
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		monthPicker.setFormatter(this);
		monthPicker.setOnValueChangedListener( this);
		monthPicker.setMaxValue(12);
		monthPicker.setMinValue(1);
		// setValue does not fire onValueChange, so the month field is set by hand.
		monthPicker.setValue( 1);
		month = 1;
		
		
		int tempNow = now.get(Calendar.YEAR);
		yearPicker.setFormatter(this);
		yearPicker.setOnValueChangedListener( this);
		yearPicker.setMaxValue(tempNow+10);
		yearPicker.setMinValue(tempNow);
		// Starting one year ahead means the current-month rule does not apply at first.
		yearPicker.setValue(tempNow + 1);
		year = tempNow+1;
		
	}
	
	
	public void setDefaultValue(String defMonth, String defYear){
		if (defMonth != null && !"".equals(defMonth)){
	
			int tmpInt = Integer.parseInt(defMonth);
			if(tmpInt > 0 && tmpInt < 13){
				monthPicker.setValue(tmpInt);
				month = tmpInt;           	   
			}
		}
		
		if (defYear != null && !"".equals(defYear)){
	
			// The default year is given with two digits
			int tmpInt = Integer.parseInt(defYear) + 2000;
			if(tmpInt >= yearPicker.getMinValue() && tmpInt <= yearPicker.getMaxValue()){
				yearPicker.setValue(tmpInt);
				year = tmpInt;           	   
					
				// A default month earlier than the current month is raised to it; with the current
				// month 6, a default of 3 becomes 6.
				if (year == now.get(Calendar.YEAR)){
					int nowMonth = now.get(Calendar.MONTH) + 1;
					if (month < nowMonth){
						monthPicker.setValue(nowMonth);
						month = nowMonth;
					}
				}
			}
		}
	}

}
