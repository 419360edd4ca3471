/*
 * Runs an Android service that relays messages between bound clients and background components,
 * all through one Handler on the thread that ran onCreate, which is the main thread. Clients bind
 * through the Messenger and send code 140 with their name and the codes they want; later codes
 * from clients, the broadcast receivers, download components or the service itself are forwarded
 * to the interested clients. Code 117 hands a request bundle to NetworkManager, whose reply comes
 * back as 118 with a request code that selects a handle*Result method. Those methods parse the
 * JSON reply, may update the content provider, show toasts, and post follow-up status codes into
 * the same queue, where they are broadcast. Download codes also drive status-bar notifications,
 * and onCreate must run before any message arrives, since it creates the handler, receivers and
 * strings that everything else uses.
 */
package com.melvera.redkangaroo.family.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.activity.MainActivity;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.download.DownloadManager;
import com.melvera.redkangaroo.family.net.ReadingFootPrintTask;
import com.melvera.redkangaroo.family.net.UploadFootPrintTask;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.monitor.NetworkMonitor;
import com.melvera.redkangaroo.family.monitor.PackageMonitor;
import com.melvera.redkangaroo.family.monitor.StorageMonitor;
import com.melvera.redkangaroo.family.network.NetworkManager;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance holds the client registry, the notification state and the receivers; the
 * static fields below are shared with the nested handler and are replaced whenever onCreate runs
 * again.
 */
public class MessageService extends Service {

	/**
	 * Static so the handle*Result methods and sendCreateRequest can post follow-up codes into the
	 * queue; it is replaced on each onCreate, so anything posting before then finds it null.
	 */
	private static ServiceHandler handler;
	/**
	 * Wraps the handler; onBind returns its binder, so every message a client sends lands in
	 * ServiceHandler.handleMessage.
	 */
	private Messenger messenger;

	/**
	 * Read only in showDownloadComplete, to decide whether the completion notification plays a
	 * sound.
	 */
	private SharedPreferences preferences;

	/**
	 * Set at the end of onCreate and used by handleSyncResult to write the synced diary row.
	 */
	static ContentResolver contentResolver;

	// 存储注册的客户端
	private final ConcurrentHashMap<String, Messenger> clients = new ConcurrentHashMap<String, Messenger>();
	/**
	 * Maps a message code to the names of clients that asked for it; it is touched only from
	 * handleMessage paths, so the non-thread-safe SparseArray and HashSet are used from one thread
	 * only.
	 */
	private final SparseArray<HashSet<String>> interestedClients = new SparseArray<HashSet<String>>();

	/**
	 * Receives the request bundles carried by code 117; its replies return to this service as code
	 * 118.
	 */
	private NetworkManager dataManager;

	// 下载状态通知
	private NotificationManager notificationManager;
	/**
	 * One builder is reused for every download notification, so each show* method sets every field
	 * it relies on before calling build; otherwise values from the previous notification would
	 * leak into the next.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Id for completion and failure notifications only, post-incremented on each use so they stack
	 * instead of replacing one another; progress notifications use the URL hash instead.
	 */
	private int notificationId = 201080;
	/**
	 * Built once in onCreate and attached to every download notification so tapping any of them
	 * opens MainActivity.
	 */
	private PendingIntent contentIntent;

	// downloading xxx
	private String downloadingTitle;
	// xx complete
	private String downloadCompleteFormat;
	// download completed
	private String downloadCompletedTitle;
	// download failed
	private String downloadFailureTitle;
	// xx download failed
	private String downloadFailedFormat;

	// percentage
	private String percentageFormat;
	// 存储下载的进度条
	private final ConcurrentHashMap<String, Integer> progressNotifications = new ConcurrentHashMap<String, Integer>();

	// 磁盘有关监听
	private final IntentFilter storageFilter = new IntentFilter();

	/**
	 * Posts storage events into the handler; registered with storageFilter.
	 */
	private StorageMonitor storageMonitor;

	// 网络相关监听
	private NetworkMonitor networkMonitor;
	/**
	 * Matches connectivity-change broadcasts for networkMonitor.
	 */
	private IntentFilter networkFilter = new IntentFilter();

	// 应用程序安装卸载
	private PackageMonitor packageMonitor;
	/**
	 * Matches package added/removed broadcasts, which carry package: data URIs.
	 */
	private final IntentFilter packageFilter = new IntentFilter();

	// 下载管理
	private DownloadManager taskRunner;

	// 创建主题和回复，保存到后台主题id，删除时使用，附加保存创建的类型
	private static String serverId;
	/**
	 * Overwritten by each sendCreateRequest; 10, 11 and 12 select which delete request is built.
	 */
	private int serverType;


	///保存到本地数据库的同步id
	private static int syncRecordId;


	/**
	 * Sets up the handler first, because the messenger and the three monitors all post into it;
	 * the receivers are registered last, after the strings, intent and builder they may lead to
	 * are ready.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("rk", "MessageService -> onCreate");
		handler = new ServiceHandler(this);
		messenger = new Messenger(handler);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// All three receivers get the same handler, so system events and client messages are
		// processed in one queue, one at a time.
		storageMonitor = new StorageMonitor(handler);
		networkMonitor = new NetworkMonitor(handler);
		packageMonitor = new PackageMonitor(handler);

		dataManager = NetworkManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);

		dataManager = NetworkManager.getInstance(this);

		// Format strings filled by String.format with a task name or a percentage in the show*
		// methods and in the toasts; loading them once avoids resource lookups on every progress
		// update.
		downloadingTitle = getApplicationContext().getResources().getString(R.string.downloading_game);
		downloadCompleteFormat = getApplicationContext().getResources().getString(R.string.download_complete);
		downloadCompletedTitle = getApplicationContext().getResources().getString(R.string.download_completed);
		downloadFailureTitle = getApplicationContext().getResources().getString(R.string.download_failure);
		downloadFailedFormat = getApplicationContext().getResources().getString(R.string.download_failed);
		percentageFormat = getApplicationContext().getResources().getString(R.string.percentage);

		Intent nfIntent = new Intent(this, MainActivity.class);
		nfIntent.setAction("android.intent.action.VIEW");
		nfIntent.addCategory("android.intent.category.DEFAULT");

		// Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent; a later call
		// with the same intent would update its extras rather than create a second one.
		contentIntent = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 注册监听
		storageFilter.addAction("android.intent.action.MEDIA_EJECT");
		// A filter that names a data scheme matches only intents carrying such data, and media
		// broadcasts carry a file: URI; without this line the eject broadcast would not reach
		// storageMonitor.
		storageFilter.addDataScheme("file");

		networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
		packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		// Package broadcasts carry a package: URI, so this scheme is required for the
		// added/removed actions to match.
		packageFilter.addDataScheme("package");

		registerReceiver(storageMonitor, storageFilter);
		registerReceiver(networkMonitor, networkFilter);
		registerReceiver(packageMonitor, packageFilter);

		// Assigned after registration; a reply handled before this line would find the static
		// resolver unset.
		contentResolver = this.getContentResolver();
	}

	/**@param data 有ID和请求的类型
	 * */

	public void sendCreateRequest(Bundle data) {
		// Reached through code 170; stores the server id and type, then builds the matching delete
		// request and posts it as 117, so handleMessage forwards it to NetworkManager; any other
		// type only overwrites the two fields.
		serverId = data.getString("key_server_id");
		serverType=data.getInt("key_type");
		String token=data.getString("key_auth_token");

		if(serverType==10){//主题删除接口
			HashMap<String, Object> imap = new HashMap<String, Object>();
			imap.put("token", token);
			imap.put("themeId", serverId);
			// Posting rather than calling dataManager directly puts the request behind any
			// messages already in the queue, keeping one order for all network requests.
			Message msg = Message.obtain(null, 117);
			Bundle b = ApiRequests.MotherboxApi.MotherboxThemeDelete.buildBundle(imap);
			msg.setData(b);
			handler.sendMessage(msg);
		}else if(serverType==11){//回复的删除接口
			HashMap<String, Object> imap = new HashMap<String, Object>();
			imap.put("token", token);
			imap.put("replyId", serverId);
			Message msg = Message.obtain(null, 117);
			Bundle b = ApiRequests.MotherboxApi.MotherboxThemeDeleteReply.buildBundle(imap);
			msg.setData(b);
			handler.sendMessage(msg);
		}else if(serverType==12){//相册评论的删除接口
			HashMap<String, Object> imap = new HashMap<String, Object>();
			imap.put("token", token);
			imap.put("id", serverId);
			Message msg = Message.obtain(null, 117);
			msg.setData(ApiRequests.GalleryApi.GalleryCommentDelete.buildBundle(imap));
			handler.sendMessage(msg);
		}

	}

	/**
	 * Handles commands given through startService; a missing key_message_type reads as -1 and,
	 * like any other unlisted value, does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			int action = intent.getIntExtra("key_message_type", -1);
			Log.e("rk", "MessageService -> onStartCommand -> action: " + action);
			switch (action) {
			case 100:
				// The task gets the shared handler, so anything it reports goes through the same
				// queue as client messages.
				new UploadFootPrintTask(this, handler).start();
				break;
			case 101:
				stopSelf();
				break;
			}
		}

		// START_STICKY lets the system restart the service after it is killed and call this method
		// with a null intent, which is why the null check above is required.
		return START_STICKY;
	}

	/**
	 * Drops the client Messengers and removes every tracked progress notification before
	 * unregistering the three receivers that onCreate registered; unregistering a receiver that
	 * was never registered would throw.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("rk", "MessageService -> onDestroy");
		clients.clear();

		cancelAllNotifications();

		unregisterReceiver(storageMonitor);
		unregisterReceiver(networkMonitor);
		unregisterReceiver(packageMonitor);
	}

	/**
	 * Every bind gets the same binder, so all clients share one handler and one registry.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.e("rk", "MessageService -> onBind");
		return messenger.getBinder();
	}

	/**
	 * Static with a weak reference so queued messages do not keep a destroyed service alive; once
	 * the service is collected, incoming messages are silently dropped.
	 */
	private static final class ServiceHandler extends Handler {
		private final WeakReference<MessageService> serviceRef;

		public ServiceHandler(MessageService service) {
			serviceRef = new WeakReference<MessageService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			MessageService service = serviceRef.get();
			if (service != null) {
				// getData never returns null here (an empty Bundle is created if none was set), so
				// the null checks below on data do not skip empty messages.
				Bundle data = msg.getData();

				switch (msg.what) {
				case 143:
					service.broadcastToClients(msg.what, data);
					Log.e("rk", "MessageService -> MSG_EXIT_APP");
					break;
				case 165:
					service.broadcastToClients(msg.what, data);
					Log.e("rk", "MessageService -> MSG_PACKAGE_CHANGED");
					break;
				// Progress update: the notification id is url.hashCode(), the same id that the
				// done, cancel, exception and failure branches cancel, so for one URL updates at
				// 10% then 20% replace a single notification instead of stacking.
				case 156:
					service.broadcastToClients(msg.what, data);

					String downloadGoingUrl = data.getString("key_url");
					String downloadGoingTaskName = data.getString("key_task_name");
					int percentage = data.getInt("key_percentage");
					service.addProgressNotification(downloadGoingUrl, downloadGoingUrl.hashCode());
					service.showDownloadProgress(downloadGoingUrl.hashCode(), downloadGoingTaskName, percentage);
					Log.e("rk", "[DownloadTaskService] MSG_DOWNLOAD_GOING: " + downloadGoingTaskName + " -> " + percentage + "%");
					break;
				// The progress notification is removed before the completion one is posted under a
				// new incrementing id, so the finished entry stays after the ongoing one
				// disappears.
				case 157:
					service.broadcastToClients(msg.what, data);
					String key_done_url = data.getString("key_url");
					String downloadTaskName = data.getString("key_task_name");
					service.removeProgressNotification(key_done_url);
					service.notificationManager.cancel(key_done_url.hashCode());
					service.showDownloadComplete(downloadTaskName);
					break;
				// Cancel only clears the progress notification; no replacement notification or
				// toast is shown.
				case 160:
					service.broadcastToClients(msg.what, data);
					String key_cancel_url = data.getString("key_url");
					service.removeProgressNotification(key_cancel_url);
					service.notificationManager.cancel(key_cancel_url.hashCode());
					break;
				// key_exception 1 gives the network toast and 0 the storage toast; a missing key
				// reads as -1 and shows none, but the progress notification is removed in every
				// case.
				case 158:
					service.broadcastToClients(msg.what, data);
					String key_exception_url = data.getString("key_url");
					int exceptionCode = data.getInt("key_exception", -1);
					switch (exceptionCode) {
					case 1:
						Toast.makeText(service, R.string.download_failed_network, Toast.LENGTH_SHORT).show();
						break;
					case 0:
						Toast.makeText(service, R.string.download_failed_storage, Toast.LENGTH_SHORT).show();
						break;
					}
					service.removeProgressNotification(key_exception_url);
					service.notificationManager.cancel(key_exception_url.hashCode());
					break;
				// Failure shows both a persistent failure notification and a toast built from the
				// same download_failed format.
				case 159:
					service.broadcastToClients(msg.what, data);
					String key_failure_url = data.getString("key_url");
					String downloadFailureName = data.getString("key_task_name");
					service.removeProgressNotification(key_failure_url);
					service.notificationManager.cancel(key_failure_url.hashCode());
					service.showDownloadFailed(downloadFailureName);
					Toast.makeText(service, String.format(service.getApplicationContext().getResources().getString(R.string.download_failed), downloadFailureName),
							Toast.LENGTH_SHORT).show();
					break;
				// Only a toast with the task name; no notification is created or cleared.
				case 150:
					service.broadcastToClients(msg.what, data);
					String failedUrl = data.getString("key_task_name");
					Toast.makeText(service, String.format(service.getApplicationContext().getResources().getString(R.string.download_failed_address), failedUrl),
							Toast.LENGTH_SHORT).show();
					break;
				// Forwards the request bundle to NetworkManager; its result comes back as message
				// 118.
				case 117:
					service.dataManager.sendRequest(data);
					break;
				case 118:
					// A missing key_request_code reads as 0 and falls to the default branch, which
					// just broadcasts the raw reply as 118.
					int request = data.getInt("key_request_code");
					switch (request) {
					case 902:
						service.broadcastToClients(msg.what, data);
						break;
					// Most handled request codes are not rebroadcast; the handler posts its own
					// status codes (102, 103, 116, 172 and others) that reach clients through
					// later broadcasts.
					case 502:
						// 处理数据同步
						service.handleSyncResult(data);
						break;
					case 801:
						service.handleSyncReadLogResult(data);
						break;
					case 307:
						service.handleDeleteChildResult(data);
						break;
					case 304:
						service.handleChildSaveResult(data);
						break;
					case 102:
						service.handleUserUpdateResult(data);
						break;
					case 300:
						service.handleAvatarResult(data);
						break;
					// Three delete request codes share one handler, which uses the request code to
					// choose its follow-up message.
					case 1307:
					case 1308:
					case 1904:
						service.handleDeleteResult(request, data);
						break;
					case 700:
						service.handleSendResult(data);
						break;
					// For these codes clients get both the handler's side effects and the raw
					// reply.
					case 1315:
						service.handleSendCommentResult(data);
						service.broadcastToClients(msg.what, data);
						break;
					case 203:
						service.handleClassUpdateResult(data);
						break;
					case 305:
						service.handleClassDeleteResult(data);
						break;
					case 1303:
					case 1304:
						service.handleCollectionResult(request, data);
						service.broadcastToClients(msg.what, data);
						break;
					case 407:
					case 408:
						service.handleFavoriteCoursewareResult(request, data);
						service.broadcastToClients(msg.what, data);
						break;
					case 900:
						service.handleGiftCardResult(data);
						break;
					case 306:
						service.handleJoinClassResult(data);
						break;
					default:
						service.broadcastToClients(msg.what, data);
						break;
					}
					break;
				case 128:
					service.broadcastToClients(msg.what, data);
					break;
				case 129:
					service.broadcastToClients(msg.what, data);
					break;
				// Registration: the first 140 for a name stores its replyTo, and a later 140 with
				// the same name keeps the old Messenger while still adding interests.
				case 140:
					if (data != null) {
						String clientName = data.getString("key_class_name");
						if (clientName != null) {
							if (!service.clients.containsKey(clientName)) {
								Log.e("rk", "register client: " + clientName);
								service.clients.put(clientName, msg.replyTo);
							}
							// the downloads that 122 (storage ejected) and 124 (network lost) stop
							if (clientName.equals(DownloadManager.className)) {
								// Until a client registers under this name taskRunner stays null,
								// and codes 122 and 124 do nothing.
								service.taskRunner = DownloadManager.getInstance(service);
							}
						}

						if (data.containsKey("key_interested_message")) {
							int[] interestedMessages = data.getIntArray("key_interested_message");
							// HashSet ignores a name listed twice, so repeated registrations do
							// not double deliveries.
							for (int interestedMessage : interestedMessages) {
								HashSet<String> set = service.interestedClients.get(interestedMessage);
								if (set == null) {
									{
										set = new HashSet<String>();
										set.add(clientName);
										Log.e("rk", "[1] add message " + interestedMessage + " for " + clientName);
										service.interestedClients.put(interestedMessage, set);
									}
								} else {
									if (!set.contains(clientName)) {
										set.add(clientName);
										Log.e("rk", "[2]  add message " + interestedMessage + " for " + clientName);
									}
								}
							}
						}
						// The 141 acknowledgement goes through sendToClient, so it reaches the
						// client only if 141 was among the codes it listed.
						service.sendToClient(141, clientName, null);
					}
					break;
				// Unregister: the Messenger is removed only when key_interested_message is
				// present, and emptied interest sets are left in place, which broadcastToClients
				// then iterates as a no-op.
				case 142:
					if (data != null) {
						String clientName = data.getString("key_class_name");
						if (data.containsKey("key_interested_message")) {
							int[] interested = data.getIntArray("key_interested_message");
							if (clientName != null && service.clients.containsKey(clientName)) {
								Log.e("rk", "unregister client: " + clientName);
								service.clients.remove(clientName);
							}

							for (int msgInt : interested) {
								HashSet<String> clientNames = service.interestedClients.get(msgInt);
								if (clientNames != null) {
									if (clientNames.contains(clientName)) {
										clientNames.remove(clientName);
										Log.e("rk", "remove message " + msgInt + " for " + clientName);
									}
								}
							}
						}
					}
					break;
				case 100:
					service.broadcastToClients(msg.what, data);
					break;
				// Pure relays; 102, 103, 115, 116, 169, 172 and 174 are among the codes the
				// handle*Result methods post back into this queue.
				case 102:
				case 103:
				case 110:
				case 114:
				case 115:
				case 116:
				case 154:
				case 155:
				case 169:
				case 172:
				case 174:
					service.broadcastToClients(msg.what, data);
					break;
				case 170:
					service.sendCreateRequest( data);
					break;
				// Stops downloads and clears progress notifications only while downloads are
				// active; with none active, or before DownloadManager has registered, the message
				// is ignored.
				case 122:
					if (service.taskRunner != null && service.taskRunner.hasActiveDownloads()) {
						service.taskRunner.cancelAll();
						service.cancelAllNotifications();
					}
					break;
				case 124:
					if (service.taskRunner != null && service.taskRunner.hasActiveDownloads()) {
						service.taskRunner.cancelAll();
						service.cancelAllNotifications();
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}

	/**
	 * Delivers to one client only if that client listed this code; it walks the interest set to
	 * confirm the name, and a send that throws removes the Messenger while the name stays in the
	 * interest set.
	 */
	private void sendToClient(int what, String clientName, Bundle data) {
		if (clientName != null) {
			HashSet<String> interestedClientName = interestedClients.get(what);
			if (interestedClientName != null) {
				Message msg = Message.obtain(null, what);
				msg.setData(data);
				for (String string : interestedClientName) {
					if (string.equals(clientName)) {
						{
							try {
								clients.get(clientName).send(msg);
								Log.e("rk", "sending message " + what + " to " + clientName);
							} catch (Exception e) {
								Log.e("rk", "mClients remove " + what + " to " + clientName);
								Log.e("rk", "exception =" + e.getMessage(), e);
								clients.remove(clientName);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sends to every client interested in this code, each its own copy of the Message (a client in
	 * this process gets the object itself, which can be queued only once). A failed send removes
	 * that client, so later broadcasts skip it through the
	 * exception path again.
	 */
	private void broadcastToClients(int what, Bundle data) {
		HashSet<String> interestedClientName = interestedClients.get(what);
		if (interestedClientName != null) {
			// This template Message never leaves the service; each client gets a copy made by
			// Message.obtain(msg).
			Message msg = Message.obtain(null, what);
			msg.setData(data);
			for (String string : interestedClientName) {
				{
					try {
						clients.get(string).send(Message.obtain(msg));
						Log.e("rk", "sending message " + what + " to " + string);
					} catch (Exception e) {
						Log.e("rk", "mClients remove " + what + " to " + string);
						Log.e("rk", "exception =" + e.getMessage(), e);
						clients.remove(string);
					}
				}
			}
		}
	}

	/**
	 * The first id stored for a URL is kept; since callers pass url.hashCode() the id for a URL
	 * never changes.
	 */
	private void addProgressNotification(String url, int id) {
		if (!progressNotifications.containsKey(url)) {
			progressNotifications.put(url, id);
		}
	}

	/**
	 * Removes the URL from tracking only; the caller cancels the notification itself.
	 */
	private void removeProgressNotification(String url) {
		if (progressNotifications.containsKey(url)) {
			progressNotifications.remove(url);
		}
	}

	/**
	 * Cancels every tracked progress notification, then forgets them; completion and failure
	 * notifications use the incrementing id, are not tracked, and stay visible.
	 */
	private void cancelAllNotifications() {
		if (progressNotifications != null) {
			for (Map.Entry<String, Integer> entry : progressNotifications.entrySet()) {
				Integer value = entry.getValue();
				notificationManager.cancel(value);
			}
			progressNotifications.clear();
		}
	}

	/**
	 * With percentage 45 the bar is setProgress(100, 45, false), a determinate bar at 45%; ongoing
	 * and without sound, so repeated updates stay silent and cannot be swiped away.
	 */
	private void showDownloadProgress(int id, String title, int percentage) {
		notificationBuilder.setContentTitle(String.format(downloadingTitle, title)).setContentText(String.format(percentageFormat, percentage))
				.setSmallIcon(android.R.drawable.stat_sys_download).setProgress(100, percentage, false).setContentIntent(contentIntent).setOngoing(true)
				.setSound(null).setAutoCancel(false);
		notificationManager.notify(id, notificationBuilder.build());
	}

	/**
	 * Progress (0, 0, false) removes the bar left on the shared builder by showDownloadProgress;
	 * the sound is added only while key_play_download_prompt is true, which is its default.
	 */
	private void showDownloadComplete(String title) {
		notificationBuilder.setContentTitle(downloadCompletedTitle).setContentText(String.format(downloadCompleteFormat, title))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(0, 0, false).setContentIntent(contentIntent).setOngoing(false)
				.setAutoCancel(true);
		if (preferences.getBoolean("key_play_download_prompt", true)) {
			notificationBuilder.setSound(Uri.parse("android.resource://com.melvera.redkangaroo.teacher/raw/ding"), AudioManager.STREAM_MUSIC);
		}
		// Post-increment: the first completion uses 201080, the next 201081, so they never replace
		// each other.
		notificationManager.notify(notificationId++, notificationBuilder.build());
	}
	
	/**
	 * Resets the sound to null so a ding set by an earlier completion is not replayed for a
	 * failure.
	 */
	private void showDownloadFailed(String title){
		notificationBuilder.setContentTitle(downloadFailureTitle).setContentText(String.format(downloadFailedFormat, title))
		.setSmallIcon(android.R.drawable.stat_notify_error).setProgress(0, 0, false).setContentIntent(contentIntent).setOngoing(false)
		.setSound(null).setAutoCancel(true);
		notificationManager.notify(notificationId++, notificationBuilder.build());
	}

	/**
	 * key_received_data holds the HTTP status as a string and the body; only status "200" with a
	 * non-empty body is parsed, and only JSON code 1 counts as success, so an unlisted code such
	 * as 2 is a failure.
	 */
	private final void handleSyncResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1: {
						String teacherlogid = originJson.getString("teacherlogid");
						long synctime = originJson.getLong("synctime");

						// Marks the local diary row chosen by the static syncRecordId as synced,
						// storing the server's id and sync time; the row is matched by _id.
						ContentValues cv = new ContentValues();
						cv.put("d_server_id", teacherlogid);
						cv.put("d_sync_status", 1);
						cv.put("d_sync_time", synctime);
						contentResolver.update(FamilyContract.Diary.CONTENT_URI, cv, "_id=?",
								new String[] { syncRecordId + "" });
						isSuccess = true;
					}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse sync: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		// Each outcome posts 102 or 103 back into the queue for clients to receive, plus a toast.
		if (isSuccess) {
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.sync_success, Toast.LENGTH_SHORT).show();
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.sync_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Parses the same two-element reply; on JSON code 1 the whole response is turned into a
	 * UserInfo3 and copied into the local user row matched by u_user_id.
	 */
	private final void handleUserUpdateResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						UserInfo3 userJson = UserInfo3.fromLoginJson(originJson);

						ContentValues cv = new ContentValues();
						cv.put("u_nick_name", userJson.nickname);
						cv.put("u_gender", userJson.gender);
						cv.put("u_born_in", userJson.born);
						cv.put("u_email", userJson.mailAddress);
						// Region fields are written only when not null and not the text "null", so
						// the stored values stay unchanged when the server has none.
						if (userJson.province != null && !userJson.province.equals("null")) {
							cv.put("u_province", userJson.province);
						}
						if (userJson.city != null && !userJson.city.equals("null")) {
							cv.put("u_city", userJson.city);
						}
						if (userJson.district != null && !userJson.district.equals("null")) {
							cv.put("u_district", userJson.district);
						}

						getContentResolver().update(FamilyContract.User.CONTENT_URI, cv, "u_user_id=?",
								new String[] { userJson.userId });
						isSuccess = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse update: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT).show();
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success posts only 172; on failure nothing is posted, unlike most handlers that post 103,
	 * and a code other than 0 or 1 shows no toast either.
	 */
	private final void handleCollectionResult(int requestCode, Bundle data) {
		boolean isSuccess = false;
		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (requestCode) {
					case 1303:
						switch (resultCode) {
						case 0:
							isSuccess = false;
							Toast.makeText(this, R.string.favorite_topic_add_failed, Toast.LENGTH_SHORT).show();
							break;
						case 1:
							isSuccess = true;
							Toast.makeText(this, R.string.favorite_topic_added, Toast.LENGTH_SHORT).show();
							break;
						}
						break;
					case 1304:
						switch (resultCode) {
						case 0:
							isSuccess = false;
							Toast.makeText(this, R.string.favorite_topic_delete_failed, Toast.LENGTH_SHORT).show();
							break;
						case 1:
							isSuccess = true;
							Toast.makeText(this, R.string.favorite_topic_deleted, Toast.LENGTH_SHORT).show();
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse collection: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message msg = Message.obtain(null, 172);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Deletion results for 1307 and 1308 (success posts 172) and for 1904, a gallery comment
	 * (success posts 174); then 102. An unknown request code
	 * returns early, with no toast and no status message.
	 */
	private final void handleDeleteResult(int requestCode, Bundle data) {
		boolean isSuccess = false;

		Log.d("rk", "parseDeleteResult  requestCode=" + requestCode);
		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				JSONObject originJson;
				try {
					originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");
					Log.d("rk", "parseDeleteResult  code=" + resultCode);

					// 172 or 174 is queued before the 102 posted below, so clients receive the
					// refresh code first.
					switch (requestCode) {
					case 1307:
						switch (resultCode) {
						case 0:
							isSuccess = false;
							break;
						case 1:
							isSuccess = true;

							Message msg = Message.obtain(null, 172);
							handler.sendMessage(msg);
							break;
						}
						break;
					case 1308:
						switch (resultCode) {
						case 0:
							isSuccess = false;
							break;
						case 1:
							isSuccess = true;
							Message msg = Message.obtain(null, 172);
							handler.sendMessage(msg);
							break;
						}
						break;
					case 1904:
						isSuccess = resultCode == 1;
						if (isSuccess) {
							handler.sendMessage(Message.obtain(null, 174));
						}
						break;
					default:
						return;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse delete: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same parse pattern as the others with 102/103 and a toast; a JSON error is not logged here.
	 */
	public void handleSendResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						break;
					}
				} catch (JSONException e) {
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.send_success, Toast.LENGTH_SHORT).show();
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success 116 is queued before 102, so clients receive them in that order.
	 */
	public void handleClassUpdateResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse class update: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message detailMsg = Message.obtain(null, 116);
			handler.sendMessage(detailMsg);
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT).show();
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Catches any Exception during parsing; on failure only a toast appears and no 103 is posted,
	 * while the caller still broadcasts the raw reply afterwards.
	 */
	private final void handleSendCommentResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse send comment: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message msg = Message.obtain(null, 172);
			handler.sendMessage(msg);

			Toast.makeText(this, R.string.send_topic_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.send_topic_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same outcome messages as handleClassUpdateResult, with the delete toasts instead.
	 */
	public void handleClassDeleteResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];
			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse class delete: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message detailMsg = Message.obtain(null, 116);
			handler.sendMessage(detailMsg);
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success 116 then 102 with the save toast; on failure 103 with the save-failed toast.
	 */
	private final void handleAvatarResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse avatar: " + e.getMessage());
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Message detailMsg = Message.obtain(null, 116);
			handler.sendMessage(detailMsg);
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts 115 only when either request code returns JSON code 1; there are no toasts and nothing
	 * is posted on failure, since the caller broadcasts the raw reply as well.
	 */
	private final void handleFavoriteCoursewareResult(int requestCode, Bundle data) {
		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (requestCode) {
					case 407:
						switch (resultCode) {
						case 0:
							break;
						case 1: {
							Message msg = Message.obtain(null, 115);
							handler.sendMessage(msg);
						}
							break;
						}
						break;
					case 408:
						switch (resultCode) {
						case 0:
							break;
						case 1: {
							Message msg = Message.obtain(null, 115);
							handler.sendMessage(msg);
						}
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse FavoriteCourseware: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * localid is optional; if it is missing or not an int the inner catch leaves it 0 and the
	 * follow-up task is skipped, yet the sync still counts as a success.
	 */
	private final void handleSyncReadLogResult(Bundle data) {
		boolean isSuccess = false;
		int localId = 0;
		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						try {
							localId = originJson.getInt("localid");
						} catch (JSONException e) {
						}
						break;
					}
				} catch (JSONException e) {
					isSuccess = false;
				}
			}
		}

		if (isSuccess) {
			Log.e("rk", "同步阅读日志成功");
			if (localId != 0) {
				// Calling run() directly executes the task on the current handler thread rather
				// than on a new one.
				new ReadingFootPrintTask(this, localId).run();
			}
		} else {
			Log.e("rk", "同步阅读日志失败");
		}
	}

	/**
	 * Reply codes 117–120 each have their own toast and count as failures; an unlisted code shows
	 * no toast and a parse error only logs, but both still post 103.
	 */
	private final void handleGiftCardResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						Toast.makeText(this, R.string.activate_failed, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						isSuccess = true;
						Toast.makeText(this, R.string.activate_sucess, Toast.LENGTH_SHORT).show();
						break;
					case 117:
						isSuccess = false;
						Toast.makeText(this, R.string.gift_card_not_exist, Toast.LENGTH_SHORT).show();
						break;
					case 120:
						isSuccess = false;
						Toast.makeText(this, R.string.gift_card_invalid_password, Toast.LENGTH_SHORT).show();
						break;
					case 118:
						isSuccess = false;
						Toast.makeText(this, R.string.gift_card_activated, Toast.LENGTH_SHORT).show();
						break;
					case 119:
						isSuccess = false;
						Toast.makeText(this, R.string.gift_card_has_available, Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse activate gift card: " + e.getMessage());
				}
			}
		}

		if (isSuccess) {
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Code 142 reports an already-joined class with its own toast; success posts 116 then 102, and
	 * every other outcome posts 103.
	 */
	public void handleJoinClassResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");
					switch (resultCode) {
					case 0:
						isSuccess = false;
						Toast.makeText(this, R.string.join_class_failed, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						isSuccess = true;
						Toast.makeText(this, R.string.join_class_success, Toast.LENGTH_SHORT).show();
						break;
					case 142:
						isSuccess = false;
						Toast.makeText(this, R.string.alread_joined, Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse class detail: " + e.getMessage());
				}
			}
		}

		if (isSuccess) {
			Message refreshMsg = Message.obtain(null, 116);
			handler.sendMessage(refreshMsg);
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
		} else {
			Message msg = Message.obtain(null, 103);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Success posts 102, shows the toast, then posts 116; failure only shows a toast and posts no
	 * status code.
	 */
	public void handleChildSaveResult(Bundle data) {
		boolean isSuccess = false;
		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");

					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse delete child: " + e.getMessage());
				}
			}
		}

		if (isSuccess) {
			Message msg = Message.obtain(null, 102);
			handler.sendMessage(msg);
			Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();

			Message refreshClassMsg = Message.obtain(null, 116);
			handler.sendMessage(refreshClassMsg);
		} else {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Success posts only 169 with no toast; failure only shows the delete-failed toast.
	 */
	public void handleDeleteChildResult(Bundle data) {
		boolean isSuccess = false;

		if (data != null) {
			String[] src = data.getStringArray("key_received_data");
			String code = src[0];
			String content = src[1];

			if (code.equals("200") && AppUtils.isNotEmpty(content)) {
				try {
					JSONObject originJson = new JSONObject(content);
					int resultCode = originJson.getInt("code");
					switch (resultCode) {
					case 0:
						isSuccess = false;
						break;
					case 1:
						isSuccess = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse delete child: " + e.getMessage());
				}
			}
		}

		if (isSuccess) {
			Message refreshDetailMsg = Message.obtain(null, 169);
			handler.sendMessage(refreshDetailMsg);
		} else {
			Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
		}
	}

}
