/*
 * Shows a list of recommended apps. Each row offers download, pause, resume, install, launch or
 * upgrade, and expands to a description with preview images. Work is driven by messages from a
 * bound message service: MessageHandler turns each one into a full reload through refreshApps, a
 * response parse through startLoadApps and LoadAppsTask, or a single-row update through
 * refreshAppItem. refreshApps sends its request only when a user token is stored; otherwise it
 * opens the login dialog and runs again once that returns OK. LoadAppsTask builds its list off the
 * main thread, then on the main thread swaps it into the shared recommendedApps list and rebuilds
 * the url index, which AppsAdapter and refreshAppItem read.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.download.DownloadManager;
import com.melvera.redkangaroo.family.model.AppInfo;
import com.melvera.redkangaroo.family.model.CoursewareDetail;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.RedKangarooExpandableListView;
import com.melvera.redkangaroo.family.view.RedKangarooImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Name sent along with the message codes when registering and unregistering at the message
	 * service, so both calls name the same client.
	 */
	public final static String CLASS_NAME = AppsActivity.class
			.getCanonicalName();

	// message codes this activity registers for at the message service
	private static final int[] MESSAGE_WHATS = { 150, 155, 156, 158, 157,
			160, 159, 165, 141, 117, 118 };

	/**
	 * Expandable list with one group row per app and one child row holding its description and
	 * previews.
	 */
	private RedKangarooExpandableListView appsList;
	/**
	 * Null until refreshApps first inflates loadingStub; after that this inflated view is shown
	 * and hidden instead, as a ViewStub can be inflated only once.
	 */
	private LinearLayout loadingView;
	private ViewStub loadingStub;
	private LinearLayout emptyView;

	/**
	 * Backing list shared with AppsAdapter by reference. It is changed only on the main thread, in
	 * onAppsLoaded or through its elements' fields, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<AppInfo> recommendedApps = new ArrayList<AppInfo>();
	/**
	 * Maps an app's url to its position in recommendedApps, so a message that carries only a url
	 * can find its row. It is rebuilt after every successful load, and when urls repeat the later
	 * position wins.
	 */
	private final HashMap<String, Integer> appIndexByKey = new HashMap<String, Integer>();
	private AppsAdapter appsAdapter;
	/**
	 * The latest load; startLoadApps cancels it before starting another, so an older response
	 * cannot overwrite a newer one.
	 */
	private LoadAppsTask loadAppsTask;

	private ServiceConnection serviceConnection = new MessageServiceConnection(
			AppsActivity.CLASS_NAME, MESSAGE_WHATS);

	private ImageButton backButton;

	private MessageHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.apps);

		// The handler is created on the main thread, so its messages are handled there; it and
		// replyMessenger exist before the binding below is started.
		handler = new MessageHandler(this);
		replyMessenger = new Messenger(handler);

		// Registers for the codes in MESSAGE_WHATS; onDestroy undoes this with the same name and
		// codes.
		bindToMessageService(serviceConnection);

		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		appsList = (RedKangarooExpandableListView) findViewById(R.id.apps_list);

		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		emptyView = (LinearLayout) findViewById(R.id.empty_view);

		appsAdapter = new AppsAdapter(this, recommendedApps);
		appsList.setAdapter(appsAdapter);

		// Logs a visit to this screen with the current user's id, or null when nobody is logged
		// in. The list itself is not requested here, but when message 141 or 165 arrives or the
		// login dialog returns OK.
		final RedKangaroo application = RedKangaroo.getInstance();
		final UserInfo3 user = application.getCurrentUser();
		if (user != null) {
			new UserActionTask(user.userId, "应用").start();
		} else {
			new UserActionTask(null, "应用").start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unbindFromMessageService(serviceConnection, this.CLASS_NAME,
				this.MESSAGE_WHATS);

		// Cancelling keeps a late result away from this destroyed screen, because AsyncTask then
		// calls onCancelled instead of onPostExecute.
		if (loadAppsTask != null && !loadAppsTask.isCancelled()) {
			loadAppsTask.cancel(true);
		}
	}

	/**
	 * The login dialog answers OK when the user chose to log in; the result arrives once the
	 * login screens have closed and this screen shows again, so the list is asked for then.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			refreshApps();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the loading view and hides the empty view, then either opens the login dialog when no
	 * token is stored or sends the list request through the message service.
	 */
	private final void refreshApps() {
		// The first call inflates the stub and keeps the result; later calls only make that view
		// visible again.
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

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String userToken = preferences.getString(
				"key_user_token", null);
		// Without a token no request is sent. The login dialog's OK result reaches
		// onActivityResult, which calls this method again whatever the request code; the loading
		// view stays visible meanwhile.
		if (userToken == null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, LoginDialogActivity.class);
			startActivityForResult(intent, 0);
		} else {

			// Request parameters: the stored token and a fixed list name.
			final HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("token", userToken);
			data.put("name", "SoftwafeRecommendAndroid");

			ApiRequests.StaticApi.StaticGet apiRequest = null;
			Bundle bundle = apiRequest.buildBundle(data);
			sendBundleMessage(bundle);
		}
	}

	/**
	 * Parses a service response in a new LoadAppsTask, first cancelling any earlier task not yet
	 * cancelled, so only the newest response reaches the list.
	 */
	private final void startLoadApps(Bundle bundle) {
		if (loadAppsTask != null && !loadAppsTask.isCancelled()) {
			loadAppsTask.cancel(true);
		}

		loadAppsTask = new LoadAppsTask(this, bundle);
		loadAppsTask.execute();
	}

	/**
	 * Updates one row after a download or install event; urls not in the current list are ignored.
	 * The method rechecks whether the package is installed and reloads the download record. A
	 * missing record gives an empty CoursewareDetail with updatable false, so the adapter never
	 * reads a null downloadInfo. Version codes are not compared again, so ignored keeps its
	 * earlier value.
	 */
	private final void refreshAppItem(String url) {
		if (appIndexByKey.containsKey(url)) {
			final int position = appIndexByKey.get(url);
			final AppInfo app = recommendedApps.get(position);
			final DownloadDao downloadDao = DownloadDao.getInstance(this);

			app.installed = AppUtils.isAppInstalled(this,
					app.packageName);
			final CoursewareDetail appDownloadInfo = downloadDao
					.getDetail(app.url);
			if (appDownloadInfo == null) {
				app.updatable = false;
				app.downloadInfo = new CoursewareDetail();
			} else {
				app.updatable = true;
				app.downloadInfo = appDownloadInfo;
			}

			appsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Inner class, so it reaches the activity's views and lists. doInBackground fills its own apps
	 * list off the main thread, and onAppsLoaded copies that list into recommendedApps on the main
	 * thread.
	 */
	private final class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {

		private final ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		private final Context context;
		private final Bundle bundle;

		public LoadAppsTask(Context context, Bundle bundle) {
			this.context = context;
			this.bundle = bundle;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns true only for a 200 status with a non-empty body whose code is 1 and which has a
		 * recommends array, even an empty one. Any other status or code, or a JSONException, gives
		 * false. Entries for which AppInfo.fromJson returns null are skipped.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean parsed = false;
			if (bundle != null) {
				// [0] is the HTTP status, [1] the response body
				final String[] resultWithStatus = bundle
						.getStringArray("key_received_data");
				if (resultWithStatus[0].equals("200")
						&& AppUtils.isNotEmpty(resultWithStatus[1])) {
					try {
						final JSONObject json = new JSONObject(
								resultWithStatus[1]);

						switch (json.getInt("code")) {
						case 1: {
							if (json.has("recommends")) {
								final JSONArray appArray = json
										.getJSONArray("recommends");
								final int length = appArray.length();

								for (int i = 0; i < length; i++) {
									final JSONObject object = appArray
											.getJSONObject(i);
									AppInfo appInfo = AppInfo.fromJson(object);
									if (appInfo != null) {
										appInfo.installed = AppUtils.isAppInstalled(
												context, appInfo.packageName);
										if (appInfo.installed
												&& AppUtils
														.getPackageInfo(context,
																appInfo.packageName) != null) {

											appInfo.packageInfo = AppUtils.getPackageInfo(
													context, appInfo.packageName);
											// Example: an installed versionCode of 5 against a
											// listed 7 sets ignored to true; an installed 7 or
											// higher sets it false. When the app is not installed
											// or has no package info, ignored keeps whatever
											// fromJson gave it.
											if (appInfo.packageInfo.versionCode < appInfo.versionCode) {
												appInfo.ignored = true;
											} else {
												appInfo.ignored = false;
											}
										}

										// Same download-record rule as in refreshAppItem:
										// updatable marks that a record exists, and an empty
										// CoursewareDetail is stored when none does.
										final DownloadDao downloadDao = DownloadDao
												.getInstance(context);
										final CoursewareDetail appDownloadInfo = downloadDao
												.getDetail(appInfo.url);
										if (appDownloadInfo == null) {
											appInfo.updatable = false;
											appInfo.downloadInfo = new CoursewareDetail();
										} else {
											appInfo.updatable = true;
											appInfo.downloadInfo = appDownloadInfo;
										}

										apps.add(appInfo);
									}
								}

								parsed = true;
							}

							break;
						}
						default:
							break;
						}

					} catch (JSONException e) {
						Log.e("rk", "can not parse apps: " + e.getMessage());
					}
				}
			}

			return parsed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onAppsLoaded(result);
		}

		/**
		 * Runs instead of onPostExecute once the task is cancelled, so only the loading view is
		 * hidden and the list stays as it was.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (loadingView != null && loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}

		/**
		 * Runs on the main thread. On success the list is replaced as a whole, even by an empty
		 * one. On failure the old list stays, but the empty view is made visible.
		 */
		protected void onAppsLoaded(Boolean result) {
			if (loadingView != null && loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}

			if (result) {
				recommendedApps.clear();
				if (apps.size() > 0) {
					recommendedApps.addAll(apps);
				}
				if (appsAdapter != null) {
					appsAdapter.notifyDataSetChanged();
				}

				// Rebuilt from the new list, since positions from the previous load no longer
				// match.
				appIndexByKey.clear();
				final int size = recommendedApps.size();
				for (int i = 0; i < size; i++) {
					final AppInfo app = recommendedApps.get(i);
					appIndexByKey.put(app.url, i);
				}

				// After a successful load, the empty view shows exactly when no apps came back.
				if (recommendedApps.size() > 0) {
					if (emptyView != null && emptyView.getVisibility() != View.GONE) {
						emptyView.setVisibility(View.GONE);
					}
				} else {
					if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Static, so it holds no hidden reference to the activity; it gets the shared list and a
	 * context instead. Each app is one group with exactly one child. The group's action button
	 * drives DownloadManager according to AppInfo.getInstallState().
	 */
	static final class AppsAdapter extends BaseExpandableListAdapter implements
			View.OnClickListener {
		private final Context context;
		private final DownloadManager downloadManager;
		private final PackageManager packageManager;
		private final LayoutInflater inflater;
		private final ArrayList<AppInfo> apps;
		/**
		 * Layout for each preview image: wrapped size with 4-pixel left and right margins.
		 */
		private final LinearLayout.LayoutParams previewLayoutParams;

		private final BitmapProcessor imageListener = new BitmapRotateProcessor(this);

		/**
		 * Options for preview images: the default icon while loading or for an empty url, caching
		 * in memory and on disk, RGB_565 decoding at 2 bytes a pixel instead of 4 for ARGB_8888,
		 * and downsampling by a whole-number sample size. imageListener is set as pre-processor.
		 * Icons in group rows use the loader's default options instead.
		 */
		private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).preProcessor(imageListener)
				.build();

		private ImageLoader imageLoader = ImageLoader.getInstance();

		private final String percentageText;

		public AppsAdapter(Context context, ArrayList<AppInfo> apps) {
			this.context = context;
			downloadManager = DownloadManager.getInstance(context);
			packageManager = context.getPackageManager();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.apps = apps;

			previewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			previewLayoutParams.setMargins(4, 0, 4, 0);
			percentageText = context.getResources().getString(
					R.string.percentage);
		}

		/**
		 * Children carry no object of their own; getChildView reads the app through its group
		 * position instead.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Child row: the app's description plus one image view per preview url, with views reused
		 * through PreviewHolder.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			PreviewHolder viewHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.app_detail, parent, false);

				viewHolder = new PreviewHolder();
				viewHolder.description = (TextView) view
						.findViewById(R.id.description);
				viewHolder.previews = (LinearLayout) view
						.findViewById(R.id.app_previews);
				view.setTag(viewHolder);
			} else {
				viewHolder = (PreviewHolder) view.getTag();
			}

			final AppInfo currentApp = apps.get(groupPosition);
			if (currentApp != null) {
				viewHolder.description.setText(currentApp.desc);

				if (currentApp.previews != null) {
					if (viewHolder.previews != null) {
						if (viewHolder.previews.getVisibility() != View.VISIBLE) {
							viewHolder.previews.setVisibility(View.VISIBLE);
						}

						// A recycled row still holds the previous app's preview images, so they
						// are removed before this app's are added. With an empty previews array
						// the strip stays visible but empty.
						viewHolder.previews.removeAllViews();
					}

					// Each preview item is inflated without a parent, so previewLayoutParams is
					// what gives it its size and margins when it is added.
					for (int i = 0; i < currentApp.previews.length; i++) {
						final LinearLayout previewItemLayout = (LinearLayout) inflater
								.inflate(R.layout.preview_item, null, false);
						final RedKangarooImageView imageView = (RedKangarooImageView) previewItemLayout
								.findViewById(R.id.preview_image);
						imageLoader.displayImage(currentApp.previews[i], imageView,
								displayOptions);
						viewHolder.previews.addView(previewItemLayout,
								previewLayoutParams);
					}
				} else {
					if (viewHolder.previews != null) {
						if (viewHolder.previews.getVisibility() != View.GONE) {
							viewHolder.previews.setVisibility(View.GONE);
						}
					}
				}
			}

			return view;
		}

		/**
		 * Always one child per group: the detail row.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return apps.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return apps.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Group row: icon, name, author, formatted size, rating, version, and an action button
		 * whose text and icon follow the install state.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			AppViewHolder appViewHolder;
			View view = convertView;
			if (view == null) {
				appViewHolder = new AppViewHolder(percentageText);

				view = LayoutInflater.from(context).inflate(R.layout.app_item,
						parent, false);
				appViewHolder.icon = (ImageView) view
						.findViewById(R.id.app_icon);
				appViewHolder.name = (TextView) view.findViewById(R.id.app_name);
				appViewHolder.author = (TextView) view.findViewById(R.id.author);
				appViewHolder.size = (TextView) view.findViewById(R.id.size);
				appViewHolder.ratingBar = (RatingBar) view
						.findViewById(R.id.app_rating);
				appViewHolder.version = (TextView) view.findViewById(R.id.version_name);
				appViewHolder.actionButton = (Button) view
						.findViewById(R.id.action_button);
				view.setTag(appViewHolder);
			} else {
				appViewHolder = (AppViewHolder) view.getTag();
			}

			final AppInfo appInfo = apps.get(groupPosition);
			if (appInfo != null) {
				// the icon is set on every bind, as a recycled row still shows another app's icon
				imageLoader.displayImage(appInfo.logo, appViewHolder.icon);
				appViewHolder.name.setText(appInfo.name);
				appViewHolder.author.setText(appInfo.author);

				appViewHolder.size.setText(AppUtils
						.formatSize(appInfo.size));
				appViewHolder.ratingBar.setRating(appInfo.rating);
				appViewHolder.version.setText(appInfo.versionName);

				// updateButton replaces this text for install states 0 to 6, so it remains only
				// for other states.
				if (appInfo.installed) {
					if (appInfo.ignored) {
						appViewHolder.actionButton.setText(R.string.upgrade);
					} else {
						appViewHolder.actionButton.setText(R.string.launch);
					}
				} else {
					appViewHolder.actionButton.setText(R.string.download);
				}

				// The second argument is the download record's status when a record exists, and 0
				// otherwise; it is shown only for state 1, formatted into the percentage string.
				appViewHolder.updateButton(
						appInfo.getInstallState(),
						appInfo.updatable ? appInfo.downloadInfo.status
								: 0);
			}

			// The row position is stored on the button so that onClick can find the app. The tag
			// and listener are set on every bind, because recycled rows move between positions.
			appViewHolder.actionButton.setTag(groupPosition);
			appViewHolder.actionButton.setOnClickListener(this);

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Acts only on the action button. States 0, 2, 6 and 7 all start the same download into
		 * directory type 8; only when startDownload returns true is the app marked updatable with
		 * count 1 and the row redrawn. State 1 cancels the download and sets count to 2, state 3
		 * installs the file named by downloadInfo.cover from that directory, and state 5 launches
		 * the package. State 4 and any other state do nothing.
		 */
		@Override
		public void onClick(View v) {
			final int groupPosition = (Integer) v.getTag();
			final AppInfo appInfo = apps.get(groupPosition);
			final String saveFileName = AppUtils
					.getFileName(appInfo.url);

			switch (v.getId()) {
			case R.id.action_button:
				switch (appInfo.getInstallState()) {
				case 0:
					if (downloadManager.startDownload(appInfo.logo,
							1, appInfo.name,
							8, saveFileName, appInfo.url,
							appInfo.size, appInfo.md5)) {

						appInfo.updatable = true;
						appInfo.downloadInfo.count = 1;
						notifyDataSetChanged();
					}
					break;
				case 1:
					downloadManager.cancelDownload(appInfo.url);
					appInfo.downloadInfo.count = 2;
					notifyDataSetChanged();
					break;
				case 2:
					if (downloadManager.startDownload(
							appInfo.logo, 1, appInfo.name,
							8, saveFileName, appInfo.url,
							appInfo.size, appInfo.md5)) {
						appInfo.updatable = true;
						appInfo.downloadInfo.count = 1;
						notifyDataSetChanged();
					}
					break;
				case 3: {
					final File appFile = new File(AppUtils
							.getDirectory(context, 8),
							appInfo.downloadInfo.cover);
					AppUtils
							.installFile(context, appFile);
					break;
				}
				case 5:
					AppUtils
							.launchApp(context, appInfo.packageName);
					break;
				case 6:
					if (downloadManager.startDownload(
							appInfo.logo, 1, appInfo.name,
							8, saveFileName, appInfo.url,
							appInfo.size, appInfo.md5)) {
						appInfo.updatable = true;
						appInfo.downloadInfo.count = 1;
						notifyDataSetChanged();
					}
					break;
				case 7:
					if (downloadManager.startDownload(
							appInfo.logo, 1, appInfo.name,
							8, saveFileName, appInfo.url,
							appInfo.size, appInfo.md5)) {
						appInfo.updatable = true;
						appInfo.downloadInfo.count = 1;
						notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Holds a group row's views; statusFormat is the percentage string, passed in because the
	 * holder has no context.
	 */
	private static final class AppViewHolder {
		ImageView icon;
		TextView name;
		TextView author;
		TextView size;
		RatingBar ratingBar;
		TextView version;
		Button actionButton;
		
		private final String statusFormat;
		
		public AppViewHolder(String statusFormat) {
			this.statusFormat = statusFormat;
		}

		// sets text and icon of the action button for the given install state
		public final void updateButton(int installState, int state) {
			// Example: state 1 with status 40 puts String.format(statusFormat, 40) on the button
			// with the pause icon. Any other state outside 0 to 6, such as 7, leaves the text and
			// icon as they were.
			switch (installState) {
			case 0:
				actionButton.setText(R.string.download);
				actionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_action_download,
								0, 0);
				break;
			case 1:
				actionButton.setText(String.format(statusFormat, state));
				actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_action_pause, 0, 0);
				break;
			case 2:
				actionButton.setText(R.string.goon);
				actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_action_continue, 0, 0);
				break;
			case 3:
				actionButton.setText(R.string.install);
				actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_action_install, 0, 0);
				break;
			case 4:
				actionButton.setText(R.string.installing);
				actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_action_install, 0, 0);
				break;
			case 5:
				actionButton.setText(R.string.launch);
				actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_action_play, 0, 0);
				break;
			case 6:
				actionButton.setText(R.string.upgrade);
				actionButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_action_update, 0, 0);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Holds the child row's description view and preview strip.
	 */
	private static final class PreviewHolder {
		TextView description;
		LinearLayout previews;
	}

	/**
	 * Holds the activity only weakly, so pending messages don't keep a finished activity in
	 * memory; once the activity is collected, messages are dropped.
	 */
	private static final class MessageHandler extends Handler {
		private final WeakReference<AppsActivity> activityRef;

		public MessageHandler(AppsActivity activity) {
			activityRef = new WeakReference<AppsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AppsActivity activity = (AppsActivity) activityRef.get();
			if (activity != null) {
				final Bundle bundle = msg.getData();
				// A message without a request code reads as 0 here.
				final int requestCode = bundle.getInt("key_request_code");
				switch (msg.what) {
				// Only the reply carrying request code 1100 is parsed as the app list.
				case 118:
					if (requestCode == 1100) {
						activity.startLoadApps(bundle);
					}
					break;
				// Codes 141 and 165 reload the whole list, while 150 and 156 to 160 refresh the
				// single row named by the message's url. Codes with no case here, such as 155 and
				// 117, are ignored.
				case 141:
					activity.refreshApps();
					break;
				case 150:
					activity.refreshAppItem(bundle.getString("key_url"));
					break;
				case 156:
					activity.refreshAppItem(bundle.getString("key_url"));
					break;
				case 157:
					activity.refreshAppItem(bundle.getString("key_url"));
					break;
				case 158:
					activity.refreshAppItem(bundle.getString("key_url"));
					break;
				case 159:
					activity.refreshAppItem(bundle.getString("key_url"));
					break;
				case 160:
					activity.refreshAppItem(bundle.getString("key_url"));
					break;
				case 165:
					activity.refreshApps();
					break;
				default:
					break;
				}
			}
		}
	}
}
