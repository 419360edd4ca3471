/*
 * Shows a web page in a WebView under a title bar, taking the title, URL and orientation from the
 * launching intent's extras. The screen is locked to landscape only when the orientation extra
 * equals "landscape"; otherwise it is locked to portrait. WebViewHandler is handed to
 * RedKangarooWebViewClient, and handler messages of type 119 and 120 show and hide a lazily
 * inflated loading view. The WebView is paused, resumed and destroyed with the activity. The back
 * key steps back through page history before the screen closes.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.view.RedKangarooWebViewClient;

import java.lang.ref.WeakReference;

public class LatestWebViewActivity extends BaseActivity implements View.OnClickListener {

    private String title;
    private String url;
    private String orientation;
    private TextView titleView;
    private ImageButton backButton;
    private WebView webView;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private WebViewHandler handler;

    WebChromeClient chromeClient = new LatestWebChromeClient(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.latest_web_layout);
        handler = new WebViewHandler(this);
        // A missing orientation extra is null and falls to the portrait branch.
        Bundle data = getIntent().getExtras();
        title = data.getString("title");
        url = data.getString("url");
        orientation = data.getString("orientation");
        Log.d("rk", "mOrientation=" + orientation);
        if (orientation != null && orientation.equals("landscape")) {
            // The current request is compared first, so the orientation is set only when it would
            // change.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Must run after title and url are read, because it uses both.
        initWebView();
    }

    /**
     * Binds the title and back button, configures the WebView, attaches both clients and starts
     * loading url.
     */
    public void initWebView() {
        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        loadingStub = (ViewStub) findViewById(R.id.loading_view_stub);
        webView = (WebView) findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        // Every load fetches from the network rather than from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Together with the overview mode below, the page is laid out at its own viewport width
        // and zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setDefaultFontSize(16);
        webView.requestFocus();
        // The client gets the handler, which is how page-load messages reach showLoading and
        // hideLoading.
        webView.setWebViewClient(new RedKangarooWebViewClient(handler));
        webView.setWebChromeClient(chromeClient);
        Log.d("rk", "murl=" + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView together with the activity; onResume undoes this.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is unusable after destroy, so nothing may touch it after this point.
        webView.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * The first call inflates the stub, which is visible by default; later calls show the same
     * view again. This avoids a second inflate of the stub.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingStub != null) {
            loadingView = (LinearLayout) loadingStub.inflate();
        }
    }

    /**
     * Does nothing if the loading view was never inflated.
     */
    private final void hideLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // While the page has history, back moves within it. Only when no history is left does the
        // key reach the default handling, which closes the screen.
        if (keyCoder == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCoder, event);
    }

    /**
     * Holds the activity weakly; messages arriving after it is collected are dropped.
     */
    private static final class WebViewHandler extends Handler {

        private final WeakReference<LatestWebViewActivity> activityRef;

        public WebViewHandler(LatestWebViewActivity activity) {
            this.activityRef = new WeakReference<LatestWebViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LatestWebViewActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // page started loading
                    case 119:
                        activity.showLoading();
                        break;
                    // page finished loading
                    case 120:
                        activity.hideLoading();
                        break;

                    default:
                        // Other message types fall through to Handler's default, which does
                        // nothing.
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}
