package com.jalrivik.dctrail.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, oldest first.
 */
public class CacheActivity {
    private static final List<Activity> activityList = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /**
     * Finishes and forgets every activity.
     */
    public static void finishActivity() {
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }

    public static void finishSingleActivity(Activity activity) {
        if (activity != null) {
            activityList.remove(activity);
            activity.finish();
        }
    }

    /**
     * The top activity, or null.
     */
    public static Activity getCurrentActivity() {
        return activityList.isEmpty() ? null : activityList.get(activityList.size() - 1);
    }

    /**
     * Finishes every activity above the given index; 0 leaves the first one (MainActivity).
     */
    public static void finishActivityToIndex(int index) {
        while (activityList.size() > index + 1) {
            finishSingleActivity(getCurrentActivity());
        }
    }

    /**
     * -n closes the n topmost activities, 0 closes the top one.
     */
    public static void finishActivityByIndex(int index) {
        int count = index < 0 ? -index : 1;
        for (int i = 0; i < count && !activityList.isEmpty(); i++) {
            finishSingleActivity(getCurrentActivity());
        }
    }
}
