/*
 * Asks the user to confirm deleting the current page and reports the answer only through the
 * activity result: RESULT_OK when delete is pressed, and RESULT_CANCELED for cancel or back.
 */
package com.melvera.redkangaroo.family.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvera.redkangaroo.family.R;

/**
 * 删除当前页对话框
 */
public class DeleteCurrentPageActivity extends BaseActivity implements View.OnClickListener {

    /** 取消按钮 */
    private Button cancelButton;

    /** 删除按钮 */
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_current_page);
        // The result is set first so that every exit other than delete, including the back key,
        // returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // 取消按钮
        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);

        // 删除按钮
        deleteButton = (Button) findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // 取消删除
        case R.id.action_cancel: {
            finish();
        }
            break;

        // 删除
        case R.id.action_delete: {
            // The result must be set before finish() for the calling activity to receive
            // RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
            break;
        default:
            break;
        }
    }

}
