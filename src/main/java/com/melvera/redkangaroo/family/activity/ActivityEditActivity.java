/*
 * The form, together with the picker result, feeds one ActivityAttend request that is sent over
 * the bound message service. The reply comes back to AttendHandler through replyMessenger, which
 * is set up before binding. Binding and unbinding use the same CLASS_NAME and message ids, so the
 * registration made in onCreate is the one removed in onDestroy. Picked images accumulate across
 * picker visits; they are never reset on this screen.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enters the user's work in the contest "key_id": the child, the school and team, a description
 * and the pictures chosen in ImagePickerActivity, sent as ActivityAttend. RESULT_OK tells the
 * detail screen to reload the works.
 */
public class ActivityEditActivity extends BaseActivity implements View.OnClickListener {
	public static final String CLASS_NAME = ActivityEditActivity.class.getCanonicalName();
	private static final int REQUEST_IMAGES = 0;
	/**
	 * Message ids registered with the service on bind and removed on unbind. AttendHandler acts
	 * only on 118.
	 */
	private static final int[] messageIds = { 117, 118 };
	private final ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, messageIds);
	/**
	 * Image URIs returned by the picker. The list grows with every picker result.
	 */
	private final ArrayList<String> selectedImages = new ArrayList<String>();
	private String activityId;
	private EditText childNameEdit, childAgeEdit, schoolEdit, teamEdit, descriptionEdit;
	private TextView imageCountText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		activityId = getIntent().getStringExtra("key_id");
		replyMessenger = new Messenger(new AttendHandler(this));
		bindToMessageService(serviceConnection);
		findViewById(R.id.action_back).setOnClickListener(this);
		findViewById(R.id.add_picture).setOnClickListener(this);
		findViewById(R.id.action_submit).setOnClickListener(this);
		childNameEdit = (EditText) findViewById(R.id.child_name);
		childAgeEdit = (EditText) findViewById(R.id.child_age);
		schoolEdit = (EditText) findViewById(R.id.school);
		teamEdit = (EditText) findViewById(R.id.team);
		descriptionEdit = (EditText) findViewById(R.id.activity_description);
		imageCountText = (TextView) findViewById(R.id.image_count);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, messageIds);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.add_picture: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, ImagePickerActivity.class);
			// The picker receives the running total, because results are appended to
			// selectedImages rather than replacing it.
			intent.putExtra("key_chose_images_num", selectedImages.size());
			startActivityForResult(intent, REQUEST_IMAGES);
		}
			break;
		case R.id.action_submit:
			submit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGES && resultCode == RESULT_OK && data != null) {
			// Example: picking 2 images and then 3 more shows 5.
			selectedImages.addAll(data.getStringArrayListExtra("key_images"));
			imageCountText.setText(String.valueOf(selectedImages.size()));
		}
	}

	private final void submit() {
		// Only the description is required. The child, age, school and team fields are always sent
		// trimmed, even when empty.
		String description = descriptionEdit.getText().toString().trim();
		if (TextUtils.isEmpty(description)) {
			descriptionEdit.setError(getString(R.string.activity_description_hint));
			return;
		}
		// The detail screens show a work only with pictures.
		if (selectedImages.isEmpty()) {
			Toast.makeText(this, R.string.no_image_chosed, Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The token is read from preferences at submit time, not cached from onCreate.
		params.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null));
		params.put("activity_id", activityId);
		params.put("childname", childNameEdit.getText().toString().trim());
		params.put("childage", childAgeEdit.getText().toString().trim());
		params.put("school", schoolEdit.getText().toString().trim());
		params.put("team", teamEdit.getText().toString().trim());
		params.put("description", description);
		ArrayList<UploadFile> files = new ArrayList<UploadFile>();
		for (String image : selectedImages) {
			UploadFile file = new UploadFile();
			file.name = "image";
			file.contentType = "image/jpeg";
			file.path = URI.create(image).getPath();
			files.add(file);
		}
		// The result arrives asynchronously on AttendHandler as message 118.
		sendBundleMessage(ApiRequests.ActivityApi.ActivityAttend.buildBundle(params, files));
	}

	private final void handleAttendResult(Bundle data) {
		// Success needs all of the following: an array is present, result[0] is "200", result[1]
		// is non-empty, and result[1] parses to JSON whose code is 1.
		String[] result = data.getStringArray("key_received_data");
		boolean success = false;
		if (result != null && "200".equals(result[0]) && AppUtils.isNotEmpty(result[1])) {
			try {
				// A body that is not JSON, or that lacks code, is logged and counted as a failure.
				success = new JSONObject(result[1]).getInt("code") == 1;
			} catch (JSONException e) {
				Log.e("rk", "can not parse attend: " + e.getMessage());
			}
		}
		if (success) {
			Toast.makeText(this, R.string.send_success, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static and holding only a weak reference, so a queued message does not keep a finished
	 * activity alive; messages that arrive after it is collected are dropped.
	 */
	private static final class AttendHandler extends Handler {
		private final WeakReference<ActivityEditActivity> activityRef;

		AttendHandler(ActivityEditActivity activity) {
			activityRef = new WeakReference<ActivityEditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityEditActivity activity = activityRef.get();
			// Filters on message 118 and the ActivityAttend request code, so other replies
			// delivered through the service are ignored.
			if (activity != null && msg.what == 118
					&& msg.getData().getInt("key_request_code") == ApiRequests.ActivityApi.ActivityAttend.requestCode) {
				activity.handleAttendResult(msg.getData());
			}
		}
	}
}
