package com.jalrivik.dctrail.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Gives the status bar a white background with dark icons.
 */
public class SystemBarTintManager {
    private final Window window;

    public SystemBarTintManager(Activity activity) {
        this.window = activity.getWindow();
    }

    /**
     * Dark status bar icons, readable on a light bar.
     */
    public void setStatusBarLightMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Paints the status bar white.
     */
    public void initStatusBarMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
        }
    }

    public void initStatusBar() {
        initStatusBarMode();
        setStatusBarLightMode();
    }
}
