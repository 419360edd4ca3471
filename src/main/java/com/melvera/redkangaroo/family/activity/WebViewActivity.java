/*
 * Displays the page at the url extra in a WebView, locked to landscape when the orientation extra
 * is "landscape" and to portrait otherwise. onCreate creates the handler before initWebView so the
 * web view client can be given it. Messages 119 and 120 on that handler show and hide a loading
 * view that is inflated from a ViewStub on first use. The WebView is paused, resumed and destroyed
 * along with the activity.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.view.RedKangarooWebViewClient;

import java.lang.ref.WeakReference;

public class WebViewActivity extends BaseActivity {

	private WebView webView;
	private String url;
	private String orientation;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	
	/**
	 * Holds the activity weakly; 119 shows and 120 hides the loading view, and other messages fall
	 * through to the default Handler behaviour.
	 */
	private static final class WebViewHandler extends Handler {
		private final WeakReference<WebViewActivity> activityRef;

		public WebViewHandler(WebViewActivity activity) {
			this.activityRef = new WeakReference<WebViewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final WebViewActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 119:
					activity.showLoading();
					break;
				case 120:
					activity.hideLoading();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}
	
	private WebViewHandler handler;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		
		// Created before initWebView because the web view client is constructed with it.
		handler = new WebViewHandler(this);
		
		Bundle extras = getIntent().getExtras();
		// The url and orientation come from the intent extras, which must be present.
		url = extras.getString("url");
		orientation = extras.getString("orientation");
		Log.d("rk", "mOrientation=" + orientation);
		// Any value other than "landscape", including null, locks portrait, and the request is
		// skipped when that orientation is already set.
		if (orientation != null && orientation.equals("landscape")) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		initWebView();

	}

	@SuppressWarnings("deprecation")
	public void initWebView() {

		loadingStub = (ViewStub) findViewById(R.id.loading_view_stub);
		
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings
				.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		// File URLs may load, but on API 16 and later, where these setters exist, scripts in file
		// pages are denied access to other file or cross-origin URLs.
		webSettings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		// Pages always load from the network instead of the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Wide viewport with overview mode zooms out pages laid out for a wider screen so they fit
		// the width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowContentAccess(true);
		// The client receives the handler, whose 119 and 120 messages toggle the loading view.
		webView.setWebViewClient(new RedKangarooWebViewClient(handler));

		Log.d("rk", "murl=" + url);
		webView.loadUrl(url);
	}

	@Override
	protected void onPause() {
		super.onPause();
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
		// Releases the WebView's internal resources; it must not be used after this.
		webView.destroy();

	}
	
	/**
	 * Inflates the stub on first use, because ViewStub.inflate works only once, and afterwards
	 * just makes the kept view visible again.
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

	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}
}
