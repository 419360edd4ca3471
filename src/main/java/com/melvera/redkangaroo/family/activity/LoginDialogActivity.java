/*
 * Asks the user to log in, as a dialog-style screen, and reports the choice to its caller through
 * the activity result. The result is set to RESULT_CANCELED as soon as the screen is created, so
 * cancel or back reports a cancel. Login starts EntryActivity and reports RESULT_OK before
 * finishing. On create it also starts a UserActionTask with a fixed label and the current user's
 * id, or null.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class LoginDialogActivity extends BaseActivity implements View.OnClickListener {

    private Button cancelButton;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog_layout);
        // Set first, so any exit other than the login button reports a cancel.
        setResult(RESULT_CANCELED);
        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.action_login);
        loginButton.setOnClickListener(this);
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "用户登陆提示对话框").start();
        } else {
            new UserActionTask(null, "用户登陆提示对话框").start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_login:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, EntryActivity.class);
                startActivity(intent);
                // Set before finish, so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.action_cancel:
                finish();
                break;

        }

    }

}
