/*
 * Offers three buttons and performs no capture itself: it finishes with RESULT_OK and key_mode 0
 * for the take-photo button or 1 for pick-photo. Cancel, or any other way out, leaves the
 * RESULT_CANCELED set at start; every launch also starts a UserActionTask labelled with the
 * current user or null.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

/**
 * 选择图片
 */
public class ChoosePictureActivity extends BaseActivity implements View.OnClickListener {
	private Button takePhoneButton, pickPhotoButton, cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_picture);
		// Set first, so that back or Cancel report a cancel and only the two mode buttons produce
		// RESULT_OK.
		setResult(RESULT_CANCELED);

		takePhoneButton = (Button) findViewById(R.id.action_take_phone);
		takePhoneButton.setOnClickListener(this);
		pickPhotoButton = (Button) findViewById(R.id.action_pick_photo);
		pickPhotoButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);

		/**
		 * 存储活动行为
		 */
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null) {
			new UserActionTask(user.userId, "选择图片").start();
		} else {
			new UserActionTask(null, "选择图片").start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_take_phone: {
				Intent intent = new Intent();
				// Mode 0 answers the take-photo button; mode 1 below answers pick-photo.
				intent.putExtra("key_mode", 0);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}

			case R.id.action_pick_photo: {
				Intent intent = new Intent();
				intent.putExtra("key_mode", 1);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}

			case R.id.action_cancel: {
				finish();
				break;
			}
		}
	}


}
