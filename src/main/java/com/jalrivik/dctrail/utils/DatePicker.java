/*
 * Shows a bottom popup with three NumberPicker wheels for month, day and year and reports the
 * chosen date through a listener. showDatePopupWindow must run first. It stores the optional
 * min/max limits and the callback string, seeds a Calendar from DateUtil.getServerDate(), shows
 * the popup and then builds the wheels; setCurrentDate works only after that, because the pickers
 * exist only then. One shared value-change listener keeps currentMonth, currentDay and currentYear
 * in step with the wheels, and a month change re-ranges the day wheel from the Calendar and the
 * limits. Confirm hands the zero-padded month and day, the year and the callback to the listener,
 * then closes the popup.
 */
package com.jalrivik.dctrail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrivik.dctrail.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class DatePicker {


    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker yearPicker;

    private ImageView confirmBtn;
    private ImageView cancelBtn;

    private PopupWindow popupWindow;
    private DatePickerListener listener;

    /**
     * Supplies the year and month whose real length bounds the day wheel; seeded in init and moved
     * by setMonthPickerValue.
     */
    private Calendar calendar;
    private Context context;
    /**
     * Opaque text handed back unchanged to the listener on confirm.
     */
    private String jsCallBack;

    /**
     * These mirror the wheels, and confirm reports them rather than reading the pickers.
     */
    private int currentMonth;
    private int currentDay;
    private int currentYear;

    private Date maxDate, minDate;

    /**
     * True only when both limit dates are given; a single limit date is ignored for the month and
     * day ranges.
     */
    private boolean isLimit;


    /**
     * The context is stored before inflating, and init runs before the wheels are built because
     * the month and day ranges read the limits and the calendar.
     */
    public void showDatePopupWindow(Activity activity, String title,
                                    Date maxDate, Date minDate, String callback) {

        this.context = activity;
        View view = LayoutInflater.from(context).inflate(R.layout.date_picker, null);
        init(maxDate, minDate, callback);

        initPopUpWindow(activity, view);

        initGeneralDatePicker(view, title);

    }

    public void setDatePickerListener(DatePickerListener calendarPickerListener) {
        this.listener = calendarPickerListener;
    }

    /**
     * Only valid after showDatePopupWindow has created the pickers. The month is set first because
     * that re-ranges the day wheel and resets the day; the day is set after it. Date months are
     * 0-based and its years count from 1900, hence the +1 and +1900.
     */
    public void setCurrentDate(Date date) {
        setMonthPickerValue(date.getMonth() + 1);
        setDayPickerValue(date.getDate());
        setYearPicker(date.getYear() + 1900);
    }

    private void init(Date maxDate, Date minDate, String callback) {
        isLimit = maxDate != null && minDate != null;
        this.maxDate = maxDate;
        this.minDate = minDate;
        this.jsCallBack = callback;
        Date date = DateUtil.getServerDate();
        // init Calendar view
        calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(date);
    }

    private void initPopUpWindow(Activity activity, View view) {

        // Passing true makes the popup focusable, so it takes key and touch input; animation style
        // 0 shows it without an animation.
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(0);
        popupWindow.update();
        popupWindow.setContentView(view);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.date_picker_bg));
        popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.BOTTOM, 0, 0);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Returning false lets every touch continue to the popup's normal handling, including
        // dismissal on an outside touch.
        popupWindow.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    private void initGeneralDatePicker(View view, String title) {
        TextView titleTxt = (TextView) view.findViewById(R.id.date_title);
        titleTxt.setText(title);
        /**
         * init month picker
         */
        monthPicker = (NumberPicker) view.findViewById(R.id.month_picker);
        // Blocking descendant focus keeps the picker's inner EditText from taking focus, so the
        // wheels are scrolled rather than typed into.
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(monthPicker);
        setNumberPickerTextColor(monthPicker);

        /**
         * init day picker
         */
        dayPicker = (NumberPicker) view.findViewById(R.id.day_picker);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(dayPicker);
        setNumberPickerTextColor(dayPicker);

        /**
         * init year picker
         */
        yearPicker = (NumberPicker) view.findViewById(R.id.year_picker);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(yearPicker);
        setNumberPickerTextColor(yearPicker);

        /**
         * init confirm button
         */
        confirmBtn = (ImageView) view.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(onConfirmBtnClickListener);

        /**
         * init cancel button
         */
        cancelBtn = (ImageView) view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(onCancelBtnClickListener);

        // The month step also ranges and selects the day wheel; the year wheel is set up
        // separately from the calendar's year.
        initMonthPickerValue();
        initYearPickerValue();
    }

    private void initMonthPickerValue() {
        int maxMonth = 12;
        int minMonth = 1;
        // With limits, only the months from minDate's month to maxDate's month are offered; only
        // month numbers are compared, not years.
        if (isLimit) {
            maxMonth = maxDate.getMonth() + 1;
            minMonth = minDate.getMonth() + 1;
        }
        monthPicker.setMaxValue(maxMonth);
        monthPicker.setMinValue(minMonth);
        String[] allMonth = new String[12];
        allMonth[0] = "JAN";
        allMonth[1] = "FEB";
        allMonth[2] = "MAR";
        allMonth[3] = "APR";
        allMonth[4] = "MAY";
        allMonth[5] = "JUN";
        allMonth[6] = "JUL";
        allMonth[7] = "AUG";
        allMonth[8] = "SEP";
        allMonth[9] = "OCT";
        allMonth[10] = "NOV";
        allMonth[11] = "DEC";
        // NumberPicker shows displayedValues[value - minValue]. With limits in FEB and APR, i runs
        // from 1 to 3, giving FEB, MAR, APR for values 2, 3 and 4.
        String[] selectMonth = new String[maxMonth - minMonth + 1];
        for (int i = minMonth - 1, j = 0; i < maxMonth; i++, j++) {
            selectMonth[j] = allMonth[i];
        }

        monthPicker.setDisplayedValues(selectMonth);
        monthPicker.setOnValueChangedListener(numberPickerOnValueChangeListener);
        // Starts on the latest allowed month (DEC without limits); this call also sets the day
        // wheel's range and value.
        setMonthPickerValue(maxMonth);
        currentMonth = maxMonth;
    }

    private void initYearPickerValue() {
        int year = calendar.get(Calendar.YEAR);
        yearPicker.setFormatter(numberPickerFormat);
        yearPicker.setOnValueChangedListener(numberPickerOnValueChangeListener);
        // Offers ten years on each side of the calendar's year, so year Y gives Y-10 through Y+10.
        yearPicker.setMaxValue(year + 10);
        yearPicker.setMinValue(year - 10);
        yearPicker.setValue(year);
        currentYear = year;
    }

    private void setMonthPickerValue(int currentMonth) {
        monthPicker.setValue(currentMonth);
        this.currentMonth = currentMonth;
        // The picker is 1-based and Calendar.MONTH is 0-based. The day maximum is the month's real
        // length in the calendar's year, so February gives 28 or 29. The day is set to the 1st
        // first, so that a 31st does not roll a shorter month over into the next one.
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, currentMonth - 1);
        int max_day = calendar.getActualMaximum(Calendar.DATE);
        int min_day = 1;

        // If both limits share a month, the days run between the two limit days. Otherwise only
        // the boundary month is clamped. With min Jan 10 and max Mar 15, January gives 10 to 31,
        // February its full length, and March 1 to 15.
        if (isLimit) {
            int limitMaxMonth = maxDate.getMonth() + 1;
            int limitMaxDay = maxDate.getDate();
            int limitMinMonth = minDate.getMonth() + 1;
            int limitMinDay = minDate.getDate();
            if (limitMaxMonth == limitMinMonth) {
                max_day = limitMaxDay;
                min_day = limitMinDay;
            } else {
                if (currentMonth == limitMaxMonth) {
                    max_day = limitMaxDay;
                } else if (currentMonth == limitMinMonth) {
                    min_day = limitMinDay;
                }
            }
        }
        // The day resets to the last allowed day; for example, February in a leap year with no
        // limits selects 29.
        setDayPickerValue(max_day, min_day, max_day);
    }

    private void setDayPickerValue(int currentDay) {
        dayPicker.setValue(currentDay);
        this.currentDay = currentDay;
    }

    private void setDayPickerValue(int maxValue, int minValue, int currentDay) {
        dayPicker.setMaxValue(maxValue);
        dayPicker.setMinValue(minValue);
        dayPicker.setFormatter(numberPickerFormat);
        dayPicker.setOnValueChangedListener(numberPickerOnValueChangeListener);
        setDayPickerValue(currentDay);
        this.currentDay = currentDay;
    }


    private void setYearPicker(int currentYear) {
        yearPicker.setValue(currentYear);
        this.currentYear = currentYear;
    }

    /**
     * Pads one-digit values, so 7 shows as "07" and 12 as "12"; it is used on the day and year
     * wheels, while the month wheel shows text labels.
     */
    private NumberPicker.Formatter numberPickerFormat = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            String tmpStr = String.valueOf(value);
            if (value < 10) {
                tmpStr = "0" + tmpStr;
            }
            return tmpStr;
        }
    };

    /**
     * All three wheels share this listener. It ignores unchanged values and dispatches by picker
     * identity, so a month change also re-ranges and resets the day.
     */
    private NumberPicker.OnValueChangeListener numberPickerOnValueChangeListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (oldVal == newVal) {
                        return;
                    }
                    if (picker == monthPicker) {
                        setMonthPickerValue(newVal);
                    } else if (picker == dayPicker) {
                        setDayPickerValue(newVal);
                    } else if (picker == yearPicker) {
                        setYearPicker(newVal);
                    }
                }
            };


    private View.OnClickListener onConfirmBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The month and day are sent as two-digit strings. Without a listener the popup still
            // closes and the choice is not reported.
            if (listener != null) {
                listener.onDateChange(dateFormat(currentMonth),
                        dateFormat(currentDay),
                        Integer.toString(currentYear), jsCallBack);
            }
            popupWindow.dismiss();
        }
    };


    private View.OnClickListener onCancelBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
        }
    };

    /**
     * Joins the current values as month/day/year; month 3 and day 7 give "03/07/" followed by the
     * year.
     */
    private String getCurrentDate() {
        StringBuilder builder = new StringBuilder();
        builder.append(dateFormat(currentMonth)).append("/")
                .append(dateFormat(currentDay))
                .append("/").append(currentYear);
        return builder.toString();
    }


    /**
     * Uses the same padding as numberPickerFormat, so the reported month and day match what the
     * wheels show.
     */
    private String dateFormat(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    /**
     * Finds NumberPicker's private mSelectionDivider by reflection and replaces it with a solid
     * drawable. If no field has that name, nothing changes. Errors are only printed, and the loop
     * stops after the first match.
     */
    private void setNumberPickerDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(
                            context.getResources().getColor(R.color.date_picker_line)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }


    /**
     * For each EditText child, it recolors both the selector-wheel paint and the EditText's text,
     * then redraws. The field is looked up on the runtime class, so it is found only on a plain
     * NumberPicker; a missing field is printed and skipped.
     */
    private void setNumberPickerTextColor(NumberPicker numberPicker) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass().
                            getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(context.getResources().
                            getColor(R.color.date_picker_text));
                    ((EditText) child).setTextColor(context.getResources().
                            getColor(R.color.date_picker_text));
                    numberPicker.invalidate();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Receives the two-digit month and day, the year as decimal text and the callback string given
     * to showDatePopupWindow.
     */
    public interface DatePickerListener {
        void onDateChange(String curMonth, String curDay, String curYear, String callback);
    }
}
