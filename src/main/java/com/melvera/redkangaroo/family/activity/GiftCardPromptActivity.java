/*
 * Shows a prompt about the current user's gift card, built from the card id and formatted close
 * time of user.currentMember. Activate opens ActivateGiftCardActivity and closes this screen;
 * close just finishes it. The visit is logged under the user's id, or with no id when there is no
 * user.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.DateFormatter;

public class GiftCardPromptActivity extends BaseActivity implements View.OnClickListener{

    private Button  closeButton;
    private Button activateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_card_prompt);

        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        // The resource string is filled with the card id first and the formatted close time
        // second, in that order.
        String endDate = DateFormatter.formatDate(user.currentMember.closeTime);
        String cardId = user.currentMember.id;
        String baseContent = getResources().getString(R.string.giftcard_outdate_content);
        String content = String.format(baseContent, cardId, endDate);
        TextView contentView = (TextView)findViewById(R.id.prompt_content);
        contentView.setText(content);

        closeButton = (Button)findViewById(R.id.action_close);
        closeButton.setOnClickListener(this);
        activateButton = (Button)findViewById(R.id.action_activate);
        activateButton.setOnClickListener(this);

        // The visit is logged with the user id when a user is present, and with a null id
        // otherwise.
        if(user != null) {
            UserActionTask task = new UserActionTask(user.userId, "礼品卡过期提示界面");
            task.start();
        } else {
            UserActionTask task = new UserActionTask(null, "礼品卡过期提示界面");
            task.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_activate:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ActivateGiftCardActivity.class);
                startActivity(intent);
                // Finishing after starting the activation screen means going back from it does not
                // return to this prompt.
                finish();
                break;
            case R.id.action_close:
                finish();
                break;
        }
    }
}
