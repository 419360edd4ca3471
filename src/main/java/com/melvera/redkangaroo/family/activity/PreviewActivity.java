/*
 * Shows a swipeable pager of images named in the launching intent, with a dot indicator that opens
 * on a requested position and a back button that closes the screen. onCreate checks the extras
 * first and, if the name list or the folder is missing or empty, shows a toast and finishes.
 * Otherwise it builds one placeholder ImageView per name and hands the folder, views and names to
 * ImagePagerAdapter2. It also starts a UserActionTask to log the visit, tagged with the current
 * user's id when someone is signed in.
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
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ImagePagerAdapter2;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private ArrayList<String> previewImages;
    private String folder;
    /**
     * Position the indicator opens on; it stays 0 when the intent has no "key_index" extra.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        Intent intent = getIntent();
        if (intent != null) {
            previewImages = intent.getStringArrayListExtra("key_preview_images");
            index = intent.getIntExtra("key_index", 0);
            folder = intent.getStringExtra("key_folder");
        }
        // The list and the folder must both be non-empty; the return after finish() keeps the view
        // setup below from running on missing data.
        if (previewImages == null || previewImages.size() == 0 || folder == null || folder.length() == 0) {
            Toast.makeText(PreviewActivity.this,
                    getString(R.string.no_image_chosed),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        // 将多张图片加入到当前界面
        ArrayList<ImageView> previewViews = new ArrayList<ImageView>();
        int size = previewImages == null ? 0 : previewImages.size();
        // Views and names have the same length, so entry i of each list lines up when both are
        // passed to the adapter.
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.default_icon);
            previewViews.add(imageView);
        }

        ImagePagerAdapter2 pagerAdapter = new ImagePagerAdapter2(folder, previewViews, previewImages);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.preview_pager);
        mViewPager.setAdapter(pagerAdapter);

        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.preview_indicator);
        mIndicator.setViewPager(mViewPager);
        // This runs after setViewPager so the indicator has a pager to move; index is used as
        // given and is not checked against size.
        mIndicator.setCurrentItem(index);
        
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            // Signed-in and anonymous visits are logged under different labels, and only signed-in
            // visits carry a user id.
            new UserActionTask(currentUser.userId, "资源通知详情").start();
        } else {
            new UserActionTask(null, "通知详情").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UmengUpdateAgent.setDefault();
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
