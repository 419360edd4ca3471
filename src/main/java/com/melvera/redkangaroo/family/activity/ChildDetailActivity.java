/*
 * An Android screen for viewing and editing one child record, identified by the "key_id" intent
 * extra, shown in two pager tabs: an info form (name, avatar, birth year, gender) and an
 * expandable list of the child's classes. It binds to a message service with MESSAGE_CODES and
 * sends API request bundles through sendBundleMessage; replies come back to ActivityHandler, which
 * reloads the detail, finishes the screen or hands a fetch reply to handleChildDetailResult to
 * fill the form and class list. The avatar goes from camera or picker to a crop step, is shown on
 * screen and marked changed, and the file AVATAR_FILE_NAME in AppUtils.getStorageDir is uploaded
 * on save. The form's text and gender listeners are attached only after a successful load, and any
 * later edit enables the save button.
 */
package com.melvera.redkangaroo.family.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.TabPagerAdapter;
import com.melvera.redkangaroo.family.model.ChildInfo;
import com.melvera.redkangaroo.family.model.Organization;
import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.RedKangarooExpandableListView;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildDetailActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener {

	/**
	 * Request codes that onActivityResult switches on; every capture or pick path ends by
	 * launching the crop step under REQUEST_CROP.
	 */
	private static final int REQUEST_TAKE_PHOTO = 0;
	private static final int REQUEST_PICK_PHOTO = 1;
	private static final int REQUEST_CROP = 2;
	private static final int REQUEST_PICK_DOCUMENT = 3;

	/**
	 * The same file serves as camera output, crop output and the upload source on save, so a later
	 * step overwrites the earlier image.
	 */
	private static final String AVATAR_FILE_NAME = "calss_avatar.jpg";

	/**
	 * Passed both when binding and when unbinding the service connection. ActivityHandler has
	 * cases for 102, 118, 141 and 169; a message with any other code passes through its switch
	 * without effect.
	 */
	private static final int[] MESSAGE_CODES = { 141, 169, 117, 118, 102, 103 };

	private ScrollView infoScrollView;
	private RedKangarooExpandableListView classListView;

	private ClassAdapter classAdapter;

	private EditText nameEditor;
	private ImageView avatarView;
	private Button takePhotoButton;
	private Button pickPhotoButton;
	private EditText bornEditor;
	private RadioGroup genderGroup;
	private LinearLayout deleteView;

	private Button cancelButton;
	private Button saveButton;
	private Button closeButton;
	private Button deleteChildButton;
	private ImageButton deleteToggleButton;
	private Button refreshButton;
	private LinearLayout errorView;
	private ViewStub loadingStub;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation shakeAnimation;

	private LayoutInflater inflater;

	/**
	 * Titles in page order, handed to TabPagerAdapter with the page list; index 0 is the info page
	 * and index 1 the class list.
	 */
	private String[] tabTitles = new String[3];

	/**
	 * The same list object is handed to ClassAdapter, so handleChildDetailResult refills it in
	 * place instead of replacing it.
	 */
	private final ArrayList<Organization> classes = new ArrayList<Organization>();

	private ChildInfo child;
	private String childId;

	private final ImageLoader imageLoader = ImageLoader
			.getInstance();

	/**
	 * Set only after a crop returns data and cleared when it returns none; save attaches the
	 * avatar file only while this is true.
	 */
	private boolean avatarChanged = false;

	private ActivityHandler messageHandler;

	/**
	 * CLASS_NAME is a static field, so it is already set when this instance field is built even
	 * though it is declared further down.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CLASS_NAME, MESSAGE_CODES);

	/**
	 * Stays null until the first showLoading inflates loadingStub; every later show or hide
	 * toggles this view instead.
	 */
	private LinearLayout loadingView;

	public static final String CLASS_NAME = ChildDetailActivity.class
			.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_detail);

		// Removes the decor padding and makes the window full width and content height.
		Window window = getWindow();
		final View decor = window.getDecorView();
		decor.setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attributes);

		final Intent intent = getIntent();
		if (intent != null) {
			childId = intent.getStringExtra("key_id");
		}

		// Without an id no request can be built, so the screen closes before the handler and
		// service binding are set up.
		if (childId == null || childId.length() == 0) {
			Toast.makeText(this, R.string.fetch_failed, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		// The handler and replyMessenger are created before binding so that replies from the
		// service have somewhere to go.
		messageHandler = new ActivityHandler(this);
		replyMessenger = new Messenger(messageHandler);
		bindToMessageService(serviceConnection);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		tabTitles[0] = getResources().getString(R.string.detail);
		tabTitles[1] = getResources().getString(R.string.grades);

		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		refreshButton = (Button) findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);
		errorView = (LinearLayout) findViewById(R.id.child_error_view);
		deleteToggleButton = (ImageButton) findViewById(R.id.action_delete);
		deleteToggleButton.setOnClickListener(this);
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);

		cancelButton = (Button) findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.action_save);
		saveButton.setOnClickListener(this);
		deleteView = (LinearLayout) findViewById(R.id.delete_view);
		closeButton = (Button) findViewById(R.id.action_close);
		closeButton.setOnClickListener(this);
		deleteChildButton = (Button) findViewById(R.id.action_delete_child);
		deleteChildButton.setOnClickListener(this);

		// Both pages are inflated without a parent because TabPagerAdapter receives them as loose
		// views; their order in pageViews must match tabTitles.
		infoScrollView = (ScrollView) inflater.inflate(
				R.layout.child_detail_info, null, false);
		nameEditor = (EditText) infoScrollView
				.findViewById(R.id.child_name_editor);
		avatarView = (ImageView) infoScrollView.findViewById(R.id.child_avatar);
		takePhotoButton = (Button) infoScrollView
				.findViewById(R.id.action_take_photo);
		takePhotoButton.setOnClickListener(this);
		pickPhotoButton = (Button) infoScrollView
				.findViewById(R.id.action_pick_photo);
		pickPhotoButton.setOnClickListener(this);
		bornEditor = (EditText) infoScrollView.findViewById(R.id.born_in);
		genderGroup = (RadioGroup) infoScrollView.findViewById(R.id.rg_gender);

		classListView = (RedKangarooExpandableListView) inflater.inflate(
				R.layout.child_detail_classes, null, false);
		classAdapter = new ClassAdapter(this, classes);
		classListView.setAdapter(classAdapter);

		ArrayList<View> pageViews = new ArrayList<View>();
		pageViews.add(infoScrollView);
		pageViews.add(classListView);

		TabPagerAdapter pagerAdapter = new TabPagerAdapter(pageViews, tabTitles);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		// Records a user action with a fixed label, using the current user's id or null when no
		// user is signed in.
		UserInfo3 userInfo=RedKangaroo.getInstance().getCurrentUser();
		if(userInfo!=null)
		{
			new UserActionTask(userInfo.userId,"宝宝详情").start();
		}else
		{
			new UserActionTask(null,"宝宝详情").start();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_cancel:
			finish();
			break;
		// Save sends token, id, name, gender and, when valid, born, plus the avatar file when it
		// was changed. An empty name (after trim) shakes the field, shows a hint and sends
		// nothing.
		case R.id.action_save: {
			final String token = PreferenceManager.getDefaultSharedPreferences(
					this).getString("key_user_token", null);
			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("id", childId);
			final String name = nameEditor.getText().toString().trim();
			if (name == null || name.length() == 0) {
				nameEditor.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.class_name_hint,
						Toast.LENGTH_SHORT).show();
				break;
			}
			params.put("name", name);

			// -1 marks "no birth year", and born is left out of the request. For example "2015"
			// becomes 2015 and is sent, while text that AppUtils.isNumeric rejects leaves born at
			// -1.
			int born = -1;
			final String bornText = bornEditor.getEditableText().toString();
			if (bornText != null && bornText.length() != 0
					&& AppUtils.isNumeric(bornText)) {
				born = Integer.valueOf(bornText);
			}

			// Gives 0 when rb_woman is checked and 1 otherwise, which includes no selection.
			// handleChildDetailResult applies the same rule in reverse (1 is rb_man, anything else
			// rb_woman).
			final int gender = genderGroup.getCheckedRadioButtonId() == R.id.rb_woman ? 0
					: 1;

			params.put("gender", gender);
			if (born != -1) {
				params.put("born", born);
			}

			// Stays null when the avatar is unchanged or its file is missing, so the update then
			// carries no file.
			ArrayList<UploadFile> files = null;
			if (avatarChanged) {
				final File avatarFile = new File(
						AppUtils.getStorageDir(this),
						AVATAR_FILE_NAME);
				if (avatarFile.exists() && avatarFile.isFile()) {
					final UploadFile file = new UploadFile();
					files = new ArrayList<UploadFile>();
					file.name = "headportrait";
					file.contentType = "image/jpeg";
					file.path = avatarFile.getAbsolutePath();
					Log.e("rk", "avatar: " + file.path);
					files.add(file);
				} else
					Log.e("rk", "can not find " + AVATAR_FILE_NAME);
			}

			Log.d("rk", " child detail save");

			sendBundleMessage(new ApiRequests.ChildrenApi.ChildrenUpdate().buildBundle(params, files));
		}
			break;
		case R.id.action_refresh:
			loadChildDetail();
			break;
		// Shows the delete confirmation panel with a fade-in; the visibility check keeps repeated
		// taps from replaying the animation.
		case R.id.action_delete:
			if (deleteView != null && deleteView.getVisibility() != View.VISIBLE) {
				deleteView.startAnimation(fadeInAnimation);
				deleteView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.action_close:
			if (deleteView != null && deleteView.getVisibility() != View.GONE) {
				deleteView.startAnimation(fadeOutAnimation);
				deleteView.setVisibility(View.GONE);
			}
			break;
		// The camera writes the full image to the avatar file, and REQUEST_TAKE_PHOTO then crops
		// from that same file.
		case R.id.action_take_photo: {
			final Intent takePhotoIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(
							AppUtils.getStorageDir(this),
							AVATAR_FILE_NAME)));
			startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);

		}
			break;
		case R.id.action_pick_photo:
			pickImage();
			break;
		// Asks the service to delete the child using the stored token and childId; nothing here
		// waits for the reply.
		case R.id.action_delete_child:{
			final String token = PreferenceManager.getDefaultSharedPreferences(
					this).getString("key_user_token", null);
			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("id", childId);
			sendBundleMessage(new ApiRequests.ChildrenApi.ChildrenDelete().buildBundle(params));
		}
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Any edit to the name or birth field enables save. The watcher is added only after
	 * handleChildDetailResult sets the loaded text, so filling the form does not enable it.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		enableSaveButton();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				cropImage(Uri.fromFile(new File(
						AppUtils.getStorageDir(this),
						AVATAR_FILE_NAME)));
			}
			break;
		// The pre-19 picker result is cropped straight from its content URI without resolving a
		// file path.
		case REQUEST_PICK_PHOTO:
			if (resultCode == RESULT_OK) {
				cropImage(data.getData());
			}
			break;
		// On API 19 and up the picked document is first resolved to a file path. If that gives
		// null or throws a RuntimeException (for example a non-numeric downloads id), the original
		// URI is cropped instead.
		case REQUEST_PICK_DOCUMENT:
			if (resultCode == RESULT_OK) {
				String filePath = null;
				try {
					filePath = getRealPathFromUri(this, data.getData());
				} catch (RuntimeException e) {
					Log.e("rk", "can not resolve path: " + e.getMessage());
				}
				final Uri uri = filePath != null ? Uri.parse("file:///"
						+ filePath) : data.getData();
				cropImage(uri);
			}
			break;
		// A crop with no result intent clears avatarChanged, so save will not upload a leftover
		// file. A cancelled crop (resultCode not OK) leaves the flag as it was.
		case REQUEST_CROP:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					showCroppedAvatar(data);
					avatarChanged = true;
					enableSaveButton();
				} else
					avatarChanged = false;
			}
			break;
		}
	}

	/**
	 * The request code records which picker ran, so onActivityResult knows whether the result
	 * needs path resolution.
	 */
	@TargetApi(19)
	private final void pickImage() {
		if (Build.VERSION.SDK_INT >= 19) {
			final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_DOCUMENT);
		} else {
			final Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
			pickPhotoIntent.setType("image/*");
			startActivityForResult(pickPhotoIntent, REQUEST_PICK_PHOTO);
		}
	}

	/**
	 * Asks the system crop activity for a square 320x320 image, returned as a bitmap in the result
	 * extras because return-data is true, and also written to the avatar file through
	 * EXTRA_OUTPUT.
	 */
	private final void cropImage(final Uri uri) {
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				AppUtils.getStorageDir(this),
				AVATAR_FILE_NAME)));
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * Tries to turn a URI into a filesystem path and returns null when no branch can. Document
	 * URIs are handled by provider authority, then plain content URIs through the _data column,
	 * then file URIs by their path.
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		String result = null;
		final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (isKitKat && DocumentsContract.isDocumentUri(context, contentUri)) {

			// For document id "primary:DCIM/a.jpg" the split gives "primary" and "DCIM/a.jpg", so
			// the result is the external storage directory plus "/DCIM/a.jpg". Any volume other
			// than primary returns null.
			if (isExternalStorageDocument(contentUri)) {
				final String docId = DocumentsContract.getDocumentId(contentUri);
				final String[] split = docId.split(":");
				final String type = split[0];

				if ("primary".equalsIgnoreCase(type)) {
					result = Environment.getExternalStorageDirectory() + "/"
							+ split[1];
				}
			}
			// DownloadsProvider
			else if (isDownloadsDocument(contentUri)) {

				// The downloads document id is parsed as a long and appended to the public
				// downloads URI; a non-numeric id throws NumberFormatException to the caller.
				final String id = DocumentsContract.getDocumentId(contentUri);
				final Uri contentUri2 = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(id));

				result = getDataColumn(context, contentUri2, null, null);
			}
			// MediaProvider
			else if (isMediaDocument(contentUri)) {
				// For "image:42" the Images collection is queried with _id=42, and video and audio
				// ids map to their own collections.
				final String docId = DocumentsContract.getDocumentId(contentUri);
				final String[] split = docId.split(":");
				final String type = split[0];

				Uri contentUri3 = null;
				if ("image".equals(type)) {
					contentUri3 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					contentUri3 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					contentUri3 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				final String selection = "_id=?";
				final String[] selectionArgs = new String[] { split[1] };

				result = getDataColumn(context, contentUri3, selection,
						selectionArgs);
			}
		} else if ("content".equalsIgnoreCase(contentUri.getScheme())) {

			// For Google Photos URIs the last path segment is returned directly, without a query.
			if (isGooglePhotosUri(contentUri))
				result = contentUri.getLastPathSegment();
			else
				result = getDataColumn(context, contentUri, null, null);
		}
		else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
			result = contentUri.getPath();
		}
		return result;
	}

	/**
	 * Reads the "_data" column of the first row matching the query. It returns null when the
	 * resolver gives no cursor or no rows, and the finally block closes the cursor on every path,
	 * including the early return.
	 */
	public static String getDataColumn(Context context, Uri uri,
			String selection, String[] selectionArgs) {

		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final int index = cursor.getColumnIndexOrThrow(column);
					return cursor.getString(index);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Each of these checks compares only the URI authority with a fixed provider authority.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents"
				.equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	private static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	/**
	 * The crop result carries the bitmap under the "data" extra; with no extras the avatar view
	 * keeps its current image.
	 */
	private final void showCroppedAvatar(final Intent data) {
		final Bundle extras = data.getExtras();
		if (extras != null) {
			final Bitmap photo = (Bitmap) extras.getParcelable("data");
			final BitmapDrawable avatar = new BitmapDrawable(getResources(),
					photo);
			avatarView.setImageDrawable(avatar);
		}
	}

	/**
	 * Each class is one group, and each group has exactly one child row holding delete and share
	 * buttons. Both buttons are tagged with the group position so that onClick can find the
	 * matching Organization.
	 */
	private final class ClassAdapter extends BaseExpandableListAdapter
			implements View.OnClickListener {

		private final ArrayList<Organization> classes;
		private final Context context;

		private final LayoutInflater inflater;

		public ClassAdapter(final Context context,
				final ArrayList<Organization> classes) {
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.classes = classes;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Child rows carry no data object; getChildView builds them from the group position
			// alone.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, final boolean isLastChild,
				View convertView, final ViewGroup parent) {
			ActionHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.class_student_action,
						parent, false);
				holder = new ActionHolder();
				holder.deleteButton = (Button) convertView
						.findViewById(R.id.action_delete);
				holder.shareButton = (Button) convertView
						.findViewById(R.id.action_share);
				convertView.setTag(holder);
			} else {
				holder = (ActionHolder) convertView.getTag();
			}
			// Tags and listeners are set on every bind because a recycled row may have belonged to
			// a different group.
			holder.deleteButton.setTag(groupPosition);
			holder.deleteButton.setOnClickListener(this);
			holder.shareButton.setTag(groupPosition);
			holder.shareButton.setOnClickListener(this);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return classes.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return classes.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView,
				final ViewGroup parent) {
			GroupHolder holder = null;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.class_expand_item, parent, false);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.class_name);
				holder.coverView = (ImageView) convertView
						.findViewById(R.id.cover);
				holder.verifyView = (TextView) convertView
						.findViewById(R.id.class_verify);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			// A verified value of "1" shows the verified text and any other value the unverified
			// text. The field must be non-null here.
			final Organization group = classes.get(groupPosition);
			holder.nameView.setText(group.name);
			Log.d("rk", "classname =" + group.name);
			if (group.verified.equals("1"))
				holder.verifyView.setText(context
						.getString(R.string.child_verified));
			else
				holder.verifyView.setText(context
						.getString(R.string.child_unverified));
			// The cover image is preferred and the QR code is used otherwise; the literal string
			// "null" counts as absent, as does a real null.
			if (group.cover != null && !group.cover.equals("null"))
				imageLoader.displayImage(group.cover, holder.coverView);
			else if (group.qrCode != null && !group.qrCode.equals("null"))
				imageLoader.displayImage(group.qrCode, holder.coverView);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public void onClick(final View v) {
			// The tag holds the group position set in getChildView, so the lookup follows the list
			// as it was at the last bind.
			final int position = (Integer) v.getTag();
			final Organization organization = classes.get(position);
			switch (v.getId()) {

			// Delete removes the child from that class on the server; the list is not changed
			// locally.
			case R.id.action_delete:
				removeChildFromClass(organization.id, childId);
				break;
			case R.id.action_share:
				break;
			}
		}
	}

	/**
	 * Shows the loading view, then requests the child's detail. ActivityHandler passes the reply
	 * to handleChildDetailResult.
	 */
	private final void loadChildDetail() {
		showLoading();
		final String token = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("key_user_token", null);
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("id", childId);
		final ApiRequests.ChildrenApi.ChildrenGet req = new ApiRequests.ChildrenApi.ChildrenGet();
		sendBundleMessage(req.buildBundle(params));
	}

	/**
	 * Success needs status "200" in receivedData[0] and a JSON body in receivedData[1] with code 1
	 * and a "child" object. Code 0, another code, code 1 without "child", or a parse error all
	 * take the failure branch.
	 */
	private final void handleChildDetailResult(Bundle data) {
		ArrayList<Organization> newClasses = new ArrayList<Organization>();
		boolean success = false;
		if (data != null) {
			final String[] receivedData = data
					.getStringArray("key_received_data");
			if (receivedData[0].equals("200")) {
				if (AppUtils.isNotEmpty(receivedData[1])) {
					try {
						final JSONObject object = new JSONObject(
								receivedData[1]);
						final int code = object.getInt("code");
						switch (code) {
						case 0:
							break;
						case 1:
								// Without a "child" key, case 1 falls through to default and
								// success stays false.
								if(object.has("child")){
								final JSONObject childObject = object
										.getJSONObject("child");
								child = ChildInfo.fromJson(childObject);

								JSONArray classArr = null;
								if (childObject.has("classes"))
									classArr = childObject.getJSONArray("classes");

								if (classArr != null) {
									final int len = classArr.length();
									for (int i = 0; i < len; i++) {
										final JSONObject classObject = classArr
												.getJSONObject(i);
										Organization group = Organization
												.fromJson(classObject);
										newClasses.add(group);
									}
								}
								success = true;
								break;
								}
						default:
							break;
						}
					} catch (JSONException e) {
						Log.e("rk", "can not parse class: " + e.getMessage());
					}
				}
			}
		}

		// The loading view is hidden on both success and failure.
		if (loadingView != null && loadingView.getVisibility() != View.GONE)
			loadingView.setVisibility(View.GONE);

		// Classes are replaced only on success, so a failed refresh keeps the list already shown.
		if (success) {
			if (newClasses != null) {
				classes.clear();
				classes.addAll(newClasses);
			}

			if (classAdapter != null)
				classAdapter.notifyDataSetChanged();

			if (child != null) {
				nameEditor.setText(child.name);
				nameEditor.setSelection(child.name.length());
				// The watcher is attached after setText and setSelection so that loading the value
				// does not count as an edit.
				nameEditor.addTextChangedListener(this);

				genderGroup.check(child.gender == 1 ? R.id.rb_man
						: R.id.rb_woman);
				// Attached after check(), so the loaded selection is not reported to the listener.
				genderGroup.setOnCheckedChangeListener(new ChildDetailCheckedListener(this));

				// The birth year is shown as its decimal text, for example 2015 as "2015", which
				// save parses back.
				bornEditor.setText(String.valueOf(child.born));
				bornEditor.addTextChangedListener(this);

				if (child.headPortrait != null
						&& !child.headPortrait.equals("null"))
					imageLoader.displayImage(child.headPortrait, avatarView);
			}

			if (errorView != null && errorView.getVisibility() != View.GONE)
				errorView.setVisibility(View.GONE);

		} else {
			if (errorView != null && errorView.getVisibility() != View.VISIBLE)
				errorView.setVisibility(View.VISIBLE);

			Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT)
					.show();
		}
		hideLoading();
	}

	/**
	 * Package-visible so that code outside this class's own methods can enable save. The guard
	 * skips the call when save is already enabled.
	 */
	final void enableSaveButton() {
		if (saveButton != null && !saveButton.isEnabled())
			saveButton.setEnabled(true);

	}

	/**
	 * A ViewStub can be inflated only once, so the inflated view is kept in loadingView and shown
	 * or hidden from then on; the first inflate already makes it visible.
	 */
	private final void showLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE)
				loadingView.setVisibility(View.VISIBLE);
		} else if (loadingStub != null) {
			loadingView = (LinearLayout) loadingStub.inflate();
		}
	}

	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE)
			loadingView.setVisibility(View.GONE);
	}

	/**
	 * Sends the class id and child id under their own keys with no files. Any refresh after it
	 * depends on a reply message, not on this method.
	 */
	private final void removeChildFromClass(final String oid,
			final String childId) {
		final HashMap<String, Object> params = new HashMap<String, Object>();
		final String token = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("key_user_token", null);
		params.put("token", token);
		params.put("classId", oid);
		params.put("childId", childId);
		sendBundleMessage(new ApiRequests.ChildrenApi.ChildrenLeaveClass()
				.buildBundle(params, null));
	}

	/**
	 * Caches one group row's views in its tag so that rebinding skips findViewById.
	 */
	private static final class GroupHolder {
		public TextView nameView;
		public ImageView coverView;
		public TextView verifyView;
	}

	/**
	 * Caches one child row's buttons in its tag.
	 */
	private static final class ActionHolder {
		public Button deleteButton;
		public Button shareButton;

	}

	/**
	 * Holds the activity only weakly so that queued replies do not keep a closed screen in memory;
	 * a message that arrives after it is collected is dropped.
	 */
	private static final class ActivityHandler extends Handler {
		private final WeakReference<ChildDetailActivity> activityRef;

		public ActivityHandler(final ChildDetailActivity activity) {
			activityRef = new WeakReference<ChildDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ChildDetailActivity activity = activityRef.get();
			if (activity != null) {
				final Bundle data = msg.getData();
				// Only message 118 reads this value, and only request code 303 there is treated as
				// the detail reply.
				final int requestCode = data.getInt("key_request_code");

				switch (msg.what) {
				case 102:
					activity.finish();
					break;
				case 118:
					if (requestCode == 303) {
						activity.handleChildDetailResult(data);
					}
					break;
				// Messages 141 and 169 both trigger a fresh detail fetch.
				case 141:
					activity.loadChildDetail();
					break;
				case 169:
					activity.loadChildDetail();
					break;
				}
			}
		}
	}

}
