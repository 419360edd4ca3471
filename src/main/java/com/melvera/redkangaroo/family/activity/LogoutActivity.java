/*
 * Confirms a logout. Opening the screen reports a user-action event. Confirming removes the saved
 * user id and token from the default shared preferences, clears the app-wide current user and
 * returns RESULT_OK. Cancelling changes nothing and leaves the result as RESULT_CANCELED.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class LogoutActivity extends BaseActivity implements OnClickListener {

	private SharedPreferences prefs;

	private Button cancelButton;

	private Button logoutButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logout);
		// Set first so that cancel or the back key yields RESULT_CANCELED; only the logout branch
		// replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		cancelButton = (Button) findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);

		logoutButton = (Button) findViewById(R.id.action_logout);
		logoutButton.setOnClickListener(this);
		
		// 统计.
		UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
		// A signed-out user is still reported, with a null user id instead of skipping the event.
		if (userInfo != null) {
			UserActionTask task = new UserActionTask(userInfo.userId, "用户退出登陆");
			task.start();
		} else {
			UserActionTask task = new UserActionTask(null, "用户退出登陆");
			task.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_logout:
			// Each key is removed only when present. commit writes synchronously, so the stored
			// credentials are gone before the activity finishes.
			if (prefs.contains("key_default_user_id")) {
				Editor editor = prefs.edit();
				editor.remove("key_default_user_id");
				editor.commit();
			}
			if (prefs.contains("key_user_token")) {
				Editor editor = prefs.edit();
				editor.remove("key_user_token");
				editor.commit();
			}
			// Clearing the in-memory user as well stops later screens from treating the old
			// session as active.
			RedKangaroo.getInstance().setCurrentUser(null);
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

}
