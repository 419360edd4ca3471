/*
 * Dialog-style screen that collects an email, user name and password, validates them and hands
 * them back to the caller as an activity result. The result starts as RESULT_CANCELED, so cancel
 * or back returns no data. Only when every check passes does it set RESULT_OK with extras
 * "username", "password" and "mail" and finish. Each failed check shakes its field, shows a toast
 * and stops there. Opening the screen also starts a UserActionTask logging the visit with the
 * current user's id, or null when no user is signed in.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

public class BindZSDialogActivity extends BaseActivity implements View.OnClickListener {

    private EditText userNameInput;
    private EditText passwordInput;
    private EditText emailInput;
    private Button cancelButton;
    private Button bindButton;

    private Animation shakeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bindzs_dialog_layout);
        // Default outcome, so any exit other than a successful bind reports RESULT_CANCELED with
        // no intent.
        setResult(Activity.RESULT_CANCELED);

        emailInput = (EditText) findViewById(R.id.email);
        userNameInput = (EditText) findViewById(R.id.user_name);
        passwordInput = (EditText) findViewById(R.id.password);

        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        bindButton = (Button) findViewById(R.id.action_bind);
        bindButton.setOnClickListener(this);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "邮件输入对话框").start();
        } else {
            new UserActionTask(null, "邮件输入对话框").start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                finish();
                break;

            case R.id.action_bind:
                // verify email, username and password
                String email = emailInput.getText().toString().trim();
                // Checks run in the order email, name, password, and the first failure returns, so
                // one tap shakes at most one field.
                if (email == null || email.length() == 0) {
                    emailInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.email_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Format rules live in AppUtils.isValidEmail; empty input was already reported
                // above with its own message.
                if (!AppUtils.isValidEmail(email)) {
                    emailInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                    return;
                }
                String name = userNameInput.getText().toString().trim();
                if (name == null || name.length() == 0) {
                    userNameInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.user_name_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Non-empty names that fail AppUtils.isValidUserName get username_tips rather than
                // user_name_null.
                if (!AppUtils.isValidUserName(name)) {
                    userNameInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.username_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The password is trimmed before being checked and returned, so leading and
                // trailing spaces never reach the caller.
                String password = passwordInput.getText().toString().trim();
                if (password == null || password.length() == 0) {
                    passwordInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Accepts 6 to 18 characters inclusive after trimming: "abc123" (6) passes, while
                // "abc12" (5) or a 19-character value shows password_tips.
                if (password.length() < 6 || password.length() > 18) {
                    passwordInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.password_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

                // force close input method.
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(INPUT_METHOD_SERVICE);
                // Only the first field found active with the input method has its keyboard hidden,
                // tried in the order user name, password, email.
                if (imm.isActive(userNameInput)) {
                    imm.hideSoftInputFromWindow(userNameInput.getWindowToken(), 0);
                } else if (imm.isActive(passwordInput)) {
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                } else if (imm.isActive(emailInput)) {
                    imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                }

                // The caller reads the trimmed values back from these extra keys.
                Intent result = new Intent();
                result.putExtra("username", name);
                result.putExtra("password", password);
                result.putExtra("mail", email);

                // Set just before finish so the caller receives RESULT_OK together with the
                // extras.
                setResult(Activity.RESULT_OK, result);
                finish();
                break;

            default:
                break;
        }
    }

}
