/*
 * Lets a user compose a community topic with a title, a body and up to three images, then submit
 * it through the message service. Images arrive through a chain of activity results.
 * ChoosePictureActivity picks the camera or the picker. A camera shot is copied by CaptureTask,
 * and the paths returned by the picker are appended directly. All of them go into selectedImages,
 * which backs ImageGridAdapter. Tapping a grid image opens DeleteImageActivity, and its result
 * removes that image. Back or the back key opens ExitEditActivity, and an OK result finishes the
 * screen. A send reply with message 118 and request code 1315 reaches handleSendResult, which
 * hides the sending overlay and finishes the screen on success.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ImageGridAdapter;
import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.TopicImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 新建主题类
 */
public class CreateTopicActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** 标记当前 Activity 切换状态的请求参数 */
    private static final int REQUEST_CODE_CHOOSE_IMAGE_SOURCE = 0x0;
    private static final int REQUEST_CODE_CAMERA = 0x1;
    private static final int REQUEST_CODE_IMAGE_PICKER = 0x2;
    private static final int REQUEST_CODE_DELETE_IMAGE = 0x5;
    private static final int REQUEST_CODE_EXIT = 0x6;

    /** 标记当前 Activity 的类名 */
    public static final String CLASS_NAME = CreateTopicActivity.class.getCanonicalName();

    /** 标记当前 Activity 支持的消息 */
    private static final int[] MESSAGE_CODES = new int[] { 141, 117, 118 };

    /** 负责处理消息的异步处理器 */
    private TopicHandler messageHandler;

    /** 返回按钮 */
    private ImageButton backButton;

    /** 发送按钮 */
    private Button sendButton;

    /** 标题输入框 */
    private EditText titleEditor;

    /** 内容输入框 */
    private EditText contentEditor;

    /** 添加图片视图 */
    private TopicImageView addPictureView;

    /** 图片网格视图 */
    private GridView imageGrid;

    /** 选中图片 */
    private final ArrayList<String> selectedImages = new ArrayList<String>();

    /** 图片网格数据适配器 */
    private ImageGridAdapter imageAdapter;

    /** 正在发送背景 */
    private LinearLayout sendingView;

    /** 输入数据无效抖动动画 */
    private Animation shakeAnimation;

    /** 拍照保存的文件名 */
    private static final String[] PICTURE_FILE_NAMES = {
                "topic_picture_1.jpg", "topic_picture_2.jpg", "topic_picture_3.jpg"
            };

    /** 当前 Activity 消息处理接口 */
    @SuppressWarnings("deprecation")
    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, MESSAGE_CODES);

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_topic);
        // The caller receives RESULT_CANCELED by default, including when the user leaves through
        // the exit confirmation.
        setResult(RESULT_CANCELED);
        messageHandler = new TopicHandler(this);
        // The Messenger wraps TopicHandler, so service replies sent to replyMessenger are handled
        // on the main thread through a weak reference to this activity.
        replyMessenger = new Messenger(messageHandler);
        bindToMessageService(serviceConnection);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        // 初始化返回按钮
        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        // 初始化发送按钮
        sendButton = (Button) findViewById(R.id.action_send);
        sendButton.setOnClickListener(this);

        // 标题输入框
        titleEditor = (EditText) findViewById(R.id.topic_title_editor);

        // 内容输入框
        contentEditor = (EditText) findViewById(R.id.topic_content_editor);

        // 图片网格视图
        imageGrid = (GridView) findViewById(R.id.image_grid);

        // 添加图片视图
        addPictureView = (TopicImageView) findViewById(R.id.add_picture);
        addPictureView.setOnClickListener(this);

        // 添加文本监听
        contentEditor.addTextChangedListener(this);

        // 图片网格数据适配器
        imageAdapter = new ImageGridAdapter(this, selectedImages);
        // The adapter shares the selectedImages instance, so every add or remove below must be
        // followed by notifyDataSetChanged on the main thread.
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(this);

        // 正在发送背景
        sendingView = (LinearLayout) findViewById(R.id.sending_view);
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            new UserActionTask(user.userId, "妈妈社区_创建话题").start();
        } else {
            new UserActionTask(null, "妈妈社区_创建话题").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean returnFlag = true;
        // Only the release of the back key is intercepted and consumed. The default back handling
        // acts on release, so it never closes the editor directly. Every exit by back goes through
        // ExitEditActivity instead.
        int action = event.getAction(); // 事件的触发类型
        int keyCode = event.getKeyCode(); // 触发事件的键码值
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            openExitConfirm();
        } else {
            // 将事件向父类传递
            returnFlag = super.dispatchKeyEvent(event);
        }
        return returnFlag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_back: {
            openExitConfirm();
        }
            break;
        case R.id.action_send: {

            // 标题验证
            String title = titleEditor.getText().toString().trim();
            // The text is trimmed first, so whitespace-only input fails. The toast shows the
            // field's hint text as the error.
            if (TextUtils.isEmpty(title)) {
                Toast.makeText(this, R.string.topic_title_hint, Toast.LENGTH_SHORT).show();
                titleEditor.startAnimation(shakeAnimation);
                return;
            }

            // 内容验证
            String content = contentEditor.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, R.string.topic_content_hint, Toast.LENGTH_SHORT).show();
                contentEditor.startAnimation(shakeAnimation);
                return;
            }

            // 获取用户登陆凭证
            String authToken = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token",
                    null);

            // The topic's "source" is the current user's name, or the literal "user" when no user
            // is logged in.
            String name = "user";
            UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
            if (user != null) {
                name = user.name;
            }
            // With no stored token, nothing is sent and the sending overlay is not shown, so the
            // tap has no visible effect.
            if (authToken != null) {
                HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("token", authToken);
                paramsMap.put("name", title);
                paramsMap.put("content", content);
                paramsMap.put("source", name);
                ArrayList<UploadFile> images = new ArrayList<UploadFile>();
                for (String imagePath : selectedImages) {
                    UploadFile file = new UploadFile();
                    file.name = "image";
                    file.contentType = "image/jpeg";
                    file.path = URI.create(imagePath).getPath();
                    Log.e("rk", "filepath: " + file.path);
                    images.add(file);
                }
                sendBundleMessage(ApiRequests.MotherboxApi.MotherboxThemeCreate.buildBundle(paramsMap, images));
                // The overlay covers the screen until handleSendResult hides it, whether the send
                // succeeded or failed.
                sendingView.setVisibility(View.VISIBLE);
            }
        }
            break;
        case R.id.add_picture: {
            // Limiting the count to three keeps selectedImages.size() a valid index into the three
            // entries of PICTURE_FILE_NAMES, which the camera path and captureCameraImage rely on.
            if (selectedImages.size() < 3) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setClass(CreateTopicActivity.this, ChoosePictureActivity.class);
                startActivityForResult(i, REQUEST_CODE_CHOOSE_IMAGE_SOURCE);
            } else {
                Toast.makeText(this, R.string.add_max_image, Toast.LENGTH_SHORT).show();
            }
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        // 选择照片来源
        case REQUEST_CODE_CHOOSE_IMAGE_SOURCE: {
            if (resultCode == RESULT_OK) {
                // Mode 0 starts the camera and mode 1 starts the image picker. A missing extra
                // gives -1, and that or any other value does nothing.
                int selectedMode = data.getIntExtra("key_mode", -1);
                switch (selectedMode) {
                case 0: {

                    // 拍照
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The target file name depends on how many images are already chosen. With one
                    // image selected, the camera writes topic_picture_2.jpg.
                    File imageFile = new File(AppUtils.getStorageDir(CreateTopicActivity.this),
                            PICTURE_FILE_NAMES[selectedImages.size()]);
                    if (imageFile.exists()) {
                        Log.d("rk", "imageFile.delete(); ");
                        // The old file from an earlier shot is deleted, and its file URI is
                        // removed from the image loader's memory and disk caches. The new photo
                        // reuses the same URI, so a cached copy would otherwise show the old
                        // picture.
                        imageFile.delete();
                        MemoryCacheUtils.removeFromCache(Uri.fromFile(imageFile).toString(), ImageLoader.getInstance().getMemoryCache());
                        DiskCacheUtils.removeFromCache(Uri.fromFile(imageFile).toString(), ImageLoader.getInstance().getDiskCache());
                    }
                    // EXTRA_OUTPUT makes the camera app write the full image to this file. On
                    // return, captureCameraImage looks for the same name, which works because
                    // selectedImages.size() has not changed in between.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(AppUtils
                            .getStorageDir(CreateTopicActivity.this), PICTURE_FILE_NAMES[selectedImages.size()])));
                    startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
                }
                    break;
                case 1: {
                    // The memory cache is cleared before the picker opens.
                    ImageLoader.getInstance().clearMemoryCache();
                    // 启动图片选择界面
                    Intent imagePickerIntent = new Intent(Intent.ACTION_VIEW);
                    // The picker is told how many images are already chosen.
                    imagePickerIntent.putExtra("key_chose_images_num", selectedImages.size());
                    imagePickerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    imagePickerIntent.setClass(CreateTopicActivity.this, ImagePickerActivity.class);
                    startActivityForResult(imagePickerIntent, REQUEST_CODE_IMAGE_PICKER);
                }
                    break;
                default:
                    break;
                }
            }
        }
            break;

        // 拍照
        case REQUEST_CODE_CAMERA: {

            if (resultCode == RESULT_OK) {
                // This file is used only for the log lines below. CaptureTask recomputes the same
                // path off the main thread.
                File avatar = new File(AppUtils.getStorageDir(CreateTopicActivity.this),
                        PICTURE_FILE_NAMES[selectedImages.size()]);
                Log.d("rk", "PICTURE_FILE_NAME[mImages.size() = " + PICTURE_FILE_NAMES[selectedImages.size()]);
                Log.d("rk", "avatar = " + avatar.getAbsolutePath());
                new CaptureTask().execute();
            }

        }
            break;

        // 图片选择界面返回
        case REQUEST_CODE_IMAGE_PICKER: {
            if (resultCode == RESULT_OK && data != null) {
                // The returned paths are appended to the existing ones. Every selected entry, old
                // or new, is then removed from both caches before the grid is refreshed.
                selectedImages.addAll(data.getStringArrayListExtra("key_images"));
                Log.e("rk", "mImages: " + selectedImages.toString());
                for (String imagePath : selectedImages) {
                    MemoryCacheUtils.removeFromCache(imagePath, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(imagePath, ImageLoader.getInstance().getDiskCache());
                }
                imageAdapter.notifyDataSetChanged();
            }
        }
            break;

        // 删除图片
        case REQUEST_CODE_DELETE_IMAGE: {
            if (resultCode == RESULT_OK && data != null) {
                // An index of -1 (no extra) or one outside the list is ignored. A valid index is
                // the grid position that onItemClick sent to DeleteImageActivity.
                int index = data.getIntExtra("key_index", -1);
                if (index >= 0 && index < selectedImages.size()) {
                    selectedImages.remove(index);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
            break;
        case REQUEST_CODE_EXIT: {
            // Only an OK from the exit confirmation discards the draft. Any other result keeps the
            // user editing.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
            break;
        default:
            break;
        }
    }

    /**
     * 捕捉拍摄的图片
     * 
     * @return 未能另存时为原图片的 Uri 字串，否则为 null
     */
    private final String captureCameraImage() {
        // On a successful save, the copy is added to selectedImages on the UI thread, ahead of
        // onPostExecute, and null is returned. If saving fails, the original's URI is returned
        // without being added. A missing camera file also returns null.
        String uriString = null;
        // The same index as the camera intent is used, so this is the file the camera just wrote.
        File avatar = new File(AppUtils.getStorageDir(CreateTopicActivity.this), PICTURE_FILE_NAMES[selectedImages.size()]);
        Uri avatarUri = Uri.fromFile(avatar);
        if (avatar.exists() && avatar.isFile()) {
            Log.d("rk", "updatepicture uri=" + avatarUri.toString());
            // The shot is copied to a name numbered by the current count. For the first image that
            // is "topic_camera_pic_0.jpg", so the next shot does not overwrite the file that
            // selectedImages points to.
            String outputPath = AppUtils.saveImage(avatarUri.getPath(), "topic_camera_pic_" + selectedImages.size()
                    + ".jpg");
            if (outputPath != null) {
                final String image = Uri.parse("file://" + outputPath).toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedImages.add(image);
                    }
                });
            } else {
                uriString = avatarUri.toString();
            }
        } else {
            Log.e("rk", "can not find " + PICTURE_FILE_NAMES);
        }
        return uriString;
    }

    /** 捕捉图片任务 */
    class CaptureTask extends AsyncTask<Void, Void, String> {

        /**
         * This runs off the UI thread; selectedImages is changed only on the UI thread, before
         * onPostExecute refreshes the adapter.
         */
        protected String captureImageInBackground(Void... params) {
            return captureCameraImage();
        }

        /**
         * A non-null result is the original camera file's URI, returned when the copy could not be
         * saved. It is removed from both caches. The grid is refreshed in every case so a copy
         * added on the main thread appears.
         */
        protected void addCapturedImage(String result) {
            if (result != null) {
                MemoryCacheUtils.removeFromCache(result, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(result, ImageLoader.getInstance().getDiskCache());
            }
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the worker thread and returns the string that onPostExecute then receives on
            // the main thread.
            return captureImageInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            addCapturedImage(result);
        }

    }

    @Override
    public void afterTextChanged(Editable arg0) {
        // Do Nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do Nothing
    }

    /**
     * 启动删除图片Activity
     * 
     * @param position
     *            被点击图片的位置
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position and its URI are passed along. DeleteImageActivity returns key_index,
        // and REQUEST_CODE_DELETE_IMAGE uses it to remove that entry.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setClass(CreateTopicActivity.this, DeleteImageActivity.class);
        i.putExtra("key_index", position);
        i.putExtra("key_uri", selectedImages.get(position));
        startActivityForResult(i, REQUEST_CODE_DELETE_IMAGE);
    }

    /**
     * 退出编辑确认
     */
    private final void openExitConfirm() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Started for a result so that REQUEST_CODE_EXIT can decide whether to finish this editor.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setClass(this, ExitEditActivity.class);
        startActivityForResult(i, REQUEST_CODE_EXIT);
    }

    /**
     * 处理发表评论结果
     * 
     * @param bundle
     *            服务返回数据
     */
    private final void handleSendResult(Bundle bundle) {

        boolean succeed = false;
        if (bundle != null) {
            String[] data = bundle.getStringArray("key_received_data");
            // data[0] is the status string and data[1] the body. Success requires status "200", a
            // non-empty body and a body code of 1. Any parse error counts as failure and is
            // logged.
            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {

                try {
                    switch (new JSONObject(data[1]).getInt("code")) {
                    case 1: {
                        succeed = true;
                    }
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                    succeed = false;
                    Log.e("rk", "can not parse send comment: " + e.getMessage());
                }
            }
        }

        // On failure the overlay is hidden and the title, body and images stay as they were, so
        // the user can send again.
        if (succeed) {
            // 界面提示发送成功
            sendingView.setVisibility(View.GONE);
            finish();
        } else {
            // 界面提示发送失败
            sendingView.setVisibility(View.GONE);
        }
    }

    /**
     * 负责处理消息的异步处理器
     */
    private static final class TopicHandler extends Handler {

        /** 创建消息总线的 {@link Activity} 弱引用，防止由于引用对象导致的内存泄露 */
        private final WeakReference<CreateTopicActivity> activityRef;

        /**
         * 创建一个新的 {@link TopicHandler}
         * 
         * @param parentActivity
         *            创建当前消息总线的 {@link CreateTopicActivity}
         */
        public TopicHandler(CreateTopicActivity parentActivity) {
            activityRef = new WeakReference<CreateTopicActivity>(parentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateTopicActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();

                // 当前返回的请求代码
                int requestCode = data.getInt("key_request_code");

                // Only message 118 with request code 1315 is acted on. Messages 141 and 117 are
                // registered for this activity but fall to the default case.
                switch (msg.what) {
                case 118: {
                    if (requestCode == 1315) {
                        activity.handleSendResult(data);
                    }
                }
                    break;
                default:
                    break;
                }
            }
        }
    }

}
