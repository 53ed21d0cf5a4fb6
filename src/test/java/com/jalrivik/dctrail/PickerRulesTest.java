/*
 * Drives the date popups with a real host activity from basePage, reading their wheels' ranges and
 * the values they send back through listeners. DatePicker limits its month and day wheels to the
 * span between two dates of the current year. CardDateSelector keeps an expiry month from falling
 * before the current month. BirthdaySelector keeps days valid for their month and year and never
 * after today. The answer field holds whatever a listener sent last, and each check reads the
 * popup shown last.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.jalrivik.dctrail.utils.BirthdaySelector;
import com.jalrivik.dctrail.utils.CardDateSelector;
import com.jalrivik.dctrail.utils.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The rules of the date pickers behind the bridge's pickers: DatePicker's bounds, CardDateSelector's and
 * BirthdaySelector's caps.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerRulesTest {
    /**
     * Fields are rebuilt for each test, so each test gets a new host activity and a fresh now.
     */
    private final Activity activity = (Activity) basePage(new Intent().putExtra("url", "file:///android_asset/page/html/help.html")).getContext();
    private final Calendar now = Calendar.getInstance();
    private final int year = now.get(Calendar.YEAR);
    /**
     * Calendar months count from 0, so 1 is added to match the 1 to 12 the wheels use.
     */
    private final int month = now.get(Calendar.MONTH) + 1;
    private String answer;

    @Test
    public void datePickerBoundsLimitMonthsAndDays() {
        // With 20 May and 10 May, the month wheel holds only 5 and the days run 10 to 20.
        new DatePicker().showDatePopupWindow(activity, "", date(5, 20), date(5, 10), "cb");
        assertEquals("5-5 10-20", ranges());

        DatePicker picker = new DatePicker();
        // Opening on 20 June with 5 March as the other bound gives months 3 to 6, and June's days
        // stop at 20.
        picker.showDatePopupWindow(activity, "", date(6, 20), date(3, 5), "cb");
        assertEquals("3-6 1-20", ranges());
        picker.setDatePickerListener((m, d, y, cb) -> answer = m + "/" + d);
        popupView().findViewById(R.id.confirm_btn).performClick();
        // The answer is the opening month and day, with the month padded to two digits.
        assertEquals("the month and day the wheels open on", "06/20", answer);
        // Moved to March, the days start at 5 and run to March's 31; April lies strictly inside
        // the span and gets all 30 days.
        picker.setCurrentDate(date(3, 31));
        assertEquals("3-6 5-31", ranges());
        picker.setCurrentDate(date(4, 30));
        assertEquals("3-6 1-30", ranges());

        picker = new DatePicker();
        // A null second bound lifts both limits, so June shows all 30 days.
        picker.showDatePopupWindow(activity, "", date(6, 20), null, "cb");
        picker.setCurrentDate(date(6, 1));
        assertEquals("one bound is no limit", "1-12 1-30", ranges());
    }

    @Test
    public void cardDateSelectorYearRules() {
        // Years go to the selector as two digits; a date three years ahead is taken as it is.
        int yy = year % 100;
        assertEquals("8," + (year + 3), card("8", String.valueOf(yy + 3)));
        // February of the current year is raised to the current month whenever that month is
        // later.
        assertEquals("a month before now is raised in the current year", Math.max(2, month) + "," + year, card("2", String.valueOf(yy)));
        // Month 13 and a year eleven ahead are outside the wheels, so the defaults stay: January
        // of next year.
        assertEquals("month and year out of range keep the defaults", "1," + (year + 1), card("13", String.valueOf(yy + 11)));

        CardDateSelector selector = new CardDateSelector().showCardDateSelector(activity, (m, y, cb) -> answer = m + "," + y, "cb");
        // turn hands the wheel change to the selector itself, as the wheel's listener would.
        turn(selector, R.id.year, year);
        popupView().findViewById(R.id.done_btn).performClick();
        assertEquals("turning the year wheel to now raises the month", month + "," + year, answer);
        turn(selector, R.id.month, 1);
        popupView().findViewById(R.id.done_btn).performClick();
        assertEquals("no month before now in this year", month + "," + year, answer);
    }

    @Test
    public void birthdaySelectorKeepsRealPastDates() {
        BirthdaySelector selector = new BirthdaySelector().showBirthdaySelector(activity, (m, d, y, cb) -> answer = m + "/" + d + "/" + y, "cb");
        View view = popupView();
        // From 31 March 2000, turning to February clamps the day to 29 because 2000 is a leap
        // year; turning to 1900, which is not one, gives 28.
        selector.setDefaultValue("3", "31", "2000");
        turn(selector, R.id.bmonth, 2);
        assertEquals(29, ((NumberPicker) view.findViewById(R.id.bday)).getValue());
        turn(selector, R.id.byear, 1900);
        view.findViewById(R.id.done_btn).performClick();
        assertEquals("2/28/1900", answer);
        // In the current year the month wheel stops at the current month, while a year earlier it
        // allows all 12.
        turn(selector, R.id.byear, year);
        assertEquals(month, ((NumberPicker) view.findViewById(R.id.bmonth)).getMaxValue());
        turn(selector, R.id.byear, year - 1);
        assertEquals(12, ((NumberPicker) view.findViewById(R.id.bmonth)).getMaxValue());

        selector = new BirthdaySelector().showBirthdaySelector(activity, (m, d, y, cb) -> answer = m + "/" + d + "/" + y, "cb");
        // There is no 29 February in 1999, so the answer is the 28th.
        selector.setDefaultValue("2", "29", "1999");
        popupView().findViewById(R.id.done_btn).performClick();
        assertEquals("2/28/1999", answer);
        // A default later than today is cut back to today's date.
        selector.setDefaultValue("12", "31", String.valueOf(year));
        popupView().findViewById(R.id.done_btn).performClick();
        assertEquals("no day after today", month + "/" + now.get(Calendar.DAY_OF_MONTH) + "/" + year, answer);
    }

    /** The user turns a wheel of the popup shown last to value. */
    private static void turn(NumberPicker.OnValueChangeListener selector, int wheelId, int value) {
        NumberPicker wheel = (NumberPicker) popupView().findViewById(wheelId);
        int old = wheel.getValue();
        wheel.setValue(value);
        selector.onValueChange(wheel, old, value);
    }

    private Date date(int month, int day) {
        // The deprecated Date constructor takes years since 1900 and a 0-based month, so date(5,
        // 20) is 20 May of this year.
        return new Date(year - 1900, month - 1, day);
    }

    /** "min-max" of the shown date picker's month wheel, then of its day wheel. */
    private static String ranges() {
        View view = popupView();
        NumberPicker months = (NumberPicker) view.findViewById(R.id.month_picker);
        NumberPicker days = (NumberPicker) view.findViewById(R.id.day_picker);
        return months.getMinValue() + "-" + months.getMaxValue() + " " + days.getMinValue() + "-" + days.getMaxValue();
    }

    /**
     * Sets the defaults, presses Done and returns what the listener got, as "month,year".
     */
    private String card(String defMonth, String defYear) {
        new CardDateSelector().showCardDateSelector(activity, (m, y, cb) -> answer = m + "," + y, "cb").setDefaultValue(defMonth, defYear);
        popupView().findViewById(R.id.done_btn).performClick();
        return answer;
    }
}
