/*
 * Lets the user pick a local file by browsing external storage, and hosts a keyword search page
 * beside it, as two tabs of a ViewPager. onCreate builds both pages, opens the directory saved
 * from the last visit (or the storage root), and registers a StorageMonitor that posts to
 * WeakActivityHandler, which shows or hides the empty view. Taps on list entries go into
 * subfolders or record the chosen file in selectedPath and selectedUri, and the OK button returns
 * them. onDestroy saves the current folder and unregisters the receiver that onCreate registered.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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
 * 选择PDF或者其他资源
 */
public class ChoosePdfActivity extends BaseActivity implements TextWatcher, OnClickListener, OnKeyListener,
		OnItemClickListener, OnEditorActionListener, FileFilter {
	private LayoutInflater inflater;
	private SharedPreferences preferences;
	private InputMethodManager inputMethodManager;
	private WeakActivityHandler handler;

	/**
	 * Holds two titles, filled in onCreate in the same order as pageViews (local, then
	 * repository), so that each tab's label matches its page.
	 */
	private String[] tabTitles = new String[2];
	private final ArrayList<View> pageViews = new ArrayList<View>();
	private LinearLayout localView, repositoryView;

	private ImageButton sdcardButton, returnButton;
	private Button storageButton;
	private ListView pathList;
	private LinearLayout emptyView;
	private ArrayAdapter<String> adapter;
	private ImageButton clearButton, searchButton;
	private EditText keywordEditor, pathEditor;
	private PullToRefreshGridView resultGrid;
	private TextView fileSizeText;
	private Button okButton, cancelButton;

	private String[] fileFilters;
	private File currentDir;
	/**
	 * Backing list of the ArrayAdapter: loadDirectory changes it in place, so the adapter must be
	 * told with notifyDataSetChanged afterwards.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();
	/**
	 * Stay null until a file (not a folder) is tapped, and are put into the OK result as they are.
	 */
	private String selectedUri, selectedPath;
	private final IntentFilter mediaFilter = new IntentFilter();
	private StorageMonitor storageMonitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_resource);
		// Set first, so that leaving through back or Cancel reports a cancel to the caller.
		setResult(RESULT_CANCELED);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		handler = new WeakActivityHandler(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Resources resources = getResources();
		tabTitles[0] = resources.getString(R.string.local_pdf);
		tabTitles[1] = resources.getString(R.string.repository);
		fileFilters = resources.getStringArray(R.array.pdf_file_filters);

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
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, fileNames);
		pathList.setAdapter(adapter);
		pathList.setOnItemClickListener(this);
		emptyView = (LinearLayout) localView.findViewById(R.id.empty_view);
		storageButton = (Button) localView.findViewById(R.id.action_storage);
		storageButton.setOnClickListener(this);
		fileSizeText = (TextView) localView.findViewById(R.id.file_size);
		cancelButton = (Button) localView.findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) localView.findViewById(R.id.action_ok);
		okButton.setOnClickListener(this);

		repositoryView = (LinearLayout) inflater.inflate(R.layout.choose_pdf_repository, null, false);
		keywordEditor = (EditText) repositoryView.findViewById(R.id.keyword_editor);
		keywordEditor.addTextChangedListener(this);
		keywordEditor.setOnEditorActionListener(this);
		clearButton = (ImageButton) repositoryView.findViewById(R.id.clear_editor);
		clearButton.setOnClickListener(this);
		searchButton = (ImageButton) repositoryView.findViewById(R.id.action_search);
		searchButton.setOnClickListener(this);
		resultGrid = (PullToRefreshGridView) repositoryView.findViewById(R.id.ptr_pdf_grid);

		pageViews.add(localView);
		pageViews.add(repositoryView);
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(pageViews, tabTitles);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);


		// When storage is mounted, the saved path is tried first; resolveInitialDir may fall back
		// to its parent, and the storage root is used if that also fails.
		if (AppUtils.isStorageMounted()) {
			String path = preferences.getString("key_initial_pdf_path", null);
			File dir = null;
			if (path != null) {
				dir = resolveInitialDir(path);
			}
			if (dir == null) {
				dir = Environment.getExternalStorageDirectory();
			}
			loadDirectory(dir);
		} else {
			// With no storage, currentDir stays null, which the return button and onDestroy check
			// for.
			showEmptyView();
		}

		// 注册外部存储设备的监听器
		storageMonitor = new StorageMonitor(handler);
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, and an IntentFilter with no data scheme would
		// not match them.
		mediaFilter.addDataScheme("file");
		registerReceiver(storageMonitor, mediaFilter);

		/**
		 * 存储活动行为
		 */
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		// The action is logged with the user's id, or with null when no user is signed in.
		if (user != null) {
			new UserActionTask(user.userId, "选择PDF").start();
		} else {
			new UserActionTask(null, "选择PDF").start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stores the folder under the key that onCreate reads, so the next launch reopens it.
		if (currentDir != null && currentDir.length() > 0) {
			Editor editor = preferences.edit();
			editor.putString("key_initial_pdf_path", currentDir.getAbsolutePath());
			editor.commit();
		}
		unregisterReceiver(storageMonitor);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// do nothing
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateClearButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clear_editor: {
				Editable text = keywordEditor.getText();
				// Does nothing when the field is already empty; otherwise it clears the field,
				// refocuses it and reopens the keyboard.
				if (!TextUtils.isEmpty(text)) {
					keywordEditor.setText("");
					keywordEditor.requestFocus();
					showKeyboard();
					updateClearButton();
				}
				break;
			}

			case R.id.action_search: {
				// trim() never returns null, so the length check alone rejects blank input such as
				// "   ".
				String keyword = keywordEditor.getText().toString().trim();
				if (keyword == null || keyword.length() == 0) {
					Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
				} else {
					hideKeyboardOnSearch(keyword);
				}
				break;
			}

			case R.id.btn_sdcard: {
				loadDirectory(Environment.getExternalStorageDirectory());
				break;
			}

			case R.id.btn_return: {
				// currentDir is null when storage was unavailable at start, and tapping return in
				// that state does nothing.
				File parent = currentDir == null ? null : currentDir.getParentFile();
				if (parent != null) {
					loadDirectory(parent);
				}
				break;
			}

			case R.id.action_storage: {
				// 打开手机内存页面
				AppUtils.openStorageSettings(this);
				break;
			}

			case R.id.action_ok: {
				Intent intent = new Intent();
				intent.putExtra("key_uri", selectedUri);
				intent.putExtra("key_path", selectedPath);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}

			case R.id.action_cancel: {
				finish();
				break;
			}
		}
	}

	/**
	 * Handles Enter in the path field: an existing directory is loaded, any other non-empty path
	 * shows a toast, and either way the key is consumed; an empty field leaves it unhandled.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			String path = pathEditor.getText().toString().trim();
			if (path.length() > 0) {
				File newDir = new File(path);
				if (newDir.isDirectory()) {
					loadDirectory(newDir);
				} else {
					Toast.makeText(this, R.string.invalid_dir, Toast.LENGTH_SHORT).show();
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Directories pass unless hidden. A file passes if its lowercased name ends with an entry of
	 * fileFilters; for example "Report.PDF" would match an entry ".pdf". Any name starting with
	 * "." is rejected.
	 */
	@Override
	public boolean accept(File file) {
		boolean accepted = false;
		String name = file.getName();

		if (!name.startsWith(".")) {
			if (!file.isDirectory()) {
				name = name.toLowerCase();
				for (String extension : fileFilters) {
					if (name.endsWith(extension)) {
						accepted = true;
						break;
					}
				}
			} else {
				accepted = true;
			}
		}

		return accepted;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Folder names carry a trailing "/" from loadDirectory, and java.io.File drops it, so
		// "docs/" resolves to currentDir/docs.
		File file = new File(currentDir, fileNames.get(position));
		if (file.isDirectory()) {
			loadDirectory(file);
		} else {
			selectedPath = file.getAbsolutePath();
			selectedUri = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(selectedPath);
			fileSizeText.setText(AppUtils.formatSize(file.length()));
		}
	}

	/**
	 * Lists dir, makes it current, shows its path with the cursor at the end, and rebuilds the
	 * name list sorted case-insensitively, with folders and files mixed. Empty-view visibility is
	 * not changed here.
	 */
	private final void loadDirectory(File dir) {
		// listFiles returns null when dir is not a readable directory or an I/O error occurs; that
		// case becomes an empty listing.
		File[] files = dir.listFiles(fileFilters == null ? null : this);
		if (files == null) {
			files = new File[0];
		}

		currentDir = dir;

		String path = dir.getAbsolutePath();
		pathEditor.setText(path);
		pathEditor.setSelection(path.length());

		fileNames.clear();
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				name += "/";
			}
			fileNames.add(name);
		}
		Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns s if it is a directory, otherwise its parent if that is a directory, otherwise null.
	 * For example, a deleted "/x/docs/a.pdf" yields "/x/docs", and a path with no parent yields
	 * null.
	 */
	private File resolveInitialDir(String s) {
		File d = new File(s);
		if (!d.isDirectory()) {
			d = d.getParentFile();
			if (d != null && !d.isDirectory()) {
				d = null;
			}
		}
		return d;
	}

	private final void showEmptyView() {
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
		boolean ret = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String keyword = keywordEditor.getText().toString().trim();
			if (keyword == null || keyword.length() == 0) {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				hideKeyboardOnSearch(keyword);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * INVISIBLE keeps the button's space in the layout, so the editor does not shift as text
	 * appears; the visibility checks skip redundant setVisibility calls.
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

	/**
	 * Only closes the keyboard when it is attached to keywordEditor; no query is issued here.
	 */
	private final void hideKeyboardOnSearch(String keyword) {
		if (keyword != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(keywordEditor)) {
				imm.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
			}
		}
	}

	private final void showKeyboard() {
		if (inputMethodManager != null) {
			showSoftInputCompat(keywordEditor, inputMethodManager, 0);
		}
	}

	/**
	 * First tries InputMethodManager's non-public showSoftInputUnchecked by reflection with a null
	 * ResultReceiver; if that throws for any reason, it falls back to the public showSoftInput for
	 * the view.
	 */
	private static final void showSoftInputCompat(View view, InputMethodManager imm, int flags) {
		try {
			Method method = imm.getClass().getMethod("showSoftInputUnchecked", new Class[]{
					int.class, ResultReceiver.class});
			method.setAccessible(true);
			method.invoke(imm, flags, null);
		} catch (Exception e) {
			imm.showSoftInput(view, flags);
		}
	}

	/**
	 * 存储状态消息
	 */
	private static final class WeakActivityHandler extends Handler {
		private final WeakReference<ChoosePdfActivity> activityRef;

		public WeakActivityHandler(ChoosePdfActivity activity) {
			activityRef = new WeakReference<ChoosePdfActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChoosePdfActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					// Code 122 shows the empty view and 123 hides it; other codes go to the
					// default Handler.
					case 122: {
						activity.showEmptyView();
						break;
					}

					case 123: {
						activity.hideEmptyView();
						break;
					}

					default:
						super.handleMessage(msg);
						break;
				}
			}
		}
	}
}
