/*
 * Shows the bundled service terms page in a WebView and logs the visit through UserActionTask,
 * using the signed-in user's id or null. The back button closes the screen.
 */
package com.melvera.redkangaroo.family.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class ServiceTermActivity extends BaseActivity implements View.OnClickListener{
	
	private WebView webView;
	private ImageButton backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_term);
		backButton = (ImageButton)findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		webView = (WebView)findViewById(R.id.web_view);
		webView.loadUrl("file:///android_asset/service_terms.html");
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null){
			new UserActionTask(user.userId,"服务条款").start();
		} else {
			new UserActionTask(null,"服务条款").start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			finish();
			break;
		}
		
	}

}
