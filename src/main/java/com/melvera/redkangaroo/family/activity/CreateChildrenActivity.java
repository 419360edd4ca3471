/*
 * Lets the user enter a child's name, birth year and gender, optionally attach a square avatar,
 * and send them as a ChildrenCreate request through the message service. A photo comes from the
 * camera, which writes straight into the avatar file, or from a picker whose Uri getFilePath
 * resolves. Either way it goes to a square crop, and saveAvatar writes the returned bitmap back to
 * the same file and sets avatarChanged. On save, that file is attached as the "headportrait"
 * upload only while avatarChanged is set. Replies arrive on ActivityHandler: code 102 closes the
 * screen and 103 hides the saving view and re-enables the buttons.
 */
package com.melvera.redkangaroo.family.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateChildrenActivity extends BaseActivity implements View.OnClickListener {
  public static final String CLASS_NAME = CreateChildrenActivity.class.getCanonicalName();

  /**
   * Camera output, crop result and upload all resolve this name inside AppUtils.getStorageDir, so
   * they read and write one and the same file.
   */
  private static final String AVATAR_FILE_NAME = "calss_avatar.jpg";

  /**
   * Passed to startActivityForResult and matched in onActivityResult to choose the next step of
   * the photo flow.
   */
  private static final int REQUEST_CAMERA = 0x00;
  private static final int REQUEST_GALLERY = 0x01;
  private static final int REQUEST_CROP = 0x02;
  private static final int REQUEST_DOCUMENT = 0x03;

  // Message codes this activity registers for with the message service
  private static final int[] MESSAGE_CODES = {
      117,
      118,
      102,
      103
  };

  /**
   * Set only after saveAvatar has written a cropped bitmap to the avatar file, and cleared when a
   * new camera shot lands in that file. Save uploads the file only while this is true, so a file
   * left over from earlier is not sent.
   */
  private boolean avatarChanged = false;

  /**
   * onDestroy unbinds with the same class name and code list used here.
   */
  private ServiceConnection connection = new MessageServiceConnection(CLASS_NAME,
      MESSAGE_CODES);

  private Animation shakeAnimation;

  private LinearLayout savingView;
  private EditText childNameInput;
  private ImageView avatarView;
  private Button takePhotoButton;
  private Button pickPhotoButton;
  private Button cancelButton;
  private Button saveButton;
  private EditText bornInInput;
  private RadioGroup genderGroup;

  private ActivityHandler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_child);
    // The handler and replyMessenger are set before binding, so replies to requests sent over the
    // connection are routed to ActivityHandler.
    handler = new ActivityHandler(this);
    replyMessenger = new Messenger(handler);
    bindToMessageService(connection);

    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

    savingView = (LinearLayout) findViewById(R.id.saving_view);
    childNameInput = (EditText) findViewById(R.id.child_name);
    avatarView = (ImageView) findViewById(R.id.class_avatar);
    takePhotoButton = (Button) findViewById(R.id.action_take_photo);
    takePhotoButton.setOnClickListener(this);
    pickPhotoButton = (Button) findViewById(R.id.action_pick_photo);
    pickPhotoButton.setOnClickListener(this);
    cancelButton = (Button) findViewById(R.id.action_cancel);
    cancelButton.setOnClickListener(this);
    saveButton = (Button) findViewById(R.id.action_save);
    saveButton.setOnClickListener(this);
    bornInInput = (EditText) findViewById(R.id.born_in);
    genderGroup = (RadioGroup) findViewById(R.id.rg_gender);

    // Starts a UserActionTask with the current user's id, or with null when no user is logged in.
    UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
    if (currentUser != null) {
      new UserActionTask(currentUser.userId, "添加宝宝").start();
    } else {
      new UserActionTask(null, "添加宝宝").start();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unbindFromMessageService(connection, CLASS_NAME, MESSAGE_CODES);
  }

  @Override
  public void onClick(View clickedView) {
    switch (clickedView.getId()) {
      case R.id.action_cancel:
        finish();
        break;

      case R.id.action_pick_photo:
        pickImage();
        break;

      case R.id.action_take_photo:
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its image into the avatar file itself, and onActivityResult then crops
        // that same file.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
            Uri.fromFile(new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME)));
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
        break;

      case R.id.action_save:
        String className = childNameInput.getText().toString().trim();
        // A blank or whitespace-only name shakes the field, shows the hint and returns before the
        // form is locked or any request is built.
        if (className == null || className.length() == 0) {
          childNameInput.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.class_name_hint, Toast.LENGTH_SHORT).show();
          return;
        }

        // Locks the form while the request is pending so save cannot be sent twice; code 103 in
        // ActivityHandler undoes this and code 102 closes the activity.
        if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
          savingView.setVisibility(View.VISIBLE);
        }
        if (cancelButton != null && cancelButton.isEnabled()) {
          cancelButton.setEnabled(false);
        }
        if (saveButton != null && saveButton.isEnabled()) {
          saveButton.setEnabled(false);
        }

        String bornInString = bornInInput.getEditableText().toString();
        // -1 marks no year: an empty or non-numeric entry leaves it, and "born" is then left out
        // of params. For "2016" the request carries born=2016.
        int bornInYear = -1;
        if (bornInString != null && bornInString.length() != 0 && AppUtils.isNumeric(bornInString)) {
          bornInYear = Integer.valueOf(bornInString).intValue();
        }

        // Gender is 0 only when rb_woman is checked; any other button, or none checked, gives 1.
        int gender = 0;
        if (genderGroup.getCheckedRadioButtonId() != R.id.rb_woman) {
          gender = 1;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // If no token is stored this is null, and it is still put into params.
        String token = pref.getString("key_user_token", null);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("name", className);
        params.put("gender", gender);
        if (bornInYear != -1) {
          params.put("born", bornInYear);
        }

        // Stays null when there is no new avatar, so the request is built without uploads.
        ArrayList<UploadFile> uploads = null;

        if (avatarChanged) {
          File avatar = new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME);
          // If avatarChanged is set but the file is gone, the request is still sent without the
          // avatar, and only a log line records it.
          if (avatar.exists() && avatar.isFile()) {
            uploads = new ArrayList<UploadFile>();
            UploadFile upload = new UploadFile();
            upload.name = "headportrait";
            upload.contentType = "image/jpeg";
            upload.path = avatar.getAbsolutePath();
            Log.e("rk", "avatar: " + upload.path);
            uploads.add(upload);
          } else {
            Log.e("rk", "can not find " + AVATAR_FILE_NAME);
          }
        }

        Bundle requestBundle = ApiRequests.ChildrenApi.ChildrenCreate.buildBundle(params, uploads);
        sendBundleMessage(requestBundle);
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {

      case REQUEST_CAMERA:
        if (resultCode == Activity.RESULT_OK) {
          // The new photo has replaced any earlier cropped avatar in the file.
          avatarChanged = false;
          cropImage(Uri.fromFile(new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME)));
        }
        break;

      // Used only below KitKat; the picked content Uri goes to the crop screen unchanged.
      case REQUEST_GALLERY:
        if (resultCode == Activity.RESULT_OK) {
          cropImage(data.getData());
        }
        break;

      case REQUEST_DOCUMENT:
        if (resultCode == Activity.RESULT_OK) {
          // The document Uri is turned into a file path for the crop activity; if no path is
          // found, the document Uri itself is passed on.
          String documentPath = getFilePath(this, data.getData());
          cropImage(documentPath != null ? Uri.parse("file:///" + documentPath) : data.getData());
        }
        break;

      case REQUEST_CROP:
        // data is checked because the cropped bitmap is read from its extras; a cancelled crop
        // leaves the avatar view and the flag as they were.
        if (resultCode == Activity.RESULT_OK && data != null) {
          saveAvatar(data);
        }
        break;
    }

  }

  /**
   * From KitKat the document picker is used, and its result comes back under REQUEST_DOCUMENT,
   * where getFilePath turns it into a file Uri. Older versions use ACTION_GET_CONTENT under
   * REQUEST_GALLERY.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private final void pickImage() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      startActivityForResult(intent, REQUEST_DOCUMENT);

    } else {

      Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
      galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
      galleryIntent.setType("image/*");
      startActivityForResult(galleryIntent, REQUEST_GALLERY);

    }
  }

  /**
   * Asks a crop activity for a 1:1 crop scaled to 320x320, returned inline ("return-data") as the
   * "data" extra that saveAvatar reads; the result comes back under REQUEST_CROP.
   */
  private final void cropImage(Uri uri) {
    Intent cropIntent = new Intent("com.android.camera.action.CROP");
    cropIntent.setDataAndType(uri, "image/*");
    cropIntent.putExtra("crop", "true");
    cropIntent.putExtra("aspectX", 1);
    cropIntent.putExtra("aspectY", 1);
    cropIntent.putExtra("outputX", 320);
    cropIntent.putExtra("outputY", 320);
    cropIntent.putExtra("return-data", true);
    cropIntent.putExtra("scaleUpIfNeeded", true);
    startActivityForResult(cropIntent, REQUEST_CROP);
  }

  /**
   * Resolves a Uri to a filesystem path, or returns null. Document Uris are handled by provider
   * (external storage, downloads, media). Other content Uris are queried for their _data column,
   * except Google Photos Uris, whose last path segment is returned. File Uris give their path, and
   * any other Uri yields null.
   */
  @SuppressLint("NewApi")
  public static String getFilePath(Context context, Uri uri) {
    String filePath = null;

    final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
      if (isExternalStorageDocument(uri)) {
        final String docId = DocumentsContract.getDocumentId(uri);
        // Document ids have the form type:path, so "primary:DCIM/a.jpg" gives the external storage
        // directory plus "/DCIM/a.jpg"; any other volume leaves filePath null.
        final String[] split = docId.split(":");
        final String type = split[0];

        if ("primary".equalsIgnoreCase(type)) {
          filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
        }

      } else if (isDownloadsDocument(uri)) {
        final String id = DocumentsContract.getDocumentId(uri);
        // The document id for a download is usually numeric; a non-numeric id leaves filePath null.
        try {
          final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
          filePath = getDataColumn(context, contentUri, null, null);
        } catch (NumberFormatException e) {
          filePath = null;
        }

      } else if (isMediaDocument(uri)) {
        final String docId = DocumentsContract.getDocumentId(uri);
        // A media id such as "image:42" selects the images table and queries it for _id = 42.
        final String[] split = docId.split(":");
        final String type = split[0];

        Uri imageUri = null;
        if ("image".equals(type)) {
          imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
          imageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) {
          imageUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        filePath = getDataColumn(context, imageUri, "_id=?", new String[] {split[1]});
      }

    } else if ("content".equalsIgnoreCase(uri.getScheme())) {

      if (isGooglePhotosUri(uri)) {
        filePath = uri.getLastPathSegment();
      } else {
        filePath = getDataColumn(context, uri, null, null);
      }

    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      filePath = uri.getPath();
    }

    return filePath;
  }

  /**
   * Queries only the _data column and returns its value from the first row, or null when the query
   * gives no cursor or no rows. The finally block closes the cursor on every path, including an
   * exception from the query or the column lookup.
   */
  public static String getDataColumn(Context context, Uri uri, String selection,
      String[] selectionArgs) {

    Cursor cursor = null;
    final String column = "_data";
    final String[] projection = { column };

    try {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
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

  public static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  public static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

  public static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  private static boolean isGooglePhotosUri(Uri uri) {
    return "com.google.android.apps.photos.content".equals(uri.getAuthority());
  }

  /**
   * With no extras or no "data" bitmap this returns and changes nothing. Otherwise the bitmap is
   * shown first, then written over the avatar file as JPEG at quality 90 and inserted into the
   * media store. avatarChanged is set only after both steps succeed; an IOException is logged and
   * leaves the flag as it was.
   */
  private final void saveAvatar(Intent data) {
    Bundle extras = data.getExtras();
    if (extras != null) {
      Bitmap bitmap = (Bitmap) extras.getParcelable("data");
      if (bitmap == null) {
        return;
      }
      BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
      avatarView.setImageDrawable(bitmapDrawable);

      File avatarFile = new File(AppUtils.getStorageDir(this), AVATAR_FILE_NAME);
      try {
        OutputStream out = new FileOutputStream(avatarFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.flush();
        out.close();
        MediaStore.Images.Media.insertImage(this.getContentResolver(), avatarFile.getAbsolutePath(),
            avatarFile.getName(), avatarFile.getName());

        avatarChanged = true;
      } catch (FileNotFoundException e) {
        Log.e("rk", "can not save " + AVATAR_FILE_NAME);
      } catch (IOException e) {
        Log.e("rk", "can not save " + AVATAR_FILE_NAME);
      }
    }
  }

  /**
   * Holds the activity through a WeakReference so pending messages do not keep a finished activity
   * in memory; messages that arrive after it is collected are dropped.
   */
  private static final class ActivityHandler extends Handler {

    private final WeakReference<CreateChildrenActivity> activityRef;

    public ActivityHandler(CreateChildrenActivity activity) {
      activityRef = new WeakReference<CreateChildrenActivity>(activity);
    }

    @Override
    public void handleMessage(Message message) {
      CreateChildrenActivity activity = activityRef.get();
      if (activity != null) {
        // 118 is accepted and ignored; codes not listed go to Handler's default handling.
        switch (message.what) {

          case 102:
            activity.finish();
            break;

          // Re-enable the form so the user can try again
          case 103:
            if (activity.savingView != null && activity.savingView.getVisibility() != View.GONE) {
              activity.savingView.setVisibility(View.GONE);
            }
            if (activity.cancelButton != null && !activity.cancelButton.isEnabled()) {
              activity.cancelButton.setEnabled(true);
            }
            if (activity.saveButton != null && !activity.saveButton.isEnabled()) {
              activity.saveButton.setEnabled(true);
            }
            break;

          case 118:
            break;

          default:
            super.handleMessage(message);
            break;
        }
      }
    }
  }
}
