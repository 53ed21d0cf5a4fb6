package com.jalrivik.dctrail.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment pages pushed over the main screen, top last.
 */
public class FragmentStack {
    private static FragmentManager fragmentManager;
    private static final List<Fragment> stack = new ArrayList<>();

    public static void setFragmentManager(FragmentManager manager) {
        fragmentManager = manager;
        stack.clear();
    }

    public static void push(Fragment fragment, int containerId) {
        fragmentManager.beginTransaction().add(containerId, fragment).commitNowAllowingStateLoss();
        stack.add(fragment);
    }

    /**
     * Removes the n topmost fragments; false when there is nothing to pop.
     */
    public static boolean pop(int n) {
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < n && !stack.isEmpty(); i++) {
            Fragment top = stack.remove(stack.size() - 1);
            fragmentManager.beginTransaction().remove(top).commitNowAllowingStateLoss();
        }
        return true;
    }

    public static Fragment getCurrentFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public static void clear() {
        pop(stack.size());
    }
}
