/*
 * Static date helpers: parsing text against a pattern, and the current time.
 */
package com.jalrivik.dctrail.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date strToDate(String pattern, String text) {
        try {
            // A fresh formatter on each call shares no state between threads. Locale.US makes
            // month and day names parse in English whatever the device language.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date getServerDate() {
        return new Date();
    }
}
