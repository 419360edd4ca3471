/*
 * Opens a swipeable preview of the image paths passed as key_preview_images, starting at
 * key_index. One placeholder ImageView is created per path and passed with the paths to
 * ImagePreviewAdapter for the ViewPager, and a CirclePageIndicator is bound to the pager. With no
 * paths it shows a toast and finishes before building any view.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.adapter.ImagePreviewAdapter;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class TopicImagePreviewActivity extends BaseActivity implements View.OnClickListener {
	private ArrayList<String> imagePaths;
	private ImageButton backButton;
	private int startIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview);
		Intent starter = getIntent();
		if (starter != null) {
			imagePaths = starter.getStringArrayListExtra("key_preview_images");
			startIndex = starter.getIntExtra("key_index", 0);
		}
		if (imagePaths == null || imagePaths.size() == 0) {
			Toast.makeText(this, R.string.no_image_chosed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		ArrayList<ImageView> views = new ArrayList<ImageView>();
		int items = imagePaths == null? 0:imagePaths.size();
		for (int i = 0; i < items; i++) {
			ImageView view = new ImageView(this);
			// Each page starts with default_icon scaled to fit.
			view.setImageResource(R.drawable.default_icon);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			views.add(view);
		}
		backButton = (ImageButton)findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		ImagePreviewAdapter adapter = new ImagePreviewAdapter(views, imagePaths);
		ViewPager previewPager = (ViewPager)findViewById(R.id.preview_pager);
		previewPager.setAdapter(adapter);
		CirclePageIndicator previewIndicator = (CirclePageIndicator)findViewById(R.id.preview_indicator);
		previewIndicator.setViewPager(previewPager);
		// Moving the indicator also moves the pager it is bound to, so setViewPager has to come
		// first.
		previewIndicator.setCurrentItem(startIndex);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls UmengUpdateAgent.setDefault when this screen is destroyed.
		UmengUpdateAgent.setDefault();
	}
}
