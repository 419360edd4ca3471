/*
 * Shows the signed-in user's account screen and handles its actions: profile fields, the avatar,
 * QQ binding, gift card status and links to editing screens. onCreate fills the views from the
 * cached UserInfo3 and binds to a message service. Network requests go out through
 * sendBundleMessage, and replies return to ActivityMessageHandler, which routes them by message
 * code and request code to the avatar or gift card handlers. Avatar changes run as a chain of
 * activity results: the camera or a picker, then a crop that writes one shared file in the app
 * storage dir, then uploadAvatar reads that file. Both network requests need the user token saved
 * in shared preferences under "key_user_token", and the result set here tells the caller whether
 * user data changed.
 */
package com.melvera.redkangaroo.family.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.GiftCard2;
import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.util.DialogHelper;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult, so
	 * each must stay distinct.
	 */
	private static final int REQUEST_EDIT_USER_INFO = 0;
	private static final int REQUEST_ACTIVATE_GIFT_CARD = 1;
	private static final int REQUEST_TAKE_PHOTO = 2;
	private static final int REQUEST_CROP_IMAGE = 3;
	public static final int REQUEST_PICK_DOCUMENT = 4;
	/**
	 * Derived as REQUEST_PICK_DOCUMENT + 1, so it evaluates to 5 and differs from every request
	 * code above.
	 */
	public static final int REQUEST_RESERVED = REQUEST_PICK_DOCUMENT + 1;
	/**
	 * The camera, all three crop requests and uploadAvatar use this one file name in
	 * AppUtils.getStorageDir, and the avatar chain only connects because they agree on it.
	 */
	private static final String AVATAR_FILE_NAME = "user_avatar.jpg";
	/**
	 * Static, so every instance shares it and each onCreate replaces it; updateQqBindButton and
	 * fetchQqUserInfo check it for null.
	 */
	public static QQAuth qqAuth;

	/**
	 * Identifies this screen when binding to and unbinding from the message service.
	 */
	public static final String CLASS_NAME = AccountActivity.class.getCanonicalName();
	/**
	 * Set from the picked document's resolved path, or null when that URI could not be mapped to a
	 * file.
	 */
	private String imagePath = null;
	
	/**
	 * Registered with the service connection and passed again on unbind; ActivityMessageHandler
	 * acts on 118 and 141 only.
	 */
	private static final int SERVICE_MESSAGE_CODES[] = {
		141, 
		117, 
		118,
	};
	
	/**
	 * Fixed per instance, and chooses between the document picker and the crop-capable gallery
	 * intent.
	 */
	final boolean supportsDocuments = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	
	private ImageButton backButton;
	private ImageButton editUserButton;
	
	private ImageView avatarImage;
	private PopupWindow avatarPopup;
	private Button takePhotoButton;
	private Button pickPhotoButton;
	private Button closeButton;
	
	private TextView nickNameView;
	private TextView userNameView;
	private TextView userPointView;
	private TextView genderView;
	private TextView bornInView;
	
	private Button bindWeixinButton;
	private Button bindQqButton;
	private Button bindWeiboButton;
	private TextView emailView;
	private TextView provinceView;
	private TextView cityView;
	private TextView countryView;
	
	private Button changePasswordButton;
	
	private ImageButton activateButton;
	/**
	 * The loading view is created on the first refresh by inflating this stub, and afterwards
	 * loadingView is toggled instead.
	 */
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout giftCardView;
	private LinearLayout emptyView;
	private TextView giftCardIdView;
	private TextView activateTimeView;
	private TextView expireTimeView;
	private ContentResolver contentResolver;
	
	private SharedPreferences preferences;
	
	private LayoutInflater inflater;
	
	private LinearLayout avatarMenuView;
	
	/**
	 * Placeholder text shown for missing profile values.
	 */
	private String noneText;
	
	/**
	 * Receives service replies; onCreate creates it before binding so replies always have a
	 * target.
	 */
	ActivityMessageHandler handler;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private UserInfo userInfo;
	private Tencent tencent;
	
	/**
	 * One per instance, built with this class name and the message codes; bound in onCreate and
	 * unbound in onDestroy.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, SERVICE_MESSAGE_CODES);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		// Default result; only a reloaded profile or an avatar update that returns a URL switches
		// it to RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		handler = new ActivityMessageHandler(this);
		// The messenger wraps the handler so the service can post replies back to this activity's
		// thread.
		replyMessenger = new Messenger(handler);
		
		bindToMessageService(serviceConnection);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both QQ objects are made from the same app id; qqAuth holds the session that the bind
		// button label and click logic read.
		qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", this);
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		
		contentResolver = getContentResolver();
		
		noneText = getResources().getString(R.string.none);
		
		// The avatar menu is inflated without a parent and shown in a popup, and its three buttons
		// share this activity's click handler.
		avatarMenuView = (LinearLayout) inflater.inflate(R.layout.change_avatar, null, false);
		takePhotoButton = (Button) avatarMenuView.findViewById(R.id.action_take_photo);
		takePhotoButton.setOnClickListener(this);
		pickPhotoButton = (Button) avatarMenuView.findViewById(R.id.action_pick_photo);
		pickPhotoButton.setOnClickListener(this);
		closeButton = (Button) avatarMenuView.findViewById(R.id.action_close);
		closeButton.setOnClickListener(this);
		avatarPopup = new PopupWindow(avatarMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		// Focusable, with a background and outside touches enabled, so the popup takes input and a
		// tap outside dismisses it.
		avatarPopup.setFocusable(true);
		avatarPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg));
		avatarPopup.setOutsideTouchable(true);
		
		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		
		changePasswordButton = (Button)findViewById(R.id.action_change_password);
		changePasswordButton.setOnClickListener(this);
		
		editUserButton = (ImageButton)findViewById(R.id.user_editor);
		editUserButton.setOnClickListener(this);
		
		avatarImage = (ImageView) findViewById(R.id.user_avatar);
		avatarImage.setOnClickListener(this);
		
		nickNameView = (TextView)findViewById(R.id.nick_name);
		userNameView = (TextView)findViewById(R.id.user_name);
		userPointView = (TextView)findViewById(R.id.user_point);
		TextView pointRule = (TextView)findViewById(R.id.user_point_rule);
		// Underlines the points rule text, which opens the rules page when tapped.
		pointRule.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		pointRule.getPaint().setAntiAlias(true);
		pointRule.setOnClickListener(this);
		
		genderView = (TextView)findViewById(R.id.gender);
		bornInView = (TextView)findViewById(R.id.born_in);
		
		bindWeixinButton = (Button)findViewById(R.id.bind_with_weixin);
		bindWeixinButton.setOnClickListener(this);
		bindQqButton = (Button)findViewById(R.id.bind_with_qq);
		bindQqButton.setOnClickListener(this);
		bindWeiboButton = (Button)findViewById(R.id.bind_with_weibo);
		bindWeiboButton.setOnClickListener(this);
		
		emailView = (TextView)findViewById(R.id.email);
		provinceView = (TextView)findViewById(R.id.province);
		cityView = (TextView)findViewById(R.id.city);
		countryView = (TextView)findViewById(R.id.country);
		
		activateButton = (ImageButton)findViewById(R.id.action_activate);
		activateButton.setOnClickListener(this);
		
		giftCardIdView = (TextView)findViewById(R.id.gift_card_id);
		activateTimeView = (TextView)findViewById(R.id.activate_time);
		expireTimeView = (TextView)findViewById(R.id.expire_time);
		
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		
		giftCardView = (LinearLayout) findViewById(R.id.gift_card_view);
		emptyView = (LinearLayout) findViewById(R.id.empty_view);
		
	    // Fills the profile from the cached current user; with no user every view keeps its layout
	    // text.
	    UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
		{
			String avatar = user.headPortrait;
			// A null or empty avatar URL leaves the default image in place.
			if (avatar != null && avatar.length() > 0)
			{
				imageLoader.displayImage(avatar, avatarImage);
			}
			
			nickNameView.setText(user.nickname == null ? noneText : user.nickname);
			userNameView.setText(user.name == null ? noneText : user.name);
			userPointView.setText(user.point);
			
			// Each level branch compares createTime + updateTime with now; for example createTime
			// 100 and updateTime 50 against now 200 gives 150 < 200, so with a school code set the
			// first branch runs.
			long now = AppUtils.currentTime();
			// Level 1 only touches the change-password button; levels 0, 2 and 3 run the same test
			// on the QQ bind button, and any other level changes neither.
			if (user.level == 0)
			{
				if (user.schoolCode != null && (user.createTime + user.updateTime) < now)
				{
					if (bindQqButton != null && bindQqButton.getVisibility() != View.GONE)
					{
						bindQqButton.setVisibility(View.GONE);
					}
				}
				else
				{
					if (bindQqButton != null && bindQqButton.getVisibility() != View.VISIBLE)
					{
						bindQqButton.setVisibility(View.GONE);
					}
				}
			}
			else if (user.level == 1)
			{
				// INVISIBLE keeps the button's space in the layout, unlike GONE.
				if (changePasswordButton != null && changePasswordButton.getVisibility() != View.INVISIBLE)
				{
					changePasswordButton.setVisibility(View.INVISIBLE);
				}
			}
			else if (user.level == 2)
			{
				if (user.schoolCode != null && (user.createTime + user.updateTime) < now)
				{
					if (bindQqButton != null && bindQqButton.getVisibility() != View.GONE)
					{
						bindQqButton.setVisibility(View.GONE);
					}
				}
				else
				{
					if (bindQqButton != null && bindQqButton.getVisibility() != View.VISIBLE)
					{
						bindQqButton.setVisibility(View.GONE);
					}
				}
			}
			else if (user.level == 3)
			{
				if (user.schoolCode != null && (user.createTime + user.updateTime) < now)
				{
					if (bindQqButton != null && bindQqButton.getVisibility() != View.GONE)
					{
						bindQqButton.setVisibility(View.GONE);
					}
				}
				else
				{
					if (bindQqButton != null && bindQqButton.getVisibility() != View.VISIBLE)
					{
						bindQqButton.setVisibility(View.GONE);
					}
				}
			}
			
			String manText = getResources().getString(R.string.man);
			String womanText = getResources().getString(R.string.woman);
			// Any gender value other than 1 shows the woman text.
			genderView.setText(user.gender == 1 ? manText : womanText); 
			String bornIn = getResources().getString(R.string.born_in);
			// The born_in resource is a format string filled with user.born.
			bornInView.setText(String.format(bornIn, user.born));
			
			// This value is replaced just below, where the literal string "null" also counts as
			// missing.
			emailView.setText(user.mailAddress == null ? noneText : user.mailAddress);
			// emailView:邮箱
					if (user.mailAddress != null && !user.mailAddress.equals("null"))
					{
						emailView.setText(user.mailAddress);
					}
					else
					{
						emailView.setText(noneText);
					}
					// provinceView:省
					if (user.province != null && !user.province.equals("null") && user.province.length() > 0)
					{
						provinceView.setText(user.province);
					}
					else
					{
						provinceView.setText(noneText);
					}
					
					// cityView:市
					if (user.city != null && !user.city.equals("null") && user.city.length() > 0)
					{
						// City and district are only written when present; otherwise those views
						// keep their layout text rather than noneText, unlike email and province.
						cityView.setText(user.city);
					}
					
					// countryView:县
					if (user.district != null && !user.district.equals("null") && user.district.length() > 0)
					{
						countryView.setText(user.district);
					}
		}
		
		// Runs even without a user, so the QQ button label always matches the current qqAuth
		// session.
		updateQqBindButton();
		
		// A task is started either way, with a null id when no user is signed in.
		if (user != null)
		{
			UserActionTask task = new UserActionTask(user.userId, "账号");
			task.start();
		}
		else
		{
			UserActionTask task = new UserActionTask(null, "账号");
			task.start();
		}
	}
	
	/**
	 * 当前类销毁
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unbinds with the same name and codes that onCreate used to bind.
		unbindFromMessageService(serviceConnection, CLASS_NAME, SERVICE_MESSAGE_CODES);
	};
	
	/**
	 * 控件点击事件监听
	 */
	@Override
	public void onClick(View v)
	{
		// Every view given this listener, including the popup menu buttons, is routed here by id.
		switch (v.getId())
		{
			case R.id.action_back:// 返回
			{
				finish();
				break;
			}
			case R.id.user_editor:// 编辑用户信息
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, EditUserInfoActivity.class);
				startActivityForResult(intent, REQUEST_EDIT_USER_INFO);
				break;
			}
			case R.id.user_avatar:// 弹出更换头像菜单
			{
				// Anchors the avatar menu just below the tapped image.
				avatarPopup.showAsDropDown(v);
				break;
			}
			case R.id.user_point_rule:// 查看积分规则
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(this, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("orientation", "portrait");
				bundle.putString("url", "http://app.example/jf.html");
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
			case R.id.bind_with_qq:// 绑定QQ
			{
				// Without a valid session a QQ login starts and its result goes to
				// AccountResultHandler; with one, the session is logged out and the button
				// relabelled, so the same button both binds and unbinds.
				if (!qqAuth.isSessionValid())
				{
					AccountResultHandler resultHandler = new AccountResultHandler(this);
					tencent.loginWithOEM(this, "all", resultHandler, "10000144",
							"10000144", "xxxx");
				}
				else
				{
					qqAuth.logout(this);
					fetchQqUserInfo();
					updateQqBindButton();
				}
				
				break;
			}
			case R.id.action_change_password:// 修改用户密码
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, ChangePasswordActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.action_activate:// 激活会员卡
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, ActivateGiftCardActivity.class);
				startActivityForResult(intent, REQUEST_ACTIVATE_GIFT_CARD);
				break;
			}
			case R.id.action_take_photo:// 拍照
			{
				// Dismissed before leaving so the menu is not still showing when the user returns.
				if (avatarPopup != null && avatarPopup.isShowing())
				{
					avatarPopup.dismiss();
				}
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes the full image to the shared avatar file, and onActivityResult
				// crops that file rather than reading the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME)));
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				break;
			}
			case R.id.action_pick_photo:// 选择一张
			{
				if (avatarPopup != null && avatarPopup.isShowing())
				{
					avatarPopup.dismiss();
				}
				// Document picker results come back as REQUEST_PICK_DOCUMENT and are cropped
				// afterwards, while the gallery intent asks for the crop itself and returns
				// straight as REQUEST_CROP_IMAGE.
				if (supportsDocuments) {
					launchDocumentPicker();
				}
				else
				{
					launchGalleryPicker();
				}
				break;
			}
			case R.id.action_close:// 取消
			{
				if (avatarPopup != null && avatarPopup.isShowing())
				{
					avatarPopup.dismiss();
				}
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The avatar cases form a chain: a taken photo leads to a crop, a picked document leads to
		// a crop, and a finished crop leads to the upload.
		switch (requestCode)
		{
			case REQUEST_EDIT_USER_INFO:
			{
				if (resultCode == RESULT_OK)
				{
					// Reloads the edited user from the content provider by the current user's id,
					// which assumes a current user exists.
					final Cursor cursor = getContentResolver().query(FamilyContract.User.CONTENT_URI,
							FamilyContract.User.PROJECTION, "u_user_id =?", new String[] {
								RedKangaroo.getInstance().getCurrentUser().userId
							}, null);
					UserInfo3 user = null;
					if (cursor != null)
					{
						// Only the first matching row is used; no row leaves both the screen and
						// the activity result unchanged.
						if (cursor.moveToNext())
						{
							user = UserInfo3.fromCursor(cursor);
						}
						cursor.close();
					}
					if (user != null)
					{
						// The reloaded user replaces the cached one and its token is saved,
						// because later avatar and gift card requests read the token from
						// preferences.
						RedKangaroo.getInstance().setCurrentUser(user);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("key_user_token", user.token);
						editor.commit();
						
						String avatar = user.headPortrait;
						if (avatar != null && avatar.length() > 0)
						{
							imageLoader.displayImage(avatar, avatarImage);
						}
						
						nickNameView.setText(user.nickname == null ? noneText : user.nickname);
						userNameView.setText(user.name == null ? noneText : user.name);
						
						String manText = getResources().getString(R.string.man);
						String womanText = getResources().getString(R.string.woman);
						genderView.setText(user.gender == 1 ? manText : womanText); 
						String bornIn = getResources().getString(R.string.born_in);
						bornInView.setText(String.format(bornIn, user.born));
						
						emailView.setText(user.mailAddress == null ? noneText : user.mailAddress);
						provinceView.setText(user.province == null ? noneText : user.province);
						// City and district are set directly here, even when null, unlike in
						// onCreate.
						cityView.setText(user.city);
						countryView.setText(user.district);
						setResult(Activity.RESULT_OK);
					}
				}
				break;
			}
			case REQUEST_ACTIVATE_GIFT_CARD:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					refreshGiftCard();
				}
				break;
			}
			case REQUEST_TAKE_PHOTO:
			{
				if (resultCode == RESULT_OK)
				{
					// Crops the photo that the camera saved in the shared file.
					cropImage(Uri.fromFile(new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME)));
				}
				break;
			}
			case REQUEST_CROP_IMAGE:
			{
				if (resultCode == RESULT_OK)
				{
					// Each crop request writes the shared avatar file, so the upload reads it from
					// there.
					uploadAvatar();
				}
				break;
			}
			case REQUEST_PICK_DOCUMENT: {
				if (resultCode == RESULT_OK) {
					// getFilePath can return null for URIs it cannot map to a file; the picked
					// URI is then handed to the crop step as it is.
					final Uri uri = data.getData();
					imagePath = getFilePath(getApplicationContext(), uri);
					cropAvatarFromUri(imagePath != null ? Uri.fromFile(new File(imagePath)) : uri);
				}
				break;
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void launchDocumentPicker() {
		// Opens the system document picker for openable images; it is only reached on KitKat and
		// later, through supportsDocuments.
		final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_DOCUMENT);
	}

	/**
	 * Asks a crop activity for a square 320 x 320 JPEG written back over the input URI, so the
	 * camera file is replaced by its cropped version; return-data false keeps the bitmap out of
	 * the result intent.
	 */
	private void cropImage(Uri imageUri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/jpeg");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}
	
	/**
	 * Picks an image and asks for a square 320 x 320 JPEG crop in the same intent, written to the
	 * shared avatar file; its result arrives as REQUEST_CROP_IMAGE and goes straight to the
	 * upload.
	 */
	private void launchGalleryPicker()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
				.fromFile(new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}

	/**
	 * Crops a picked image, given as a file URI or the original content URI, into the shared
	 * avatar file with the same 320 x 320 settings as the other crop requests.
	 */
	private void cropAvatarFromUri(Uri uri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/jpeg");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
				.fromFile(new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}

	/**
	 * Returns null when the URI cannot be opened or its data does not decode as an image.
	 */
	private Bitmap decodeBitmapFromUri(Uri uri)
	{
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(
					getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Maps a picked URI to a file path, or returns null when it cannot. Document URIs are handled
	 * per provider, other content URIs are queried for their data column, file URIs give their
	 * path directly, and any other scheme returns null.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getFilePath(Context context, Uri uri) {

        Uri contentUri = null;
        String path = null;
        // Document URIs only exist from KITKAT (Android 4.4) on
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // External storage ids have the form volume:relative path, and only the primary
                // volume is mapped, so "primary:DCIM/a.jpg" becomes the external storage directory
                // plus "/DCIM/a.jpg".
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Here the document id is taken as a numeric row id; any other id leaves path null.
                try {
                    path = getDataColumn(context,
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)),
                            null, null);
                } catch (NumberFormatException e) {
                    path = null;
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Media ids have the form type:row id, so "image:42" queries the image table for
                // _id 42; a type other than image, video or audio leaves contentUri null.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                path = getDataColumn(context, contentUri, "_id=?", new String[] {
                        split[1]
                });
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Google Photos URIs carry the path in their last segment
        	path = isGooglePhotosDocument(uri) ? uri.getLastPathSegment() : getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        return path;
    }

    /**
     * Returns the _data column of the first matching row, or null when the query gives no cursor
     * or no rows; the finally block closes the cursor on every path, including the early returns.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Each of these helpers tells a provider apart by the URI authority alone.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosDocument(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }
    
    /**
	 * 上传头像数据
	 */
	private final void uploadAvatar()
	{
		// The cropped avatar is shown at once from the shared file, before any upload is sent.
		Uri uri = Uri.fromFile(new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME));
		Bitmap bm = decodeBitmapFromUri(uri);
		avatarImage.setImageBitmap(bm);
		File file = new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME);
		// A missing file only logs; nothing is sent and no toast appears, and the same holds when
		// no token is stored.
		if (file.exists() && file.isFile())
		{
			String userToken = preferences.getString("key_user_token", null);
			if (userToken != null)
			{
				// The request carries the token as a parameter and the file as a JPEG part named
				// headportrait; its reply returns through ActivityMessageHandler with request code
				// 105.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("token", userToken);
				
				ArrayList<UploadFile> uploadFiles = new ArrayList<UploadFile>();
				UploadFile uploadFile = new UploadFile();
				uploadFile.name = "headportrait";
				uploadFile.contentType = "image/jpeg";
				uploadFile.path = file.getAbsolutePath();
				Log.e("rk", "avatar: " + uploadFile.path);
				uploadFiles.add(uploadFile);
				
				Bundle bundle = ApiRequests.UserApi.UserUpdate.buildBundle(params, uploadFiles);
				sendBundleMessage(bundle);
			}
		}
		else
		{
			Log.e("rk", "can not find " + AVATAR_FILE_NAME);
		}
	}
	
	/**
	 * 处理响应结果
	 * 
	 * @param bundle
	 */
	private final void handleAvatarResponse(Bundle bundle)
	{
		// Starts as success and each failing check clears it; the reply is a string array of HTTP
		// status then body, and only status 200 with a non-empty body whose JSON code is 1 counts.
		boolean succeed = true;
		if (bundle != null)
		{
			String[] responses = bundle.getStringArray("key_received_data");
			if (responses[0].equals("200")
					&& AppUtils.isNotEmpty(responses[1]))
			{
				JSONObject json;
				try
				{
					json = new JSONObject(responses[1]);
					int code = json.getInt("code");
					switch (code)
					{
						case 1:
						{
							UserInfo3 user = UserInfo3.fromUserJson(json);
							// A code of 1 counts as success even without an avatar URL; the stored
							// row, the cached user and the activity result change only when a URL
							// other than the string "null" comes back.
							if (user.headPortrait != null && !user.headPortrait.equals("null"))
							{
								ContentValues values = new ContentValues();
								values.put("u_avatar", user.headPortrait);
								contentResolver.update(FamilyContract.User.CONTENT_URI, values, "u_user_id=?",
										new String[] {
											RedKangaroo.getInstance().getCurrentUser().userId
										});
								RedKangaroo.getInstance().getCurrentUser().headPortrait = user.headPortrait;
								setResult(Activity.RESULT_OK);
							}
							break;
						}
						case 0:
						default:
						{
							succeed = false;
							break;
						}
					}
				}
				catch (JSONException e)
				{
					succeed = false;
					Log.e("rk", "can not parse avatar: " + e.getMessage());
				}
			}
			else
			{
				succeed = false;
			}
		}
		else
		{
			succeed = false;
		}

		if (succeed)
		{
			Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows the loading view, hides the empty view and asks for the current user's coupon; the
	 * reply reaches handleGiftCardResponse with request code 901.
	 */
	private final void refreshGiftCard()
	{
		if (loadingView != null)
		{
			if (loadingView.getVisibility() != View.VISIBLE)
			{
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		else if (loadingStub != null)
		{
			// A ViewStub can be inflated only once, so the inflated layout is kept in loadingView
			// and later calls toggle it instead.
			loadingView = (LinearLayout)loadingStub.inflate();
		}
		if (emptyView != null)
		{
			if (emptyView.getVisibility() != View.GONE)
			{
				emptyView.setVisibility(View.GONE);
			}
		}
		String userToken = preferences.getString("key_user_token", null);
		if (userToken != null)
		{
	    	HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", userToken);
			
			Bundle bundle = ApiRequests.CouponApi.CouponByUser.buildBundle(params);
			sendBundleMessage(bundle);
		}
	}
	
	/**
	 * 处理响应结果
	 * 
	 * @param bundle
	 */
	private final void handleGiftCardResponse(Bundle bundle)
	{
		// Success needs status 200, a non-empty body, JSON code 1 and a coupon object that parses;
		// any failure shows the empty view in place of the card.
		boolean succeed = true;
		GiftCard2 giftCard = null;
		if (bundle != null)
		{
			String[] responses = bundle.getStringArray("key_received_data");
			if (responses[0].equals("200")
					&& AppUtils.isNotEmpty(responses[1]))
			{
				JSONObject json;
				try
				{
					json = new JSONObject(responses[1]);
					int code = json.getInt("code");
					switch (code)
					{
						case 1:
						{
							if (json.has("coupon"))
							{
								giftCard = GiftCard2.fromJson(json.getJSONObject("coupon"));
								if (giftCard != null)
								{
									giftCardIdView.setText(giftCard.id);
									activateTimeView.setText(DateFormatter.formatDate(giftCard.activateTime));
									expireTimeView.setText(DateFormatter.formatDate(giftCard.closeTime));
								}
								else
								{
									succeed = false;
								}
							}
							else
							{
								succeed = false;
							}
							
							break;
						}
						case 0:
						default:
						{
							succeed = false;
							break;
						}
					}
				}
				catch (JSONException e)
				{
					succeed = false;
					Log.e("rk", "can not parse gift card: " + e.getMessage());
				}
			}
			else
			{
				succeed = false;
			}
		}
		else
		{
			succeed = false;
		}

		// The loading view is hidden whatever the outcome.
		if (loadingView != null)
		{
			if (loadingView.getVisibility() != View.GONE)
			{
				loadingView.setVisibility(View.GONE);
			}
		}
		
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
		{
			// The cached user's membership is overwritten on every reply, and becomes null when no
			// card was parsed.
			user.currentMember = giftCard;
		}
		
		if (succeed)
		{
			if (giftCardView != null)
			{
				if (giftCardView.getVisibility() != View.VISIBLE)
				{
					giftCardView.setVisibility(View.VISIBLE);
				}
			}
			if (emptyView != null)
			{
				if (emptyView.getVisibility() != View.GONE)
				{
					emptyView.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			if (giftCardView != null)
			{
				if (giftCardView.getVisibility() != View.GONE)
				{
					giftCardView.setVisibility(View.GONE);
				}
			}
			if (emptyView != null)
			{
				if (emptyView.getVisibility() != View.VISIBLE)
				{
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * 获取当前用户QQ授权状态
	 */
	final void updateQqBindButton()
	{
		// Only sets the label to match the session; the session itself is left unchanged.
		if (qqAuth != null && qqAuth.isSessionValid())
		{
			bindQqButton.setText(R.string.unbind_with_qq);
		}
		else
		{
			bindQqButton.setText(R.string.bind_with_qq);
		}
	}
	
	/**
	 * 获取当前用户QQ帐号信息
	 */
	final void fetchQqUserInfo()
	{
		// Does nothing without a valid session; otherwise requests the QQ profile with the session
		// token and hands the reply to AccountLoginListener.
		if (qqAuth != null && qqAuth.isSessionValid())
		{
			AccountLoginListener loginListener = new AccountLoginListener(this);
			userInfo = new UserInfo(AccountActivity.this, qqAuth.getQQToken());
			userInfo.getUserInfo(loginListener);
		}
	}
	
	/**
	 * Base listener for QQ SDK callbacks: onComplete casts the response to JSONObject and passes
	 * it to onJsonResult, an empty hook for subclasses, while errors and cancels show a message
	 * and close any progress dialog. As an inner class it holds a reference to the activity.
	 */
	class QqResultListener implements IUiListener
	{
		@Override
		public void onComplete(Object response)
		{
			Log.e("rk", "登录成功: " + response.toString());
			JSONObject jsonResponse = (JSONObject) response;
			onJsonResult(jsonResponse);
		}
		
		protected void onJsonResult(JSONObject response)
		{
			
		}
		
		@Override
		public void onError(UiError e)
		{
			DialogHelper.showMessage(AccountActivity.this, getString(R.string.error_bind_qq) + ": " + e.errorDetail);
			DialogHelper.dismissProgressDialog();
		}
		
		@Override
		public void onCancel()
		{
			DialogHelper.showMessage(AccountActivity.this, getString(R.string.cancel_bind_qq));
			DialogHelper.dismissProgressDialog();
		}
	}
	
	/**
	 * Holds the activity weakly so queued replies do not keep a finished activity alive, and drops
	 * any message that arrives after it is collected. Message 118 carries a response routed by
	 * request code, and message 141 starts a gift card refresh.
	 */
	final static class ActivityMessageHandler extends Handler
	{
		private final WeakReference<AccountActivity> activityRef;
		
		public ActivityMessageHandler(AccountActivity activity)
		{
			activityRef = new WeakReference<AccountActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			AccountActivity activity = activityRef.get();
			if (activity != null)
			{
				Bundle bundle = msg.getData();
				// The request code travels in the message data under key_request_code and is only
				// consulted for message 118.
				int requestCode = bundle.getInt("key_request_code");
				switch (msg.what)
				{
					case 118:
					{
						// 901: gift card query, 105: avatar upload
						if (requestCode == 901)
						{
							activity.handleGiftCardResponse(bundle);
						}
						else if (requestCode == 105)
						{
							activity.handleAvatarResponse(bundle);
						}
						break;
					}
					case 141: {
						activity.refreshGiftCard();
						break;
					}
				}
			}
		}
	};
	
}
