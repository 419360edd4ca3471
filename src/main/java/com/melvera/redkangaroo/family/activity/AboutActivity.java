/*
 * Shows the installed version name, runs a manual update check through the Umeng update agent and
 * opens the service-terms screen. Tapping the check button disables it, hands results to this
 * activity as the update listener and forces a check. onUpdateReturned then enables the button
 * again and either shows the update dialog or writes a status line. onDestroy restores the agent's
 * defaults after onClick changed its popup and listener settings. A user-action event is logged
 * each time the screen is created.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener,
		UmengUpdateListener {

	private ImageButton backButton;
	private TextView versionName;
	private Button versionCheckButton;
	private TextView versionStatus;
	private TextView serviceTermView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		versionName = (TextView) findViewById(R.id.version_name);
		versionName.setText(AppUtils.getVersionName(this));
		versionCheckButton = (Button) findViewById(R.id.version_check);
		versionCheckButton.setOnClickListener(this);
		versionStatus = (TextView) findViewById(R.id.version_status);

		serviceTermView = (TextView) findViewById(R.id.service_term);
		serviceTermView.setOnClickListener(this);


		// The action is logged with the current user's id, or with a null id when no user is
		// signed in.
		RedKangaroo app = RedKangaroo.getInstance();
		UserInfo3 currentUser = app.getCurrentUser();
		if (currentUser != null) {
			(new UserActionTask(currentUser.userId, "关于")).start();
		} else {
			(new UserActionTask(null, "关于")).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UmengUpdateAgent.setDefault();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_back:
				finish();
				break;

			case R.id.version_check:
				// While disabled, the button takes no more taps, so a second check cannot start
				// before onUpdateReturned enables it again.
				if (versionCheckButton != null && versionCheckButton.isEnabled()) {
					versionCheckButton.setEnabled(false);
				}
				// With the automatic popup turned off, the result goes to onUpdateReturned, which
				// opens the update dialog itself and only for status 0.
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(this);
				UmengUpdateAgent.forceUpdate(this);
				break;

			case R.id.service_term:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, ServiceTermActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// The button is enabled again for every status, including any status the switch below does
		// not handle.
		if (versionCheckButton != null && !versionCheckButton.isEnabled()) {
			versionCheckButton.setEnabled(true);
		}
		// For any status other than 0 to 3, the status text from an earlier check stays as it was.
		switch (updateStatus) {
			case 0: // has update
				// Clears an older status message so it does not sit next to the update dialog.
				versionStatus.setText(null);
				UmengUpdateAgent.showUpdateDialog(this, updateInfo);
				break;
			case 1: // has no update
				versionStatus.setText(R.string.app_latest_version);
				break;
			case 2: // none wifi
				versionStatus.setText(R.string.wifi_unavailable);
				break;
			case 3: // time out
				versionStatus.setText(R.string.timeout);
				break;
		}
	}
}
