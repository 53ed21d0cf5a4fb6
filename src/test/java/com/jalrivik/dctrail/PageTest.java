package com.jalrivik.dctrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.utils.MyLocationManager;
import com.jalrivik.dctrail.utils.SDKJsInterface;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Job 15: what a Page hands its web page once loaded, and the links it takes over. The helpers
 * below serve the other page tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /** Opens ABaseActivity as the app does, with these extras, and returns its page. */
    static Page openBase(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABaseActivity.class).putExtras(extras);
        return page(Robolectric.buildActivity(ABaseActivity.class, intent).setup().get());
    }

    static Page page(Activity host) {
        return (Page) host.findViewById(R.id.commonPage);
    }

    static Page page(Fragment host) {
        return (Page) host.getView().findViewById(R.id.commonPage);
    }

    /**
     * The web view reports its page loaded to the Page's client; the app answers 100 ms later.
     * (Robolectric 4.18's performSuccessfulPageLoadClientCallbacks only applies to later loads,
     * javascript: ones too, which a real web view does not report.)
     */
    static void finishLoad(WebView page) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        String url = TestSupport.loadedUrls(page).get(0);
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A bridge call as a page makes it: sdk.method('{"method":...,"data":...}'). */
    static void call(WebView page, String method, String data) {
        ((SDKJsInterface) shadowOf(page).getJavascriptInterface("sdk"))
                .method("{\"method\":\"" + method + "\",\"data\":" + data + "}");
    }

    static String last(WebView page) {
        List<String> urls = TestSupport.loadedUrls(page);
        return urls.get(urls.size() - 1);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loadedPageGetsDefaultDataThenParamsThenIsActive() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = ReflectionHelpers.getField(
                MyLocationManager.getManager(RuntimeEnvironment.getApplication()), "locationManager");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.8895);
        here.setLongitude(-77.0353);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        try {
            Page page = openBase(new Intent().putExtra("url", "file:///android_asset/page/html/attraction.html")
                    .putExtra("param", "{\"id\":7,\"name\":\"Lincoln's\"}"));
            finishLoad(page);
            List<String> urls = TestSupport.loadedUrls(page);
            assertEquals(List.of(
                    "javascript:Global.setDefaultData('../json/test_data.json','http://www.bustour.example/rest/','1.0.0',38.8895,-77.0353);",
                    "javascript:Global.init({\"id\":7,\"name\":\"Lincoln\\'s\"});",
                    "javascript:Global.isActive=true;"),
                    urls.subList(urls.size() - 3, urls.size()));
        } finally {
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        }
    }

    @Test
    public void pageWithoutParamsGetsEmptyInit() {
        Page page = openBase(new Intent().putExtra("url", "file:///android_asset/page/html/help.html"));
        finishLoad(page);
        List<String> urls = TestSupport.loadedUrls(page);
        assertEquals(List.of(
                "javascript:Global.setDefaultData('../json/test_data.json','http://www.bustour.example/rest/','1.0.0',0,0);",
                "javascript:Global.init();",
                "javascript:Global.isActive=true;"),
                urls.subList(urls.size() - 3, urls.size()));
    }

    @Test
    public void payPalReturnUrlsOpenTheTicketPages() {
        Page page = openBase(new Intent().putExtra("url", "file:///android_asset/page/html/ticket/ticket-index.html"));
        WebViewClient client = shadowOf(page).getWebViewClient();

        client.shouldOverrideUrlLoading(page, "https://www.bustour.example/paypal-cancel");
        Intent cancel = nextStarted();
        assertEquals(ABaseActivity.class.getName(), cancel.getComponent().getClassName());
        assertEquals("file:///android_asset/page/html/ticket/ticket-paypal-cancel.html", cancel.getStringExtra("url"));

        client.shouldOverrideUrlLoading(page, "https://www.bustour.example/paypal-pay?token=T&PayerID=P");
        Intent pay = nextStarted();
        assertEquals(ABaseActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("file:///android_asset/page/html/ticket/ticket-paypal-pay.html", pay.getStringExtra("url"));
        assertEquals(JSON.parseObject("{\"paypalToken\":\"T\",\"paypalPayerID\":\"P\"}"),
                JSON.parseObject(pay.getStringExtra("param")));

        // The pay page, opened from that intent, hands the token to its web page.
        Page payPage = openBase(pay);
        finishLoad(payPage);
        assertTrue(TestSupport.loadedUrls(payPage).contains("javascript:Global.init(" + pay.getStringExtra("param") + ");"));
    }

    @Test
    public void telAndMailtoLinksStartTheirIntents() {
        Page page = openBase(new Intent().putExtra("url", "file:///android_asset/page/html/help.html"));
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+12025550100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+12025550100"), dial.getData());

        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@bustour.example"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@bustour.example"), mail.getData());

        assertFalse("other links load in the page", client.shouldOverrideUrlLoading(page, "file:///android_asset/page/html/station.html"));
    }
}
