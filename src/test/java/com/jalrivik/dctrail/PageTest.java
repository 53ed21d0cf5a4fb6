/*
 * Checks a Page from the outside: the javascript: urls it loads once its page finishes, and which
 * links its WebViewClient takes over. After loading, the page first gets setDefaultData with the
 * data file path, a REST base, a version and the last location. It then gets Global.init with the
 * "param" extra, and finally isActive set to true, in that order. tel:, mailto:, plain http and
 * payment return links start intents instead of loading in place, while file links load in the
 * page.
 */
package com.jalrivik.dctrail;

import static com.jalrivik.dctrail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.jalrivik.dctrail.activity.ABaseActivity;
import com.jalrivik.dctrail.view.page.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * What a Page hands its web page once loaded, and the links it takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void loadedPageGetsDefaultDataThenParamsThenIsActive() {
        // With location allowed, the latitude and longitude given to locate become the last two
        // setDefaultData arguments.
        allowLocation();
        locate(38.8895, -77.0353);
        // The apostrophe in the param arrives escaped as \' inside the init call.
        Page page = basePage(new Intent().putExtra("url", "file:///android_asset/page/html/attraction.html")
                .putExtra("param", "{\"id\":7,\"name\":\"Lincoln's\"}"));
        finishLoad(page);
        List<String> urls = loadedUrls(page);
        assertEquals(List.of(
                "javascript:Global.setDefaultData('../json/test_data.json','http://www.bustour.example/rest/','1.0.0',38.8895,-77.0353);",
                "javascript:Global.init({\"id\":7,\"name\":\"Lincoln\\'s\"});",
                "javascript:Global.isActive=true;"),
                urls.subList(urls.size() - 3, urls.size()));
    }

    @Test
    public void pageWithoutParamsGetsEmptyInit() {
        // With no param extra, init gets no argument, and with no location allowed the coordinates
        // are 0,0.
        Page page = basePage(new Intent().putExtra("url", "file:///android_asset/page/html/help.html"));
        finishLoad(page);
        List<String> urls = loadedUrls(page);
        assertEquals(List.of(
                "javascript:Global.setDefaultData('../json/test_data.json','http://www.bustour.example/rest/','1.0.0',0,0);",
                "javascript:Global.init();",
                "javascript:Global.isActive=true;"),
                urls.subList(urls.size() - 3, urls.size()));
    }

    @Test
    public void payPalReturnUrlsOpenTheTicketPages() {
        Page page = basePage(new Intent().putExtra("url", "file:///android_asset/page/html/ticket/ticket-index.html"));
        // The client is called directly, as the WebView would call it for a followed link.
        WebViewClient client = shadowOf(page).getWebViewClient();

        client.shouldOverrideUrlLoading(page, "https://www.bustour.example/paypal-cancel");
        Intent cancel = nextStarted();
        assertEquals(ABaseActivity.class.getName(), cancel.getComponent().getClassName());
        assertEquals("file:///android_asset/page/html/ticket/ticket-paypal-cancel.html", cancel.getStringExtra("url"));

        // The query values of the pay link become paypalToken and paypalPayerID in the param JSON
        // of the pay page.
        client.shouldOverrideUrlLoading(page, "https://www.bustour.example/paypal-pay?token=T&PayerID=P");
        Intent pay = nextStarted();
        assertEquals(ABaseActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("file:///android_asset/page/html/ticket/ticket-paypal-pay.html", pay.getStringExtra("url"));
        assertEquals(JSON.parseObject("{\"paypalToken\":\"T\",\"paypalPayerID\":\"P\"}"),
                JSON.parseObject(pay.getStringExtra("param")));

        // The pay page, opened from that intent, hands the token to its web page.
        Page payPage = basePage(pay);
        finishLoad(payPage);
        assertTrue(loadedUrls(payPage).contains("javascript:Global.init(" + pay.getStringExtra("param") + ");"));
    }

    @Test
    public void telAndMailtoLinksStartTheirIntents() {
        Page page = basePage(new Intent().putExtra("url", "file:///android_asset/page/html/help.html"));
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A true result means the client handled the link itself instead of letting the page load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+12025550100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+12025550100"), dial.getData());

        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@bustour.example"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@bustour.example"), mail.getData());

        // A file link returns false and loads in the page, while a plain http link starts an
        // intent with the same uri; universal access from file urls stays off.
        assertFalse("other links load in the page", client.shouldOverrideUrlLoading(page, "file:///android_asset/page/html/station.html"));
        assertTrue("plain http opens outside", client.shouldOverrideUrlLoading(page, "http://www.bustour.example/"));
        assertEquals(Uri.parse("http://www.bustour.example/"), nextStarted().getData());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
    }
}
