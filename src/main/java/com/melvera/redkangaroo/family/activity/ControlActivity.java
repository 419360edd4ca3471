/*
 * Shows the parental-control message with the stored lock time in minutes. The screen closes only
 * through the OK button, because the release of the back key is swallowed. The lock time comes
 * from the key_lock_time preference in milliseconds, the same key ControlSettingActivity writes.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class ControlActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.control);

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to 1800000 ms when unset; 1800000 / 60 / 1000 gives 30 minutes.
		long lockTime = preferences.getLong("key_lock_time", 1800000L);
		int minutes = (int) (lockTime / 60 / 1000);

		final String originText = getResources().getString(
				R.string.parents_control_content);
		final TextView message = (TextView) findViewById(R.id.control_content);
		// The format string takes the minutes as its only argument.
		message.setText(String.format(originText, minutes));

		Button ok = (Button) findViewById(R.id.action_ok);
		ok.setOnClickListener(this);

		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
			new UserActionTask(user.userId, "家长控制").start();
		else
			new UserActionTask(null, "家长控制").start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_ok:
			finish();
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		// On release of back, returning false without calling super keeps the event from the
		// default handling, where back would close the activity. Other keys, and the press of back
		// itself, still pass through.
		if (action == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
