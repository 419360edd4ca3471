/*
 * Drives a search screen: a spinner picks a keyword type, an editor takes free text, and a two-tab
 * pager shows hot keywords and search history for that type as colored grids. Hot keywords come
 * from a cached JSON string in the default shared preferences, and history comes from the
 * SearchHistory content provider. Both are loaded in AsyncTasks that fill activity-level lists and
 * then refresh the grid adapters on the UI thread. Every search, typed or picked from a grid, goes
 * through performSearch, which shows or reuses a SearchResultFragment and, except for history
 * picks, records the keyword in history. A small handler queues requests to show the soft
 * keyboard.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.KeywordAdapter;
import com.melvera.redkangaroo.family.adapter.TabPagerAdapter;
import com.melvera.redkangaroo.family.db.FamilyContract.SearchHistory;
import com.melvera.redkangaroo.family.model.SearchKeyword;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.topic.SearchResultFragment;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.RedKangarooViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own views: button clicks, a long click on the search button, grid
 * item clicks, spinner selection, text changes and the editor's IME action. Each spinner selection
 * reloads both tabs for the chosen type.
 */
public class SearchActivity extends BaseFragmentActivity implements
		TextWatcher, View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		TextView.OnEditorActionListener {

	/**
	 * Spinner positions double as keyword types. Position 0 shows the JSON type 0 list, 1 shows
	 * type 1 and 2 shows type 2, and the same value is stored as sh_type in history rows. Any
	 * other value, such as TYPE_OTHER, shows the type 0 list.
	 */
	public static final int TYPE_HOT = 0;
	public static final int TYPE_SEARCH = 1;
	public static final int TYPE_TOPIC = 2;
	public static final int TYPE_OTHER = 3;
	/**
	 * Message code for KeyboardHandler; toggleSoftInput(true) queues it and toggleSoftInput(false)
	 * removes it.
	 */
	private static final int MSG_SHOW_SOFT_INPUT = 111;

	private ImageButton backButton;
	private Spinner modeSpinner;
	private EditText keywordEditor;
	private ImageButton clearEditorButton;
	private ImageButton searchButton;
	private LinearLayout hotKeywordsView;
	private GridView hotKeywordsGrid;
	private RelativeLayout historyView;
	private Button clearHistoryButton;
	private LinearLayout emptyHistoryView;
	private GridView historyGrid;

	private KeyboardHandler keyboardHandler;
	private InputMethodManager inputMethodManager;
	private LayoutInflater layoutInflater;
	/**
	 * Filled in onCreate, in the same order as the pager's pages: hot keywords first, history
	 * second.
	 */
	private String[] tabTitles = new String[2];
	/**
	 * Holds 20 color resource ids. Each loader picks 16 distinct entries from it in random order.
	 */
	private int keywordBackgroundColors[] = new int[20];

	/**
	 * Holds 16 color resource ids, and both grid adapters receive this same array. Each load task
	 * overwrites it when it finishes, so the last task to finish sets the colors for both grids.
	 */
	private final int[] gridColorIndices = new int[16];
	/**
	 * Backing list of the hot keywords grid: the current type's keywords, cut to the first 16.
	 */
	private final ArrayList<SearchKeyword> displayedKeywords = new ArrayList<SearchKeyword>();
	/**
	 * Parsed hot keywords grouped by JSON type; each HomeLoadTask refills them in its background
	 * step.
	 */
	private final ArrayList<SearchKeyword> typeOneKeywords = new ArrayList<SearchKeyword>();
	private final ArrayList<SearchKeyword> typeZeroKeywords = new ArrayList<SearchKeyword>();
	private final ArrayList<SearchKeyword> typeTwoKeywords = new ArrayList<SearchKeyword>();
	/**
	 * Backing list of the history grid; each HistoryLoadTask replaces its contents in
	 * onPostExecute.
	 */
	private final ArrayList<SearchKeyword> searchHistory = new ArrayList<SearchKeyword>();
	private KeywordAdapter hotKeywordAdapter;
	private KeywordAdapter historyKeywordAdapter;
	/**
	 * Last result fragment created. performSearch reuses it only while a fragment tagged
	 * fg_tag_search_result is still in the fragment manager.
	 */
	private SearchResultFragment searchResultFragment;

	/**
	 * Current spinner position. It selects which hot list is shown, which history type is queried
	 * and the type stored for new searches.
	 */
	private int keywordType = TYPE_HOT;

	/**
	 * Before a new task of either kind starts, the previous one is cancelled, so its onPostExecute
	 * does not run.
	 */
	private HomeLoadTask homeLoadTask;
	private HistoryLoadTask historyLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		keyboardHandler = new KeyboardHandler(this);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		tabTitles[0] = getResources().getString(R.string.hot_keywords);
		tabTitles[1] = getResources().getString(R.string.search_history);

		keywordBackgroundColors[0] = R.color.keyword_background_0;
		keywordBackgroundColors[1] = R.color.keyword_background_1;
		keywordBackgroundColors[2] = R.color.keyword_background_2;
		keywordBackgroundColors[3] = R.color.keyword_background_3;
		keywordBackgroundColors[4] = R.color.keyword_background_4;
		keywordBackgroundColors[5] = R.color.keyword_background_5;
		keywordBackgroundColors[6] = R.color.keyword_background_6;
		keywordBackgroundColors[7] = R.color.keyword_background_7;
		keywordBackgroundColors[8] = R.color.keyword_background_8;
		keywordBackgroundColors[9] = R.color.keyword_background_9;
		keywordBackgroundColors[10] = R.color.keyword_background_10;
		keywordBackgroundColors[11] = R.color.keyword_background_11;
		keywordBackgroundColors[12] = R.color.keyword_background_12;
		keywordBackgroundColors[13] = R.color.keyword_background_13;
		keywordBackgroundColors[14] = R.color.keyword_background_14;
		keywordBackgroundColors[15] = R.color.keyword_background_15;
		keywordBackgroundColors[16] = R.color.keyword_background_16;
		keywordBackgroundColors[17] = R.color.keyword_background_17;
		keywordBackgroundColors[18] = R.color.keyword_background_18;
		keywordBackgroundColors[19] = R.color.keyword_background_19;

		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		modeSpinner = (Spinner) findViewById(R.id.search_content);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.search_mode,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(adapter);
		modeSpinner.setSelection(0);
		modeSpinner.setOnItemSelectedListener(this);

		searchButton = (ImageButton) findViewById(R.id.action_search);
		searchButton.setOnClickListener(this);
		searchButton.setOnLongClickListener(this);

		keywordEditor = (EditText) findViewById(R.id.keyword_editor);
		keywordEditor.addTextChangedListener(this);
		keywordEditor.setOnEditorActionListener(this);
		clearEditorButton = (ImageButton) findViewById(R.id.clear_editor);
		clearEditorButton.setOnClickListener(this);

		// Both pages are inflated without a parent and handed to TabPagerAdapter, which gives the
		// pager its two pages.
		hotKeywordsView = (LinearLayout) layoutInflater.inflate(
				R.layout.hot_keywords, null, false);
		hotKeywordsGrid = (GridView) hotKeywordsView
				.findViewById(R.id.hotkeywords_grid);
		hotKeywordsGrid.setOnItemClickListener(this);

		historyView = (RelativeLayout) layoutInflater.inflate(
				R.layout.search_history, null, false);
		historyGrid = (GridView) historyView.findViewById(R.id.history_grid);
		historyGrid.setOnItemClickListener(this);

		clearHistoryButton = (Button) historyView
				.findViewById(R.id.clear_history);
		clearHistoryButton.setOnClickListener(this);
		emptyHistoryView = (LinearLayout) historyView
				.findViewById(R.id.empty_view);

		ArrayList<View> views = new ArrayList<View>();
		views.add(hotKeywordsView);
		views.add(historyView);
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(views, tabTitles);

		RedKangarooViewPager pager = (RedKangarooViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		// Both adapters take gridColorIndices, so colors written by either loader reach both
		// grids.
		hotKeywordAdapter = new KeywordAdapter(this, displayedKeywords,
				gridColorIndices);
		hotKeywordsGrid.setAdapter(hotKeywordAdapter);
		historyKeywordAdapter = new KeywordAdapter(this, searchHistory,
				gridColorIndices);
		historyGrid.setAdapter(historyKeywordAdapter);

		if (homeLoadTask != null && !homeLoadTask.isCancelled()) {
			homeLoadTask.cancel(true);
		}
		homeLoadTask = new HomeLoadTask(this);
		homeLoadTask.execute();

		if (historyLoadTask != null && !historyLoadTask.isCancelled()) {
			historyLoadTask.cancel(true);
		}
		// Type -1 with a null keyword skips any insert or update and lists only rows stored under
		// sh_type -1.
		historyLoadTask = new HistoryLoadTask(this, -1, null);
		historyLoadTask.execute();
		
		// Logs the screen visit through UserActionTask with a fixed label, passing the user id
		// when someone is signed in and null otherwise.
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null){
			new UserActionTask(user.userId,"搜索").start();
		} else {
			new UserActionTask(null,"搜索").start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (historyLoadTask != null && !historyLoadTask.isCancelled()) {
			historyLoadTask.cancel(true);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			// Pops the result fragment's back stack entry when there is one. The activity only
			// finishes when nothing was popped.
			if (!getSupportFragmentManager().popBackStackImmediate()) {
				finish();
			}
			break;
		case R.id.clear_editor:
			// Clearing an already empty editor does nothing; otherwise the editor is refocused and
			// the keyboard is requested.
			if (!TextUtils.isEmpty(keywordEditor.getText())) {
				keywordEditor.setText("");
				keywordEditor.requestFocus();
				toggleSoftInput(true);
				refreshClearButton();
			}
			break;
		case R.id.action_search:
			// Blank or whitespace-only input shows the hint toast instead of searching.
			String keyword = keywordEditor.getText().toString().trim();
			if (keyword == null || keyword.length() == 0) {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT)
						.show();
			} else {
				performSearch(keyword, true);
			}
			break;
		case R.id.clear_history:
			ContentResolver contentResolver = getContentResolver();
			// Deletes with no selection, so the call is not limited to the current keyword type.
			// The in-memory list and the clear-button and empty-view visibility are then updated
			// directly, with no reload.
			contentResolver.delete(SearchHistory.CONTENT_URI, null, null);
			searchHistory.clear();
			if (historyKeywordAdapter != null) {
				historyKeywordAdapter.notifyDataSetChanged();
				historyGrid.startLayoutAnimation();
			}
			if (clearHistoryButton != null
					&& clearHistoryButton.getVisibility() != View.GONE) {
				clearHistoryButton.setVisibility(View.GONE);
			}
			if (emptyHistoryView != null
					&& emptyHistoryView.getVisibility() != View.VISIBLE) {
				emptyHistoryView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		AppUtils.showLongClickMenu(SearchActivity.this, view);
		// Returning false leaves the long click unconsumed, so releasing the button can still
		// deliver onClick and start a search.
		return false;
	}

	private void refreshClearButton() {
		// INVISIBLE, unlike GONE, keeps the button's layout space. Visibility is only set when it
		// actually changes.
		if (TextUtils.isEmpty(keywordEditor.getText())) {
			if (clearEditorButton.getVisibility() != View.INVISIBLE) {
				clearEditorButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (clearEditorButton.getVisibility() != View.VISIBLE) {
				clearEditorButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the soft keyboard through the handler, or cancels a pending
	 * show and hides it.
	 *
	 * @param visible true to show, false to hide
	 */
	private final void toggleSoftInput(final boolean visible) {
		if (visible) {
			// The show request is queued to the handler, while the hide below runs at once.
			keyboardHandler.sendEmptyMessage(MSG_SHOW_SOFT_INPUT);
		} else {
			// A queued show is dropped first so it cannot reopen the keyboard right after the
			// hide.
			keyboardHandler.removeMessages(MSG_SHOW_SOFT_INPUT);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(
						keywordEditor.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Looks up showSoftInputUnchecked(int, ResultReceiver) on the manager's class by reflection
	 * and calls it with the given flags and no receiver. Any exception, including the method not
	 * being found, falls back to the public showSoftInput for the view.
	 */
	private static void showSoftInputCompat(View view,
											InputMethodManager inputMethodManager, int flags) {
		try {
			Method softInputMethod = inputMethodManager.getClass().getMethod(
					"showSoftInputUnchecked", Integer.TYPE, ResultReceiver.class);
			softInputMethod.setAccessible(true);
			softInputMethod.invoke(inputMethodManager, flags, null);
		} catch (Exception e) {
			// Fallback in case the Reflection tricks fail
			inputMethodManager.showSoftInput(view, flags);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only this text callback acts. It keeps the clear button in step with the text, including
		// text set in code by onItemClick or the clear button.
		refreshClearButton();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The parent id picks the backing list, and position indexes the same list that grid's
		// adapter holds. Hot grid picks are recorded in history; history picks are not, so their
		// stored time stays unchanged.
		boolean hotword = false;
		SearchKeyword searchKeyword = null;
		switch (parent.getId()) {
		case R.id.hotkeywords_grid:
			hotword = true;
			searchKeyword = displayedKeywords.get(position);
			break;
		case R.id.history_grid:
			hotword = false;
			searchKeyword = searchHistory.get(position);
			break;
		}

		// Setting the text also fires onTextChanged; the cursor is then moved to the end of the
		// keyword.
		keywordEditor.setText(searchKeyword.keyword);
		keywordEditor.setSelection(searchKeyword.keyword.length());
		performSearch(searchKeyword.keyword, hotword);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.search_content:
			// The position becomes the type for everything. The history reload passes no keyword,
			// so it only reads.
			keywordType = position;
			if (homeLoadTask != null && !homeLoadTask.isCancelled()) {
				homeLoadTask.cancel(true);
			}
			homeLoadTask = new HomeLoadTask(this);
			homeLoadTask.execute();

			if (historyLoadTask != null && !historyLoadTask.isCancelled()) {
				historyLoadTask.cancel(true);
			}
			historyLoadTask = new HistoryLoadTask(SearchActivity.this,
					keywordType, null);
			historyLoadTask.execute();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the IME search action is consumed. It returns true even when blank input just shows
		// the toast; other actions return false and get default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String keyword = keywordEditor.getText().toString().trim();
			if (keyword == null || keyword.length() == 0) {
				Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT)
						.show();
			} else {
				final InputMethodManager imm = (InputMethodManager) v
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				performSearch(keyword, true);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Called with hotWord true from typed searches and hot grid clicks, and with false from
	 * history grid clicks. A null keyword is ignored.
	 */
	private final void performSearch(String keyword, boolean hotWord) {
		if (keyword == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) SearchActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the editor is the active input target.
        if (imm.isActive(keywordEditor)) {
            imm.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
        }
		SearchKeyword searchKeyword = new SearchKeyword(keywordType, keyword);
		FragmentManager manager = getSupportFragmentManager();

		// If a result fragment is already on the back stack, this pops down to its entry (flag 0
		// keeps the entry) and reruns the search in it. Otherwise it makes a new fragment, pops
		// the top entry and replaces the container under the same tag and back stack name.
		if (manager.findFragmentByTag("fg_tag_search_result") != null
				&& searchResultFragment != null) {
			manager.popBackStackImmediate("fg_tag_search_result", 0);
			searchResultFragment.search(searchKeyword, true);
		} else {
			searchResultFragment = SearchResultFragment
					.newInstance(searchKeyword);
			manager.popBackStackImmediate();
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.replace(R.id.fragment_contrainer, searchResultFragment,
					"fg_tag_search_result");
			transaction.addToBackStack("fg_tag_search_result");
			transaction.commit();
		}
		// Records the keyword for the current type and reloads the history tab. A running history
		// load is cancelled first, so its older result cannot overwrite the new one.
		if (hotWord) {
			if (historyLoadTask != null && !historyLoadTask.isCancelled()) {
				historyLoadTask.cancel(true);
			}
			historyLoadTask = new HistoryLoadTask(SearchActivity.this,
					keywordType, keyword);
			historyLoadTask.execute();
		}
	}

	private final class HomeLoadTask extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * Read at construction on the UI thread; parsing happens later in the background.
		 */
		private final SharedPreferences preferences;

		public HomeLoadTask(Context context) {
			preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Expects {"keywords":[{"type":n,"keywords":[strings]}]} under key_home. If the key is
			// missing, the lists keep their old contents and the task still returns true.
			String json = preferences.getString("key_home", null);
			if (json != null) {
				try {
					JSONObject o = new JSONObject(json);
					if (o.has("keywords")) {
						int type = -1;
						JSONArray array = o.getJSONArray("keywords");
						JSONObject typeObj = null;
						JSONArray keywordArray = null;
						int keywordCount = 0;
						int length = array.length();
						typeZeroKeywords.clear();
						typeOneKeywords.clear();
						typeTwoKeywords.clear();
						// Entries whose type is not 0, 1 or 2 are skipped. A JSONException stops
						// parsing where it occurs and keeps the keywords added so far.
						for (int j = 0; j < length; j++) {
							typeObj = array.getJSONObject(j);
							type = typeObj.getInt("type");
							switch (type) {
							// Each run refills the activity-level lists, cleared above.
							case 1:
								keywordArray = typeObj.getJSONArray("keywords");
								keywordCount = keywordArray.length();
								for (int i = 0; i < keywordCount; i++) {
									typeOneKeywords.add(new SearchKeyword(1,
											keywordArray.getString(i)));
								}
								break;
							case 0:
								keywordArray = typeObj.getJSONArray("keywords");
								keywordCount = keywordArray.length();
								for (int i = 0; i < keywordCount; i++) {
									typeZeroKeywords.add(new SearchKeyword(0,
											keywordArray.getString(i)));
								}
								break;
							case 2:
								keywordArray = typeObj.getJSONArray("keywords");
								keywordCount = keywordArray.length();
								for (int i = 0; i < keywordCount; i++) {
									typeTwoKeywords.add(new SearchKeyword(2,
											keywordArray.getString(i)));
								}
								break;
							}
						}
					}
				} catch (JSONException e) {
					Log.e("rk", "can not get hot keywords: "
							+ e.getMessage());
				}
			}
			// Always true, so applyHotKeywords runs even after a parse error or a missing key.
			return true;
		}

		protected void applyHotKeywords(Boolean result) {
			if (result) {
				displayedKeywords.clear();
				// Maps the spinner type to a parsed list, e.g. keywordType 2 copies
				// typeTwoKeywords.
				switch (keywordType) {
				case TYPE_HOT:
					displayedKeywords.addAll(typeZeroKeywords);
					break;
				case TYPE_SEARCH:
					displayedKeywords.addAll(typeOneKeywords);
					break;
				case TYPE_TOPIC:
					displayedKeywords.addAll(typeTwoKeywords);
					break;
				default:
					displayedKeywords.addAll(typeZeroKeywords);
					break;
				}
				
				int bound = 0;
				ArrayList<SearchKeyword> keywords = new ArrayList<SearchKeyword>();
				int[] colors = new int[16];
				Random rdm = new Random();
				int sz = displayedKeywords.size();
				int[] keywordIndex = new int[sz];
				int[] keywordIdx = new int[sz];
				for (int i = 0; i < sz; i++) {
					keywordIndex[i] = i;
				}
				for (int i = 0; i < sz; i++) {
					bound = sz - i;
					int rand = rdm.nextInt(bound);
					keywordIdx[i] = keywordIndex[rand];
					keywordIndex[rand] = keywordIndex[bound - 1];
				}

				// Keeps at most the first 16 keywords; with 25 parsed keywords, keywords 0 to 15
				// are shown.
				if (sz > 16) {
					bound = 16;
				} else {
					bound = sz;
				}
				for (int j = 0; j < bound; j++) {
					keywords.add(displayedKeywords.get(j));
				}

				keywordIndex = new int[20];
				keywordIdx = new int[20];
				for (int i = 0; i < 20; i++) {
					keywordIndex[i] = i;
				}

				// Draws 20 distinct indices from 0..19. Each pick takes a random slot of the
				// remaining pool, moves the pool's last value into that slot and shrinks the pool.
				// Example: with bound 20 and rand 5, keywordIdx[0] becomes 5, slot 5 now holds 19
				// and bound becomes 19. Only the first 16 picks are used, so the 16 grid colors
				// are distinct.
				bound = 20;
				for (int i = 0; i < 20; i++) {
					int rand = rdm.nextInt(bound);
					keywordIdx[i] = keywordIndex[rand];
					keywordIndex[rand] = keywordIndex[bound - 1];
					--bound;
				}
				for (int i = 0; i < 16; i++) {
					colors[i] = keywordIdx[i];
				}
				displayedKeywords.clear();
				displayedKeywords.addAll(keywords);
				for (int m = 0; m < 16; m++) {
					// Turns the picks into color resource ids in the array shared with the history
					// adapter.
					gridColorIndices[m] = keywordBackgroundColors[colors[m]];
				}
				if (hotKeywordAdapter != null) {
					hotKeywordAdapter.notifyDataSetChanged();
					hotKeywordsGrid.startLayoutAnimation();
				}
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			applyHotKeywords(result);
		}
	}

	private final class HistoryLoadTask extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * Filled off the UI thread and copied into searchHistory only in onPostExecute.
		 */
		private final ArrayList<SearchKeyword> keywordList = new ArrayList<SearchKeyword>();
		/**
		 * Holds 16 distinct indices into keywordBackgroundColors, chosen in the background step.
		 */
		private final int[] shuffledIndices = new int[16];
		private final Context context;
		private final int keywordType;
		private final String keyword;

		public HistoryLoadTask(Context context, int type, String keyword) {
			this.context = context;
			keywordType = type;
			this.keyword = keyword;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ContentResolver resolver = context.getContentResolver();
			boolean updated = false;
			// Upsert by keyword text: an existing row with this keyword, whatever its type, only
			// gets a new sh_add_time. Otherwise a row is inserted with this task's type.
			if (keyword != null && keyword.length() > 0) {
				Cursor updateCursor = resolver.query(
						SearchHistory.CONTENT_URI, SearchHistory.PROJECTION,
						"sh_keyword=?",
						new String[] { keyword }, null);
				if (updateCursor != null
						&& updateCursor.moveToNext()) {
					updated = true;
				}
				if (updateCursor != null) {
					updateCursor.close();
				}
				long currenttime = AppUtils.currentTime();
				if (updated) {
					ContentValues values = new ContentValues();
					values.put("sh_add_time", currenttime);
					resolver.update(SearchHistory.CONTENT_URI, values,
							"sh_keyword=?",
							new String[] { keyword });
				} else {
					ContentValues values = new ContentValues();
					values.put("sh_type", keywordType);
					values.put("sh_keyword", keyword);
					values.put("sh_add_time", currenttime);
					resolver.insert(SearchHistory.CONTENT_URI, values);
				}
			}

			// The LIMIT is appended to the sort order string, so at most the 20 newest rows of
			// this type come back, newest first. A null cursor leaves the list empty.
			Cursor cursor = resolver.query(SearchHistory.CONTENT_URI,
					SearchHistory.PROJECTION, "sh_type=?",
					new String[] { String.valueOf(keywordType) },
					"sh_add_time DESC LIMIT 20");
			if (cursor != null) {
				SearchKeyword searchKeyword = null;
				while (cursor.moveToNext()) {
					searchKeyword = SearchKeyword.fromCursor(cursor);
					// Rows for which fromCursor returns null are skipped.
					if (searchKeyword != null) {
						keywordList.add(searchKeyword);
					}
				}
				cursor.close();
			}

			int colorindices[] = new int[20];
			Random rdm = new Random();
			int[] rawIndex = new int[20];
			int[] randomIndex = new int[20];
			for (int i = 0; i < 20; i++) {
				rawIndex[i] = i;
			}
			int bound = 20;
			// Uses the same shrinking-pool draw as HomeLoadTask. The first 16 of the 20 picks are
			// kept and copied through two arrays into shuffledIndices.
			for (int i = 0; i < 20; i++) {
				int rand = rdm.nextInt(bound);
				randomIndex[i] = rawIndex[rand];
				rawIndex[rand] = rawIndex[bound - 1];
				bound--;
			}
			for (int i = 0; i < 16; i++) {
				colorindices[i] = randomIndex[i];
			}

			int c[] = new int[16];
			for (int i = 0; i < 16; i++) {
				c[i] = colorindices[i];
			}

			System.arraycopy(c, 0, shuffledIndices, 0, 16);
			return true;
		}

		protected void applyHistory(Boolean result) {
			if (result) {
				searchHistory.clear();
				searchHistory.addAll(keywordList);
				searchHistory.clear();
				searchHistory.addAll(keywordList);
				// Shows either the clear button or the empty view, depending on whether any rows
				// came back.
				if (searchHistory.size() > 0) {
					if (clearHistoryButton != null
							&& clearHistoryButton.getVisibility() != View.VISIBLE) {
						clearHistoryButton.setVisibility(View.VISIBLE);
					}
					if (emptyHistoryView != null
							&& emptyHistoryView.getVisibility() != View.GONE) {
						emptyHistoryView.setVisibility(View.GONE);
					}
				} else {
					if (clearHistoryButton != null
							&& clearHistoryButton.getVisibility() != View.GONE) {
						clearHistoryButton.setVisibility(View.GONE);
					}
					if (emptyHistoryView != null
							&& emptyHistoryView.getVisibility() != View.VISIBLE) {
						emptyHistoryView.setVisibility(View.VISIBLE);
					}
				}

				// Overwrites the shared colors, which the hot keywords adapter also uses.
				for (int i = 0; i < 16; i++) {
					gridColorIndices[i] = keywordBackgroundColors[shuffledIndices[i]];
				}
				if (historyKeywordAdapter != null) {
					historyKeywordAdapter.notifyDataSetChanged();
					historyGrid.startLayoutAnimation();
				}
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			applyHistory(result);
		}
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep a finished activity alive.
	 * Messages that arrive after the activity is collected are dropped.
	 */
	private static final class KeyboardHandler extends Handler {

		private final WeakReference<SearchActivity> activityRef;

		public KeyboardHandler(SearchActivity activity) {
			activityRef = new WeakReference<SearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_SHOW_SOFT_INPUT:
					if (activity.inputMethodManager != null) {
						showSoftInputCompat(activity.keywordEditor,
								activity.inputMethodManager, 0);
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}
}
