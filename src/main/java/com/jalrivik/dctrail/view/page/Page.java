/*
 * WebView that loads app pages, exposes an SDKJsInterface to scripts as "sdk", and drives the
 * page's Global object through javascript: URLs. Link clicks pass through
 * shouldOverrideUrlLoading, which sends http, phone and mail links to other apps and opens PayPal
 * return pages in a new ABaseActivity. After each page finishes, a delayed task closes the loading
 * view, pushes default data and calls Global.init with the params string. Title bar clicks and the
 * pause, reload, show and hide calls are forwarded to matching Global functions; clicks arrive
 * only after setTitleBar.
 */
package com.jalrivik.dctrail.view.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.utils.AppUtil;
import com.jalrivik.dctrail.utils.CommonUtil;
import com.jalrivik.dctrail.utils.Constants;
import com.jalrivik.dctrail.utils.MyLocationManager;
import com.jalrivik.dctrail.utils.SDKJsInterface;
import com.jalrivik.dctrail.utils.TitleBarListener;
import com.jalrivik.dctrail.view.component.Loading;
import com.jalrivik.dctrail.view.component.TitleBar;

import java.lang.reflect.Method;
import java.util.Map;

public class Page extends WebView implements TitleBarListener {

	private static final String TAG = "Page";
	
	
	
	protected Context context;
	/**
	 * Set only by openUrl and null until then; reloadCurUrl and the listener register calls reuse
	 * it.
	 */
	private String curUrl;
	private SDKJsInterface sdkJsInterface;
	/**
	 * JSON string handed to Global.init. It comes from setParams, or from the host Activity's
	 * "param" extra if it is still null at page finish.
	 */
	private String params;
	protected TitleBar titleBarView;
	private boolean isTimeout;
	private boolean shouldCheckTimeout;
	private boolean isCurrentLoading;
	
	private WebChromeClient webChromeClient = new WebChromeClient() {
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			return super.onJsAlert(view, url, message, result);
		}
	};

	private WebViewClient webViewclient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A plain http page is opened outside, where it cannot reach the sdk bridge
			if (url.startsWith("http://")) {
				// This test runs first, so an http URL containing "/paypal-pay" goes to an outside
				// app, not to the in-app payment page.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			if (url.contains("/paypal-cancel")) {
				Intent it = new Intent(context,
						ABaseActivity.class);
				it.putExtra("title", "PayPal");
				it.putExtra("url", Constants.PAGE_URL_PAYPAL_CANCEL);
				it.putExtra("titleBarType", TitleBar.LEFT_BTN_TYPE_BACK);
				it.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_NULL);
				it.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
				it.putExtra("lightBar", 1);
				it.putExtra("animInIndex", 3);
				it.putExtra("animOutIndex", 2);
				context.startActivity(it);
				
			}else if (url.contains("/paypal-pay")) {
				Intent it = new Intent(context,
						ABaseActivity.class);
				// The query's token and PayerID become paypalToken and paypalPayerID in the
				// "param" extra, the same extra onPageFinished reads. For example,
				// "?token=T1&PayerID=P9" gives paypalToken T1 and paypalPayerID P9.
				Map<String, String> paramsMap = CommonUtil.getURLParamsMap(url);
				JSONObject param = new JSONObject();
				param.put("paypalToken", paramsMap.get("token"));
				param.put("paypalPayerID", paramsMap.get("PayerID"));
				it.putExtra("title", "Your payment is Paying");
				it.putExtra("url", Constants.PAGE_URL_PAYPAL_PAY);
				it.putExtra("titleBarType", TitleBar.LEFT_BTN_TYPE_BACK);
				it.putExtra("leftBtnType", TitleBar.LEFT_BTN_TYPE_NULL);
				it.putExtra("rightBtnType", TitleBar.RIGHT_BTN_TYPE_NULL);
				it.putExtra("lightBar", 1);
				it.putExtra("animInIndex", 3);
				it.putExtra("animOutIndex", 2);
				it.putExtra("param", param.toJSONString());
				context.startActivity(it);
				
			}else if (url.contains("tel:")) {
				Intent it = new Intent(Intent.ACTION_DIAL);
				it.setData(Uri.parse(url));
				context.startActivity(it);
				
				return true;
			}else if (url.contains("mailto:")) {
				Intent it = new Intent(Intent.ACTION_SENDTO);
				it.setData(Uri.parse(url));
				context.startActivity(it);

				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The loading view is shown only for these PayPal pages, but closeLoading runs after
			// every page finish.
			if (url.contains(".paypal.com/cgi-bin/webscr")) {
				showLoading();
			}else if (url.contains(".paypal.com/signin")) {
				showLoading();
			}
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The wait is 100 ms, or 450 ms when the device brand contains "Meizu". The Handler
			// posts back to the thread that called onPageFinished.
			int delayMillis = 100;
			if (Build.BRAND.contains("Meizu")) {
				delayMillis = 250 + 200;
			}
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					closeLoading();
					
					setUserDefaultData(context);
					
					if (params == null) {
						// Once set, params is kept, so later page loads reuse it unless setParams
						// replaces it.
						params = ((Activity)context).getIntent().getStringExtra("param");
					}
					
					if (params != null && !params.equals("")) {
						// The replacement "\\\\'" inserts a backslash before the quote, so
						// {"n":"it's"} reaches JavaScript as {"n":"it\'s"}.
						loadUrl("javascript:Global.init(" + params.replaceAll("'", "\\\\'") + ");");
					}else{
						loadUrl("javascript:Global.init();");
					}
					loadUrl("javascript:Global.isActive=true;");
				}
			}, delayMillis);
		}
	};
	
	/**
	 * Consumes every long press, so the WebView's default long-press handling does not run.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public Page(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		initWebViewParams();
		
		// Added in the constructor, before any page loads, so scripts on the first page can
		// already reach "sdk".
		sdkJsInterface = new SDKJsInterface(context, this);
		this.addJavascriptInterface(sdkJsInterface, "sdk");
	}

	private void initWebViewParams() {
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.getSettings().setTextZoom(100);
		this.getSettings().setJavaScriptEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		
		this.setOnLongClickListener(longClickListener);
		this.setWebChromeClient(webChromeClient);
		this.setWebViewClient(webViewclient);
		
		// Any exception from the reflective lookup or invoke is caught and printed. When that
		// happens, setAllowFileAccessFromFileURLs is skipped too, but construction still
		// completes.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Class<?> clazz = this.getSettings().getClass();
				// Pages read their own files (../json) but no other origin
				Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
				if (method != null) {
					method.invoke(this.getSettings(), false);
				}
				this.getSettings().setAllowFileAccessFromFileURLs(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reloadCurUrl() {
		openUrl(curUrl);
	}
	
	public void openUrl(String url) {
		curUrl = url;
		this.loadUrl(url);
	}
	public void clearLoadTimeoutTimer() {
		shouldCheckTimeout = false;
	}
	
	private void setUserDefaultData(Context context) {
		Location mLocation = MyLocationManager.getManager(context).getMyLocation();
		// Falls back to "0,0". The values are added without quotes, so Global.setDefaultData gets
		// latitude and longitude as two numeric arguments, e.g. ...,'<version>',48.1,11.5).
		String loc = "0,0";
		if (mLocation != null) {
			loc = mLocation.getLatitude() + "," + mLocation.getLongitude();
		}
		
		loadUrl("javascript:Global.setDefaultData('" 
				+ Constants.JS_DATA_FILE_NAME + "','"
				+ "http://www.bustour.example/rest/" + "','" + AppUtil.getVersionName(context)
				+ "'," + loc
				+ ");");
	}
	
	public void registerAudioPlayerListener(){
		sdkJsInterface.registerListeners(curUrl);
	}
	
	public void unregisterAudioPlayListener(){
		sdkJsInterface.unregisterListeners(curUrl);
	}
	
	/**
	 * Resumes the WebView, then re-sends default data and re-registers the sdk listeners before
	 * notifying the page. onPause undoes the listener step for the same curUrl.
	 */
	public void onReload(){
		super.onResume();
		setUserDefaultData(context);
		sdkJsInterface.registerListeners(curUrl);
		loadUrl("javascript:Global.onReload();");
	}

	@Override
	public void onPause() {
		super.onPause();
		sdkJsInterface.unregisterListeners(curUrl);
		loadUrl("javascript:Global.onPause();");
	}
	
	public void show() {
		loadUrl("javascript:Global.isActive=true;");
		this.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		loadUrl("javascript:Global.isActive=false;");
		this.setVisibility(View.GONE);
	}
	
	@Override
	public void onLeftBtnClick() {
		loadUrl("javascript:Global.onLeftBtnClick();");
	}
	
	@Override
	public void onRightBtnClick() {
		loadUrl("javascript:Global.onRightBtnClick();");
	}
	
	public void setTitleBar(TitleBar titleBarView) {
		this.titleBarView = titleBarView;
		this.titleBarView.registerListener(this);
	}
	
	public void showLoading() {
		Loading.showLoading(context, this);
	}
	
	public void closeLoading() {
		Loading.hideLoading(context);
	}

	public void setParams(String param) {
		this.params = param;
	}
}
