/*
 * Applies light status-bar mode and provides a runtime-permission flow for two request codes,
 * camera and location. checkPermission stores the alert message and returns true at once if the
 * permission is held. Otherwise it shows an alert or starts the system request and returns false.
 * onRequestPermissionsResult sends a grant to onPermissionGranted and a denial to the same alert.
 * The alert's OK button opens the app's settings screen and finishes the activity.
 */
package com.jalrivik.dctrail.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.utils.AppUtil;
import com.jalrivik.dctrail.utils.CommonUtil;
import com.jalrivik.dctrail.utils.GpsManager;
import com.jalrivik.dctrail.utils.SystemBarTintManager;
import com.jalrivik.dctrail.view.component.PermissionAlert;

public class BaseActivity extends AppCompatActivity {
    private static final int PERMISSIONS_CAMERA = 2201;
    private static final int PERMISSIONS_LOCATION = 2202;
    /**
     * Saved by checkPermission so the asynchronous result callback can reuse it. Each new check
     * overwrites it.
     */
    private String currentPermissionMsg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarLightMode();
        tintManager.initStatusBarMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_CAMERA) {
            // Only the first result is read, since checkPermission asks for one permission at a
            // time. An empty array, as on a cancelled request, counts as a denial.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(PERMISSIONS_CAMERA);
            } else {
                showPermissionAlert(currentPermissionMsg);
            }
        } else if (requestCode == PERMISSIONS_LOCATION) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(PERMISSIONS_LOCATION);
            } else {
                showPermissionAlert(currentPermissionMsg);
            }
        }
    }

    protected boolean checkPermission(String permission, int requestCode, String msg) {
        currentPermissionMsg = msg;
        // Below Android M there is no runtime request dialog, so a missing permission goes
        // straight to the alert.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (AppUtil.checkPermission(this, permission)) {
                return true;
            } else {
                showPermissionAlert(currentPermissionMsg);
                return false;
            }
        } else {
            int check = ContextCompat.checkSelfPermission(this, permission);
            if (check == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionAlert(currentPermissionMsg);
                return false;
            } else {
                // false is returned although the request has started. The outcome arrives later in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
                return false;
            }
        }
    }

    /**
     * Overridable by subclasses. A location grant starts a location lookup through GpsManager; a
     * camera grant does nothing here.
     */
    protected void onPermissionGranted(int requestCode) {
        if (requestCode == PERMISSIONS_CAMERA) {
        } else if (requestCode == PERMISSIONS_LOCATION) {
            GpsManager.getInstance().getLocationInfo(this);
        }
    }

    protected void onPermissionDenied() {
        // Sends the user to the system settings page for this app, then closes this activity.
        AppUtil.jumpToAppDetailSettingIntent(this);
        finish();
    }

    protected void showPermissionAlert(String msg) {
        // Avoids building an alert for a window that is being torn down.
        if (isFinishing()) {
            return;
        }

        final PermissionAlert alertView = new PermissionAlert(this);

        alertView.setMessage(msg);

        // The only button offered. Its click dismisses the alert and then runs the denial path.
        alertView.setPositiveButton(this.getResources().getString(R.string.OK),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertView.dismiss();
                        onPermissionDenied();
                    }
                });
    }

    /**
     * CommonUtil maps each index to an animation resource for the transition.
     */
    protected void animation(int animIn, int animOut) {
        this.overridePendingTransition(CommonUtil.getInstance().getAnimation(animIn), CommonUtil.getInstance().getAnimation(animOut));
    }
}
