/*
 * Launch screen that shows a splash image, decides whether startup data must be fetched, and then
 * opens the next screen. onCreate starts MessageService and push, picks the launch data from the
 * intent, and loads the splash image from a disk-cached file or through the image loader. It then
 * posts one message to SplashHandler: STATE_CHECKED when a running task already has MainActivity
 * of this package as its base activity, otherwise STATE_DATA. STATE_DATA runs SplashTask, which is
 * given the same handler. The handled codes lead to dialogs, a low-storage notification or
 * launchNextScreen. launchNextScreen reads the default user from the content provider and chooses
 * MainActivity or IntroduceActivity.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.SplashTask;
import com.melvera.redkangaroo.family.service.MessageService;
import com.melvera.redkangaroo.family.topic.BaseDialogFragment;
import com.melvera.redkangaroo.family.topic.ExitDialogFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class SplashActivity extends FragmentActivity {
	private SharedPreferences prefs;
	/**
	 * Set only when the cached splash file decodes. It stays null on the image-loader path, and
	 * onDestroy recycles it.
	 */
	private Bitmap splashBitmap;
	private ImageView splashView;
	private String packageName;
	/**
	 * At most one fetch is kept here: STATE_DATA cancels an unfinished earlier task before it
	 * starts a new one, and onDestroy cancels whatever is left.
	 */
	private SplashTask splashTask;
	private SplashHandler handler;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set from the non-empty key_launch_data extra, else from the intent's data URI as a string,
	 * else null. launchNextScreen forwards it to the next screen.
	 */
	private String launchData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent u = new Intent(this, MessageService.class);
		u.putExtra("key_message_type", 100);
		startService(u);
		PushAgent.getInstance(this).enable();

		splashView = (ImageView) findViewById(R.id.splash);
		// The handler holds the activity only weakly, so messages posted after the activity is
		// collected are dropped instead of keeping it alive.
		handler = new SplashHandler(this);
		// XXX: save package name
		packageName = getPackageName();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = getIntent();
		if (intent != null) {
			String customedData = intent.getStringExtra("key_launch_data");
			Uri uri = intent.getData();
			// An empty key_launch_data string counts as absent and falls through to the data URI.
			// A null intent leaves launchData at its default null.
			if (customedData != null && customedData.length() > 0) {
				launchData = customedData;
			} else if (uri != null) {
				launchData = uri.toString();
			} else {
				launchData = null;
			}
		}

		// load splash screen: cached file first, otherwise through the image loader
		String url = prefs.getString("key_splash", null);
		// With no stored key_splash value, nothing is loaded here and the layout's own image
		// stays.
		if (url != null && url.length() > 0) {
			File cacheDir = StorageUtils.getOwnCacheDirectory(this, ".redkangaroo/cache");
			String fileName = "http://xuexifiles.learnapp.example/imgs" + url;
			Md5FileNameGenerator generator = new Md5FileNameGenerator();
			// The cached file is looked up under the name Md5FileNameGenerator gives to a fixed
			// base prefix joined with the stored value.
			File file = new File(cacheDir, generator.generate(fileName));
			if (file.exists() && file.isFile()) {
				FileInputStream is = null;
				try {
					is = new FileInputStream(file);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Purgeable, input-shareable options let the system reclaim the decoded pixels
					// under memory pressure.
					opts.inPurgeable = true;
					opts.inInputShareable = true;
					// decodeStream returns null for undecodable data. Like a missing file, this
					// leaves splashBitmap null and sends the code to the image-loader fallback
					// below.
					splashBitmap = BitmapFactory.decodeStream(is, null, opts);
				} catch (FileNotFoundException x) {
					// ignored
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException x) {
							// ignored
						}
					}
				}
			}

			if (splashBitmap != null) {
				splashView.setImageBitmap(splashBitmap);
			} else {
				// Fallback: R.drawable.splash is shown while the image loads and when the URI is
				// empty, and the download is cached on disk.
				DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.splash).showImageForEmptyUri(R.drawable.splash).cacheOnDisk(true)
						.build();
				imageLoader.displayImage(url, splashView, displayImageOptions);
			}
		}

		// XXX: test app state
		boolean testMode = prefs.getBoolean("key_test_mode", false);
		RedKangaroo.getInstance().setTestMode(testMode);
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Any task whose base activity's class name equals MainActivity.TAG and whose package is
		// this one skips the fetch. The return also keeps STATE_DATA from being sent.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningTaskInfo> taskIterator = runningTasks.iterator();
		ComponentName base = null;

		while (taskIterator.hasNext()) {
			ActivityManager.RunningTaskInfo info = taskIterator.next();
			base = info.baseActivity;
			if (base.getClassName().equals(MainActivity.TAG)
					&& base.getPackageName().equals(packageName)) {
				handler.sendEmptyMessage(STATE_CHECKED);
				return;
			}
		}

		// No matching task was found, so startup data is fetched first.
		handler.sendEmptyMessage(STATE_DATA);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the splash screen keeps the display on; the flag is cleared as it goes away.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (splashTask != null && !splashTask.isCancelled()) {
			// cancel(true) may interrupt the task's worker thread if it is still running.
			splashTask.cancel(true);
		}

		if (splashBitmap != null && !splashBitmap.isRecycled()) {
			// Only the bitmap decoded in onCreate is recycled here; images shown by the image
			// loader are not this activity's to recycle.
			splashBitmap.recycle();
			splashBitmap = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Holds true unless super decides otherwise. A back key release opens the exit dialog and
		// returns true, so the release never reaches super and the default back action does not
		// run. Key-down events and other keys go to super unchanged.
		boolean preview = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				showStateDialog(STATE_FLOAT);
				break;
			default:
				preview = super.dispatchKeyEvent(event);
			}
		} else {
			preview = super.dispatchKeyEvent(event);
		}

		return preview;
	}

	private final void launchNextScreen() {
		UserInfo3 ui = null;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (launchData != null) {
			intent.putExtra("key_launch_data", launchData);
		}
		// The query runs only when a default user id is stored. Otherwise ui stays null and only
		// the introduction check below applies.
		String userId = prefs.getString("key_default_user_id", null);
		if (userId != null) {
			ContentResolver resolver = getContentResolver();
			Cursor c = resolver.query(FamilyContract.User.CONTENT_URI, FamilyContract.User.PROJECTION,
					"u_user_id =?", new String[] { userId }, null);
			if (c != null) {
				while (c.moveToNext()) {
					ui = UserInfo3.fromCursor(c);
					// The loop breaks after the first row, so only the first matching user is
					// read.
					break;
				}
				c.close();
			}
		}

		if (ui != null) {
			// A row with state 1 is the only case that becomes the current user and has its token
			// stored for later requests.
			if (ui.state == 1) {
				RedKangaroo.getInstance().setCurrentUser(ui);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("key_user_token", ui.token);
				editor.commit();
				// A missing key_introduce reads as -1. For example, a stored 12 against version
				// code 13 sends the user to IntroduceActivity, while a stored 13 goes to
				// MainActivity.
				if (prefs.getInt("key_introduce", -1) == RedKangaroo
						.getInstance().getVersionCode()) {
					Log.d("rk", "splash  ModeActivity");
					intent.setClass(this, MainActivity.class);
				} else {
					intent.setClass(this, IntroduceActivity.class);
				}
			} else {
				// The server refused the token: the user is logged out, as LogoutActivity leaves it.
				prefs.edit().remove("key_user_token").commit();
				if (prefs.getInt("key_introduce", -1) == RedKangaroo
						.getInstance().getVersionCode()) {
					Log.d("rk", "splash  ModeActivity");
					intent.setClass(this, MainActivity.class);
				} else {
					intent.setClass(this, IntroduceActivity.class);
				}
			}
		} else {
			// No stored default user, or no row for it: only the introduction check decides the
			// screen.
			if (prefs.getInt("key_introduce", -1) == RedKangaroo.getInstance()
					.getVersionCode()) {
				Log.d("rk", "splash  ModeActivity");
				intent.setClass(this, MainActivity.class);
			} else {
				intent.setClass(this, IntroduceActivity.class);
			}
		}
		// setClass makes the intent explicit, so the ACTION_VIEW action and default category don't
		// affect which activity starts.
		startActivity(intent);
	}

	/**
	 * Posts an auto-cancelling notification that opens MainActivity when tapped, plus a short
	 * toast. The activity is neither finished nor advanced.
	 */
	private final void showLowStorageWarning() {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		Intent notificationIntent = new Intent(this, MainActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		builder.setContentTitle(getText(R.string.sdcard_space_warning))
				.setContentText(
						getText(R.string.sdcard_space_warning_detail))
				.setSmallIcon(R.drawable.ic_app).setProgress(0, 0, false)
				.setContentIntent(contentIntent)
				.setSound(Uri.parse("android.resource://com.melvera.redkangaroo.teacher/raw/ding"))
				.setOngoing(false).setAutoCancel(true);

		// The fixed id makes a repeated warning replace the earlier notification instead of
		// stacking a new one.
		notificationManager.notify(200080, builder.build());
		Toast.makeText(this, R.string.sdcard_space_warning_detail,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Static nested class with a weak reference: queued messages can't keep a destroyed
	 * SplashActivity in memory. Messages that arrive after it is collected are ignored.
	 */
	private final static class SplashHandler extends Handler {
		private final WeakReference<SplashActivity> activityRef;

		public SplashHandler(SplashActivity activity) {
			activityRef = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity = activityRef.get();
			if (activity != null) {
				int what = msg.what;
				Log.e("rk", "SplashActivity -> handleMessage: " + what);
				switch (what) {
				case STATE_DATA:
					// Restarts the fetch. The retry button of FetchFailedDialog also arrives here,
					// so an unfinished earlier task is cancelled first to keep only one running.
					if (activity.splashTask != null
							&& !activity.splashTask.isCancelled()) {
						activity.splashTask.cancel(true);
					}
					activity.splashTask = new SplashTask(activity,
							activity.handler);
					activity.splashTask.execute();
					break;
				case STATE_CHECKED:
					// finish is requested before the next screen starts, so the splash does not
					// stay in the back stack.
					activity.finish();
					activity.launchNextScreen();
					break;
				case STATE_DATA_FAILED:
					// A failed data fetch does not go on. It shows the retry/exit dialog by
					// passing STATE_FETCH_FAILED as a dialog selector.
					activity.showStateDialog(STATE_FETCH_FAILED);
					break;
				// As a message, STATE_FETCH_FAILED means the app goes on without the data: a
				// toast, then the next screen.
				case STATE_FETCH_FAILED:
					Toast.makeText(activity, R.string.fetch_data_failed,
							Toast.LENGTH_SHORT).show();
					activity.finish();
					activity.launchNextScreen();
					break;
				case STATE_FORCE:
					activity.showStateDialog(STATE_FORCE);
					break;
				case STATE_UNINITED:
					activity.showStateDialog(STATE_UNINITED);
					break;
				case STATE_STORAGE_FULL:
					// Only a notification and toast; the splash stays where it is.
					activity.showLowStorageWarning();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Non-cancelable dialog: Retry posts STATE_DATA to restart the fetch, and Exit finishes the
	 * hosting activity.
	 */
	public static final class FetchFailedDialog extends BaseDialogFragment {
		Handler handler;

		/**
		 * The handler is kept in a field and not in arguments, so a dialog recreated by the system
		 * after a configuration change has a null handler and uses the activity's handler instead.
		 */
		public static FetchFailedDialog newInstance(Handler h) {
			FetchFailedDialog dialog = new FetchFailedDialog();
			dialog.setCancelable(false);
			dialog.handler = h;
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity a = this.getActivity();
			return new AlertDialog.Builder(a)
					.setIcon(R.drawable.ic_app)
					.setTitle(R.string.fetch_failed)
					.setMessage(R.string.fetch_data_failed)
					.setPositiveButton(R.string.retry,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Handler h = handler != null ? handler
											: ((SplashActivity) a).handler;
									h.sendEmptyMessage(STATE_DATA);
								}
							})
					.setNegativeButton(R.string.exit,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									a.finish();
								}
							}).create();
		}
	}

	/**
	 * Non-cancelable dialog offering wireless settings or exit. Both buttons finish the activity,
	 * so after leaving the settings screen the app is not resumed here.
	 */
	public static final class UninitFailedDialog extends BaseDialogFragment {
		public static UninitFailedDialog newInstance() {
			UninitFailedDialog dialog = new UninitFailedDialog();
			dialog.setCancelable(false);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity a = this.getActivity();
			return new AlertDialog.Builder(a)
					.setIcon(R.drawable.ic_app)
					.setTitle(R.string.network_unavailable_title)
					.setMessage(R.string.app_uninit_failed)
					.setPositiveButton(R.string.network_settings,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									a.startActivity(intent);
									a.finish();
								}
							})
					.setNegativeButton(R.string.exit,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									a.finish();
								}
							}).create();
		}
	}

	/**
	 * Non-cancelable dialog shown for STATE_UNINITED. Opening wireless settings finishes the
	 * activity as well, so the user has to launch again after changing the network.
	 */
	public static final class UninitedDialog extends BaseDialogFragment {
		public static UninitedDialog newInstance() {
			UninitedDialog dialog = new UninitedDialog();
			dialog.setCancelable(false);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity a = this.getActivity();
			return new AlertDialog.Builder(a)
					.setIcon(R.drawable.ic_app)
					.setTitle(R.string.network_unavailable_title)
					.setMessage(R.string.app_uninited)
					.setPositiveButton(R.string.network_settings,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									a.startActivity(intent);
									a.finish();
								}
							})
					.setNegativeButton(R.string.exit,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									a.finish();
								}
							}).create();
		}
	}

	/**
	 * Each value is used as a Message.what for SplashHandler, as a selector for showStateDialog,
	 * or both; STATE_UNINITED and STATE_FETCH_FAILED appear in both roles.
	 */
	static final int STATE_DATA = 100;
	static final int STATE_DATA_FAILED = 104;
	static final int STATE_FLOAT = 101;
	static final int STATE_FORCE = 108;
	static final int STATE_CHECKED = 102;
	static final int STATE_UNINITED = 105;
	static final int STATE_FETCH_FAILED = 106;
	static final int STATE_STORAGE_FULL = 109;

	/**
	 * Adds the dialog fragment for STATE_UNINITED, STATE_FETCH_FAILED or STATE_FLOAT under its own
	 * tag; any other value does nothing. commitAllowingStateLoss lets a dialog be added even after
	 * state is saved, as when a handler message arrives while the activity is stopped. If the
	 * activity is later restored, such a dialog may be missing.
	 */
	protected final void showStateDialog(int state) {
		FragmentTransaction ft = null;
		switch (state) {
		case STATE_UNINITED:
			UninitedDialog ud = UninitedDialog.newInstance();
			ft = getSupportFragmentManager().beginTransaction();
			ft.add(ud, "uninited");
			ft.commitAllowingStateLoss();
			break;
		case STATE_FETCH_FAILED:
			FetchFailedDialog fd = FetchFailedDialog.newInstance(handler);
			ft = getSupportFragmentManager().beginTransaction();
			ft.add(fd, "failed");
			ft.commitAllowingStateLoss();
			break;
		case STATE_FLOAT:
			ExitDialogFragment exit = ExitDialogFragment.newInstance();
			ft = getSupportFragmentManager().beginTransaction();
			ft.add(exit, "exit");
			ft.commitAllowingStateLoss();
			break;
		default:
			break;
		}
	}
}
