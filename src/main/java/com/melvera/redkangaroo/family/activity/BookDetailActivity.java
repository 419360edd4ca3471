/*
 * Shows the details of one book, chosen by the "key_book_id" intent extra, and lets the user read
 * it in the app or in a browser, activate a gift card, and add the book to or remove it from
 * favourites. All network work is asynchronous. The activity binds to a message service with a
 * reply Messenger around BookDetailHandler and sends request bundles through sendBundleMessage.
 * The handler routes each reply by message code and request code to a matching on…Received method.
 * A load starts when message 141 arrives: showLoading fetches the user's coupon first when a token
 * exists, and loadBook then reads the cached row from the Book content provider. loadBook either
 * shows that row or requests a fresh copy, which is written back to the provider before showBook
 * renders it.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.RuntimeSettings;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.BookInfo;
import com.melvera.redkangaroo.family.model.GiftCard2;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell the
     * activation screen's result from the reader's.
     */
    private static final int REQUEST_CODE_ACTIVATE = 0x00;
    private static final int REQUEST_CODE_READ = 0x01;

    // message codes this screen registers for with the message service
    private static final int[] MESSAGE_CODES = {141, 117, 118};

    /**
     * Identity string passed both when binding and when unbinding from the message service,
     * together with MESSAGE_CODES.
     */
    public static final String ACTIVITY_NAME = BookDetailActivity.class.getCanonicalName();

    /**
     * Holds the activity through a WeakReference so a queued reply cannot keep a finished activity
     * in memory; messages that arrive after the activity has been collected are dropped.
     */
    private static final class BookDetailHandler extends Handler {

        private final WeakReference<BookDetailActivity> activityRef;

        public BookDetailHandler(BookDetailActivity activity) {
            this.activityRef = new WeakReference<BookDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BookDetailActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // A missing "key_request_code" reads as 0, which matches no branch below, so such
                // a 118 reply is ignored.
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
                case 141:
                    activity.showLoading();
                    break;
                // Message 118 carries replies, and the request code says which call is answered:
                // 901 goes to the coupon handler, 607 to the book handler, and 602 and 603 both go
                // to onFavoriteResult, which treats 602 as an add and 603 as a removal.
                case 118:
                    if (requestCode == 901) {
                        activity.onGiftCardReceived(data);
                    } else if (requestCode == 607) {
                        activity.onBookDetailReceived(data);
                    } else if (requestCode == 602) {
                        activity.onFavoriteResult(requestCode, data);
                    } else if (requestCode == 603) {
                        activity.onFavoriteResult(requestCode, data);
                    }
                    break;
                }
            }
        }
    }

    private ContentResolver contentResolver;
    private String bookId;
    private BookInfo book;

    /**
     * User token from shared preferences; null when no one is logged in, in which case showLoading
     * skips the coupon request.
     */
    private String token;

    private BookDetailHandler handler;
    /**
     * Shown as the price when the book's price is not above zero.
     */
    private String freeText;
    /**
     * Format string; showBook fills it with the book price.
     */
    private String currencyText;

    /**
     * Inflated lazily on the first showLoading or loadBook call; loadingView stays null until
     * then.
     */
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private Button refreshButton;

    private ImageView coverView;
    private TextView titleView;
    private TextView authorView;
    private TextView publisherView;
    private TextView publishDateView;
    private TextView issnView;
    private TextView priceView;
    private TextView likeCountView;
    private TextView abstractText;

    private ViewFlipper actionFlipper;
    private Button readButton;
    private Button browserReadButton;
    private Button buyButton;
    private Button activateButton;

    private ImageButton favoriteButton;
    private ImageButton backButton;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The same connection instance must reach both bindToMessageService and
     * unbindFromMessageService.
     */
    private ServiceConnection connection = new MessageServiceConnection(ACTIVITY_NAME, MESSAGE_CODES);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_detail);

        Intent intent = getIntent();
        if (intent != null) {
            bookId = intent.getStringExtra("key_book_id");
        }

        // With no id there is nothing to query, so the screen closes before the handler or the
        // service binding is set up.
        if (bookId == null || bookId.length() == 0) {
            Toast.makeText(this, R.string.book_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        handler = new BookDetailHandler(this);
        // The reply Messenger wrapping the handler is assigned before binding, so it is in place
        // for replies to the registered codes.
        replyMessenger = new Messenger(handler);
        bindToMessageService(connection);

        contentResolver = getContentResolver();

        freeText = getResources().getString(R.string.free);
        currencyText = getResources().getString(R.string.rmb);

        loadingStub = (ViewStub)findViewById(R.id.loading_stub);

        emptyView = (LinearLayout)findViewById(R.id.empty_view);
        refreshButton = (Button)findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);

        coverView = (ImageView)findViewById(R.id.book_cover);
        titleView = (TextView)findViewById(R.id.book_title);
        authorView = (TextView)findViewById(R.id.author);
        publisherView = (TextView)findViewById(R.id.publisher);
        publishDateView = (TextView)findViewById(R.id.publish_date);
        issnView = (TextView)findViewById(R.id.issn);
        priceView = (TextView)findViewById(R.id.price);

        actionFlipper = (ViewFlipper)findViewById(R.id.action_view);
        readButton = (Button)findViewById(R.id.action_read);
        readButton.setOnClickListener(this);
        browserReadButton = (Button)findViewById(R.id.action_browser_read);
        browserReadButton.setOnClickListener(this);
        activateButton = (Button)findViewById(R.id.action_activate);
        activateButton.setOnClickListener(this);
        buyButton = (Button)findViewById(R.id.action_buy);
        buyButton.setOnClickListener(this);
        favoriteButton = (ImageButton)findViewById(R.id.action_favorite);
        favoriteButton.setOnClickListener(this);

        abstractText = (TextView)findViewById(R.id.book_abstract);
        likeCountView = (TextView)findViewById(R.id.like_num);

        backButton = (ImageButton)findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here; the favourite action re-reads it on each tap.
        token = pref.getString("key_user_token", null);

        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            // Records a visit to this screen under a fixed action label, with the user id or with
            // null when no user is signed in.
            new UserActionTask(user.userId, "\u7ae5\u4e66\u8be6\u60c5").start();
        } else {
            new UserActionTask(null, "\u7ae5\u4e66\u8be6\u60c5").start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(connection, ACTIVITY_NAME, MESSAGE_CODES);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
        case R.id.action_refresh:
            // Refresh goes straight to loadBook and skips the coupon request that showLoading
            // makes.
            loadBook();
            break;

        case R.id.action_activate:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, ActivateGiftCardActivity.class);
            // A successful activation only switches the action flipper back to its first child;
            // the book is not reloaded.
            startActivityForResult(intent, REQUEST_CODE_ACTIVATE);
            break;

        case R.id.action_read:
            Toast.makeText(this, R.string.book_loading_toast, Toast.LENGTH_SHORT).show();
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The reader receives the book id under "key_id"; a RESULT_OK from it triggers
            // loadBook in onActivityResult.
            intent.putExtra("key_id", bookId);
            intent.setClass(this, ReaderActivity.class);
            startActivityForResult(intent, REQUEST_CODE_READ);
            MobclickAgent.onEvent(this, "book read click");
            break;

        case R.id.action_browser_read:
            Toast.makeText(this, R.string.book_loading_toast, Toast.LENGTH_SHORT).show();
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (book != null) {
                // "&pn=1" is appended to the stored download URL as-is. If no book has loaded yet,
                // only the toast appears and no browser opens.
                intent.setData(Uri.parse(book.downloadUrl + "&pn=1"));
                startActivity(intent);
                MobclickAgent.onEvent(this, "book browser read click");
            }
            break;

        case R.id.action_favorite:
            if (book != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // The token is re-read on every tap, so a login finished in LoginDialogActivity
                // after onCreate is picked up here.
                token = pref.getString("key_user_token", null);
                if (token == null) {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.setClass(this, LoginDialogActivity.class);
                    startActivity(newIntent);
                } else {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("token", token);
                    params.put("bid", bookId);
                    // isCollected 0 sends an add request, and any other value sends a removal; the
                    // reply updates the flag in onFavoriteResult.
                    if (book.isCollected == 0) {
                        sendBundleMessage(ApiRequests.BookApi.BookCollectAdd.buildBundle(params));
                    } else {
                        sendBundleMessage(ApiRequests.BookApi.BookCollectRemove.buildBundle(params));
                    }
                    // The button stays disabled until onFavoriteResult runs, so a second tap
                    // cannot send another request while one is pending.
                    disableFavorite();
                }
            }
            break;

        case R.id.action_back:
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        // Other request codes and non-OK results are ignored.
        case REQUEST_CODE_ACTIVATE:
            if (resultCode == RESULT_OK) {
                actionFlipper.setDisplayedChild(0);
            }
            break;

        case REQUEST_CODE_READ:
            if (resultCode == RESULT_OK) {
                loadBook();
            }
            break;
        }
    }

    /**
     * Shows the loading view and also requests the user's coupon. The reply (request code 901)
     * ends in onGiftCardReceived, which calls loadBook. Without a token the book loads at once.
     */
    private final void showLoading() {
        // The first call inflates the ViewStub, which also shows its layout; later calls only make
        // the inflated view visible again.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingStub != null) {
                loadingView = (LinearLayout)loadingStub.inflate();
            }
        }

        if (emptyView != null) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }

        if (token != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            sendBundleMessage(ApiRequests.CouponApi.CouponByUser.buildBundle(params));
        } else {
            loadBook();
        }
    }

    /**
     * Any failure leaves currentMember null: a status other than "200", an empty body, a code
     * other than 1, a missing "coupon" object or a JSON error. That null still overwrites the
     * current user's member card. loadBook runs in every case, so the book loads whether or not
     * the coupon came back.
     */
    private final void onGiftCardReceived(Bundle data) {
        GiftCard2 currentMember = null;

        if (data != null) {
            // Index 0 holds the HTTP status as a string and index 1 holds the response body.
            String[] receivedData = data.getStringArray("key_received_data");
            if (receivedData[0].equals("200")
                    && AppUtils.isNotEmpty(receivedData[1])) {
                try {
                    JSONObject json = new JSONObject(receivedData[1]);
                    int result = json.getInt("code");
                    switch (result) {
                    case 1:
                        if (json.has("coupon")) {
                            JSONObject giftCardJson = json.getJSONObject("coupon");
                            currentMember = GiftCard2.fromJson(giftCardJson);
                        }
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse gift card: " + e.getMessage());
                }
            }
        }

        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            // With no signed-in user the parsed card is discarded.
            user.currentMember = currentMember;
        }

        loadBook();
    }

    /**
     * Shows the loading view, then loads from the local cache and falls back to the network when
     * the row is missing or stale. When a request is sent, the screen waits for
     * onBookDetailReceived to hide the loading view.
     */
    private final void loadBook() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingStub != null) {
                loadingView = (LinearLayout)loadingStub.inflate();
            }
        }

        if (emptyView != null) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }

        // Only the first matching row is used. If no row matches, book keeps whatever value an
        // earlier load left in it.
        Cursor cursor = contentResolver.query(FamilyContract.Book.CONTENT_URI, FamilyContract.Book.PROJECTION, "bk_book_id=?", new String[] {bookId}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                book = BookInfo.fromCursor(cursor);
            }
            cursor.close();
        }

        long now = AppUtils.currentTime();
        if (book != null) {
            // refetch when the cached copy is older than the sync interval
            if (now - book.lastReadTime > RuntimeSettings.syncIntervalMs) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                params.put("id", bookId);
                // The first argument is false here, where a cached row exists, and true below,
                // where none does. onBookDetailReceived later picks insert or update from the
                // reply's "key_flag".
                sendBundleMessage(ApiRequests.BookApi.BookGet.buildBundle(false, false, params));
            } else {
                showBook();
            }
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("id", bookId);
            sendBundleMessage(ApiRequests.BookApi.BookGet.buildBundle(true, false, params));
        }
    }

    /**
     * Parses a book reply, stores it in the provider and shows it. Every outcome except code 1
     * with a parsable "book" object hides the loading view and shows the empty view with its
     * refresh button.
     */
    private final void onBookDetailReceived(Bundle data) {
        boolean needUpdate = false;
        if (data != null) {
            boolean synchronize = data.getBoolean("key_flag");
            String[] receivedData = data.getStringArray("key_received_data");
            if (receivedData[0].equals("200")
                    && AppUtils.isNotEmpty(receivedData[1])) {
                try {
                    JSONObject json = new JSONObject(receivedData[1]);
                    int result = json.getInt("code");
                    switch (result) {
                    case 0:
                        break;

                    case 1:
                        if (json.has("book")) {
                            JSONObject bookJson = json.getJSONObject("book");
                            BookInfo temp = BookInfo.fromJson(bookJson);
                            if (temp != null) {
                                // Set before the stores below, so a successfully parsed book is
                                // shown even though the write happens first.
                                needUpdate = true;

                                long now = AppUtils.currentTime();
                                // Stamped both in memory and as bk_check_time, so loadBook
                                // measures staleness from this moment.
                                temp.lastReadTime = now;
                                // When the flag is true, a full row including bk_book_id is
                                // inserted. Otherwise the existing row, matched by bookId, is
                                // updated without rewriting its id column.
                                if (synchronize) {
                                    ContentValues values = new ContentValues();
                                    values.put("bk_book_id", temp.id);
                                    values.put("bk_name", temp.name);
                                    values.put("bk_author", temp.author);
                                    values.put("bk_category_id", temp.bookCid);
                                    values.put("bk_category", temp.category);
                                    values.put("bk_cover", temp.cover);
                                    values.put("bk_abstract", temp.abstraction);
                                    values.put("bk_on_sale_time", temp.onSaleTime);
                                    values.put("bk_issn", temp.issn);
                                    values.put("bk_add_time", temp.createTime);
                                    values.put("bk_page_number", temp.page);
                                    values.put("bk_age", temp.age);
                                    values.put("bk_year", temp.year);
                                    values.put("bk_month", temp.month);
                                    values.put("bk_url", temp.downloadUrl);
                                    values.put("bk_price", temp.price);
                                    values.put("bk_publisher", temp.publish);
                                    values.put("bk_publish_date", temp.publishTime);
                                    values.put("bk_favorite", temp.isCollected);
                                    values.put("c_bad", temp.dislikeCount);
                                    values.put("c_good", temp.likeCount);
                                    values.put("c_vote", temp.readCount);
                                    values.put("bk_check_time", now);
                                    contentResolver.insert(FamilyContract.Book.CONTENT_URI, values);
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put("bk_name", temp.name);
                                    values.put("bk_author", temp.author);
                                    values.put("bk_category_id", temp.bookCid);
                                    values.put("bk_category", temp.category);
                                    values.put("bk_cover", temp.cover);
                                    values.put("bk_abstract", temp.abstraction);
                                    values.put("bk_on_sale_time", temp.onSaleTime);
                                    values.put("bk_issn", temp.issn);
                                    values.put("bk_add_time", temp.createTime);
                                    values.put("bk_page_number", temp.page);
                                    values.put("bk_age", temp.age);
                                    values.put("bk_year", temp.year);
                                    values.put("bk_month", temp.month);
                                    values.put("bk_url", temp.downloadUrl);
                                    values.put("bk_price", temp.price);
                                    values.put("bk_publisher", temp.publish);
                                    values.put("bk_publish_date", temp.publishTime);
                                    values.put("bk_favorite", temp.isCollected);
                                    values.put("c_bad", temp.dislikeCount);
                                    values.put("c_good", temp.likeCount);
                                    values.put("c_vote", temp.readCount);
                                    values.put("bk_check_time", now);
                                    contentResolver.update(FamilyContract.Book.CONTENT_URI, values, "bk_book_id=?", new String[] {bookId});
                                }

                                // The in-memory book is replaced only after the provider write has
                                // been issued.
                                book = temp;
                            }
                        }
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse book detail: " + e.getMessage());
                }
            }
        }

        if (needUpdate) {
            showBook();
        } else {
            if (loadingView != null) {
                if (loadingView.getVisibility() != View.GONE) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            if (emptyView != null) {
                if (emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Handles the add (602) and removal (603) replies. Code 0 shows a failure toast. Code 1 flips
     * book.isCollected and the icon, then stores the new flag and sends message 114 with no data.
     * The favourite button is re-enabled on every path, including a non-200 status or a parse
     * error, so a failed request never leaves it stuck.
     */
    private final void onFavoriteResult(int requestCode, Bundle data) {
        boolean needUpdate = false;
        if (data != null) {
            String[] receivedData = data.getStringArray("key_received_data");
            if (receivedData[0].equals("200")
                    && AppUtils.isNotEmpty(receivedData[1])) {
                try {
                    JSONObject json = new JSONObject(receivedData[1]);
                    int result = json.getInt("code");
                    switch (requestCode) {
                    case 603:
                        switch (result) {
                        case 0:
                            Toast.makeText(this, R.string.favorite_book_delete_failed, Toast.LENGTH_SHORT).show();
                            break;

                        case 1:
                            needUpdate = true;

                            book.isCollected = 0;
                            favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
                            Toast.makeText(this, R.string.favorite_book_deleted, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        break;

                    case 602:
                        switch (result) {
                        case 0:
                            Toast.makeText(this, R.string.favorite_book_add_failed, Toast.LENGTH_SHORT).show();
                            break;

                        case 1:
                            needUpdate = true;

                            book.isCollected = 1;
                            favoriteButton.setImageResource(R.drawable.ic_action_favorite);
                            Toast.makeText(this, R.string.favorite_book_added, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse collection: " + e.getMessage());
                }
            }
        }

        if (needUpdate) {
            ContentValues values = new ContentValues();
            values.put("bk_favorite", book.isCollected);
            contentResolver.update(FamilyContract.Book.CONTENT_URI, values, "bk_book_id=?", new String[] {bookId});
            sendMessage(114, null);
        }

        enableFavorite();
    }

    /**
     * Expects book to be non-null; it is called only after loadBook or onBookDetailReceived has
     * set it.
     */
    private final void showBook() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }

        imageLoader.displayImage(book.cover, coverView);
        // Resets the action flipper to its first child on each render.
        actionFlipper.setDisplayedChild(0);
        // A price of 12.5 is passed as a float into the currency format string. A price of 0 or a
        // negative price shows the free text.
        if (book.price > 0f) {
            priceView.setText(String.format(currencyText, book.price));
        } else {
            priceView.setText(freeText);
        }

        titleView.setText(book.name);
        authorView.setText(book.author);
        issnView.setText(book.issn);
        publisherView.setText(book.publish);
        publishDateView.setText(DateFormatter.formatDate(book.publishTime));
        likeCountView.setText(String.valueOf(book.likeCount));
        // Only the value 1 shows the filled icon; any other value shows the empty one, matching
        // how onClick picks add for 0.
        if (book.isCollected == 1) {
            favoriteButton.setImageResource(R.drawable.ic_action_favorite);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
        }

        abstractText.setText(book.abstraction);

        if (emptyView != null) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private final void enableFavorite() {
        // The null check covers calls made before onCreate has found the button.
        if (favoriteButton != null && !favoriteButton.isEnabled()) {
            favoriteButton.setEnabled(true);
        }
    }

    private final void disableFavorite() {
        if (favoriteButton != null && favoriteButton.isEnabled()) {
            favoriteButton.setEnabled(false);
        }
    }
}
