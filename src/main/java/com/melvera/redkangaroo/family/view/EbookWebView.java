/*
 * Loads a local flip-book HTML page and records how many seconds are spent on each page. The
 * page's script reports events through JavaScript alert() messages of the form "type:value", which
 * onJsAlert parses: page_total, goToPage, pages_per_mirage and orientationChange. The first
 * goToPage that matches mStartPage marks the book as loaded and starts timing; each later goToPage
 * calls updatePageTimeMap to credit the elapsed time to the page being left. exitBook credits the
 * last page, and getDuration, getJsonPageTimes and getReadingPages read the totals.
 */
package com.melvera.redkangaroo.family.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.melvera.redkangaroo.family.util.AppUtils;

public class EbookWebView extends WebView {
    /**
     * Page numbers are counted from 1.
     */
    int mCurrentPage = 1;
    int mStartPage;
    int mTotalPage;
    /**
     * Wall-clock start from AppUtils, kept for callers. Per-page timing uses uptimeMillis in
     * mStartPageTime and relies only on differences between readings.
     */
    long mStartReadingTime;
    long mStartPageTime;

    /**
     * 2 means the book shows two pages at once, and then the time is also credited to the page
     * before the current one.
     */
    int pages_per_mirage = 1;
    /**
     * Maps a page number to the total seconds spent on it.
     */
    private final SparseIntArray mPageTime = new SparseIntArray();
    Boolean mIsLoad = false;

    public EbookWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EbookWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EbookWebView(Context context) {
        super(context);
        init();
    }

    public final void loadEbook(String path, int startPage) {
        // When the HTML file is missing nothing is loaded and mStartPage keeps its old value.
        File ebook = new File(path, "/web/flipviewerxpress.html");
        if (ebook.exists() && ebook.isFile()) {
            mStartPage = startPage;
            Log.e("rk", "loading ebook from: " + Uri.fromFile(ebook).toString() + " start page: " + startPage);
            // The start page is passed to the page script as the pn query parameter.
            loadUrl(Uri.fromFile(ebook).toString() + "?pn=" + startPage);
        }
    }

    public final void exitBook() {
        // Credits the time since the last page change to the current page; without this call the
        // last page read is not counted.
        updatePageTimeMap();
    }

    public final int getTotalPage() {
        return mTotalPage;
    }

    public void setStartPage(int startPage) {
        mStartPage = startPage;
    }

    public int getStartPage() {
        return mStartPage;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getReadingPages() {
        // Counts the distinct page keys. In two-page mode, reading page 1 also creates key 0.
        return mPageTime.size();
    }

    public long getStartReadingTime() {
        return mStartReadingTime;
    }

    public SparseIntArray getPageTimes() {
        return mPageTime;
    }

    public Boolean getIsLoad() {
        return mIsLoad;
    }

    public String getJsonPageTimes() {
        final JSONObject obj = new JSONObject();
        try {
            for (int i = 0, len = mPageTime.size(); i < len; i++) {
                // Keys become strings, for example {"3":12,"4":12}. If a put fails, the object
                // built so far is returned.
                obj.put(String.valueOf(mPageTime.keyAt(i)), mPageTime.valueAt(i));
            }
        } catch (JSONException ignored) {

        }
        return obj.toString();
    }

    public int getDuration() {
        int total = 0;
        // In two-page mode each interval is stored under two pages: 10 seconds on spread 4 adds 10
        // to pages 4 and 3, so the total goes up by 20.
        for (int i = 0, len = mPageTime.size(); i < len; i++) {
            total += mPageTime.valueAt(i);
        }
        return total;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private final void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On Jelly Bean and later, scripts loaded from file URLs may read other file URLs, but
            // universal access from file URLs to any origin stays off.
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(true);
        }
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                Log.d("webview1", message);
                if (message.equalsIgnoreCase("orientationChange")) {
                    refreshPage();
                    result.confirm();
                } else {
                    // The value is the second colon-separated field, read as an int.
                    String evetType = message.split(":")[0];
                    if (evetType.equalsIgnoreCase("page_total")) {
                        mTotalPage = Integer.parseInt(message.split(":")[1]);
                    } else {
                        if (evetType.equalsIgnoreCase("goToPage")) {
                            int targetPage = Integer.parseInt(message.split(":")[1]);
                            // Before loading is confirmed, goToPage events for pages other than
                            // the start page are ignored. If the start page is 1, the page is also
                            // refreshed.
                            if (!mIsLoad) {
                                if (targetPage == mStartPage) {
                                    mIsLoad = true;
                                    if (mStartPage == 1) {
                                        refreshPage();
                                    }
                                    mCurrentPage = targetPage;
                                    mStartReadingTime = AppUtils.currentTime();
                                    mStartPageTime = SystemClock.uptimeMillis();
                                }
                            } else {
                                // should first update and then change mCurrentPage
                                updatePageTimeMap();
                                // Example: going from page 3 to page 5 after 12 seconds adds 12 to
                                // page 3, and timing then continues for page 5.
                                mCurrentPage = targetPage;
                            }
                        }
                        if (evetType.equalsIgnoreCase("pages_per_mirage")) {
                            pages_per_mirage = Integer.parseInt(message.split(":")[1]);
                        }
                    }
                    // confirm() closes the alert so the script goes on, and returning true means
                    // no dialog is shown.
                    result.confirm();
                }
                return true;
            }
        });
    }

    public void refreshPage() {
        // Both script functions are called either way; only their order changes, with the last
        // page or beyond calling kinetic first.
        if (mCurrentPage < mTotalPage) {
            loadUrl("javascript:window.Atmosphere.dynamic()");
            loadUrl("javascript:window.Atmosphere.kinetic()");
        } else {
            loadUrl("javascript:window.Atmosphere.kinetic()");
            loadUrl("javascript:window.Atmosphere.dynamic()");
        }
    }

    final void updatePageTimeMap() {
        final long nowTime = SystemClock.uptimeMillis();
        // Whole seconds, truncated: 1999 ms counts as 1. SparseIntArray.get returns 0 for missing
        // keys, so either branch below stores the sum.
        final int pageDuration = (int) ((nowTime - mStartPageTime) / 1000);
        if (mPageTime.get(mCurrentPage) != 0) {
            mPageTime.put(mCurrentPage, mPageTime.get(mCurrentPage) + pageDuration);
        } else {
            mPageTime.put(mCurrentPage, pageDuration);
        }

        if (pages_per_mirage == 2) {
            // In two-page mode the previous page number gets the same duration, for example page 4
            // when the current page is 5.
            if (mPageTime.get(mCurrentPage - 1) != 0) {
                mPageTime.put(mCurrentPage - 1, pageDuration + mPageTime.get(mCurrentPage - 1));
            } else {
                mPageTime.put(mCurrentPage - 1, pageDuration);
            }
        }
        // The next interval starts now, so no time is counted twice.
        mStartPageTime = nowTime;
    }

}
