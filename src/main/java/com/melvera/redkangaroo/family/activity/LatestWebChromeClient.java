/*
 * Serves LatestWebViewActivity's WebView. It replaces the JavaScript alert, confirm and prompt
 * boxes with native AlertDialogs and mirrors page load progress and the page title onto the
 * activity window. Each dialog hands the page's JsResult to small button listeners, and each way
 * out of a dialog settles that result. Returning true tells the WebView that the app handles the
 * dialog, so the script waits until the result is confirmed or cancelled.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;

class LatestWebChromeClient extends WebChromeClient {

    private final LatestWebViewActivity activity;

    LatestWebChromeClient(LatestWebViewActivity activity) {
        this.activity = activity;
    }

    /**
     *
     * Webkit中的JavaScript对话框，包括：
     * 1、alert();警告框
     * 2、confirm();带有确定、取消选项的信息框
     * 3、prompt();带有输入框的信息窗口
     *
     * 直接调用：
     * alert();
     * confirm();
     * prompt();
     *
     * 间接调用：包含在js文件中
     * window.alert();
     * window.confirm();
     * window.prompt()
     *
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder b2 = new AlertDialog.Builder(activity)
                .setTitle("温馨提示").setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsAlertOkListener(this, result));
        // Not cancelable, so the back key or an outside tap cannot close the dialog without
        // settling the result; OK is the only way out.
        b2.setCancelable(false);
        b2.create();
        b2.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("待选择的对话框").setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsConfirmOkListener(this, result))
                .setNegativeButton(android.R.string.cancel, new JsConfirmCancelListener(this, result));
        // As with the alert, only OK or Cancel can close this dialog, and each one settles the
        // result.
        b.setCancelable(false);
        b.create();
        b.show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,JsPromptResult result) {
        LayoutInflater factory = LayoutInflater.from(activity);
        // Inflated without a parent because the dialog supplies the container through setView.
        final View v = factory.inflate(R.layout.prom_dialog, null);
        ((TextView) v.findViewById(R.id.TextView_PROM)).setText(message);
        ((EditText) v.findViewById(R.id.EditText_PROM)).setText(defaultValue);
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("带输入的对话框").setView(v)
                .setPositiveButton(android.R.string.ok, new JsPromptOkListener(this, v, result))
                .setNegativeButton(android.R.string.cancel, new JsPromptCancelListener(this, result));
        // Unlike the other two dialogs this one stays cancelable, so this listener settles the
        // result when it is dismissed without a button.
        b.setOnCancelListener(new JsPromptDismissListener(this, result));
        b.show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress arrives as 0 to 100 and is scaled to the window progress feature's 0 to 10000.
        activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The page title replaces the activity title each time the WebView reports one.
        activity.setTitle(title);
        super.onReceivedTitle(view, title);
    }
}
