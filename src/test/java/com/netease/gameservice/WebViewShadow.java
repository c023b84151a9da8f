package com.netease.gameservice;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's web view loads pages as a phone's would, as far as the app sees: an http(s) page is
 * fetched in the background (the stand-in server answers it), then the clients hear onPageStarted,
 * onReceivedError (status 400 and above or no answer), onReceivedTitle (the page's title) and
 * onPageFinished on the main thread, and getTitle then gives the page's title. Data loaded with
 * loadDataWithBaseURL finishes the same way.
 * Nothing is rendered and no script runs. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @RealObject
    private WebView web;
    private String title;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String page = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() < 400) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        page = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    page = null;
                }
                finish(url, page);
            }
        }, "web-" + url).start();
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        finish(baseUrl == null ? "about:blank" : baseUrl, data);
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }

    private void finish(final String url, final String page) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                WebChromeClient chrome = getWebChromeClient();
                if (client != null) {
                    client.onPageStarted(web, url, (Bitmap) null);
                    if (page == null) {
                        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no page", url);
                    }
                }
                Matcher m = TITLE.matcher(page == null ? "" : page);
                title = m.find() ? m.group(1).trim() : null;
                if (chrome != null && title != null) {
                    chrome.onReceivedTitle(web, title);
                }
                if (client != null) {
                    client.onPageFinished(web, url);
                }
            }
        });
    }
}
