/*
 * Shows one image full screen from the "key_uri" extra and lets the user either go back or confirm
 * deletion. The result starts as canceled, and only the delete button replaces it with RESULT_OK
 * plus the "key_index" extra it was given, so the calling screen decides which image to remove. A
 * user-action record is started on each creation, carrying the current user's id or null when
 * nobody is signed in.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

import uk.co.senab.photoview.PhotoView;

public class DeleteImageActivity extends BaseActivity implements View.OnClickListener {
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private String uri;
    private int index;

    private ImageButton backButton;
    private Button deleteButton;
    private PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_image);

        // Set before anything else, so the back button, system back or any finish other than
        // delete reports RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);

        final Intent intent = getIntent();
        if (intent != null) {
            uri = intent.getStringExtra("key_uri");
            // Defaults to -1 when the extra is absent, and that -1 is passed back unchanged if
            // delete is pressed.
            index = intent.getIntExtra("key_index", -1);

        }

        // Initialize views
        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);


        deleteButton = (Button) findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(this);

        photoView = (PhotoView) findViewById(R.id.photo_view);
        // A null or empty uri leaves the photo view blank instead of asking the loader for
        // nothing.
        if (!TextUtils.isEmpty(uri)) {
            imageLoader.displayImage(uri, photoView);
        }
        RedKangaroo application = RedKangaroo.getInstance();
        UserInfo3 user = application.getCurrentUser();
        if (user != null) {
            new UserActionTask(user.userId, "妈妈社区_创建话题_删除图片").start();
        } else {
            new UserActionTask(null, "妈妈社区_创建话题_删除图片").start();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action_back:
                finish();
                break;
            case R.id.action_delete:
                Intent data = new Intent();
                // Echoes the index received, e.g. opened with key_index 2, the OK result carries
                // key_index 2.
                data.putExtra("key_index", index);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
        }
    }
}
