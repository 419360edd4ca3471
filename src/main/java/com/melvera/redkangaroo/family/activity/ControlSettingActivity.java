/*
 * Lets the user pick the lock time on a seek bar and stores it in key_lock_time, in milliseconds,
 * when OK is pressed; Cancel closes without saving. Stored minutes are mapped onto the bar's 0 to
 * 100 range. ControlSeekBarListener receives this activity, the label and its format string. OK
 * saves whatever lockMinutes holds at the moment of the click.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class ControlSettingActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Package-visible, unlike the other fields; its value when OK is pressed is what gets stored.
	 */
	int lockMinutes;
	private SharedPreferences preferences;

	private Button okButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.control_setting);
		final Window window = getWindow();
		// Zero decor padding plus a MATCH_PARENT width makes the window span the full screen
		// width, while WRAP_CONTENT keeps its height to the content.
		window.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		long lockTime = preferences.getLong("key_lock_time", 1800000L);
		lockMinutes = (int) (lockTime / 60 / 1000);
		// Maps minutes 15 to 120 onto progress 0 to 100 with integer division. The default 30
		// minutes gives 15 * 100 / 105 = 14, and 120 gives 100.
		int progress = (lockMinutes - 15) * 100 / 105;

		final TextView message = (TextView) findViewById(R.id.setting_time);
		String messageFormat = getResources().getString(
				R.string.setting_time_detail);

		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setProgress(progress);
		// The label shows the stored minutes; the bar's rounded position would not give them back.
		message.setText(String.format(messageFormat, lockMinutes));
		seekBar.setOnSeekBarChangeListener(new ControlSeekBarListener(this,
				message, messageFormat));

		cancelButton = (Button) findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.action_ok);
		okButton.setOnClickListener(this);

		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
			new UserActionTask(user.userId, "家长控制设置").start();
		else
			new UserActionTask(null, "家长控制设置").start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_ok:
			SharedPreferences.Editor editor = preferences.edit();
			// lockMinutes * 60 is computed as an int, then * 1000L widens the result to long; 30
			// minutes gives 1800000.
			editor.putLong("key_lock_time", lockMinutes * 60 * 1000L);
			// commit writes synchronously, so the value is stored before finish, and
			// ControlActivity later reads it from the same key.
			editor.commit();
			finish();
			break;
		}
	}
}
