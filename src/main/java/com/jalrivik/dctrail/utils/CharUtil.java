package com.jalrivik.dctrail.utils;

public class CharUtil {

    /**
     * Turns the escaped characters of a notice text back into characters.
     */
    public static String returnChars(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("\\n", "\n")
                .replace("&amp;", "&");
    }
}
