/*
 * Shows one notice whose title, time, author and body arrive as intent string extras. Opening the
 * notice reports a user-action event. Both the close icon and the cancel button just finish the
 * screen.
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

/**
 * 通知详情
 * 
 */
public class NoticeDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private String titleText;

	private String timeText;

	private String authorText;

	private String contentText;

	private TextView titleView;

	private TextView timeView;

	private TextView contentView;

	private TextView authorView;
	
	private ImageButton closeButton;
	
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notice_detail);
		
		// Extras missing from the intent leave their fields null.
		Intent intent = getIntent();
		if (intent != null) {
			titleText = intent.getStringExtra("key_notice_title");
			timeText = intent.getStringExtra("key_notice_time");
			authorText = intent.getStringExtra("key_notice_author");
			contentText = intent.getStringExtra("key_notice_content");
		}
		
		// Only the title is required. A missing or empty title closes the screen at once, and the
		// return skips view setup and the event report. Null time, author or content are passed
		// straight to setText.
		if (titleText == null || titleText.length() == 0) {
			finish();
			return;
		}
		
		closeButton = (ImageButton) findViewById(R.id.action_close_notice);
		cancelButton= (Button) findViewById(R.id.action_cancel);
		closeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		titleView = (TextView) findViewById(R.id.notice_title);
		titleView.setText(titleText);
		contentView = (TextView) findViewById(R.id.notice_content);
		contentView.setText(contentText);
		authorView = (TextView) findViewById(R.id.notice_author);
		authorView.setText(authorText);
		timeView = (TextView) findViewById(R.id.notice_time);
		timeView.setText(timeText);
		
		UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
		// The event is reported either way; a signed-out user is sent with a null id.
		if (userInfo != null) {
			UserActionTask task = new UserActionTask(userInfo.userId, "通知详情");
			task.start();
		}else {
			UserActionTask task = new UserActionTask(null, "通知详情");
			task.start();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons behave the same: the screen finishes without setting a result.
		switch (id) {
		case R.id.action_cancel:
			finish();
			break;
		case R.id.action_close_notice:
			finish();
			break;
		}
	}
}
