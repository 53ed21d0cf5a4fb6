/*
 * Builds a toast centred on screen from a custom layout holding the message text; the caller must
 * call show() on the result.
 */
package com.jalrivik.dctrail.view.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrivik.dctrail.R;

public class MyToast {

    /**
     * Toast.LENGTH_LONG is kept, and any other value falls back to LENGTH_SHORT.
     */
    public static Toast makeText(Activity context, String msg, int len) {

        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, null);

        // The toast is tied to the application context, while the layout is inflated with the
        // activity's inflater.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(layout);
        toast.setDuration(len == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        TextView txtView = (TextView) layout.findViewById(R.id.toast_text);
        txtView.setText(msg);

        return toast;
    }
}
