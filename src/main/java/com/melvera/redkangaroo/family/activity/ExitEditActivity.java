/*
 * Asks whether to leave editing and reports the answer to the caller. The result is
 * RESULT_CANCELED by default and becomes RESULT_OK only when exit is pressed. The screen visit is
 * logged under the current user's id, or with no id if nobody is logged in.
 */
package com.melvera.redkangaroo.family.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class ExitEditActivity extends BaseActivity implements View.OnClickListener{

    private Button cancelButton;
    private Button exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_edit);
        // Setting the result this early means cancel, the back key and any other way of closing
        // report canceled.
        setResult(RESULT_CANCELED);

        cancelButton = (Button)findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        exitButton = (Button)findViewById(R.id.action_exit);
        exitButton.setOnClickListener(this);


        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if(user != null) {
            UserActionTask task = new UserActionTask(user.userId, "妈妈社区_创建话题_退出编辑");
            task.start();
        } else {
            UserActionTask task = new UserActionTask(null, "妈妈社区_创建话题_退出编辑");
            task.start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_cancel:
                finish();
                break;
            case R.id.action_exit:
                // The result must be set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
