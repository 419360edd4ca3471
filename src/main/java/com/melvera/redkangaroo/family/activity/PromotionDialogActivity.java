/*
 * Shows a promotion image loaded from the "imageurl" extra. A tap opens WebViewActivity in
 * portrait on the "detailurl" extra and then closes this screen. Opening the screen also logs a
 * UserActionTask under one label, with the user id when someone is signed in and null otherwise.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class PromotionDialogActivity extends BaseActivity implements View.OnClickListener {

    private ImageView promotionImage;
    private String imageUrl;
    private String detailUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_dialog_layout);

        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        Bundle bundle = getIntent().getExtras();
        imageUrl = bundle.getString("imageurl");
        detailUrl = bundle.getString("detailurl");
        promotionImage = (ImageView) findViewById(R.id.promotion_image);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imageUrl, promotionImage);
        promotionImage.setOnClickListener(this);

        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "提示对话框").start();
        } else {
            new UserActionTask(null, "提示对话框").start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.promotion_image:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("orientation", "portrait");
                // WebViewActivity receives the url and the orientation together in a single bundle
                // of extras.
                bundle.putString("url", detailUrl);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing after startActivity means the dialog is gone by the time the web page
                // is closed.
                finish();
                break;

            default:
                break;
        }
    }

}
