/*
 * Checks a remote service for a newer build at most once an hour and, depending on the reply,
 * offers to download either a new APK or a zipped page bundle. checkUpdate sends the request on a
 * worker thread. A reply with code 200 and status 1 or 2 builds an alert whose button starts
 * downloadApp or downloadPage. The DownLoaderTask and ZipExtractorTask callbacks then finish the
 * flow by calling the stored CheckUpdateListener. The singleton keeps the most recently passed
 * Context, which must be an Activity for the UI-thread hops and the alert.
 */
package com.jalrivik.dctrail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.jalrivik.dctrail.view.component.PermissionAlert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager implements DownLoaderTask.DownloadListener , ZipExtractorTask.UnzipListener {
    private static final String TAG = "VersionManager";

    /**
     * Passed to DownLoaderTask and handed back in downloadComplete to choose between launching an
     * APK install and unzipping pages.
     */
    private static final int FLAG_DOWNLOAD_APP = 0;
    private static final int FLAG_DOWNLOAD_PAGE = 1;

    /**
     * Created lazily without synchronization; getInstance overwrites context on every call, so
     * later callbacks use the last caller's Context.
     */
    private static VersionManager versionManager = null;
    private Context context = null;
    /**
     * Held so that the asynchronous download and unzip callbacks can report the final result; each
     * checkUpdate call replaces it.
     */
    private CheckUpdateListener checkUpdateListener = null;

    public interface CheckUpdateListener {
        public void checkUpdateComplete(boolean isSuccess);
    }

    public static VersionManager getInstance(Context context) {
        if (versionManager == null) {
            versionManager = new VersionManager();
        }
        versionManager.context = context;
        return versionManager;
    }

    /**
     * Reports false at once when the check is skipped or the reply asks for no update. For status
     * 1 or 2 the result arrives later, from downloadComplete, downloadFailed or unzipComplete.
     * Several of the false reports are made on the worker thread rather than the UI thread.
     */
    public void checkUpdate(final CheckUpdateListener checkUpdateListener) {
        this.checkUpdateListener = checkUpdateListener;

        Date nowDate = new Date();
        long oldTime = DataStorage.getInstance().getLong(context, "check_version_time");
        // Integer division truncates, so 59 minutes since the stored check gives 0 and the check
        // is skipped, while 60 minutes gives 1.
        long diffHours = (nowDate.getTime() - oldTime) / (60 * 60 * 1000);

        // Check at most once per hour
        if (diffHours < 1) {
            checkUpdateListener.checkUpdateComplete(false);
            return;
        }

        Thread checkUpdateThread = new Thread() {
            public void run() {
                String ret = getLatestVersion();
                if (ret != null) {
                    try {
                        JSONObject object = new JSONObject(ret);
                        int result = object.getInt("code");
                        if (result == 200) {
                            // The timestamp is stored only for a code-200 reply, so a failed
                            // request or a parse error lets the next call retry immediately.
                            DataStorage.getInstance().putLong(context, "check_version_time", new Date().getTime());
                            if (object.getInt("status") == 0) {
                                checkUpdateListener.checkUpdateComplete(false);
                            } else if (object.getInt("status") == 1) {
                                // Status 1 leads to a full APK download and status 2 below leads
                                // to a page bundle download. Neither branch calls the listener
                                // here, because the result waits for the download.
                                final String url = object.getString("url");
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final PermissionAlert alert = new PermissionAlert(context);
                                        alert.setMessage("New version available.\nPlease update.");
                                        alert.setPositiveButton("Update", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                                downloadApp(url);
                                            }
                                        });
                                    }
                                });
                            } else if (object.getInt("status") == 2) {
                                final String url = object.getString("url");
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final PermissionAlert alert = new PermissionAlert(context);
                                        alert.setMessage("New version available.\nPlease update.");
                                        alert.setPositiveButton("Update", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                                downloadPage(url);
                                            }
                                        });
                                    }
                                });
                            } else {
                                checkUpdateListener.checkUpdateComplete(false);
                            }
                        } else {
                            checkUpdateListener.checkUpdateComplete(false);
                        }
                    } catch (JSONException e) {
                        // Also covers a reply that lacks "code", "status" or "url".
                        checkUpdateListener.checkUpdateComplete(false);
                        e.printStackTrace();
                    }
                } else {
                    checkUpdateListener.checkUpdateComplete(false);
                }
            }
        };
        checkUpdateThread.start();
    }

    /**
     * Prefers the page bundle's version file. Without one it derives a version from the app, so
     * versionCode 7 gives "7.0.0".
     */
    public String getLocalVersion() {
        String version = getPageVersion();
        if (version == null) {
            version = getAppVersion() + ".0.0";
        }
        return version;
    }

    public String  getAppVersion() {
        // Stays 1 if the package lookup fails.
        int versionCode = 1;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return String.valueOf(versionCode);
    }

    public String getPageVersion() {
        // This file arrives when a page bundle is unzipped into the files directory, as unzip
        // below does.
        File file = new File(context.getFilesDir() + "/page/version");
        if (!file.exists()) {
            return null;
        }
        String result;

        // The buffer is sized from the file length and filled by one read call. The bytes are
        // decoded as UTF-8 and returned unchanged, including any trailing newline.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream.read(buffer);
            result = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public String getLatestVersion() {
        String ret = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", getLocalVersion());
        try {
            HttpRequestor hrq = new HttpRequestor();
            // Any failure, including a timeout, is caught and leaves ret null, which checkUpdate
            // reports as no update.
            hrq.setConnectTimeout(3000);
            ret = hrq.doPost("https://updates.example/app_api/v1/app/get_version", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void downloadPage(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownLoaderTask task = new DownLoaderTask(url,
                        Constants.FILE_PATH_CACHE, context, FLAG_DOWNLOAD_PAGE);
                task.setListener(VersionManager.this);
                task.execute();
            }
        });
    }

    public void downloadApp(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownLoaderTask task = new DownLoaderTask(url,
                        Constants.FILE_PATH_CACHE, context, FLAG_DOWNLOAD_APP);
                task.setListener(VersionManager.this);
                task.execute();
            }
        });
    }

    @Override
    public void downloadComplete(int type, String fileName) {
        if (type == FLAG_DOWNLOAD_APP) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file is looked up under the same cache path the download was given. The
            // package-archive MIME type makes the system offer the installer.
            intent.setDataAndType(Uri.fromFile(new File(Constants.FILE_PATH_CACHE
                    + fileName)), "application/vnd.android.package-archive");
            context.startActivity(intent);
            // Success is reported once the installer is launched, not once installation finishes.
            checkUpdateListener.checkUpdateComplete(true);
        } else if (type == FLAG_DOWNLOAD_PAGE) {
            // For page bundles, success is reported only after extraction, through unzipComplete.
            unzip(fileName);
        }
    }

    @Override
    public void downloadFailed(int type) {
        checkUpdateListener.checkUpdateComplete(false);
    }

    public void unzip(String fileName) {
        // Extracts from the cache into the app's files directory, where getPageVersion later looks
        // for page/version.
        ZipExtractorTask task = new ZipExtractorTask(Constants.FILE_PATH_CACHE
                + fileName, context.getFilesDir() + "/", context);
        task.setListener(VersionManager.this);
        task.execute();
    }

    @Override
    public void unzipComplete() {
        checkUpdateListener.checkUpdateComplete(true);
    }

}
