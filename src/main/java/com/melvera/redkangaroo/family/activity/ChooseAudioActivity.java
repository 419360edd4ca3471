/*
 * Lets the user pick an audio file, with two tab pages in a ViewPager: a local file browser and a
 * repository page with a keyword search box. onCreate inflates both pages, wires their listeners
 * to this activity, restores the last browsed directory from preferences and lists it through
 * listDirectory, which filters entries with accept. Clicking a list row either descends into a
 * folder or records the file as the selection, and OK returns that selection to the caller in a
 * result Intent. onDestroy saves the current directory and unregisters the storage receiver
 * registered in onCreate. The receiver reports through ActivityHandler, which toggles the empty
 * view.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.TabPagerAdapter;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.monitor.StorageMonitor;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 选择音频页面.
 */
public class ChooseAudioActivity extends BaseActivity implements TextWatcher,
          View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, 
          TextView.OnEditorActionListener, FileFilter {
    /** 偏好设置*/
    private SharedPreferences preferences;
    /** 页面选项标题 */
    private String[] pageTitles = new String[2];
    /** 布局动态载入工具 */
    private LayoutInflater inflater;
    /** 两个页面的View */
    private final ArrayList<View> pageViews = new ArrayList<View>();
    // 本地页布局
    private LinearLayout localPage;
    /** 资源库页面布局 */
    private LinearLayout repositoryPage;
     /** 返回上级的按钮 */
    private ImageButton returnButton;
    /** 接收事件消息的Handler */
    private ActivityHandler messageHandler;
    /** 搜索->清除按钮 */
    private ImageButton clearButton;
    // 用于发起搜索操作的按钮
    private ImageButton searchButton;
    /** 搜索->输入关键字编辑框 */
    private EditText keywordEditor;
    private PullToRefreshGridView audioGrid;
    private InputMethodManager inputMethodManager;
    // 指定过滤的音频格式
    private String[] audioFilters;
    /**
     * Set only when a non-directory row is clicked and null until then, so pressing OK before
     * picking a file puts null extras into the result.
     */
    private String selectedUri;
    private String selectedPath;
   
    private ImageButton sdcardButton;
    
    private EditText pathEditor;
    private ListView pathList;
    private LinearLayout emptyView;
    
    /**
     * The same list object backs listAdapter, so listDirectory changes it in place and then
     * notifies the adapter; assigning a new list here would leave the adapter showing stale rows.
     */
    private ArrayList<String> fileNames = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter;
    /**
     * Directory last passed to listDirectory; null until the first listing, and row names from
     * onItemClick are resolved against it.
     */
    private File currentDir;
    private Button okButton;

    private Button storageButton;
    private TextView fileSizeText;
  

    private Button cancelButton;
    
    private StorageMonitor storageMonitor;
    
    /**
     * Filled and registered once in onCreate, so StorageMonitor only receives media-eject
     * broadcasts that carry file-scheme data.
     */
    private final IntentFilter mediaFilter = new IntentFilter();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_resource);
        // Set before anything else so every exit other than the OK button (back key, Cancel,
        // finish elsewhere) reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        messageHandler = new ActivityHandler(this);
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // 设置页面标题集合
        pageTitles[0] = getResources().getString(R.string.local_audio);
        pageTitles[1] = getResources().getString(R.string.repository);
        
        // 资源文件后缀集合
        audioFilters = getResources().getStringArray(R.array.audio_file_filters);

        // 载入本地选项卡
        localPage = (LinearLayout)inflater.inflate(R.layout.choose_local, null, false);
       
        sdcardButton = (ImageButton)localPage.findViewById(R.id.btn_sdcard);
        sdcardButton.setOnClickListener(this);
        
        // 返回按钮
        returnButton = (ImageButton)localPage.findViewById(R.id.btn_return);
        returnButton.setOnClickListener(this);

        pathEditor = (EditText)localPage.findViewById(R.id.path_editor);
        pathEditor.setOnKeyListener(this);

        pathList = (ListView)localPage.findViewById(R.id.path_list);
        pathList.setTextFilterEnabled(true);
        pathList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The activated item layout, combined with CHOICE_MODE_SINGLE above, highlights the last
        // tapped row.
        listAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, fileNames);
        pathList.setAdapter(listAdapter);
        pathList.setOnItemClickListener(this);

        emptyView = (LinearLayout)localPage.findViewById(R.id.empty_view);
        
    
        storageButton = (Button)localPage.findViewById(R.id.action_storage);
        storageButton.setOnClickListener(this);
        
        fileSizeText = (TextView)localPage.findViewById(R.id.file_size);
        
        cancelButton = (Button)localPage.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);

        okButton = (Button)localPage.findViewById(R.id.action_ok);
        okButton.setOnClickListener(this);

        repositoryPage = (LinearLayout)inflater.inflate(R.layout.choose_audio_repository, null, false);

        // 获取输入关键字EditText
        keywordEditor = (EditText)repositoryPage.findViewById(R.id.keyword_editor);
        // 添加输入文本内容改变监听器
        keywordEditor.addTextChangedListener(this);
        // 添加“搜索”监听器
        keywordEditor.setOnEditorActionListener(this);

        //“清除按钮”
        clearButton = (ImageButton)repositoryPage.findViewById(R.id.clear_editor);
        clearButton.setOnClickListener(this);
        // 搜索按钮
        searchButton = (ImageButton)repositoryPage.findViewById(R.id.action_search);
        searchButton.setOnClickListener(this);
        
        // 音频下拉视图PTR组件获取
        audioGrid = (PullToRefreshGridView)repositoryPage.findViewById(R.id.ptr_audio_grid);

        pageViews.add(localPage);
        pageViews.add(repositoryPage);
        // 设置标签页适配器
        TabPagerAdapter mAdapter = new TabPagerAdapter(pageViews, pageTitles);
        // 获取页面ViewPager
        ViewPager mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // 获取标签页指示器
        TabPageIndicator mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        // 设置指示器指示页面ViewPager
        mIndicator.setViewPager(mPager);

        // Restores the saved start folder. For example, if "/sdcard/Music/a.mp3" was saved, it is
        // not a directory, so resolveDirectory falls back to "/sdcard/Music". If neither path is a
        // directory, the external storage root is listed instead.
        if (AppUtils.isStorageMounted()) {
            // 字符表示对象路径名
            String path = preferences.getString("key_initial_audio_path", null);
            File dir = null;
            if (path != null) {
                dir = resolveDirectory(path);
            }
            if (dir == null) {
                dir = Environment.getExternalStorageDirectory();
            }
            // 设置当前目录
            listDirectory(dir);
        } else {
            // With no mounted storage nothing is listed and currentDir stays null.
            showEmptyView();
        }
        
        storageMonitor = new StorageMonitor(messageHandler);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI as data, and an IntentFilter that has actions but no
        // data scheme would not match them, so without this line the receiver would never fire.
        mediaFilter.addDataScheme("file");
        registerReceiver(storageMonitor, mediaFilter);
        
        // Records an action for the logged-in user, or with a null user id when nobody is logged
        // in.
        UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
        if(userInfo != null){
            new UserActionTask(userInfo.userId,"选择音频").start();
        }else{
            new UserActionTask(null,"选择音频").start();
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saves the start folder for the next launch only when a listing has happened; the key
        // matches the one read in onCreate.
        if (currentDir != null && currentDir.length() > 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("key_initial_audio_path", currentDir.getAbsolutePath());
            editor.commit();
        }
        
        // Pairs with registerReceiver in onCreate, which always runs, so the receiver is
        // registered exactly once per instance.
        unregisterReceiver(storageMonitor);
    }

   
    @Override
    public void onClick(View v) {
        String keyword = null;

        switch (v.getId()) {
         
            case R.id.btn_sdcard:
                listDirectory(Environment.getExternalStorageDirectory());
                break;
                
            case R.id.btn_return:
                // currentDir is null when storage was unavailable at start; the button then does
                // nothing until a listing has happened.
                File parent = currentDir == null ? null : currentDir.getParentFile();
                if (parent != null) {
                    listDirectory(parent);
                }
                break;
                
            case R.id.action_storage:
                AppUtils.openStorageSettings(this);
                break;
                
            // The caller reads the chosen file from the "key_uri" and "key_path" extras.
            case R.id.action_ok:
                Intent result = new Intent();
                result.putExtra("key_uri", selectedUri);
                result.putExtra("key_path", selectedPath);
                setResult(RESULT_OK, result);
                finish();
                break;
                
            case R.id.action_cancel:
                finish();
                break;
                
            case R.id.clear_editor:
                // Does nothing when the box is already empty; otherwise it empties the box,
                // refocuses it and forces the keyboard up so typing can resume.
                if (!TextUtils.isEmpty(keywordEditor.getText())) {
                    keywordEditor.setText("");
                    keywordEditor.requestFocus();
                    showKeyboard();
                    updateClearButton();
                }
                break;
            case R.id.action_search:
                 // The text is trimmed, so a keyword made only of spaces counts as empty and
                 // triggers the hint toast.
                 keyword = keywordEditor.getText().toString().trim();
                if (keyword != null && keyword.length() != 0) {
                    hideKeyboard(keyword);
                } else {
                    Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Enter with a non-blank path jumps to that folder, or shows a toast if it is not a
        // directory. The key is consumed only in that case, so Enter on an empty box passes on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            String path = pathEditor.getText().toString().trim();
            if (path.length() > 0) {
                File file = new File(path);
                if (file.isDirectory()) {
                    listDirectory(file);
                } else {
                    Toast.makeText(this, R.string.invalid_dir, Toast.LENGTH_SHORT).show();
                }
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public boolean accept(File pathname) {
        boolean result = false;
        String name = pathname.getName();
        if (!name.startsWith(".")) {
            if (pathname.isDirectory()) {
                result = true;
            } else {
                name = name.toLowerCase();
                for (String filter : audioFilters) {
                    if (name.endsWith(filter)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Folder names carry a trailing "/" from listDirectory; java.io.File normalizes it away,
        // so "Music/" resolves to the Music folder.
        File selected = new File(currentDir, fileNames.get(position));
        if (selected.isDirectory()) {
            listDirectory(selected);
        } else {
            selectedPath = selected.getAbsolutePath();
            selectedUri = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(selectedPath);
            fileSizeText.setText(AppUtils.formatSize(selected.length()));
        }
    }

    private final void listDirectory(File directory) {
        // listFiles returns null when the path is not a readable directory or an I/O error occurs;
        // swapping in an empty array makes the list clear instead of throwing.
        File[] files = directory.listFiles(audioFilters == null ? null : this);
        if (files == null) {
            files = new File[0];
        }
        
        // currentDir is updated even when the listing came back empty, so the return button and
        // onItemClick work relative to the folder shown in pathEditor.
        currentDir = directory;
        String path = directory.getAbsolutePath();
        pathEditor.setText(path);
        // Puts the cursor at the end of the path so the user can keep typing a subfolder.
        pathEditor.setSelection(path.length());
        
        fileNames.clear();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // 在文件名称的后面添加"/"
                name += "/";
            }
            fileNames.add(name);
        } 
        // Folders and files are sorted together, ignoring case, so "b.mp3" and "Alpha/" come out
        // as "Alpha/", "b.mp3".
        Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the path itself if it is a directory. Otherwise it returns its parent if that is a
     * directory, or null. A path with no parent returns null straight from getParentFile.
     */
    private File resolveDirectory(String path) {
        File directory = new File(path);
        if (!directory.isDirectory()) {
            directory = directory.getParentFile();
            if (directory != null && !directory.isDirectory()) {
                directory = null;
            }
        }
        return directory;
    }

    /**
     * Visibility is only set when it differs, and both helpers tolerate a layout without
     * R.id.empty_view.
     */
    private final void showEmptyView() {
        if (emptyView != null) {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private final void hideEmptyView() {
        if (emptyView != null) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // The IME search action is consumed even when the keyword is blank, so the keyboard does
        // not run its own default action; a blank keyword only shows the hint toast.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = keywordEditor.getText().toString().trim();
            if (keyword != null && keyword.length() != 0) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                hideKeyboard(keyword);
            } else {
                Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including setText("") from the clear button, so the clear button
        // tracks whether the box has text.
        updateClearButton();
    }

    private final void updateClearButton() {
        if (TextUtils.isEmpty(keywordEditor.getText())) {
            // INVISIBLE rather than GONE keeps the button's space, so the edit box does not resize
            // as text appears or disappears.
            if (clearButton.getVisibility() != View.INVISIBLE) {
                clearButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (clearButton.getVisibility() != View.VISIBLE) {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the keyboard only when the input method is currently serving keywordEditor; a null
     * keyword leaves it alone.
     */
    private final void hideKeyboard(String keyword) {
        if (keyword != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager.isActive(keywordEditor)) {
                inputManager.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
            }
        }
    }

    private final void showKeyboard() {
        // inputMethodManager is set at the start of onCreate, so this guard only matters if the
        // system service lookup returned null.
        if (inputMethodManager != null) {
            forceShowSoftInput(keywordEditor, inputMethodManager, 0);
        }
    }

    // 通过反射调用隐藏的showSoftInputUnchecked，失败时退回showSoftInput
    private static final void forceShowSoftInput(View view, InputMethodManager imm, int flags) {
        try {
            Method method = imm.getClass().getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
            method.setAccessible(true);
            method.invoke(imm, flags, null);
        } catch (Exception e) {
            imm.showSoftInput(view, flags);
        }
    }
    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; once
     * it has been collected, messages are dropped.
     */
    private static final class ActivityHandler extends Handler {
        private final WeakReference<ChooseAudioActivity> activityRef;

        public ActivityHandler(ChooseAudioActivity activity) {
            activityRef = new WeakReference<ChooseAudioActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChooseAudioActivity activity = activityRef.get();
            if (activity != null) {
                // 122 shows the empty view, 123 hides it, and 124 is accepted without doing
                // anything. Other codes go to the default Handler behaviour.
                switch (msg.what) {
                    case 122:
                        activity.showEmptyView();
                        break;
                    case 123:
                        activity.hideEmptyView();
                        break;
                    case 124:
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
   
}
