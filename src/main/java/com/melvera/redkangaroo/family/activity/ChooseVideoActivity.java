/*
 * Lets the user pick a video for the calling screen from two tabbed pages: a local file browser
 * and a repository page with a keyword search box. onCreate builds both pages, opens either the
 * directory saved from the last visit or the external storage root through loadDirectory, and
 * registers a storage monitor whose handler messages show or hide the empty view. The browser
 * keeps currentDir, fileNames and listAdapter in step. Tapping a directory reloads the list,
 * tapping a file records its path and a file-scheme URI, and OK returns both as the result.
 * onDestroy may save currentDir for the next visit and always unregisters the monitor.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.Context;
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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The activity acts as the listener for every view it wires up and as the FileFilter passed to
 * listFiles, so accept decides which directory entries reach the list.
 */
public class ChooseVideoActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, FileFilter {

    private PullToRefreshGridView videoGrid;

    private LayoutInflater inflater;

    /**
     * Index 0 titles the local page and index 1 the repository page, matching the order in which
     * onCreate adds views to pageViews.
     */
    private String[] tabTitles = new String[2];

    private final ArrayList<View> pageViews = new ArrayList<View>();

    private EditText keywordEditor;

    private ImageButton clearButton;

    private ImageButton searchButton;

    private LinearLayout localView;
    private LinearLayout repositoryView;
    private ImageButton sdcardButton;
    private ImageButton returnButton;
    private EditText pathEditor;
    private ListView pathList;
    private LinearLayout emptyView;

    private Button storageButton;
    private TextView fileSizeView;
    private Button cancelButton;
    private Button okButton;

    private ArrayAdapter<String> listAdapter;

    /**
     * Backing list shared by reference with listAdapter; loadDirectory refills it in place and
     * then calls notifyDataSetChanged. Directory names carry a trailing "/".
     */
    private ArrayList<String> fileNames = new ArrayList<String>();

    /**
     * Lowercase name suffixes tested with endsWith in accept; loadDirectory passes no filter at
     * all when this is null.
     */
    private String[] fileFilters;
    /**
     * Null until the first loadDirectory call, which happens only when storage is mounted at
     * creation or the storage button is tapped.
     */
    private File currentDir;

    /**
     * Both stay null until a file row is tapped, so OK can return null extras.
     */
    private String selectedUri;
    private String selectedPath;

    private final IntentFilter mediaFilter = new IntentFilter();

    private StorageMonitor storageMonitor;

    private InputMethodManager inputMethodManager;

    private ActivityHandler handler;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_resource);
        // The default result is canceled, so back or Cancel report no selection; only the OK
        // branch replaces it.
        setResult(RESULT_CANCELED);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new ActivityHandler(this);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        tabTitles[0] = getResources().getString(R.string.local_video);
        tabTitles[1] = getResources().getString(R.string.repository);

        fileFilters = getResources().getStringArray(R.array.video_file_filters);

        // Initialize local resource view.
        localView = (LinearLayout) inflater.inflate(R.layout.choose_local, null, false);

        sdcardButton = (ImageButton) localView.findViewById(R.id.btn_sdcard);
        sdcardButton.setOnClickListener(this);
        returnButton = (ImageButton) localView.findViewById(R.id.btn_return);
        returnButton.setOnClickListener(this);
        pathEditor = (EditText) localView.findViewById(R.id.path_editor);
        pathEditor.setOnKeyListener(this);

        pathList = (ListView) localView.findViewById(R.id.path_list);
        pathList.setTextFilterEnabled(true);
        pathList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The activated row layout combined with single choice mode highlights the tapped row.
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1,
                fileNames);
        pathList.setAdapter(listAdapter);
        pathList.setOnItemClickListener(this);

        emptyView = (LinearLayout) localView.findViewById(R.id.empty_view);

        storageButton = (Button) localView.findViewById(R.id.action_storage);
        storageButton.setOnClickListener(this);
        fileSizeView = (TextView) localView.findViewById(R.id.file_size);
        cancelButton = (Button) localView.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        okButton = (Button) localView.findViewById(R.id.action_ok);
        okButton.setOnClickListener(this);

        // Initialize repository view.
        repositoryView = (LinearLayout) inflater.inflate(R.layout.choose_video_repository, null,
                false);

        keywordEditor = (EditText) repositoryView.findViewById(R.id.keyword_editor);
        keywordEditor.addTextChangedListener(this);
        keywordEditor.setOnEditorActionListener(this);

        clearButton = (ImageButton) repositoryView.findViewById(R.id.clear_editor);
        clearButton.setOnClickListener(this);
        searchButton = (ImageButton) repositoryView.findViewById(R.id.action_search);
        searchButton.setOnClickListener(this);

        videoGrid = (PullToRefreshGridView) repositoryView.findViewById(R.id.ptr_video_grid);

        pageViews.add(localView);
        pageViews.add(repositoryView);

        // The adapter pairs pageViews and tabTitles by index, so both must be filled in the same
        // order.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(pageViews, tabTitles);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        TabPageIndicator pageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);

        // Picks the start folder. A saved "/sdcard/Movies/a.mp4" that is no longer a directory
        // resolves to "/sdcard/Movies". A saved path whose parent is also gone resolves to null
        // and falls back to the storage root.
        if (AppUtils.isStorageMounted()) {
            File initialPath = null;

            String initialPathString = prefs.getString("key_initial_video_path", null);
            if (initialPathString != null) {
                initialPath = resolveDirectory(initialPathString);
            }
            if (initialPath == null) {
                initialPath = Environment.getExternalStorageDirectory();
            }
            loadDirectory(initialPath);

        } else {
            // Storage unavailable: show the empty view.
            showEmptyView();
        }

        // The monitor gets the handler so that its storage messages reach ActivityHandler on this
        // thread.
        storageMonitor = new StorageMonitor(handler);

        // Register storage monitor.
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media intents carry file: URIs, and a filter without a matching data scheme would not
        // receive them.
        mediaFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        registerReceiver(storageMonitor, mediaFilter);

        // Records the action under the current user's id when someone is signed in, and with a
        // null id otherwise.
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            new UserActionTask(user.userId, "选择视频").start();
        } else {
            new UserActionTask(null, "选择视频").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stores the absolute path under the same key that onCreate reads, so the next launch
        // reopens this folder.
        if (currentDir != null && currentDir.length() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("key_initial_video_path", currentDir.getAbsolutePath());
            editor.commit();
        }
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(storageMonitor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel: {
                finish();
                break;
            }

            case R.id.clear_editor: {
                // Acts only when there is text. Clearing it refocuses the editor, forces the
                // keyboard up, and hides the clear button.
                if (!TextUtils.isEmpty(keywordEditor.getText())) {
                    keywordEditor.setText("");
                    keywordEditor.requestFocus();
                    showSoftInput();
                    updateClearButton();
                }
                break;
            }

            case R.id.action_search: {
                String keyword = keywordEditor.getText().toString().trim();
                if (keyword == null || keyword.length() == 0) {
                    Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
                    break;
                }

                // With a non-empty keyword this branch only dismisses the soft keyboard through
                // hideKeyboardAfterSearch.
                hideKeyboardAfterSearch(keyword);

                break;
            }

            case R.id.btn_sdcard: {
                // Returns the browser to the external storage root from any folder.
                loadDirectory(Environment.getExternalStorageDirectory());
                break;
            }

            case R.id.btn_return: {
                // currentDir is set only by loadDirectory, which runs only when the SD card was
                // available at creation. If the card was unavailable, the field is null and the
                // click does nothing. At a filesystem root the parent is null and nothing happens.
                File parent = currentDir == null ? null : currentDir.getParentFile();
                if (parent != null) {
                    loadDirectory(parent);
                }
                break;
            }

            case R.id.action_storage: {
                AppUtils.openStorageSettings(this);
                break;
            }

            case R.id.action_ok: {
                Intent data = new Intent();
                // The caller reads these two extras. Their values are whatever the last file tap
                // stored.
                data.putExtra("key_uri", selectedUri);
                data.putExtra("key_path", selectedPath);
                setResult(RESULT_OK, data);
                finish();
                break;
            }

        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter in the path box loads the typed folder, or shows a toast when it is not a
        // directory. The key is consumed only when the box holds non-blank text; otherwise false
        // lets normal key handling continue.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            String path = pathEditor.getText().toString().trim();
            if (path.length() > 0) {
                File file = new File(path);
                if (file.isDirectory()) {
                    loadDirectory(file);
                } else {
                    Toast.makeText(this, R.string.invalid_dir, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(File pathname) {
        String filename = pathname.getName();
        // Do not show hidden files.
        if (filename.startsWith(".")) {
            return false;
        }

        // Always show directories.
        if (pathname.isDirectory()) {
            return true;
        }

        // Check file extension for file filter.
        filename = filename.toLowerCase();
        for (String filter : fileFilters) {
            if (filename.endsWith(filter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes fileNames, which matches the adapter's sorted order. A name such as
        // "Movies/" still resolves to the folder, because File drops the trailing separator.
        File selectedFile = new File(currentDir, fileNames.get(position));
        if (selectedFile.isDirectory()) {
            loadDirectory(selectedFile);
        } else {
            selectedPath = selectedFile.getAbsolutePath();
            // Builds a file-scheme URI string from the absolute path, as used by the image loader
            // library.
            selectedUri = ImageDownloader.Scheme.FILE.wrap(selectedPath);
            // Shows the size of the tapped file, formatted, as the only visible sign of the
            // selection.
            fileSizeView.setText(AppUtils.formatSize(selectedFile.length()));
        }
    }

    private final void loadDirectory(File dir) {
        // listFiles returns null when the folder cannot be read. The empty array then leaves the
        // list cleared instead of throwing.
        File[] files = dir.listFiles(fileFilters == null ? null : this);
        if (files == null) {
            files = new File[0];
        }

        // currentDir changes even when the listing failed, so Back and the saved path follow the
        // attempted folder.
        currentDir = dir;
        String dirPath = dir.getAbsolutePath();

        pathEditor.setText(dirPath);
        // Puts the caret at the end of the path so typing extends it.
        pathEditor.setSelection(dirPath.length());
        fileNames.clear();
        for (File file : files) {
            String filename = file.getName();
            if (file.isDirectory()) {
                filename += "/";
            }
            fileNames.add(filename);
        }
        // Case-insensitive order mixes folders and files: "A.mp4" sorts before "b/".
        Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Returns dirPath itself if it is a directory, else its parent if that is a directory, else
     * null.
     */
    private File resolveDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            dir = dir.getParentFile();
            if (dir != null && dir.isDirectory()) {
                return dir;
            }
            dir = null;
        }
        return dir;
    }

    private final void showEmptyView() {
        // The null check covers calls made before onCreate has inflated the local page; the
        // visibility check skips redundant updates.
        if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private final void hideEmptyView() {
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed. Any other action returns false so the default editor
        // behaviour still runs.
        boolean handled = false;

        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH: {
                String keyword = keywordEditor.getText().toString().trim();
                if (keyword == null || keyword.length() == 0) {
                    Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
                    handled = true;
                    break;
                }
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the window of the view that raised the action.
                // hideKeyboardAfterSearch then repeats the hide only if the keyword editor is
                // still active.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                hideKeyboardAfterSearch(keyword);

                handled = true;
                break;
            }
        }

        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including setText(""), so the clear button tracks the text.
        updateClearButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the editor's width does not jump as
     * text appears.
     */
    private final void updateClearButton() {
        if (TextUtils.isEmpty(keywordEditor.getText())) {
            if (clearButton.getVisibility() != View.INVISIBLE) {
                clearButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (clearButton.getVisibility() != View.VISIBLE) {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private final void hideKeyboardAfterSearch(String keyword) {

        if (keyword != null) {
            // getting inputmanager instance
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hide only if the keyword editor is the active input target.
            if (inputManager.isActive(keywordEditor)) {
                inputManager.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
            }
        }
    }

    private final void showSoftInput() {
        if (inputMethodManager != null) {
            forceShowSoftInput(keywordEditor, inputMethodManager, 0);
        }
    }

    /**
     * Looks up showSoftInputUnchecked on the input manager's class by reflection and calls it with
     * the given flags. Any failure, such as the method being absent, falls back to the public
     * showSoftInput for the view.
     */
    private static final void forceShowSoftInput(final View view,
            final InputMethodManager inputMethodManager, final int flags) {
        try {
            final Method method = inputMethodManager.getClass().getMethod(
                    "showSoftInputUnchecked", int.class, ResultReceiver.class);
            method.setAccessible(true);
            method.invoke(inputMethodManager, flags, null);
        } catch (final Exception ex) {
            inputMethodManager.showSoftInput(view, flags);
        }

    }

    /**
     * Static, holding only a weak reference, so queued storage messages do not keep a destroyed
     * activity alive; messages arriving after it is collected are dropped.
     */
    private static final class ActivityHandler extends Handler {

        private final WeakReference<ChooseVideoActivity> activityRef;

        public ActivityHandler(ChooseVideoActivity activity) {
            activityRef = new WeakReference<ChooseVideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ChooseVideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Storage state messages posted by StorageMonitor.
            switch (message.what) {
                // Message code 122 shows the empty view, code 123 hides it, and any other code
                // goes to the base handler.
                case 122: {
                    activity.showEmptyView();
                    break;
                }

                case 123: {
                    activity.hideEmptyView();
                    break;
                }

                default:
                    super.handleMessage(message);
            }
        }
    }

}
