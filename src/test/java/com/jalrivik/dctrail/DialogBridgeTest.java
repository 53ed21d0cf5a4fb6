/*
 * Calls the page bridge's dialog, toast and picker methods on a help page, presses the button of
 * the dialog or popup that appears, and checks the JavaScript callback URL the page loaded last.
 * The pickers are reached through popupView, and their answers show how each picker formats month,
 * day and year.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrivik.dctrail.view.page.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The bridge's dialogs and pickers, each answering the page's JS callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogBridgeTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own page.
     */
    private final Page page = basePage(new Intent().putExtra("url", "file:///android_asset/page/html/help.html"));

    @Test
    public void alertConfirmAndMessagesAnswerThePage() {
        call(page, "alert", "{'msg':'Saved','callBack':'onOk'}");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Saved", text(alert, R.id.alert_message));
        // OK closes the alert and calls the callback with no arguments.
        click(alert, R.id.alert_ok_btn);
        assertFalse(alert.isShowing());
        assertEquals("javascript:onOk();", last(page));

        // In the message, ### turns into a double quote and ## into an apostrophe, as the expected
        // text shows.
        call(page, "confirm", "{'msg':'Say ###hi### it##s','title':'Sure?','okTitle':'Yes','cancelTitle':'No','callBack':'onAnswer'}");
        Dialog titled = ShadowDialog.getLatestDialog();
        assertEquals("Sure? Say \"hi\" it's Yes", text(titled, R.id.alert_title) + " " + text(titled, R.id.alert_message) + " " + text(titled, R.id.alert_right_btn));
        // The right button carries okTitle and answers 1; the left button carries cancelTitle and
        // answers 0.
        click(titled, R.id.alert_right_btn);
        assertEquals("javascript:onAnswer(1);", last(page));

        // An empty title hides the title view entirely instead of showing blank text.
        call(page, "confirm", "{'msg':'Leave?','title':'','okTitle':'Yes','cancelTitle':'No','callBack':'onAnswer'}");
        Dialog untitled = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, untitled.findViewById(R.id.alert_title).getVisibility());
        assertEquals("No", text(untitled, R.id.alert_left_btn));
        click(untitled, R.id.alert_left_btn);
        assertEquals("javascript:onAnswer(0);", last(page));

        // showMessage shows a plain toast, with an empty callBack here.
        call(page, "showMessage", "{'msg':'Copied','callBack':''}");
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        sdk(page).toast("Welcome", Toast.LENGTH_LONG);
        Toast toast = ShadowToast.getLatestToast();
        // toast builds a custom view and puts the text in toast_text, keeping the duration it is
        // given.
        assertEquals("Welcome", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }

    @Test
    public void pickersAnswerThePage() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The year is sent as two digits, and done answers with the month and the two-digit year
        // as numbers.
        call(page, "showDateSelector", "{'month':'8','year':'" + (year + 2) % 100 + "','callBack':'onCard'}");
        popupView().findViewById(R.id.done_btn).performClick();
        assertEquals("javascript:onCard(8," + (year + 2) % 100 + ");", last(page));

        // The arguments are the selected date, a title, the earliest and latest dates, and the
        // callback. The month picker offers only the months from March to June, and its minimum
        // value is 3.
        sdk(page).showDatePicker("04/15/" + year, "Visit", "03/05/" + year, "06/20/" + year, "onVisit");
        NumberPicker month = (NumberPicker) popupView().findViewById(R.id.month_picker);
        assertArrayEquals(new String[] {"MAR", "APR", "MAY", "JUN"}, month.getDisplayedValues());
        assertEquals(3, month.getMinValue());
        popupView().findViewById(R.id.confirm_btn).performClick();
        assertEquals("javascript:onVisit('04/15/" + year + "');", last(page));

        // This overload takes JSON, and the answer pads month and day to two digits, so 7 and 4
        // become 07/04.
        sdk(page).showDateSelector("{\"year\":\"" + (year - 1) + "\",\"month\":\"7\",\"day\":\"4\",\"callBack\":\"onDay\"}");
        popupView().findViewById(R.id.confirm_btn).performClick();
        assertEquals("javascript:onDay('07/04/" + (year - 1) + "');", last(page));

        // The birthday answer puts month first, then day, then year, all as numbers.
        sdk(page).showBirthdaySelector("1990", "5", "12", "onBirthday");
        popupView().findViewById(R.id.done_btn).performClick();
        assertEquals("javascript:onBirthday(5,12,1990);", last(page));
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }
}
