/*
 * Startup screen that decides whether the bundled "page" assets must be copied to storage before
 * MainActivity opens. If the stored assets code is at least the current version code and the last
 * copy succeeded, it moves straight on. Otherwise it starts the copy, records the version and
 * marks the guide to be shown. The copy callback stores the success flag and continues only on
 * success.
 */
package com.jalrivik.dctrail.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.utils.AppUtil;
import com.jalrivik.dctrail.utils.CacheActivity;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.CopyAssetsFiles;
import com.jalrivik.dctrail.utils.DataStorage;

public class LauncherActivity extends BaseActivity implements CopyAssetsFiles.CopyListener {
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mContext = this;

        CacheActivity.addActivity(this);

        int assets_code = DataStorage.getInstance().getInt(this, Constants.ASSETS_CODE);
        // Example: version 5 with stored code 5 and the flag set skips the copy. After an upgrade
        // to 6, 6 <= 5 fails and the copy runs again.
        if (AppUtil.getVersionCode(this) <= assets_code && DataStorage.getInstance().getBoolean(this, Constants.COPY_COMPLETE_FLAG)) {
            DataStorage.getInstance().putBoolean(this, Constants.SHOW_GUIDE, false);
            gotoMainActivity();
        } else {
            CopyAssetsFiles copyFile = new CopyAssetsFiles(this);
            copyFile.copyAllAssetsFilesToStorage(this, "page");
            // Recorded before copyComplete runs. If the copy then fails, the false flag still
            // forces a new copy on the next launch.
            DataStorage.getInstance().putInt(this, Constants.ASSETS_CODE, AppUtil.getVersionCode(this));
            DataStorage.getInstance().putBoolean(this, Constants.SHOW_GUIDE, true);
        }
    }

    private void gotoMainActivity() {
        // A failed copy leaves the user on the launcher.
        if (DataStorage.getInstance().getBoolean(this, Constants.COPY_COMPLETE_FLAG)) {
            Intent intent = new Intent(mContext, MainActivity.class);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void copyComplete(boolean isSuccess) {
        DataStorage.getInstance().putBoolean(this, Constants.COPY_COMPLETE_FLAG, isSuccess);
        gotoMainActivity();
    }
}
