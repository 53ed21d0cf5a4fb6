/*
 * Static helpers that keep no state: the version code and name read from the app's own package
 * entry, a runtime permission check, a jump to this app's settings page, and a mapping from the
 * device locale to one of three language constants.
 */
package com.jalrivik.dctrail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.Locale;

public class AppUtil {

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A failed package lookup gives version code 0 here and an empty name below, rather than
        // an exception.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic package entry only, which holds both version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void jumpToAppDetailSettingIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Simplified Chinese, traditional Chinese (Taiwan, Hong Kong) or English for anything else.
     */
    public static int getSystemLanguageType(Context context) {
        // zh_TW and zh_HK give the traditional type, while zh_CN or a bare zh with no country give
        // the simplified one. Any other language, such as fr_FR, gives English.
        Locale locale = context.getResources().getConfiguration().locale;
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            if ("TW".equals(country) || "HK".equals(country)) {
                return Constants.LANGUAGE_TYPE_RTW;
            }
            return Constants.LANGUAGE_TYPE_RCH;
        }
        return Constants.LANGUAGE_TYPE_EN;
    }
}
