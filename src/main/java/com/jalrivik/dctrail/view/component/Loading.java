/*
 * Shows a spinning loading view by adding a new Loading instance to a given parent, and removes it
 * again later. The parent and the newest instance are kept in static fields, so hideLoading
 * removes only the most recently added view. Both calls cast the context to Activity and do their
 * view work through runOnUiThread.
 */
package com.jalrivik.dctrail.view.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrivik.dctrail.R;

public class Loading extends RelativeLayout {

    private static ViewGroup parent;

    private static Loading loading;

    public static void showLoading(final Context context, ViewGroup vg) {
        // The parent is stored at once, but the view is created and added later on the UI thread.
        parent = vg;

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loading = new Loading(context, null);
                parent.addView(loading);
            }
        });

    }

    public static void hideLoading(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The null check covers a hide that arrives before any show has run.
                if (parent != null && loading != null) {
                    parent.removeView(loading);
                }
            }
        });

    }

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loading, this, true);

        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_loading);
        // 设置匀速旋转
        rotation.setInterpolator(new LinearInterpolator());
        ImageView loadingImage = (ImageView) findViewById(R.id.loading_image);
        loadingImage.startAnimation(rotation);
    }
}
