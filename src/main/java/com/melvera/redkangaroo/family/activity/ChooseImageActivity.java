/*
 * Lets the user pick an image through three pager tabs: a local file browser, a paged keyword
 * image search, and a repository tab that only manages its keyword field and keyboard. Local
 * browsing goes through showDirectory, which lists a directory with accept as the file filter and
 * refills pathNames. Tapping a file records imagePath and imageUri and previews it, and OK returns
 * both as extras. A network search sends a request bundle through the message service; the reply
 * reaches ActivityHandler as message 118 with request code 1004, and handleNetworkResult parses
 * it, appends the items and advances pageNumber. The last browsed directory is saved to default
 * preferences on destroy and restored on the next create.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ImageListAdapter;
import com.melvera.redkangaroo.family.adapter.TabPagerAdapter;
import com.melvera.redkangaroo.family.model.BaiduImage;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.monitor.StorageMonitor;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseImageActivity extends BaseActivity
		implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<GridView>, FileFilter {
	/**
	 * Handles service replies on the main thread. It holds the activity through a weak reference
	 * so a queued message does not keep a destroyed activity alive; a message that arrives after
	 * the activity is collected is dropped without any action.
	 */
	private static final class ActivityHandler extends Handler {
		private final WeakReference<ChooseImageActivity> activityRef;

		public ActivityHandler(ChooseImageActivity activity) {
			this.activityRef = new WeakReference<ChooseImageActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChooseImageActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// The request code is read for every message but only checked under 118, where
				// only 1004 is routed and other codes are ignored.
				int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
				case 122:
					activity.showEmptyView();
					break;

				case 123:
					activity.hideEmptyView();
					break;

				// Message 124 is consumed with no action, so it never reaches super.handleMessage.
				case 124:
					break;

				case 118:
					switch (requestCode) {
					case 1004:
						activity.handleNetworkResult(data);
						break;
					}
					break;

				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}

	public static final String CANONICAL_NAME = ChooseImageActivity.class.getCanonicalName();

	/**
	 * The same array is passed to MessageServiceConnection when binding and to
	 * unbindFromMessageService in onDestroy, so both calls see the same codes.
	 */
	private final static int[] MESSAGE_CODES = { 117, 118 };

	private InputMethodManager inputMethodManager;
	private LayoutInflater inflater;
	private SharedPreferences preferences;

	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private ActivityHandler handler;

	/**
	 * Index order must match the order of pageViews built in onCreate: 0 local, 1 network, 2
	 * repository.
	 */
	private String[] pageTitles = new String[3];
	private final ArrayList<View> pageViews = new ArrayList<>();

	// local
	private LinearLayout localLayout;
	private ImageButton sdcardButton;
	private ImageButton returnButton;
	private EditText pathEditor;
	private ListView pathList;
	private LinearLayout emptyView;
	private Button storageButton;
	private ImageView previewImage;
	private TextView fileSizeText;
	private Button cancelButton;
	private Button okButton;
	/**
	 * Suffixes loaded from resources and compared by accept against lowercased names; if this were
	 * null, showDirectory would list every entry unfiltered.
	 */
	private String[] imageFileFilters;

	/**
	 * The directory now listed; onItemClick resolves tapped names against it, btn_return moves to
	 * its parent, and onDestroy saves its path.
	 */
	private File currentDir;
	/**
	 * Backing list of pathAdapter, holding bare names with a trailing '/' on directories.
	 */
	private ArrayList<String> pathNames = new ArrayList<>();
	private ArrayAdapter<String> pathAdapter;
	private StorageMonitor storageMonitor;
	private final IntentFilter mediaFilter = new IntentFilter();

	// network
	private LinearLayout networkLayout;
	EditText networkKeywordEditor;
	private ImageButton networkClearButton, networkSearchButton;
	private TextView networkTotalResult, networkSearchTime;
	private PullToRefreshGridView networkGrid;
	private String resultNumberFormat, searchTimeFormat;
	/**
	 * Keyword of the last search sent; searchNetwork compares the next keyword with it to decide
	 * between fetching the next page and starting over.
	 */
	private String networkKeyword;
	/**
	 * Page to request next; it starts at 1 and rises only after a reply that holds at least one
	 * item.
	 */
	private int pageNumber = 1;
	final ArrayList<BaiduImage> networkItems = new ArrayList<>();
	private ImageListAdapter networkAdapter;

	// repository
	private LinearLayout repositoryLayout;
	EditText repositoryKeywordEditor;
	private ImageButton repositoryClearButton, repositorySearchButton;
	private PullToRefreshGridView repositoryGrid;

	/**
	 * Set only when a file is tapped in the local list, so pressing OK before any pick returns
	 * null extras.
	 */
	private String imageUri;
	private String imagePath;

	private ServiceConnection serviceConnection = new MessageServiceConnection(CANONICAL_NAME, MESSAGE_CODES);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_resource);

		// Default result, so leaving through Back or Cancel reports RESULT_CANCELED; only the OK
		// button replaces it.
		setResult(RESULT_CANCELED);

		handler = new ActivityHandler(this);
		// The messenger wraps the handler before binding, so replies from the service are
		// delivered to ActivityHandler.handleMessage.
		replyMessenger = new Messenger(handler);
		bindToMessageService(serviceConnection);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// 页面
		pageTitles[0] = getResources().getString(R.string.local_image);
		pageTitles[1] = getResources().getString(R.string.network_resource);
		pageTitles[2] = getResources().getString(R.string.repository);

		resultNumberFormat = getResources().getString(R.string.result_number);
		searchTimeFormat = getResources().getString(R.string.search_time);

		imageFileFilters = getResources().getStringArray(R.array.image_file_filters);

		// 本机
		localLayout = (LinearLayout) inflater.inflate(R.layout.choose_local, null, false);
		sdcardButton = (ImageButton) localLayout.findViewById(R.id.btn_sdcard);
		sdcardButton.setOnClickListener(this);
		returnButton = (ImageButton) localLayout.findViewById(R.id.btn_return);
		returnButton.setOnClickListener(this);

		pathEditor = (EditText) localLayout.findViewById(R.id.path_editor);
		pathEditor.setOnKeyListener(this);
		pathList = (ListView) localLayout.findViewById(R.id.path_list);
		pathList.setTextFilterEnabled(true);
		pathList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The activated row layout together with single choice mode lets setItemChecked in
		// onItemClick highlight the tapped entry.
		pathAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, pathNames);
		pathList.setAdapter(pathAdapter);
		pathList.setOnItemClickListener(this);

		emptyView = (LinearLayout) localLayout.findViewById(R.id.empty_view);
		storageButton = (Button) localLayout.findViewById(R.id.action_storage);
		storageButton.setOnClickListener(this);

		previewImage = (ImageView) localLayout.findViewById(R.id.image_priview);
		previewImage.setVisibility(View.VISIBLE);

		fileSizeText = (TextView) localLayout.findViewById(R.id.file_size);

		cancelButton = (Button) localLayout.findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) localLayout.findViewById(R.id.action_ok);
		okButton.setOnClickListener(this);

		// 网络
		networkLayout = (LinearLayout) inflater.inflate(R.layout.choose_network_image, null, false);

		networkKeywordEditor = (EditText) networkLayout.findViewById(R.id.network_keyword_editor);

		networkKeywordEditor.addTextChangedListener(new NetworkKeywordWatcher(this));

		networkKeywordEditor.setOnEditorActionListener(new ChooseImageSearchListener(this));

		networkClearButton = (ImageButton) networkLayout.findViewById(R.id.network_clear_editor);
		networkClearButton.setOnClickListener(this);

		networkSearchButton = (ImageButton) networkLayout.findViewById(R.id.action_search_network);
		networkSearchButton.setOnClickListener(this);

		networkTotalResult = (TextView) networkLayout.findViewById(R.id.network_total_result);
		networkSearchTime = (TextView) networkLayout.findViewById(R.id.network_search_time);

		networkGrid = (PullToRefreshGridView) networkLayout.findViewById(R.id.ptr_network_image_grid);

		networkGrid.setOnRefreshListener(this);

		networkGrid.setOnItemClickListener(this);
		// The library's item listener is replaced on the inner GridView, so clicks on network
		// images go to ChooseImageItemClickListener instead of this class.
		networkGrid.getRefreshableView().setOnItemClickListener(new ChooseImageItemClickListener(this));

		// The adapter draws networkItems; each change to that list in this class is followed by
		// notifyDataSetChanged.
		networkAdapter = new ImageListAdapter(this, networkItems);
		networkGrid.setAdapter(networkAdapter);

		// repository
		repositoryLayout = (LinearLayout) inflater.inflate(R.layout.choose_image_repository, null, false);
		repositoryKeywordEditor = (EditText) repositoryLayout.findViewById(R.id.repository_keyword_editor);

		repositoryKeywordEditor.addTextChangedListener(new RepositoryKeywordWatcher(this));

		repositoryKeywordEditor.setOnEditorActionListener(new RepositoryKeywordActionListener(this));

		repositoryClearButton = (ImageButton) repositoryLayout.findViewById(R.id.repository_clear_editor);
		repositoryClearButton.setOnClickListener(this);

		repositorySearchButton = (ImageButton) repositoryLayout.findViewById(R.id.action_search_repository);
		repositorySearchButton.setOnClickListener(this);

		repositoryGrid = (PullToRefreshGridView) repositoryLayout.findViewById(R.id.ptr_repository_image_grid);

		// The order of adds sets the tab positions and must stay in step with pageTitles.
		pageViews.add(localLayout);
		pageViews.add(networkLayout);
		pageViews.add(repositoryLayout);

		TabPagerAdapter pagerAdapter = new TabPagerAdapter(pageViews, pageTitles);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		TabPageIndicator tabPageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		tabPageIndicator.setViewPager(pager);

		// 本地图片
		if (AppUtils.isStorageMounted()) {
			// The saved path may now point to a file or to nothing; resolveDirectory falls back to
			// the parent, and failing that the external storage root is used.
			String path = preferences.getString("key_initial_image_path", null);

			File initialDir = null;
			if (path != null) {
				initialDir = resolveDirectory(path);
			}

			if (initialDir == null) {
				initialDir = Environment.getExternalStorageDirectory();
			}

			showDirectory(initialDir);
		} else {
			// Without mounted storage currentDir stays null, the list stays empty, and btn_return
			// does nothing until a directory is shown.
			showEmptyView();
		}

		// 监控sdcard变化
		storageMonitor = new StorageMonitor(handler);
		mediaFilter.addAction(android.content.Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addDataScheme("file");
		registerReceiver(storageMonitor, mediaFilter);

		UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
		if (currentUser != null) {
			// Started with the current user's id, or with null when no user is returned.
			new UserActionTask(currentUser.userId, "选择图片").start();
		} else {
			new UserActionTask(null, "选择图片").start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CANONICAL_NAME, MESSAGE_CODES);

		// The path is written under the key onCreate reads back; commit writes it synchronously
		// while the activity tears down.
		if (currentDir != null && currentDir.length() > 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("key_initial_image_path", currentDir.getAbsolutePath());
			editor.commit();
		}

		unregisterReceiver(storageMonitor);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_cancel:
			finish();
			break;

		case R.id.repository_clear_editor:
			// Acts only when there is text: clears it, refocuses the editor, reopens the keyboard
			// and hides the clear button again.
			if (!TextUtils.isEmpty(repositoryKeywordEditor.getText())) {
				repositoryKeywordEditor.setText("");
				repositoryKeywordEditor.requestFocus();
				showSoftInput(repositoryKeywordEditor);
				updateRepositoryClearButton();
			}
			break;

		case R.id.action_search_repository:
			// Trimming makes a whitespace-only keyword empty, so it gets the hint toast instead of
			// a search.
			String keyword = repositoryKeywordEditor.getText().toString().trim();
			if (keyword == null || keyword.length() == 0) {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
			} else {
				// The repository search only dismisses the keyboard; no request is sent from here.
				hideRepositoryInput(keyword);
			}
			break;

		case R.id.btn_sdcard:
			showDirectory(Environment.getExternalStorageDirectory());
			break;

		case R.id.btn_return:
			// At the filesystem root getParentFile returns null, so the button has no effect
			// there.
			File desired = currentDir == null ? null : currentDir.getParentFile();
			if (desired != null) {
				showDirectory(desired);
			}
			break;

		case R.id.action_storage:
			AppUtils.openStorageSettings(this);
			break;

		case R.id.action_ok:
			Intent intent = new Intent();
			intent.putExtra("key_uri", imageUri);
			intent.putExtra("key_path", imagePath);
			setResult(RESULT_OK, intent);
			finish();
			break;

		case R.id.network_clear_editor:
			if (!TextUtils.isEmpty(networkKeywordEditor.getText())) {
				networkKeywordEditor.setText("");
				networkKeywordEditor.requestFocus();
				showSoftInput(networkKeywordEditor);
				updateNetworkClearButton();
			}
			break;

		case R.id.action_search_network:
			String networkKeyword = networkKeywordEditor.getText().toString().trim();
			if (networkKeyword == null || networkKeyword.length() == 0) {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
			} else {
				searchNetwork(networkKeyword);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter with non-empty text is consumed; with an empty field this returns false and
		// the key goes on to the editor.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			String path = pathEditor.getText().toString().trim();
			if (path.length() > 0) {
				File file = new File(path);
				// A path that does not exist or names a file shows a toast and leaves the current
				// listing unchanged.
				if (file.isDirectory()) {
					showDirectory(file);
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
		// Hidden names are rejected first, so hidden directories are skipped too.
		if (filename.startsWith(".")) {
			return false;
		}

		if (pathname.isDirectory()) {
			return true;
		}

		// For example "IMG_01.JPG" becomes "img_01.jpg" and passes if the filters hold ".jpg";
		// directories pass whatever their name.
		filename = filename.toLowerCase();
		for (String filter : imageFileFilters) {
			if (filename.endsWith(filter)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		pathList.setItemChecked(position, true);

		// The position indexes pathNames, which was sorted before the adapter was notified, so
		// rows and names line up. A directory name ends in '/', which File drops when it
		// normalises the child path.
		File file = new File(currentDir, pathNames.get(position));
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			imagePath = file.getAbsolutePath();
			// The absolute path is wrapped in the image loader's file scheme so the loader can
			// display it, and both values are returned on OK.
			imageUri = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(imagePath);

			fileSizeText.setText(AppUtils.formatSize(file.length()));

			imageLoader.displayImage(imageUri, previewImage);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// Only the network grid has this listener, so every other id falls to default.
		switch (refreshView.getId()) {
		case R.id.ptr_network_image_grid:
			// Repeating the last keyword fetches the next page and appends it; a new keyword makes
			// searchNetwork start again from page 1.
			String networkKeyword = networkKeywordEditor.getText().toString().trim();
			if (networkKeyword == null || networkKeyword.length() == 0) {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
			} else {
				searchNetwork(networkKeyword);
			}
			break;

		default:
			break;
		}
	}

	// 需要确保path是一个有效路径！
	private final void showDirectory(File directory) {
		// listFiles returns null when the path is not a readable directory; the empty array that
		// replaces it gives an empty listing instead of a failure.
		File[] list = directory.listFiles(imageFileFilters == null ? null : this);
		if (list == null) {
			list = new File[0];
		}

		currentDir = directory;
		String path = directory.getAbsolutePath();
		pathEditor.setText(path);
		pathEditor.setSelection(path.length());

		pathNames.clear();
		for (File file : list) {
			String name = file.getName();
			if (file.isDirectory()) {
				name += '/';
			}
			pathNames.add(name);
		}

		// Directories and files are sorted together without regard to case, e.g. "b/", "A.png",
		// "c.jpg" becomes "A.png", "b/", "c.jpg".
		Collections.sort(pathNames, String.CASE_INSENSITIVE_ORDER);

		pathAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: if "/x/Pictures/a.jpg" is gone but "/x/Pictures" exists, that parent is returned;
	 * if neither is a directory the result is null.
	 */
	private File resolveDirectory(String dirOrFile) {
		File file = new File(dirOrFile);
		if (file.isDirectory()) {
			return file;
		}

		File parent = file.getParentFile();
		if (parent != null && parent.isDirectory()) {
			return parent;
		}

		return null;
	}

	/**
	 * The visibility check skips a redundant set when the view is already shown.
	 */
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

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden.
	 */
	final void updateNetworkClearButton() {
		if (TextUtils.isEmpty(networkKeywordEditor.getText())) {
			if (networkClearButton.getVisibility() != View.INVISIBLE) {
				networkClearButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (networkClearButton.getVisibility() != View.VISIBLE) {
				networkClearButton.setVisibility(View.VISIBLE);
			}
		}
	}

	final void updateRepositoryClearButton() {
		if (TextUtils.isEmpty(repositoryKeywordEditor.getText())) {
			if (repositoryClearButton.getVisibility() != View.INVISIBLE) {
				repositoryClearButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (repositoryClearButton.getVisibility() != View.VISIBLE) {
				repositoryClearButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Example: searching "cat" requests page 1; a reply with items moves pageNumber to 2, so a
	 * pull-to-refresh with "cat" asks for page 2 and appends it. Searching "dog" next resets to
	 * page 1 and clears the grid.
	 */
	final void searchNetwork(String keyword) {
		if (keyword != null) {
			// On the first search nothing has loaded yet, so the list is not cleared.
			if (networkKeyword == null) {
				pageNumber = 1;
				networkKeyword = keyword;
			} else if (!keyword.equals(networkKeyword)) {
				pageNumber = 1;
				networkKeyword = keyword;
				networkItems.clear();
				if (networkAdapter != null) {
					networkAdapter.notifyDataSetChanged();
				}
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive(networkKeywordEditor)) {
				imm.hideSoftInputFromWindow(networkKeywordEditor.getWindowToken(), 0);
			}

			// The result count and time labels stay blank until handleNetworkResult fills them
			// from the reply.
			networkTotalResult.setText(null);
			networkSearchTime.setText(null);

			// The bundle carries the keyword and page number; the answer arrives later as message
			// 118 with request code 1004.
			sendBundleMessage(ApiRequests.SearchApi.ImageSearch.buildImageSearchBundle(keyword, pageNumber));
		}
	}

	private final void handleNetworkResult(Bundle data) {
		boolean hasValidResult = false;
		final ArrayList<BaiduImage> resultItems = new ArrayList<BaiduImage>();
		if (data != null) {
			String[] result = data.getStringArray("key_received_data");
			// Element 0 holds the status text and element 1 the response body; anything other than
			// "200" with a body counts as a failure.
			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					JSONObject jObject = new JSONObject(result[1]);
					// A missing key here throws JSONException, which is logged and ends in the
					// failure toast.
					long total = jObject.getLong("displayNum");
					jObject.getString("bdFmtDispNum");
					String seconds = jObject.getString("bdSearchTime");
					networkTotalResult.setText(String.format(resultNumberFormat, total));
					networkSearchTime.setText(String.format(searchTimeFormat, seconds));

					if (jObject.has("data")) {
						JSONArray jArray = jObject.getJSONArray("data");
						int count = jArray.length();
						for (int i = 0; i < count; ++i) {
							BaiduImage image = BaiduImage.fromJson(jArray.getJSONObject(i));
							if (image != null) {
								resultItems.add(image);
							}
						}

						// A present but empty data array still counts as valid: no toast, and
						// pageNumber stays put, so the next refresh asks for the same page again.
						hasValidResult = true;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse class: " + e.getMessage());
				}
			}
		}

		if (!hasValidResult) {
			Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
		} else {
			if (resultItems.size() > 0) {
				++pageNumber;
				networkItems.addAll(resultItems);
				if (networkAdapter != null) {
					networkAdapter.notifyDataSetChanged();
				}
			}
		}

		// Runs on every path, success or failure, so the pull-to-refresh indicator always stops.
		networkGrid.onRefreshComplete();
	}

	/**
	 * A null keyword is ignored; otherwise this only hides the keyboard if it is attached to the
	 * repository editor.
	 */
	final void hideRepositoryInput(String keyword) {
		if (keyword != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive(repositoryKeywordEditor)) {
				imm.hideSoftInputFromWindow(repositoryKeywordEditor.getWindowToken(), 0);
			}
		}
	}

	private final void showSoftInput(EditText editor) {
		if (inputMethodManager != null) {
			showSoftInputUnchecked(editor, inputMethodManager, 0);
		}
	}

	/**
	 * getMethod finds only public methods, inherited ones included. It is called with the given
	 * flags and a null ResultReceiver, and any exception, whether the method is missing, access
	 * fails or the call throws, leads to the fallback. The view argument is used only in that
	 * fallback.
	 */
	private static final void showSoftInputUnchecked(View pointless, InputMethodManager imm, int flags) {
		try {
			Method method = imm.getClass().getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
			method.setAccessible(true);
			method.invoke(imm, flags, null);
		} catch (Exception e) {
			// hidden method unavailable, fall back to the public API
			imm.showSoftInput(pointless, flags);
		}
	}
}
