/*
 * First-run introduction that shows three inflated pages in a ViewPager with a dot indicator. The
 * launch button stores the app's version code in default shared preferences under key_introduce,
 * then closes this screen and opens MainActivity. dispatchKeyEvent turns the back key into a
 * double press: the first press shows a toast, and only a second press within two seconds finishes
 * the activity.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.IntroPagerAdapter;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class IntroduceActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout rootLayout;
    private ImageButton launchButton;

    private SharedPreferences prefs;

    private LayoutInflater inflater;

    /**
     * Time of the back press that last showed the exit toast; it starts at 0 and is compared with
     * AppUtils.currentTime in milliseconds.
     */
    private long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.introduce);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(IntroduceActivity.this);

        ArrayList<View> views = new ArrayList<View>();

        // Inflated with no parent and not attached here; IntroPagerAdapter receives the three
        // views in this order.
        View one = inflater.inflate(R.layout.introduce_one, null, false);
        views.add(one);

        View two = inflater.inflate(R.layout.introduce_two, null, false);
        views.add(two);

        View three = inflater.inflate(R.layout.introduce_three, null, false);
        views.add(three);

        // launch button
        launchButton = (ImageButton) findViewById(R.id.action_launch);
        launchButton.setOnClickListener(this);

        IntroPagerAdapter adapter = new IntroPagerAdapter(views);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
        if(userInfo != null) {
            new UserActionTask(userInfo.userId, "首次使用引导页面").start();
        } else {
            new UserActionTask(null, "首次使用引导页面").start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Back is handled on key release: presses at 10.0 s and 11.5 s toast and then finish, because
     * the gap of 1500 ms is within 2000; a second press at 12.5 s would toast again and reset
     * lastBackTime. The back key-down and every other key go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stays true for the back release, marking that event as consumed.
        boolean result = true;

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        if(action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            long curBackTime = AppUtils.currentTime();
            if(curBackTime - lastBackTime > 2 * 1000) {
                Toast.makeText(IntroduceActivity.this, R.string.back_exit, Toast.LENGTH_SHORT).show();
                lastBackTime = curBackTime;
            } else {
                finish();
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_launch:
                SharedPreferences.Editor editor = prefs.edit();
                // The stored value is the current version code, so the key records which version's
                // introduction was completed; commit writes it synchronously before the screen
                // closes.
                editor.putInt("key_introduce", RedKangaroo.getInstance().getVersionCode());
                editor.commit();

                // finish only marks this activity to close, so the MainActivity start below still
                // runs.
                finish();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(IntroduceActivity.this, MainActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

}
