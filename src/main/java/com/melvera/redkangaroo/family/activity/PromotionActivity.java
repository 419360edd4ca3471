/*
 * Displays a promotion stored as JSON under "key_home" in the default shared preferences: its
 * cover image, title and reason, plus a detail button. onCreate parses the "promotion" object into
 * the views and keeps its type and id in fields. onClick later reads those fields to close this
 * screen and open CoursewarePlayerActivity for type 1 or BookDetailActivity for type 2, passing
 * the id. The close button only finishes the screen.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton closeButton;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private SharedPreferences preferences;
    private ImageView coverView;
    private TextView titleView, reasonView;
    private Button detailButton;
    /**
     * A value of -1 means no promotion was parsed; onClick ignores the detail button for any type
     * other than 1 or 2.
     */
    private int promotionType = -1;
    private String promotionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.promotion);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        closeButton = (ImageButton) findViewById(R.id.action_close);
        closeButton.setOnClickListener(this);

        coverView = (ImageView) findViewById(R.id.cover);
        titleView = (TextView) findViewById(R.id.title);
        reasonView = (TextView) findViewById(R.id.reason);

        detailButton = (Button) findViewById(R.id.action_detail);
        detailButton.setOnClickListener(this);

        // If the preference is missing or empty, parsing is skipped, the views keep their layout
        // contents and the type stays -1.
        String home = preferences.getString("key_home", null);
        if (home != null && home.length() > 0) {
            // parser
            try {
                JSONObject homeObject = new JSONObject(home);
                // Without a "promotion" key nothing is shown or stored. The keys inside it are
                // read with get* calls that throw JSONException when a key is absent, and the
                // catch below logs that instead of crashing the screen.
                if (homeObject.has("promotion")) {
                    JSONObject promotionObject = homeObject.getJSONObject("promotion");
                    String cover = promotionObject.getString("cover");
                    if (cover != null && cover.length() > 0) {
                        // ImageLoader fetches the cover asynchronously and sets it on coverView
                        // when it arrives.
                        imageLoader.displayImage(cover, coverView);
                    }
                    // Fields are filled in key order, so a failure on a later key leaves the
                    // earlier values already set.
                    promotionType = promotionObject.getInt("type");

                    String title = promotionObject.getString("title");
                    titleView.setText(title);

                    String reason = promotionObject.getString("reason");
                    reasonView.setText(reason);

                    promotionId = promotionObject.getString("id");
                }

            } catch (JSONException e) {
                Log.e("rk", "can not parser promotion: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_close:
                finish();
                break;
            case R.id.action_detail:
                // Example: a stored promotion with "type" 2 and "id" "b7" opens BookDetailActivity
                // with key_book_id "b7". A type of 3 does nothing and leaves this screen open.
                switch (promotionType) {
                    case 1:
                        // to CoursewarePlayerActivity;
                        finish();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setClass(PromotionActivity.this, CoursewarePlayerActivity.class);
                        // Each target reads the promotion id under its own extra key:
                        // "key_server_id" here, "key_book_id" for books.
                        intent.putExtra("key_server_id", promotionId);
                        startActivity(intent);
                        break;
                    case 2:
                        // to BookDetailActivity
                        finish();
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.setClass(PromotionActivity.this, BookDetailActivity.class);
                        intent2.putExtra("key_book_id", promotionId);
                        startActivity(intent2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
