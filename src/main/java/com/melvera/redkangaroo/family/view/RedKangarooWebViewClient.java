/*
 * Turns WebView callbacks into empty messages for the screen's handler and keeps every navigation
 * inside the same view. Start and finish fire once per page load, so redirects can produce several
 * 119/120 pairs, and the handler runs them on its own thread.
 */
package com.melvera.redkangaroo.family.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links in the web view and tells the screen's handler about the page: 119 when loading
 * starts, 120 when it ends, 121 when the page can not be loaded.
 */
public class RedKangarooWebViewClient extends WebViewClient {
    private final Handler handler;

    public RedKangarooWebViewClient(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true stops the system from handing the link to
        // another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        handler.sendEmptyMessage(119);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        handler.sendEmptyMessage(120);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only the message is sent; the error code, description and URL are dropped, so the
        // handler cannot tell failures apart.
        handler.sendEmptyMessage(121);
    }
}
