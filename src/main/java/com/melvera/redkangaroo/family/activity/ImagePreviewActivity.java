/*
 * Shows the images handed over by ImagePickerActivity in a swipeable pager with a dot indicator
 * and closes on the back button. The list comes from the key_preview_images extra and goes
 * straight into ImagePagerAdapter; onCreate also logs a user-action event for the signed-in user,
 * or with null when there is none.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ImagePagerAdapter;
import com.melvera.redkangaroo.family.model.Image;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private ViewPager pager;

    private ImagePagerAdapter adapter;

    private ArrayList<Image> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_preview);

        // get intent data
        Intent intent = getIntent();
        if (intent != null) {
            // The same key ImagePickerActivity writes; images stays null when there is no intent
            // or no such extra, and is passed to the adapter as it is.
            images = intent.getParcelableArrayListExtra("key_preview_images");
        }

        adapter = new ImagePagerAdapter(images);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.preview_pager);
        pager.setAdapter(adapter);

        // init page indicator
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.preview_indicator);
        // The indicator is attached only after the pager has its adapter, because
        // CirclePageIndicator needs the adapter to count the pages.
        indicator.setViewPager(pager);

        // Logs the preview visit with the current user's id, or null when no one is signed in.
        UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
        if(userInfo != null) {
            new UserActionTask(userInfo.userId, "妈妈社区_创建话题_图片预览").start();
        } else {
            new UserActionTask(null, "妈妈社区_创建话题_图片预览").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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

}
