/*
 * Maps the default locale to one of these codes by the prefix of its lowercased language, falling
 * back to ENGLISH; getDefaultCode never returns OTHER.
 */
package com.jalrivik.dctrail.language;

import java.util.Locale;

public class LanguageUtil
{
    public static final int ENGLISH = 1;
    public static final int CHINESE = 2;
    public static final int FRENCH = 3;
    public static final int SPANISH = 4;
    public static final int OTHER = 5;

    public static int getDefaultCode()
    {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        language = language.toLowerCase();
        boolean isChinese = language.startsWith("zh");
        // English is the fallback, so a language such as "de" yields 1, while "zh" matches first
        // and yields 2.
        int code = ENGLISH;
        if(isChinese)
        {
            code = CHINESE;
        }
        else if(language.startsWith("en"))
        {
            code = ENGLISH;
        }
        else if(language.startsWith("es"))
        {
            code = SPANISH;
        }
        else if(language.startsWith("fr"))
        {
            code = FRENCH;
        }
        return code;
    }
}
