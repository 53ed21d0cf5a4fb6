package com.jalrivik.dctrail;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every URL a WebView is told to load, javascript: calls included, so that tests see what
 * the app hands its pages.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    public static List<String> loadedUrls(WebView webView) {
        return ((ShadowPageWebView) Shadow.extract(webView)).loaded;
    }
}
