/*
 * Bridges a WebView page's JavaScript to native Android features. The page calls method with a
 * JSON envelope of "method" and "data", and a switch routes it to a handler that parses its own
 * data string. Handlers that answer build a "javascript:" URL naming the callBack function the
 * page supplied and load it into page on the UI thread. Audio and language-download controllers
 * push events back the same way, through fixed Global.* functions, once registerListeners has
 * added this object under a key. Navigation goes through Intents to ABaseActivity, through
 * CacheActivity, or through the static viewInterface, while login fields, language choice and
 * download sizes persist in DataStorage.
 */
package com.jalrivik.dctrail.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.language.LanguageDownloadController;
import com.jalrivik.dctrail.language.LanguageUtil;
import com.jalrivik.dctrail.model.Media;
import com.jalrivik.dctrail.player.AudioPlayerController;
import com.jalrivik.dctrail.view.component.MyToast;
import com.jalrivik.dctrail.view.component.PermissionAlert;
import com.jalrivik.dctrail.view.component.TitleBar;
import com.jalrivik.dctrail.view.page.Page;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SDKJsInterface implements CardDateSelector.CardDateSelectorListener, BirthdaySelector.BirthdaySelectorListener, DatePicker.DatePickerListener, AudioPlayerController.AudioPlayerControllerListener, LanguageDownloadController.DownloadListener {
    /**
     * Every reply and event is loaded into this view, so answers reach only the page that owns
     * this bridge.
     */
    private Page page;

    /**
     * Static, so a value set from one screen is seen by every instance; openView, openMainPage,
     * openLanguageSettingPage and openTicketPage skip their call when it is null.
     */
    static ViewInterface viewInterface = null;

    public static void setViewInterface(ViewInterface viewInterface) {
        SDKJsInterface.viewInterface = viewInterface;
    }

    /**
     * Cast to Activity wherever a handler needs runOnUiThread or a popup, so those handlers
     * require an Activity here.
     */
    private Context context;

    /**
     * Listeners are not added here: registerListeners must be called with a key before audio and
     * download events reach the page.
     */
    public SDKJsInterface(Context context, Page page) {
        this.context = context;
        this.page = page;
    }

    /**
     * The one entry point for most page calls. jsonString carries a "method" name and a "data"
     * string that most handlers parse again as JSON. An unknown name falls to default and does
     * nothing. For example, {"method":"log","data":"{\"msg\":\"hi\"}"} reaches log, which writes
     * hi.
     */
    @JavascriptInterface
    public void method(String jsonString) {
        JSONObject obj = JSON.parseObject(jsonString);
        String method = obj.getString("method");
        String data = obj.getString("data");
        // Login payloads carry tokens and are not written to the log
        LogUtil.i(Constants.LOG_INFO_TAG, "saveUserInfo".equals(method) ? method : jsonString);

        // A missing "method" key leaves method null, and switching on a null String throws
        // NullPointerException.
        switch (method) {
            case "playAudio":
                playAudio(data);
                break;
            case "openPage":
                openPage(data);
                break;
            case "openView":
                openView(data);
                break;
            case "openMainPage":
                openMainPage();
                break;
            case "openLanguageSettingPage":
                openLanguageSettingPage();
                break;
            case "getDefaultLanguage":
                getDefaultLanguage(data);
                break;
            case "setDefaultLanguage":
                setDefaultLanguage(data);
                break;
            case "checkStoragePermission":
                checkStoragePermission(data);
                break;
            case "showPermissionAlert":
                showPermissionAlert();
                break;
            case "startDownLoadLanguageZip":
                startDownLoadLanguageZip(data);
                break;
            case "stopDownLoadLanguageZip":
                stopDownLoadLanguageZip(data);
                break;
            case "isLanguageZipExit":
                isLanguageZipExit(data);
                break;
            case "deleteLanguageZip":
                deleteLanguageZip(data);
                break;
            case "isMobileConnected":
                isMobileConnected(data);
                break;
            case "back":
                back(data);
                break;
            case "viewBack":
                viewBack(data);
                break;
            case "mailTo":
                mailTo(data);
                break;
            case "saveUserInfo":
                saveUserInfo(data);
                break;
            case "logout":
                logout();
                break;
            case "log":
                log(data);
                break;
            case "alert":
                alert(data);
                break;
            case "showMessage":
                showMessage(data);
                break;
            case "confirm":
                confirm(data);
                break;
            case "checkMovieWifi":
                checkMovieWifi(data);
                break;
            case "openVerificationPage":
                openVerificationPage();
                break;
            case "closeVerificationPage":
                closeVerificationPage();
                break;
            case "openAdInfoPage":
                openAdInfoPage();
                break;
            case "closeAdInfoPage":
                closeAdInfoPage();
                break;
            // "direction" and "getDirections" are two names for the same handler.
            case "direction":
                direction(data);
                break;
            case "getDirections":
                direction(data);
                break;
            case "locationError":
                locationError();
                break;
            case "openURI":
                openURI(data);
                break;

            // This name routes to the month/year card picker, not to the public showDateSelector
            // method further down.
            case "showDateSelector":
                showCardDateSelector(data);
                break;
            case "openTicketPage":
                openTicketPage();
                break;
            case "checkLocationService":
                checkLocationService(data);
                break;
            case "getStationMapShot":
                getStationMapShot(data);
                break;
            case "isInWashington":
                isInWashington(data);
                break;
            default:
                break;
        }
    }

    /**
     * Replies with the last known location as two numeric arguments, for example cb(38.9,-77.0).
     * When MyLocationManager has no location it sends cb(0,0).
     */
    @JavascriptInterface
    public void checkLocationService(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");

        Location location = MyLocationManager.getManager(this.context).getMyLocation();

        String locationStr;
        if (location != null) {
            locationStr = location.getLatitude() + "," + location.getLongitude();
        } else {
            locationStr = "0,0";
        }
        final String ret = locationStr;
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + ret + ");");
            }
        });

    }

    /**
     * Unwinds through CacheActivity to index 0 first; when viewInterface is null, only that
     * unwinding happens.
     */
    @JavascriptInterface
    public void openTicketPage() {
        CacheActivity.finishActivityToIndex(0);
        if (viewInterface != null) {
            viewInterface.openTicketPage();
        }
    }

    /**
     * Month and year arrive as strings and are passed to setDefaultValue in month, year order. The
     * choice returns through onCardDateChange using this callBack name.
     */
    @JavascriptInterface
    public void showCardDateSelector(String data) {
        JSONObject obj = JSON.parseObject(data);
        String year = obj.getString("year");
        String month = obj.getString("month");
        String callBack = obj.getString("callBack");

        CardDateSelector dateSelector = new CardDateSelector();
        dateSelector.showCardDateSelector((Activity) context, this, callBack).setDefaultValue(month, year);
    }

    /**
     * Ignores data and only reloads the page's current URL on the UI thread.
     */
    @JavascriptInterface
    public void checkMovieWifi(String data) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.reloadCurUrl();
            }
        });
    }

    /**
     * Opens a page in a new ABaseActivity. A url starting with "http" is used as is, and any other
     * is appended to Constants.PAGE_ROOT, so "home.html" becomes PAGE_ROOT + "home.html". Missing
     * int fields read as 0 through getIntValue.
     */
    @JavascriptInterface
    public void openPage(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String url = obj.getString("url");
        final String title = obj.getString("title");
        final int titleBarType = obj.getIntValue("titleBarType");
        final int leftBtnType = obj.getIntValue("leftBtnType");
        final int rightBtnType = obj.getIntValue("rightBtnType");
        int lightBar = obj.getIntValue("lightBar");
        int noAnimation = obj.getIntValue("noAnimation");
        final String param = obj.getString("params");

        Intent intent = new Intent(context, ABaseActivity.class);
        if (url.startsWith("http")) {
            intent.putExtra("url", url);
        } else {
            intent.putExtra("url", Constants.PAGE_ROOT + url);
        }
        intent.putExtra("title", title);
        intent.putExtra("titleBarType", titleBarType);
        intent.putExtra("leftBtnType", leftBtnType);
        intent.putExtra("rightBtnType", rightBtnType);
        intent.putExtra("param", param);
        intent.putExtra("lightBar", lightBar);

        // noAnimation 1 picks enter animation index 0, and any other value picks index 3; the exit
        // index is 2 either way.
        if (noAnimation == 1) {
            intent.putExtra("animInIndex", 0);
            intent.putExtra("animOutIndex", 2);
        } else {
            intent.putExtra("animInIndex", 3);
            intent.putExtra("animOutIndex", 2);
        }

        context.startActivity(intent);
    }

    /**
     * A code of 0, which is also what a missing code reads as, is stored as LanguageUtil.ENGLISH,
     * so 0 is never saved; getDefaultLanguage treats a stored 0 as unset.
     */
    private void setDefaultLanguage(String data) {
        JSONObject obj = JSON.parseObject(data);
        int code = obj.getIntValue("code");
        if (code == 0) {
            code = LanguageUtil.ENGLISH;
        }
        DataStorage.getInstance().putInt(context, "default_language", code);
    }

    /**
     * A stored 0 means unset, so the device default from LanguageUtil.getDefaultCode is saved and
     * then returned. The reply passes the code as a number and the language map as single-quoted
     * JSON text, for example cb(1, '{...}').
     */
    private void getDefaultLanguage(String data) {
        int code = DataStorage.getInstance().getInt(context, "default_language");
        if (code == 0) {
            code = LanguageUtil.getDefaultCode();
            DataStorage.getInstance().putInt(context, "default_language", code);
        }
        final int finalCode = code;
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");
        final JSONObject languageMap = DataStorage.getInstance().getLanguageMap(context);

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + finalCode + ", '" + languageMap.toString() + "');");
            }
        });

    }


    /**
     * Forwards the raw data string to viewInterface without parsing it.
     */
    private void openView(String data) {
        if (viewInterface != null) {
            viewInterface.openView(data);
        }
    }

    private void openMainPage() {
        if (viewInterface != null) {
            viewInterface.openMainPage();
        }
    }

    private void openLanguageSettingPage() {
        if (viewInterface != null) {
            viewInterface.openLanguageSettingPage();
        }

    }

    /**
     * Cancels any download for the code, deletes STORAGE_PATH/media/<code>, then records "0" in
     * the language's stored data, the same slot that stopDownLoadLanguageZip fills with a partial
     * size.
     */
    private void deleteLanguageZip(String data) {
        JSONObject obj = JSON.parseObject(data);
        int code = obj.getIntValue("code");

        LanguageDownloadController.getInstance().deleteDownload(code);
        FileTools.delFile(Constants.STORAGE_PATH + "media/" + code);
        DataStorage.getInstance().updateLanguageDataByCode(context, code, "0");
    }

    /**
     * Reports 1 only when STORAGE_PATH/media/<code> exists and is not empty, so an empty folder
     * counts as absent. The reply echoes the code first, for example cb(3,1).
     */
    private void isLanguageZipExit(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");
        final int code = obj.getIntValue("code");

        final int ret;
        boolean isExist = FileTools.isFileExist(Constants.STORAGE_PATH + "media/" + code);
        if (isExist) {
            isExist = !FileTools.isFolderEmpty(Constants.STORAGE_PATH + "media/" + code);
        }
        if (isExist) {
            ret = 1;
        } else {
            ret = 0;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + code + "," + ret + ");");
            }
        });
    }

    /**
     * Only reports whether WRITE_EXTERNAL_STORAGE is granted, as cb(1) or cb(0), and never
     * requests it; showPermissionAlert offers the route to Settings.
     */
    private void checkStoragePermission(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");

        if (AppUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.loadUrl("javascript:" + jsCallBack + "(1);");
                }
            });
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.loadUrl("javascript:" + jsCallBack + "(0);");
                }
            });
        }
    }

    /**
     * The Settings button opens this app's details screen in system settings through a "package:"
     * URI, where the user can grant storage.
     */
    private void showPermissionAlert() {
        final PermissionAlert alertView = new PermissionAlert(context);
        alertView.setTitle("SD Card is unavailable");
        alertView.setMessage("To use offline language package, you must turn on Storage Permission in Setting.");

        alertView.setLeftButton(context.getResources().getString(R.string.Cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertView.dismiss();
            }
        });

        alertView.setRightButton(context.getResources().getString(R.string.Settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertView.dismiss();

                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                context.startActivity(i);
            }
        });
    }

    /**
     * Progress comes back only through the onDownload* callbacks, and those reach the page only if
     * registerListeners has added this object.
     */
    private void startDownLoadLanguageZip(String data) {
        JSONObject obj = JSON.parseObject(data);
        int code = obj.getIntValue("code");

        LanguageDownloadController.getInstance().startDownload(code);
    }

    /**
     * After stopping, stores the page-supplied downloadingSize as the language's data, so the
     * partial size persists for that code.
     */
    private void stopDownLoadLanguageZip(String data) {
        JSONObject obj = JSON.parseObject(data);
        int code = obj.getIntValue("code");
        String downloadingSize = obj.getString("downloadingSize");

        LanguageDownloadController.getInstance().stopDownload(code);

        DataStorage.getInstance().updateLanguageDataByCode(context, code, downloadingSize);
    }

    /**
     * Download events call fixed Global.* functions with the language code instead of a
     * page-supplied callback.
     */
    @Override
    public void onDownloadStart(final int code) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onDownloadStart(" + code + ");");
            }
        });
    }

    @Override
    public void onDownloadStop(final int code) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onDownloadStop(" + code + ");");
            }
        });
    }

    /**
     * Passes code and progress as two numbers, for example Global.onDownloadUpdate(3, 45).
     */
    @Override
    public void onDownloadUpdate(final int code, final int progress) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onDownloadUpdate(" + code + ", " + progress + ");");
            }
        });
    }

    /**
     * Calls Global.onDownloadFail, without the "ed" in the method's name.
     */
    @Override
    public void onDownloadFailed(final int code) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onDownloadFail(" + code + ");");
            }
        });
    }

    @Override
    public void onDownloadSuccess(final int code) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onDownloadSuccess(" + code + ");");
            }
        });
    }

    /**
     * Works as a toggle. Any playing audio is remembered and stopped first. For example, with
     * (5,2,1) playing, a request for (5,2,1) only stops it, while (6,2,1) stops it and then plays
     * 6. With nothing playing, the request always plays.
     */
    private void playAudio(String data) {

        JSONObject obj = JSON.parseObject(data);
        final int mediaId = obj.getIntValue("mediaId");
        final int attractionId = obj.getIntValue("attractionId");
        final int guideId = obj.getIntValue("guideId");

        Media media = null;
        if (AudioPlayerController.getInstance().isPlaying()) {
            media = AudioPlayerController.getInstance().getPlayingAudio();
            AudioPlayerController.getInstance().stop();
        }

        // Tapping the audio that was playing only stops it
        if (media != null && media.getId() == mediaId && media.getAttractionId() == attractionId && media.getGuideId() == guideId) {
            return;
        }
        AudioPlayerController.getInstance().play(mediaId, attractionId, guideId);
    }

    /**
     * The same key registers this object with both controllers; unregisterListeners removes both
     * by that key, so both calls need the same key.
     */
    public void registerListeners(String key) {
        AudioPlayerController.getInstance().addListener(key, this);
        LanguageDownloadController.getInstance().addListener(key, this);
    }

    public void unregisterListeners(String key) {
        AudioPlayerController.getInstance().removeListener(key);
        LanguageDownloadController.getInstance().removeListener(key);
    }


    /**
     * Each audio event serializes the Media with fastjson into a JavaScript object literal for the
     * matching Global.onAudio* function.
     */
    @Override
    public void onStart(final Media media) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onAudioStart(" + JSON.toJSONString(media) + ");");
            }
        });
    }

    @Override
    public void onPlay(final Media media) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onAudioPlay(" + JSON.toJSONString(media) + ");");
            }
        });
    }

    @Override
    public void onStop(final Media media) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onAudioStop(" + JSON.toJSONString(media) + ");");
            }
        });
    }

    @Override
    public void onError(final Media media) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onAudioError(" + JSON.toJSONString(media) + ");");
            }
        });
    }

    @Override
    public void onEnd(final Media media) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onAudioEnd(" + JSON.toJSONString(media) + ");");
            }
        });
    }

    /**
     * Appends percent as a second argument, for example Global.onAudioUpdate({...},40).
     */
    @Override
    public void onUpdate(final Media media, final int percent) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:Global.onAudioUpdate(" + JSON.toJSONString(media) + "," + percent + ");");
            }
        });
    }

    /**
     * Re-initialises the shared NetworkUtil with this context before each query, then replies
     * cb(1) for a mobile connection or cb(0) otherwise.
     */
    private void isMobileConnected(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");
        NetworkUtil networkUtil = NetworkUtil.getInstance();
        networkUtil.initNetworkUtil(context);

        if (networkUtil.isMobileConnected()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.loadUrl("javascript:" + jsCallBack + "(1);");
                }
            });
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.loadUrl("javascript:" + jsCallBack + "(0);");
                }
            });
        }
    }

    /**
     * A missing index reads as 0 through getIntValue before it is passed to
     * CacheActivity.finishActivityByIndex.
     */
    @JavascriptInterface
    public void back(String data) {
        JSONObject obj = JSON.parseObject(data);
        int index = obj.getIntValue("index");
        CacheActivity.finishActivityByIndex(index);
    }

    /**
     * Sends the index to viewInterface.back instead of finishing activities. It has no
     * JavascriptInterface annotation, so the page reaches it only through method.
     */
    public void viewBack(String data) {
        JSONObject obj = JSON.parseObject(data);
        int index = obj.getIntValue("index");
        viewInterface.back(index);
    }

    /**
     * ACTION_SENDTO with a "mailto:" URI asks for an email app; title becomes the subject and text
     * the body.
     */
    public void mailTo(String data) {
        JSONObject obj = JSON.parseObject(data);
        String email = obj.getString("email");
        String title = obj.getString("title");
        String text = obj.getString("text");

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /**
     * Being private, this is reached only through method's "saveUserInfo" case. isLogin is read
     * through getInteger and unboxed before any put, so a missing isLogin throws before any field
     * is stored.
     */
    @JavascriptInterface
    private void saveUserInfo(String data) {
        JSONObject obj = JSON.parseObject(data);
        String accessToken = obj.getString("accessToken");
        String username = obj.getString("username");
        String autoLoginCode = obj.getString("autoLoginCode");
        String loginId = obj.getString("loginId");
        int isLogin = obj.getInteger("isLogin");

        DataStorage.getInstance().putString(context, "accessToken", accessToken);
        DataStorage.getInstance().putString(context, "username", username);
        DataStorage.getInstance().putString(context, "autoLoginCode", autoLoginCode);
        DataStorage.getInstance().putString(context, "loginId", loginId);
        DataStorage.getInstance().putInt(context, "isLogin", isLogin);
    }

    /**
     * Removes the same five keys that saveUserInfo writes.
     */
    @JavascriptInterface
    private void logout() {
        DataStorage.getInstance().remove(context, "accessToken");
        DataStorage.getInstance().remove(context, "loginId");
        DataStorage.getInstance().remove(context, "username");
        DataStorage.getInstance().remove(context, "autoLoginCode");
        DataStorage.getInstance().remove(context, "isLogin");
    }


    /**
     * Called directly from JavaScript. Dates use MM/dd/yyyy, and a null or empty min or max means
     * no bound. showDatePopupWindow takes max before min, and the choice returns through
     * onDateChange.
     */
    @JavascriptInterface
    public void showDatePicker(String date, String title, String minDate, String maxDate, final String jsCallBack) {

        Date cd = DateUtil.strToDate("MM/dd/yyyy", date);
        Date minD = null;
        if (minDate != null && !minDate.equals("")) {
            minD = DateUtil.strToDate("MM/dd/yyyy", minDate);
        }
        Date maxD = null;
        if (maxDate != null && !maxDate.equals("")) {
            maxD = DateUtil.strToDate("MM/dd/yyyy", maxDate);
        }
        DatePicker datePicker = new DatePicker();
        datePicker.showDatePopupWindow((Activity) context, title, maxD, minD, jsCallBack);
        datePicker.setCurrentDate(cd);
        datePicker.setDatePickerListener(this);
    }

    /**
     * Joins the separate fields as month/day/year for MM/dd/yyyy parsing, with a fixed "Select
     * Time" title and no bounds. method's "showDateSelector" case does not reach this method.
     */
    @JavascriptInterface
    public void showDateSelector(String data) {
        JSONObject obj = JSON.parseObject(data);
        String year = obj.getString("year");
        String month = obj.getString("month");
        String day = obj.getString("day");
        String jsCallBack = obj.getString("callBack");

        Date cd = DateUtil.strToDate("MM/dd/yyyy", month + "/" + day + "/" + year);

        DatePicker datePicker = new DatePicker();
        datePicker.showDatePopupWindow((Activity) context, "Select Time", null, null, jsCallBack);
        datePicker.setCurrentDate(cd);
        datePicker.setDatePickerListener(this);
    }

    /**
     * Replies with one quoted string, for example cb('M/D/Y').
     */
    @Override
    public void onDateChange(final String month, final String day, final String year, final String jsCallBack) {
        LogUtil.i(Constants.LOG_INFO_TAG, month + "/" + day + "/" + year);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "('" + month + "/" + day + "/" + year + "');");
            }
        });
    }


    /**
     * The year is cut to its last two digits with % 100, so a year ending in 27 is sent as 27.
     */
    @Override
    public void onCardDateChange(final int month, final int year, final String jsCallBack) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + month + "," + year % 100 + ");");
            }
        });
    }

    /**
     * Arguments come in year, month, day order, but setDefaultValue takes month, day, year. The
     * choice returns through onBirthdayChange as three numbers.
     */
    @JavascriptInterface
    public void showBirthdaySelector(String year, String month, String day, final String jsCallBack) {
        BirthdaySelector birthdaySelector = new BirthdaySelector();
        birthdaySelector.showBirthdaySelector((Activity) context, this, jsCallBack).setDefaultValue(month, day, year);
    }

    @Override
    public void onBirthdayChange(final int month, final int day, final int year, final String jsCallBack) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + month + "," + day + "," + year + ");");
            }
        });
    }

    /**
     * Writes only msg; method has already logged the whole envelope.
     */
    @JavascriptInterface
    public void log(String data) {
        JSONObject obj = JSON.parseObject(data);
        String msg = obj.getString("msg");
        LogUtil.i(Constants.LOG_INFO_TAG, msg);
    }

    @JavascriptInterface
    public void showSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(page, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uses the page's window token, and HIDE_NOT_ALWAYS leaves a keyboard that the user opened
     * explicitly.
     */
    @JavascriptInterface
    public void hideSoftInput() {
        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(this.page.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @JavascriptInterface
    public void toast(String message, int duration) {
        MyToast.makeText((Activity) context, message, duration).show();
    }

    /**
     * Shows a single OK button, which calls the callback with no arguments only when callBack is
     * non-empty.
     */
    @JavascriptInterface
    public void alert(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");
        String msg = obj.getString("msg");

        final PermissionAlert alert = new PermissionAlert(context);
        alert.setMessage(null, msg);

        alert.setPositiveButton("OK", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alert.dismiss();

                if (!TextUtils.isEmpty(jsCallBack)) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            page.loadUrl("javascript:" + jsCallBack + "();");
                        }
                    });
                }
            }
        });
    }

    @JavascriptInterface
    public void showMessage(String data) {
        JSONObject obj = JSON.parseObject(data);
        String msg = obj.getString("msg");
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * OK replies cb(1) and cancel replies cb(0), and an empty callBack sends nothing. The two
     * branches differ only in whether setTitle is called.
     */
    @JavascriptInterface
    private void confirm(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");
        String msg = obj.getString("msg");
        String title = obj.getString("title");
        String okTitle = obj.getString("okTitle");
        String cancelTitle = obj.getString("cancelTitle");

        // "###" and "##" stand for double and single quotes
        title = title.replaceAll("###", "\"");
        // "###" must be replaced before "##": a###b becomes a"b, but in the other order it would
        // become a'#b.
        title = title.replaceAll("##", "'");
        msg = msg.replaceAll("###", "\"");
        msg = msg.replaceAll("##", "'");

        if (TextUtils.isEmpty(title)) {
            final PermissionAlert alert = new PermissionAlert(context);
            alert.setMessage(msg);

            alert.setRightButton(okTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    if (!TextUtils.isEmpty(jsCallBack)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.loadUrl("javascript:" + jsCallBack + "(1);");
                            }
                        });
                    }
                }
            });

            alert.setLeftButton(cancelTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    if (!TextUtils.isEmpty(jsCallBack)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.loadUrl("javascript:" + jsCallBack + "(0);");
                            }
                        });
                    }
                }
            });
        } else {
            final PermissionAlert alert = new PermissionAlert(context);
            alert.setTitle(title);
            alert.setMessage(msg);

            alert.setRightButton(okTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    if (!TextUtils.isEmpty(jsCallBack)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.loadUrl("javascript:" + jsCallBack + "(1);");
                            }
                        });
                    }
                }
            });

            alert.setLeftButton(cancelTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();

                    if (!TextUtils.isEmpty(jsCallBack)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.loadUrl("javascript:" + jsCallBack + "(0);");
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer with "tel:" plus the number, so the user places the
     * call.
     */
    @JavascriptInterface
    public void call(String phone) {
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:" + phone));
        context.startActivity(i);
    }

    /**
     * Reads the lat and lng strings saved in DataStorage rather than a live fix, and sends them as
     * single-quoted JSON text, for example cb('{"lat":"38.9","lng":"-77.0"}'). page.post also runs
     * the load on the UI thread.
     */
    @JavascriptInterface
    public void getLatLng(String callback) {
        final String jsCallBack = callback;
        final String ret = "{\"lat\":\"" + DataStorage.getInstance().getString(context, "lat") + "\",\"lng\":\"" + DataStorage.getInstance().getString(context, "lng") + "\"" + "}";
        page.post(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "('" + ret + "');");
            }
        });
    }

    /**
     * Opens a bundled asset page with a back button, no right button and animation indexes 7 and
     * 8; openAdInfoPage differs only in its URL.
     */
    @JavascriptInterface
    private void openVerificationPage() {
        Intent intent = new Intent(context, ABaseActivity.class);
        intent.putExtra("url", "file:///android_asset/page/view/promotions/verification-successful.html");
        intent.putExtra("title", "");
        intent.putExtra("titleBarType", 0);
        intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
        intent.putExtra("lightBar", 1);
        intent.putExtra("animInIndex", 7);
        intent.putExtra("animOutIndex", 8);
        context.startActivity(intent);
    }

    /**
     * Finishes whichever activity CacheActivity reports as current, as closeAdInfoPage also does.
     */
    @JavascriptInterface
    private void closeVerificationPage() {
        CacheActivity.finishSingleActivity(CacheActivity.getCurrentActivity());
    }

    @JavascriptInterface
    private void openAdInfoPage() {
        Intent intent = new Intent(context, ABaseActivity.class);
        intent.putExtra("url", "file:///android_asset/page/view/promotions/ad-info.html");
        intent.putExtra("title", "");
        intent.putExtra("titleBarType", 0);
        intent.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_BACK);
        intent.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
        intent.putExtra("lightBar", 1);
        intent.putExtra("animInIndex", 7);
        intent.putExtra("animOutIndex", 8);
        context.startActivity(intent);
    }

    @JavascriptInterface
    private void closeAdInfoPage() {
        CacheActivity.finishSingleActivity(CacheActivity.getCurrentActivity());
    }

    /**
     * lat and lon are read as Float and unboxed, and address is passed through to
     * CommonUtil.mapDirection.
     */
    private void direction(String data) {
        JSONObject obj = JSON.parseObject(data);
        CommonUtil.getInstance().mapDirection(context, obj.getFloat("lat").floatValue(), obj.getFloat("lon").floatValue(), obj.getString("address"));
    }

    /**
     * When openLocationChangeListener returns false, the permission alert is shown; when it
     * returns true, the location-not-found alert is shown.
     */
    private void locationError() {
        if (!MyLocationManager.getManager(context).openLocationChangeListener(null, Constants.HANDLER_MSG_UPDATE_LOCATION)) {
            MyLocationManager.getManager(context).showPermissionAlert();
        } else {
            MyLocationManager.getManager(context).showLocationNotFoundAlert();
        }
    }

    /**
     * A url starting with "http" opens through ACTION_VIEW; any other value, such as "tel:123",
     * goes to the dialer as given.
     */
    private void openURI(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String url = obj.getString("url");

        if (url != null && url.startsWith("http")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * The map URL is built from id, lat, lon and the google_maps_key resource, then sent back
     * single-quoted as cb('<url>').
     */
    @JavascriptInterface
    private void getStationMapShot(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");
        String lat = obj.getString("lat");
        String lon = obj.getString("lon");

        String id = obj.getString("id");

        final String src = GoogleStaticMapUrlSigner.generateStationMapUrl(id, lat, lon, context.getResources().getString(R.string.google_maps_key));

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "('" + src + "');");
            }
        });
    }

    /**
     * Reverse-geocodes the last known location with Locale.US, asking for one result. It replies 1
     * only when that result's locality equals "Washington" exactly. No location, no result or an
     * IOException all give 0.
     */
    @JavascriptInterface
    private void isInWashington(String data) {
        JSONObject obj = JSON.parseObject(data);
        final String jsCallBack = obj.getString("callBack");


        boolean isInWashington = false;
        Location location = MyLocationManager.getManager(this.context).getMyLocation();
        if (location != null) {
            Geocoder geocoder = new Geocoder(context, Locale.US);
            try {
                List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && list.size() > 0 && "Washington".equals(list.get(0).getLocality())) {
                    isInWashington = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final int ret;
        if (isInWashington) {
            ret = 1;
        } else {
            ret = 0;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.loadUrl("javascript:" + jsCallBack + "(" + ret + ");");
            }
        });
    }

    /**
     * Implemented by the host screen and installed through setViewInterface; each method receives
     * the call of the handler with the matching name, and back receives viewBack's index.
     */
    public interface ViewInterface {
        void back(int index);

        void openLanguageSettingPage();

        void openMainPage();

        void openTicketPage();

        void openView(String data);

    }

}
