/*
 * Shows one e-book, chosen by the "key_id" extra, in a WebView, and keeps its local database row,
 * the favorite and like buttons and the reading record in step with the server. Requests go out
 * through the bound message service with sendBundleMessage. Replies come back as Messages to
 * MessageHandler on the main thread, which routes them by what and key_request_code to
 * handleBookDetail, handleFavoriteResult or handleLikeResult. LoadBookTask reads the cached row
 * off the main thread and then either shows the book or asks the server for fresh details; a good
 * detail reply writes the row and runs LoadBookTask again. The book field is what these paths read
 * and change, and onDestroy turns the WebView's reading state into history records.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.RuntimeSettings;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.BookInfo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.EbookDetailTask;
import com.melvera.redkangaroo.family.net.ReadingFootPrintTask;
import com.melvera.redkangaroo.family.net.ReadingHistoryTask;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.view.EbookWebView;
import com.melvera.redkangaroo.family.view.RedKangarooWebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String ACTIVITY_NAME = ReaderActivity.class
			.getCanonicalName();

	/**
	 * Codes this screen registers with the message service; the same array goes to the connection
	 * and to unbindFromMessageService in onDestroy, so both places see one list.
	 */
	private static final int[] MESSAGE_CODES = { 141, 117, 118 };

	/**
	 * Created in onCreate on the main thread, so every message it receives is handled there; the
	 * WebView client is given this same handler.
	 */
	private MessageHandler handler;
	private ServiceConnection serviceConnection = new MessageServiceConnection(
			ACTIVITY_NAME, MESSAGE_CODES);

	private ViewStub loadingStub;
	/**
	 * Stays null until the first LoadBookTask inflates loadingStub; every use checks for null
	 * first.
	 */
	private LinearLayout loadingView;

	private ImageButton backButton;
	private ImageButton likeButton;
	private ImageButton favoriteButton;
	private ImageButton shareButton;
	private ImageButton commentButton;

	private TextView titleView;
	private TextView publishDateView;

	private EbookWebView webView;

	private LinearLayout emptyView;
	private Button refreshButton;

	private String bookId;
	/**
	 * Filled from the database row in LoadBookTask or from a server reply in handleBookDetail,
	 * then changed in place by favorite and like replies. It is never set back to null, so a later
	 * load that finds no row keeps the earlier value.
	 */
	private BookInfo book;
	private String userToken;

	private ContentResolver contentResolver;

	private LoadBookTask loadTask;
	/**
	 * Page the WebView opens at, 1 when the extra is absent; onDestroy replaces it with the page
	 * being read before the history is stored.
	 */
	private int startPage;

	/**
	 * Set only when LoadBookTask reaches RESULT_READY; onDestroy writes reading records only when
	 * it is true.
	 */
	private boolean loaded = false;

	/**
	 * Counts loads that found a fresh cached row; doInBackground shows how it caps them.
	 */
	private int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader2);
		// Default result for the caller; handleLikeResult switches it to RESULT_OK after a
		// successful vote.
		setResult(RESULT_CANCELED);
		// Get a handler that can be used to post to the main thread
		handler = new MessageHandler(this);
		replyMessenger = new Messenger(handler);

		// Nothing in onCreate starts LoadBookTask, so the book loads only once message 141 arrives
		// or refresh is tapped.
		bindToMessageService(serviceConnection);

		contentResolver = getContentResolver();

		Intent intent = getIntent();
		if (intent != null) {
			bookId = intent.getStringExtra("key_id");
			startPage = intent
					.getIntExtra("key_start_page", 1);
		}

		// Views are looked up only when an id is present; otherwise the activity finishes with
		// every view field null, which is why the enable and disable helpers and onDestroy check
		// for null.
		if (bookId != null && bookId.length() != 0) {
			backButton = (ImageButton) findViewById(R.id.action_back);
			backButton.setOnClickListener(this);
			titleView = (TextView) findViewById(R.id.book_title);

			publishDateView = (TextView) findViewById(R.id.publish_date);

			likeButton = (ImageButton) findViewById(R.id.action_like);
			likeButton.setOnClickListener(this);

			commentButton = (ImageButton) findViewById(R.id.action_comment);
			commentButton.setOnClickListener(this);

			favoriteButton = (ImageButton) findViewById(R.id.action_favorite);
			favoriteButton.setOnClickListener(this);

			shareButton = (ImageButton) findViewById(R.id.action_share);
			shareButton.setOnClickListener(this);
			shareButton.setVisibility(View.GONE);

			webView = (EbookWebView) findViewById(R.id.web_reader);

			loadingStub = (ViewStub) findViewById(R.id.loading_stub);
			emptyView = (LinearLayout) findViewById(R.id.empty_view);
			refreshButton = (Button) findViewById(R.id.action_refresh);
			refreshButton.setOnClickListener(this);

			webView.setHorizontalScrollBarEnabled(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
			
			WebSettings webSettings = webView.getSettings();
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setAllowFileAccess(true); 
			webSettings.setSupportZoom(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setUseWideViewPort(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings
					.setRenderPriority(WebSettings.RenderPriority.LOW);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			
			// This later call overrides the false set above, so the wide viewport is on together
			// with overview mode.
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);// 设置加载进来的页面自适应手机屏幕
			webSettings.setAllowContentAccess(true);
			// The client gets the same handler, so it can post messages to this activity's
			// main-thread handler.
			webView.setWebViewClient(new RedKangarooWebViewClient(handler));

			// May be null when signed out; requestBook and LoadBookTask send the field as it
			// stands, while each button tap reads the preference again.
			userToken = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("key_user_token", null);

			UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
			// The same action label is reported with the user's id, or with null when no user is
			// signed in.
			if (userInfo != null)
				new UserActionTask(userInfo.userId,
						"\u9605\u8bfb\u7ae5\u4e66").start();
			else
				new UserActionTask(null, "\u9605\u8bfb\u7ae5\u4e66")
						.start();

		} else {
			Toast.makeText(this, R.string.book_not_found, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, ACTIVITY_NAME,
				MESSAGE_CODES);

		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a pending load
		// cannot touch the WebView destroyed below.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}

		// Reading history is recorded only when a page was actually loaded into the WebView; once
		// the page reported its pages, the page it is on is stored and the reading is logged.
		if (loaded) {
			if (webView.getIsLoad()) {
				webView.exitBook();
				// The WebView's reading data is read here, before webView.destroy() at the end of
				// this method; startPage now holds the current page, so the history below stores
				// where reading stopped.
				startPage = webView.getCurrentPage();
				new ReadingFootPrintTask(this, bookId, webView.getStartReadingTime(), webView.getDuration(),
						webView.getStartPage(), startPage, webView.getReadingPages(), webView.getJsonPageTimes()).start();
			}
			// When the WebView never reported loading, startPage is still the page the book was
			// opened at.
			new ReadingHistoryTask(this, bookId, startPage).start();
		}
		// the views are not set up when no book id was passed in
		if (webView != null)
			webView.destroy();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.action_like:
			// Each action re-reads the token, so a login done in LoginDialogActivity counts
			// without restarting this screen; with no token only the login dialog opens.
			userToken = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("key_user_token", null);
			if (userToken == null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, LoginDialogActivity.class);
				startActivity(intent);
				break;
			}
			// Ignored until details exist. The button stays disabled until handleLikeResult
			// re-enables it on failure; after a success it stays disabled.
			if (book != null) {
				HashMap<String, Object> likeParams = new HashMap<String, Object>();
				likeParams.put("token", userToken);
				likeParams.put("materialid", book.id);
				likeParams.put("type", 0);

				sendBundleMessage(ApiRequests.BookApi.BookLike.buildBundle(likeParams));

				disableLike();
			}

			break;
		case R.id.action_favorite:
			userToken = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("key_user_token", null);
			if (userToken == null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, LoginDialogActivity.class);
				startActivity(intent);
				break;
			}
			if (book != null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("token", userToken);
				params.put("bid", bookId);
				// isCollected 0 means not a favorite, so the tap adds; any other value removes.
				// The button stays disabled until handleFavoriteResult re-enables it.
				if (book.isCollected == 0) {
					sendBundleMessage(ApiRequests.BookApi.BookCollectAdd.buildBundle(params));
				} else {
					sendBundleMessage(ApiRequests.BookApi.BookCollectRemove.buildBundle(params));
				}
				disableFavorite();
			}

			break;
		case R.id.action_comment:
			userToken = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("key_user_token", null);
			if (userToken == null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, LoginDialogActivity.class);
				startActivity(intent);
				break;
			}
			if (book != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// key_type 2 together with key_id tells CommentActivity which book the comments
				// are for.
				intent.putExtra("key_type", 2);
				intent.putExtra("key_id", bookId);
				intent.setClass(this, CommentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.action_share:
			userToken = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("key_user_token", null);
			if (userToken == null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, LoginDialogActivity.class);
				startActivity(intent);
				break;
			}
			if (book != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("key_type", 2);
				intent.putExtra("key_title", book.name);
				intent.putExtra("key_id", bookId);
				intent.setClass(this, ShareActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.action_refresh:
			// Runs the whole load again; onPreExecute hides the empty view and shows the spinner.
			loadBook();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the reply to request 607. response[0] holds the status and response[1] the body;
	 * success needs status "200", a non-empty body, JSON code 1 and a "book" object that
	 * BookInfo.fromJson turns into details. On success the row is written and loadBook runs, so
	 * the book is shown through the normal load path; any other outcome, a JSON error included,
	 * shows the empty view with its refresh button.
	 */
	private final void handleBookDetail(Bundle data) {
		boolean success = false;
		if (data != null) {
			// key_flag picks between inserting a full row, bk_book_id included, and updating the
			// row that matches bookId.
			boolean isRemoteSource = data
					.getBoolean("key_flag");
			String[] response = data
					.getStringArray("key_received_data");

			if (response[0].equals("200")
					&& AppUtils.isNotEmpty(response[1])) {
				try {
					JSONObject jsonObject = new JSONObject(response[1]);

					int code = jsonObject
							.getInt("code");
					switch (code) {
					case 1:
						if (jsonObject
								.has("book")) {
							JSONObject bookObject = jsonObject
									.getJSONObject("book");
							// One timestamp serves as bk_check_time and as book.lastReadTime, the
							// value LoadBookTask compares with RuntimeSettings.syncIntervalMs.
							long currentTime = AppUtils.currentTime();
							BookInfo detail = BookInfo
									.fromJson(bookObject);
							if (detail != null) {
								success = true;
								if (isRemoteSource) {
									ContentValues values = new ContentValues();
									values.put(
											"bk_book_id",
											detail.id);
									values.put(
											"bk_name",
											detail.name);
									values.put(
											"bk_author",
											detail.author);
									values.put(
											"bk_category_id",
											detail.bookCid);
									values.put(
											"bk_category",
											detail.category);
									values.put(
											"bk_cover",
											detail.cover);
									values.put(
											"bk_abstract",
											detail.abstraction);
									values.put(
											"bk_on_sale_time",
											detail.onSaleTime);
									values.put(
											"bk_issn",
											detail.issn);
									values.put(
											"bk_add_time",
											detail.createTime);
									values.put(
											"bk_page_number",
											detail.page);
									values.put(
											"bk_age",
											detail.age);
									values.put(
											"bk_year",
											detail.year);
									values.put(
											"bk_month",
											detail.month);
									values.put(
											"bk_url",
											detail.downloadUrl);
									values.put(
											"bk_price",
											detail.price);
									values.put(
											"bk_publisher",
											detail.publish);
									values.put(
											"bk_publish_date",
											detail.publishTime);
									values.put(
											"bk_favorite",
											detail.isCollected);
									values.put(
											"c_bad",
											detail.dislikeCount);
									values.put(
											"c_good",
											detail.likeCount);
									values.put(
											"c_vote",
											detail.readCount);
									values.put(
											"bk_check_time",
											currentTime);
									contentResolver
											.insert(FamilyContract.Book.CONTENT_URI,
													values);
								} else {
									ContentValues values = new ContentValues();
									values.put(
											"bk_name",
											detail.name);
									values.put(
											"bk_author",
											detail.author);
									values.put(
											"bk_category_id",
											detail.bookCid);
									values.put(
											"bk_category",
											detail.category);
									values.put(
											"bk_cover",
											detail.cover);
									values.put(
											"bk_abstract",
											detail.abstraction);
									values.put(
											"bk_on_sale_time",
											detail.onSaleTime);
									values.put(
											"bk_issn",
											detail.issn);
									values.put(
											"bk_add_time",
											detail.createTime);
									values.put(
											"bk_page_number",
											detail.page);
									values.put(
											"bk_age",
											detail.age);
									values.put(
											"bk_year",
											detail.year);
									values.put(
											"bk_month",
											detail.month);
									values.put(
											"bk_url",
											detail.downloadUrl);
									values.put(
											"bk_price",
											detail.price);
									values.put(
											"bk_publisher",
											detail.publish);
									values.put(
											"bk_publish_date",
											detail.publishTime);
									values.put(
											"bk_favorite",
											detail.isCollected);
									values.put(
											"c_bad",
											detail.dislikeCount);
									values.put(
											"c_good",
											detail.likeCount);
									values.put(
											"c_vote",
											detail.readCount);
									values.put(
											"bk_check_time",
											currentTime);
									// Same columns as the insert except bk_book_id, which is the
									// match key here.
									contentResolver.update(
											FamilyContract.Book.CONTENT_URI,
											values,
											"bk_book_id=?",
											new String[] { bookId });
								}
								// book holds the parsed details even when the update matched no
								// row; loadBook replaces them only if its query returns a row.
								book = detail;
								book.lastReadTime = currentTime;
							}
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse book detail: " + e.getMessage());
				}
			}
		}
		if (success) {
			loadBook();
		} else {
			showEmptyView();
		}
	}

	/**
	 * Swaps the spinner for the empty view, whose refresh button starts another load.
	 */
	private final void showEmptyView() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
		if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An AsyncTask instance can be executed only once, so each load needs a new task; the older
	 * one is cancelled first.
	 */
	private final void loadBook() {
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		loadTask = new LoadBookTask(this);
		loadTask.execute();
	}

	/**
	 * Sends BookRead for bookId with the stored token; called when message 141 arrives, just
	 * before loadBook.
	 */
	private final void requestBook() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", userToken);
		params.put("bid", bookId);
		sendBundleMessage(ApiRequests.BookApi.BookRead.buildBundle(params));
	}

	/**
	 * Returns one of three outcomes: RESULT_READY shows the book, RESULT_FETCH hides the spinner
	 * and leaves display to a later detail reply, RESULT_NOT_FOUND shows a toast.
	 */
	private final class LoadBookTask extends
			AsyncTask<Void, Void, Integer> {
		private static final int RESULT_NOT_FOUND = 0;
		private static final int RESULT_READY = 1;
		private static final int RESULT_FETCH = 2;

		/**
		 * Used only for the not-found toast.
		 */
		private final Context context;

		public LoadBookTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first run inflates the stub, which a ViewStub allows only once; later runs just
			// show the inflated view. Favorite and share stay disabled until RESULT_READY.
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE) {
					loadingView.setVisibility(View.VISIBLE);
				}
			} else if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}

			if (emptyView != null && emptyView.getVisibility() != View.GONE) {
				emptyView.setVisibility(View.GONE);
			}

			disableFavorite();
			disableShare();
		}

		@Override
		protected Integer doInBackground(Void... args) {

			// Runs off the main thread. With syncIntervalMs of 60000, a row checked 90000 ms ago
			// gives 90000 > 60000, so new details are requested and RESULT_FETCH returned; a row
			// checked 30000 ms ago counts as fresh.
			long currentTime = AppUtils.currentTime();
			Cursor cursor = contentResolver.query(
					FamilyContract.Book.CONTENT_URI,
					FamilyContract.Book.PROJECTION,
					"bk_book_id=?",
					new String[] { bookId }, null);
			// A missing row leaves book at its earlier value rather than null.
			if (cursor != null) {
				if (cursor.moveToNext()) {
					book = BookInfo.fromCursor(cursor);
				}
				cursor.close();
			}

			Integer result = RESULT_READY;
			// With no details at all, BookGet is sent and RESULT_FETCH returned; nothing is shown
			// until a detail reply reaches handleBookDetail.
			if (book == null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("token", userToken);
				params.put("id", bookId);
				sendBundleMessage(ApiRequests.BookApi.BookGet
						.buildBundle(true, true, params));
				result = RESULT_FETCH;
			} else {
				if (currentTime - book.lastReadTime > RuntimeSettings.syncIntervalMs) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("token", userToken);
					params.put("id", bookId);
					sendBundleMessage(ApiRequests.BookApi.BookGet
							.buildBundle(false, false, params));
					result = RESULT_FETCH;
				} else {
					// Fresh row: the first two such loads return RESULT_READY and raise retryCount
					// to 1, then 2; from the third on retryCount stays 2 and the result is
					// RESULT_NOT_FOUND. This class never resets retryCount.
					if (retryCount < 2) {
						retryCount++;
					} else {
						result = RESULT_NOT_FOUND;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case RESULT_NOT_FOUND:
				if (loadingView != null
						&& loadingView.getVisibility() != View.GONE) {
					loadingView.setVisibility(View.GONE);
				}
				Toast.makeText(context, R.string.book_not_found,
						Toast.LENGTH_SHORT).show();
				break;
			case RESULT_READY:
				enableFavorite();
				enableShare();

				// handleLikeResult sets readCount to 1 and stores it as c_vote after a vote, so a
				// non-zero value keeps the like button disabled for a book already voted on.
				if (book.readCount != 0) {
					disableLike();
				}

				if (book.isCollected == 0) {
					favoriteButton
							.setImageResource(R.drawable.ic_menu_unfavorite);
				} else {
					favoriteButton
							.setImageResource(R.drawable.ic_menu_favorite);
				}

				titleView.setText(book.name);
				publishDateView.setText(DateFormatter
						.formatDate(book.publishTime));

				// Set before loadUrl, so onDestroy records history even if the page never finishes
				// loading.
				loaded = true;
				webView.setStartPage(startPage);
				// The page is appended with "&", so downloadUrl is expected to carry a query
				// string already; for startPage 3 the URL ends in "&pn=3".
				webView.loadUrl(book.downloadUrl+"&pn="+startPage);
				Log.d("rk","murl="+book.downloadUrl+"&pn="+startPage);

				UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
				// Reports the opened book with the user's id, or with null when no user is signed
				// in.
				if (user != null)
					new EbookDetailTask(user.userId, book.name, book.downloadUrl,book.id)
							.start();
				else
					new EbookDetailTask(null, book.name, book.downloadUrl,book.id)
							.start();
				break;
			case RESULT_FETCH:
				// The spinner is hidden; the detail reply later decides between showing the book
				// and the empty view.
				if (loadingView != null
						&& loadingView.getVisibility() != View.GONE) {
					loadingView.setVisibility(View.GONE);
				}
				break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (loadingView != null && loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A 602 reply with JSON code 1 marks the book a favorite, and a 603 reply with code 1 clears
	 * it, updating the icon and the bk_favorite column. Favorite and share are enabled again
	 * whatever the outcome, so a failed request just needs another tap.
	 */
	private final void handleFavoriteResult(int requestCode, Bundle data) {
		boolean favoriteChanged = false;
		if (data != null) {
			String[] response = data
					.getStringArray("key_received_data");
			if (response[0].equals("200")
					&& AppUtils.isNotEmpty(response[1])) {
				try {
					JSONObject jsonObject = new JSONObject(response[1]);
					int code = jsonObject.getInt("code");
					switch (requestCode) {
					case 602:
						switch (code) {
						case 0:
							break;
						case 1:
							book.isCollected = 1;
							favoriteButton
									.setImageResource(R.drawable.ic_menu_favorite);
							Toast.makeText(this, R.string.favorite_book_added,
									Toast.LENGTH_SHORT).show();
							favoriteChanged = true;
							break;
						}
						break;
					case 603:
						switch (code) {
						case 0:
							break;
						case 1:
							book.isCollected = 0;
							favoriteButton
									.setImageResource(R.drawable.ic_menu_unfavorite);
							Toast.makeText(this,
									R.string.favorite_book_deleted,
									Toast.LENGTH_SHORT).show();
							favoriteChanged = true;
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse collection: " + e.getMessage());
				}
			}
		}
		if (favoriteChanged) {
			ContentValues values = new ContentValues();
			values.put("bk_favorite",
					book.isCollected);
			contentResolver.update(FamilyContract.Book.CONTENT_URI, values,
					"bk_book_id=?",
					new String[] { bookId });
		}
		enableFavorite();
		enableShare();
	}

	/**
	 * Replies 608 and 609 differ only in their toast; JSON code 1 takes the "like" and "dislike"
	 * counts from the reply. Every other code, status or parse error is a failure: a failure
	 * toast, and the like button enabled again.
	 */
	private final void handleLikeResult(int requestCode, Bundle data) {
		boolean flag = false;
		if (data != null) {
			String[] response = data
					.getStringArray("key_received_data");
			if (response[0].equals("200")
					&& AppUtils.isNotEmpty(response[1])) {
				try {
					JSONObject jsonObject = new JSONObject(response[1]);
					int code = jsonObject
							.getInt("code");
					switch (requestCode) {
					case 609:
						switch (code) {
						case 141:
							break;
						case 113:
							break;
						case 0:
							break;
						case 1:
							book.likeCount = jsonObject
									.getInt("like");
							book.dislikeCount = jsonObject
									.getInt("dislike");
							Toast.makeText(this,
									R.string.dislike_add,
									Toast.LENGTH_SHORT).show();
							flag = true;
							break;
						}
						break;
					case 608:
						switch (code) {
						case 140:
							break;
						case 113:
							break;
						case 0:
							break;
						case 1:
							book.likeCount = jsonObject
									.getInt("like");
							book.dislikeCount = jsonObject
									.getInt("dislike");
							Toast.makeText(this,
									R.string.like_add, Toast.LENGTH_SHORT)
									.show();
							flag = true;
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk",
							"can not parse dislike or like: " + e.getMessage());
				}
			}
		}
		if (flag) {
			// readCount 1 marks the book as voted and is stored as c_vote, so later loads keep the
			// like button disabled; the caller then gets RESULT_OK.
			book.readCount = 1;
			ContentValues values = new ContentValues();
			values.put("c_good",
					book.likeCount);
			values.put("c_bad",
					book.dislikeCount);
			values.put("c_vote",
					book.readCount);
			contentResolver.update(FamilyContract.Book.CONTENT_URI, values,
					"bk_book_id=?",
					new String[] { bookId });
			setResult(RESULT_OK);
		} else {
			Toast.makeText(ReaderActivity.this, R.string.action_failed,
					Toast.LENGTH_SHORT).show();
			enableLike();
		}
	}

	/**
	 * The null check covers an activity that finished in onCreate without looking up views;
	 * setEnabled is called only when the state actually changes. The other five helpers follow the
	 * same pattern.
	 */
	private final void enableFavorite() {
		if (favoriteButton != null) {
			if (!favoriteButton.isEnabled()) {
				favoriteButton.setEnabled(true);
			}
		}
	}

	private final void disableFavorite() {
		if (favoriteButton != null) {
			if (favoriteButton.isEnabled()) {
				favoriteButton.setEnabled(false);
			}
		}
	}

	private final void disableLike() {
		if (likeButton != null) {
			if (likeButton.isEnabled()) {
				likeButton.setEnabled(false);
			}
		}
	}

	private final void enableLike() {
		if (likeButton != null) {
			if (!likeButton.isEnabled()) {
				likeButton.setEnabled(true);
			}
		}
	}

	private final void enableShare() {
		if (shareButton != null) {
			if (!shareButton.isEnabled()) {
				shareButton.setEnabled(true);
			}
		}
	}

	private final void disableShare() {
		if (shareButton != null) {
			if (shareButton.isEnabled()) {
				shareButton.setEnabled(false);
			}
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity in memory;
	 * messages that arrive after it is collected are dropped.
	 */
	private static final class MessageHandler extends Handler {
		private final WeakReference<ReaderActivity> activityRef;

		public MessageHandler(ReaderActivity activity) {
			activityRef = new WeakReference<ReaderActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ReaderActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				int requestCode = data
						.getInt("key_request_code");
				// 118 carries a server reply routed by key_request_code; 119 and 120 show and hide
				// the spinner and 121 shows the empty view. 119 to 121 are not in MESSAGE_CODES;
				// the WebView client also holds this handler.
				switch (msg.what) {
				case 118:
					// A 118 reply with any other request code is ignored.
					if (requestCode == 607) {
						activity.handleBookDetail(data);
					} else if (requestCode == 602) {
						activity.handleFavoriteResult(requestCode, data);
					} else if (requestCode == 603) {
						activity.handleFavoriteResult(requestCode, data);
					} else if (requestCode == 609) {
						activity.handleLikeResult(requestCode, data);
					} else if (requestCode == 608) {
						activity.handleLikeResult(requestCode, data);
					}
					break;
				case 119:
					if (activity.loadingView != null
							&& activity.loadingView.getVisibility() != View.VISIBLE) {
						activity.loadingView.setVisibility(View.VISIBLE);
					}
					break;
				case 120:
					Log.d("rk", "dddddddddddddddddddddd");
					if (activity.loadingView != null
							&& activity.loadingView.getVisibility() != View.GONE) {
						activity.loadingView.setVisibility(View.GONE);
					}
					break;
				case 121:
					activity.showEmptyView();
					break;
				// BookRead is sent, then the load starts; this is the path that first shows the
				// book after onCreate.
				case 141:
					activity.requestBook();
					activity.loadBook();
					break;
				}
			}
		}
	}
}
