/*
 * Shows a promotion dialog with an image loaded from the "imageurl" extra and a join button whose
 * action depends on the "type" extra. For type 1, join opens ActivityDetailActivity. For type 2,
 * the button is relabelled with the result title and join opens WebViewActivity on the "resulturl"
 * extra. Exit and join both close the dialog, and creating it logs a user-action event.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

/**
 * 活动弹窗界面
 */
public class ActivityDialogActivity extends BaseActivity implements View.OnClickListener {

	private int activityType;
	private String imageUrl;
	private String resultUrl;

	private Button exitButton;
	private Button joinButton;

	private ImageView activityImage;

	private String resultTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_layout);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras, because the bundle is read without a null check.
		// A missing "type" reads as 0, which gives the join button no target.
		activityType = bundle.getInt("type");// 获取Intent中的参数
		imageUrl = bundle.getString("imageurl");
		resultUrl = bundle.getString("resulturl");
		exitButton = (Button) findViewById(R.id.action_exit);
		exitButton.setOnClickListener(this);
		joinButton = (Button) findViewById(R.id.action_join);
		joinButton.setOnClickListener(this);
		resultTitle = this.getResources().getString(R.string.activity_result);

		// For type 2, the result title is used both as the button label and as the page name sent
		// to WebViewActivity.
		if (activityType == 2) {
			joinButton.setText(resultTitle);
		}
		activityImage = (ImageView) findViewById(R.id.activity_image);
		// Universal Image Loader fetches and sets the image asynchronously, so the dialog can
		// appear before the picture does.
		ImageLoader.getInstance().displayImage(imageUrl, activityImage);

		UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
		if (currentUser != null) {
			(new UserActionTask(currentUser.userId, "活动提示对话框")).start();
		} else {
			(new UserActionTask(null, "活动提示对话框")).start();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_exit:
				finish();
				break;
			case R.id.action_join:
				if (activityType == 1) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(this, ActivityDetailActivity.class);
					startActivity(intent);
				}

				if (activityType == 2) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(this, WebViewActivity.class);
					Bundle bundle = new Bundle();
					// The page title and address are passed in a bundle under the keys "name" and
					// "url".
					bundle.putString("name", resultTitle);
					bundle.putString("url", resultUrl);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				// The dialog closes after join whatever the type, so a type other than 1 or 2 only
				// dismisses it.
				finish();
				break;
		}
	}
}
