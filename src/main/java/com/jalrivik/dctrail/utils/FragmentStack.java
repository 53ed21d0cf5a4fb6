package com.jalrivik.dctrail.utils;

import android.os.Handler;
import android.os.Looper;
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

    /**
     * Pushes on the main thread; a call from another thread (a page's bridge) is posted there,
     * behind the pops that thread has already posted.
     */
    public static void push(final Fragment fragment, final int containerId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    push(fragment, containerId);
                }
            });
            return;
        }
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
