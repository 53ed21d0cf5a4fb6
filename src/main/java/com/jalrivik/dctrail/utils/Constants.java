/*
 * Holds the app's fixed values: relative paths of bundled HTML pages, preference keys and flags,
 * server endpoints, result and account codes, language types, storage paths, a map center point
 * and handler message codes. Most fields are compile-time constants inlined wherever they are
 * used. FILE_PATH_CACHE, STORAGE_PATH, CENTER and isDebugMode are computed once when the class is
 * initialized.
 */
package com.jalrivik.dctrail.utils;

import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.jalrivik.dctrail.BuildConfig;

public class Constants {


	public static final String HELP_PAGE = "/html/help.html";
	public final static String ANNOUNCEMENT_PAGE = "/html/announcement.html";
	public final static String LANGUAGE_PAGE = "/html/language.html";
	public final static String GUIDE_PAGE = "/html/guide.html";
	public final static String ATTRACTION_PAGE = "/html/attraction.html";
	public final static String EXPLORE_PAGE = "/html/attractions-list.html";
	public final static String TICKET_PAGE = "/html/ticket/ticket-index.html";
	public final static String STATION_PAGE = "/html/station.html";
	
	public final static String USER_LOGIN_PAGE = "/login-account.html";
	public final static String DEVICE_LOGIN_PAGE = "/login-phone.html";
	
	/**
	 * The qualified reference to PAGE_ROOT, declared further down, is legal and gets its full
	 * value because PAGE_ROOT is a compile-time constant string.
	 */
	public final static String PAGE_URL_PAYPAL_CANCEL = Constants.PAGE_ROOT+"/html/ticket/ticket-paypal-cancel.html";
	public final static String PAGE_URL_PAYPAL_PAY = Constants.PAGE_ROOT+"/html/ticket/ticket-paypal-pay.html";
	
	
	public final static String SHARED_PREFERENCES_NAME="wcm_common";	
	public final static String DATA_FILE_NAME="page/json/test_data.json";
	public final static String JS_DATA_FILE_NAME="../json/test_data.json";
	/**
	 * getPath in CopyAssetsFiles reads this as a boolean DataStorage key to choose between copied
	 * files and the original path.
	 */
	public final static String COPY_COMPLETE_FLAG="copyComplateFlag";
	public final static String POINT_FLAG="point_";
	public final static String LOCATION_FLAG="location_";
	public final static String ASSETS_CODE="asseets_code";
	public final static String SHOW_GUIDE="showGuide";
	/**
	 * getPageURL prefixes page paths with this root, which points into the APK's asset folder.
	 */
	public final static String PAGE_ROOT="file:///android_asset/page";
	public final static String PAGE_VIEW_ZH_RCN = "";
	public final static String PAGE_VIEW_EN = "";

	
	public final static String DOWNLOAD_SERVER="http://app-api.example/app_api/v1/package/";
	public static final String LOG_INFO_TAG = "dctrails-info";
	/**
	 * Environment is queried when the class is first loaded, so a later change to external storage
	 * is not reflected.
	 */
	public static final String FILE_PATH_CACHE = Environment.getExternalStorageDirectory() + "/wcmcache/";
	public final static int SUCCESS_CODE = 0;
	public final static int DEVICE_AUTH_FAIL_CODE = 10004;
	public final static int USER_AUTH_FAIL_CODE = 10012;

	public final static int ACCOUNT_TYPE_POS = 1;
	public final static int ACCOUNT_TYPE_DRIVER = 2;
	public final static int ACCOUNT_TYPE_MANAGER= 3;
		
	/**
	 * Zero is left unused because getPageURL treats a stored 0 as no choice made.
	 */
	public final static int LANGUAGE_TYPE_EN = 1;
	public final static int LANGUAGE_TYPE_RCH = 2;
	public final static int LANGUAGE_TYPE_RTW = 3;
	
	
	private static final String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String STORAGE_PATH = sdDir + "/dctrail/";
	/**
	 * LatLng takes latitude first, then longitude, in degrees.
	 */
	public static final LatLng CENTER = new LatLng( 38.89021784593021,-77.02380035072565 );
	
	
	public final static String URL_APP_ROOT="http://web-api.example/rest/";
	/**
	 * Each of these endpoints extends URL_APP_ROOT and carries the same appId and appKey query
	 * parameters.
	 */
	public final static String URL_ANNOUNCEMENT=URL_APP_ROOT+"api/notice?appId=Android&appKey=YOUR_APP_KEY";
	public final static String URL_ATTRACTION_LIST=URL_APP_ROOT+"api/attraction/list?appId=Android&appKey=YOUR_APP_KEY";
	public final static String URL_ATTRACTION_GUIDE_LIST=URL_APP_ROOT+"api/attraction/guideList?appId=Android&appKey=YOUR_APP_KEY";
	public final static String URL_STATION_LIST=URL_APP_ROOT+"api/station/list?appId=Android&appKey=YOUR_APP_KEY";
	public final static String URL_CHECK_APP_VERSION=URL_APP_ROOT+"api/app/check_version?appId=Android&appKey=YOUR_APP_KEY";

	public final static String URL_API = "https://app-api.example/api/";

	public final static String URL_ROUTES = URL_API + "line/trail?line_id=21";
	public final static String URL_ETOUR_ROOT = "http://app-api.example/api/customer_api/v1/";
	public final static String URL_ETOUR_STATIONS = URL_ETOUR_ROOT + "line/stations";

	
	public final static String URL_ROOT="https://app-api.example/app_api/v1/";	
	public final static String URL_VERSION = URL_ROOT+"app/get_version";
	public final static String URL_USER_LOGIN = URL_ROOT+"user/login_check";
	public final static String URL_AUTO_LOGIN = URL_ROOT+"user/auto_device_check";
	public final static String URL_ACTIVE_CHECK = URL_ROOT+"user/active_check";
	
	/**
	 * These are distinct message codes, so one handler can tell the two messages apart.
	 */
	public final static int HANDLER_MSG_RECEIVE_RUNNING_BUSES_STATION = 1;
	public final static int HANDLER_MSG_UPDATE_LOCATION = 2;
	

	/**
	 * Comes from the generated BuildConfig, so each build variant sets it.
	 */
	static final boolean isDebugMode = BuildConfig.IS_DEBUG_MODE;	
}
