/*
 * Coordinates downloads keyed by URL: startDownload checks the network and Wi-Fi preferences and
 * starts an AddressTask thread, which reconciles the content provider's row for the URL with the
 * request and then submits a DownloadMonitor to a three-thread pool. Four concurrent maps hold the
 * shared state: addressTasks and downloadJobs hold the per-URL workers to cancel, taskFutures
 * holds the pool futures, and downloadingUrls holds the URLs counted as active. State changes go
 * to a bound service as Messages whose what comes from key_message_type. getInstance builds the
 * singleton and binds the service; release tears everything down and clears the instance so the
 * next getInstance builds a fresh one.
 */
package com.melvera.redkangaroo.family.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.db.FamilyContract.Download;
import com.melvera.redkangaroo.family.model.CoursewareDetail;
import com.melvera.redkangaroo.family.service.MessageService;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    /**
     * Sent as key_class_name in the message with what 140, sent on connect, and in the message
     * with what 142, sent just before unbinding.
     */
    public static final String className = DownloadManager.class.getCanonicalName();

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile DownloadManager instance = null;
    /**
     * The context from the first getInstance call is kept for the singleton's whole life; contexts
     * passed to later calls are ignored.
     */
    private final Context context;
    private SharedPreferences preferences;

    private final ExecutorService executor;
    /**
     * Pool futures by URL, so cancel paths can interrupt a queued or running job; entries are
     * dropped by the cancel paths and by removeFuture.
     */
    private final ConcurrentHashMap<String, Future<?>> taskFutures;

    /**
     * registerAddressTask only adds to a missing or empty list, so through it a URL holds at most
     * one AddressTask at a time.
     */
    private final ConcurrentHashMap<String, ArrayList<AddressTask>> addressTasks;
    /**
     * Same one-per-URL rule through registerDownloadJob; unregisterDownloadJob empties the list
     * but leaves it in the map, where the next registration reuses it.
     */
    private final ConcurrentHashMap<String, ArrayList<DownloadMonitor>> downloadJobs;
    /**
     * Used as a set, with key equal to value; startDownload refuses any URL present here, and
     * hasActiveDownloads reports whether it is non-empty.
     */
    private final ConcurrentHashMap<String, String> downloadingUrls;

    /**
     * Set true as soon as the bind is requested, before the connection callback arrives, so
     * sendMessage also has to check serviceMessenger.
     */
    private boolean bound;
    private ServiceConnection connection = new DownloadServiceConnection(this);
    /**
     * Package-private so DownloadServiceConnection can set it on connect and clear it on
     * disconnect.
     */
    Messenger serviceMessenger = null;

    /**
     * Given as replyTo in the connect message; new Handler() with no Looper uses the calling
     * thread's, so the first getInstance must run on a thread that has one, such as the main
     * thread.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler());

    /**
     * Runs once per instance under getInstance's lock; the fixed pool of 3 caps how many
     * DownloadMonitor jobs run at once, and further submits wait in the pool's queue.
     */
    private DownloadManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        executor = Executors.newFixedThreadPool(3);
        taskFutures = new ConcurrentHashMap<String, Future<?>>();
        addressTasks = new ConcurrentHashMap<String, ArrayList<AddressTask>>();
        downloadJobs = new ConcurrentHashMap<String, ArrayList<DownloadMonitor>>();
        downloadingUrls = new ConcurrentHashMap<String, String>();
        bindService();
    }

    void bindService() {
        Intent intent = new Intent(context, MessageService.class);
        // BIND_AUTO_CREATE starts the service if needed; serviceMessenger stays null until
        // DownloadServiceConnection's callback fills it.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Sends message 142 with the class name while the messenger is still usable and before
     * unbinding; the send is skipped if the service never connected, and a RemoteException is
     * ignored.
     */
    void unbindService() {
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    Bundle data = new Bundle();
                    data.putString("key_class_name", className);
                    Message message = Message.obtain(null,
                            142);
                    message.setData(data);
                    serviceMessenger.send(message);
                } catch (RemoteException e) {

                }
            }
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * The unsynchronized first check avoids locking once the instance exists; the second check,
     * under the lock, stops two threads that both saw null from building two managers.
     */
    public static final DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false and shows a toast when there is no network, or when the "key_use_wifi_only"
     * preference is on (or "key_download_mode" is 1, Wi-Fi only) and Wi-Fi is down. Returns false
     * without a toast when the URL is already
     * active. True means only that an AddressTask thread was started; that thread can still exit
     * silently on bad arguments or a duplicate registration.
     */
    public final boolean startDownload(String iconAddr, int share, final String taskName,
                                       final int idx, final String fileName, final String url, final long size, final String md5) {
        if (!NetUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.download_failed_network, Toast.LENGTH_SHORT).show();
            return false;
        } else if ((preferences.getBoolean("key_use_wifi_only", false) || preferences.getInt("key_download_mode", 0) == 1)
                && !NetUtils.isWifiConnected(context)) {
            Toast.makeText(context, R.string.network_wlan_only_message, Toast.LENGTH_LONG).show();
            return false;
        } else if (downloadingUrls.containsKey(url)) {
            // downloadingUrls is filled only inside AddressTask.run, so two calls made before the
            // first thread reaches that point both pass here; registerAddressTask then turns the
            // second away while the first is still registered.
            Log.e("rk", "mDownloadTasks containsKey: " + url);
            return false;
        } else {
            Log.e("rk", "AddressTask:  fileType: " + share + " taskName: " + taskName + " taskType: " + idx + " fileName: " + fileName + " url: " + url + " size: " + size + " md5: " + md5);
            // The share argument is stored as the task's file type and written to dl_file_type.
            final AddressTask task = new AddressTask(context, this, taskName, idx, fileName, iconAddr, share, url, size, md5);
            task.start();
            return true;
        }
    }

    /**
     * Inner thread, so it uses the manager's maps and executor directly; it prepares the provider
     * row for one URL and then hands the transfer to the pool.
     */
    private class AddressTask extends Thread {
        private final Context context;
        private final DownloadManager manager;
        private final DownloadDao database;
        private final int taskType;
        public final String taskName;
        private final String fileName;
        private final String iconAddr;
        private final int fileType;
        private final String url;
        private final long fileSize;
        private final String md5;
        /**
         * volatile because cancel is called from other threads while run checks this flag at two
         * points.
         */
        private volatile boolean cancelled = false;
        /**
         * Reused for every message this task sends: key_url and key_task_name stay fixed, while
         * key_message_type and key_percentage are overwritten before each send.
         */
        private final Bundle bundle;

        public AddressTask(Context context, DownloadManager manager, String taskName, int taskType, String fileName, String iconAddr, int fileType, String url, long fileSize, String md5) {
            this.context = context;
            this.manager = manager;
            database = DownloadDao.getInstance(context);
            this.taskName = taskName;
            this.taskType = taskType;
            this.fileName = fileName;
            this.iconAddr = iconAddr;
            this.fileType = fileType;
            this.url = url;
            this.fileSize = fileSize;
            this.md5 = md5;
            bundle = new Bundle();
            bundle.putString("key_url", url);
            bundle.putString("key_task_name", this.taskName);
        }

        @Override
        public void run() {
            // Exits silently on a missing URL or md5 or a size below 1, before any registration,
            // so nothing is left to clean up.
            if (url == null || md5 == null || fileSize < 1) {
                return;
            }

            // Fails when an AddressTask is already listed for this URL.
            boolean registed = manager.registerAddressTask(url, this);
            if (!registed)
                return;

            // The URL is marked active only after registration succeeds, so from here on
            // startDownload's duplicate check refuses it.
            downloadingUrls.put(url, url);

            ContentResolver contentResolver = context.getContentResolver();

            File downloadDir = AppUtils.getDirectory(context, taskType);
            long startTime = AppUtils.currentTime();
            boolean needInsert = false;

            // Looks up the stored row for this URL to decide whether it can be kept or must be
            // replaced.
            Cursor cursor = contentResolver.query(Download.CONTENT_URI, Download.PROJECTION, "dl_url=?", new String[]{url}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    CoursewareDetail vo = CoursewareDetail.fromCursor(cursor);
                    // The row's share field is compared with the requested file type, and its
                    // teacherId field with the requested md5.
                    boolean typeChanged = fileType != vo.share;
                    boolean md5Changed = !md5.equals(vo.teacherId);
                    boolean isExists = true;

                    File sFile = new File(downloadDir, fileName);
                    if (!sFile.exists()) {
                        isExists = false;
                    }

                    // A missing teacherName or teacherId, a createTime below 1, a changed type or
                    // md5, or a missing file causes both the row and any file on disk to be
                    // deleted, and a new row is inserted. For example, the same URL requested with
                    // a new md5 starts again from offset 0.
                    if (vo.teacherName == null || vo.teacherId == null || vo.createTime < 1 || typeChanged || md5Changed || !isExists) {
                        needInsert = true;
                        contentResolver.delete(Download.CONTENT_URI, "dl_url=?", new String[]{url});
                        if (sFile.exists() && sFile.isFile()) {
                            sFile.delete();
                        }
                    }
                } else {
                    // No row for this URL, so a new one is inserted.
                    needInsert = true;
                }
                cursor.close();
            } else {
                // A null cursor is handled the same as having no row.
                needInsert = true;
            }

            Log.e("rk", url + " needInsert: " + needInsert);

            if (needInsert) {
                // The new row starts at offset 0 and percentage 0, with dl_status 1 and the start
                // time read before the query.
                ContentValues values = new ContentValues();
                values.put("dl_task_name", taskName);
                values.put("dl_task_type", taskType);
                values.put("dl_file_name", fileName);
                values.put("dl_icon_addr", iconAddr);
                values.put("dl_file_type", fileType);
                values.put("dl_file_size", fileSize);
                values.put("dl_url", url);
                values.put("dl_md5", md5);
                values.put("dl_status", 1);
                values.put("dl_offset", 0);
                values.put("dl_percentage", 0);
                values.put("dl_start_time", startTime);

                contentResolver.insert(Download.CONTENT_URI, values);
                // Each provider write in this method is followed by refreshTask for the URL and
                // then a message to the service.
                database.refreshTask(context, url);
                // Message 154 is sent only when a row was inserted.
                bundle.putInt("key_message_type", 154);
                manager.sendMessage(bundle);
                Log.e("rk", "AddressTask  Insert: " + url);
            }

            // First cancel check: if a cancel came during the database work, dl_status is set to
            // 2, message 158 is sent and the URL is released without starting a job.
            if (cancelled) {
                // Removing the entry lets a later startDownload for this URL register again.
                addressTasks.remove(url);

                ContentValues values = new ContentValues();
                values.put("dl_status", 2);
                contentResolver.update(Download.CONTENT_URI, values, "dl_url=?", new String[]{url});
                database.refreshTask(context, url);
                bundle.putInt("key_message_type", 158);
                manager.sendMessage(bundle);
                downloadingUrls.remove(url);
                return;
            } else {
                // If not cancelled, dl_status 1 and message 155 with percentage 0 are sent before
                // the job is queued.
                ContentValues values = new ContentValues();
                values.put("dl_status", 1);
                contentResolver.update(Download.CONTENT_URI, values, "dl_url=?", new String[]{url});
                database.refreshTask(context, url);
                bundle.putInt("key_message_type", 155);
                bundle.putInt("key_percentage", 0);
                manager.sendMessage(bundle);

                Log.e("rk", "AddressTask  MSG_DOWNLOAD_START: " + url);

                // The task is deregistered before the job is submitted, so in the gap until the
                // future is stored, cancelDownload finds neither an AddressTask nor a future for
                // this URL.
                addressTasks.remove(url);

                // Second check, for a cancel that arrived while the start message was being sent.
                if (cancelled) {
                    ContentValues values2 = new ContentValues();
                    values2.put("dl_status", 2);
                    contentResolver.update(Download.CONTENT_URI, values2, "dl_url=?", new String[]{url});
                    database.refreshTask(context, url);
                    bundle.putInt("key_message_type", 158);
                    manager.sendMessage(bundle);
                    downloadingUrls.remove(url);
                } else {
                    // The isShutdown check keeps this task from submitting after release; if a
                    // submit is still rejected, the URL is released so it can be started again.
                    DownloadMonitor job = new DownloadMonitor(context, manager, url, fileType);
                    if (job != null && !executor.isShutdown()) {
                        try {
                            Future<?> future = executor.submit(job);
                            // The future is kept so cancelDownload, cancelAll and release can
                            // interrupt the job.
                            taskFutures.put(url, future);
                        } catch (RejectedExecutionException e) {
                            downloadingUrls.remove(url);
                        }
                    }
                }
            }
        }

        public final void cancel() {
            cancelled = true;
        }
    }

    /**
     * Cancels in layers: it flags the URL's AddressTask, then cancels its DownloadMonitor list,
     * or, only when no such list exists, its pool future. The status write and message 158 here
     * happen only on the future path; a flagged AddressTask writes them itself when it next checks
     * its flag.
     */
    public void cancelDownload(String url) {
        if (url != null) {

            if (addressTasks != null && addressTasks.containsKey(url)) {
                ArrayList<AddressTask> jobList = addressTasks.get(url);
                for (AddressTask job : jobList) {
                    job.cancel();
                }
                addressTasks.remove(url);
            }

            if (downloadJobs != null && downloadJobs.containsKey(url)) {
                ArrayList<DownloadMonitor> jobList = downloadJobs.get(url);
                for (DownloadMonitor job : jobList) {
                    job.cancel();
                }
                downloadJobs.remove(url);
            } else if (taskFutures.containsKey(url)) {
                Future<?> task = taskFutures.get(url);
                // A future that is already done is left in the map, and no status is written for
                // it.
                if (!task.isDone()) {
                    // cancel(true) also interrupts the worker thread if the job is already
                    // running.
                    task.cancel(true);
                    taskFutures.remove(url);

                    ContentResolver contentResolver = context.getContentResolver();
                    // The row count only confirms that a row exists before dl_status is set to 2.
                    int count = 0;
                    Cursor cursor = contentResolver.query(Download.CONTENT_URI, Download.PROJECTION, "dl_url=?", new String[]{url}, null);
                    if (cursor != null) {
                        count = cursor.getCount();
                        cursor.close();
                    }

                    if (count > 0) {
                        ContentValues values = new ContentValues();
                        values.put("dl_status", 2);
                        contentResolver.update(Download.CONTENT_URI, values, "dl_url=?", new String[]{url});
                        DownloadDao.getInstance(context).refreshTask(context, url);
                        Bundle data = new Bundle();
                        data.putString("key_url", url);
                        data.putInt("key_message_type", 158);
                        sendMessage(data);
                    }
                }
            }
            // The URL is released for a new startDownload even when nothing was found to cancel.
            downloadingUrls.remove(url);
        }
    }

    /**
     * Stops work for the URL the same way cancelDownload does but writes no status, then removes
     * the provider row, DownloadDao's task and the stored file, and sends message 160. If no row
     * exists, nothing is deleted and no message is sent.
     */
    public void deleteDownload(String url) {
        if (addressTasks != null && addressTasks.containsKey(url)) {
            ArrayList<AddressTask> jobList = addressTasks.get(url);
            for (AddressTask job : jobList) {
                job.cancel();
            }
            addressTasks.remove(url);
        }

        if (downloadJobs != null && downloadJobs.containsKey(url)) {
            ArrayList<DownloadMonitor> jobList = downloadJobs.get(url);
            for (DownloadMonitor job : jobList) {
                job.cancel();
            }
            downloadJobs.remove(url);
        } else if (taskFutures.containsKey(url)) {
            Future<?> task = taskFutures.get(url);
            if (!task.isDone()) {
                task.cancel(true);
                taskFutures.remove(url);
            }
        }
        downloadingUrls.remove(url);

        ContentResolver contentResolver = context.getContentResolver();
        CoursewareDetail download = null;
        Cursor cursor = contentResolver.query(Download.CONTENT_URI, Download.PROJECTION, "dl_url=?", new String[]{url}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                download = CoursewareDetail.fromCursor(cursor);
            }
            cursor.close();
        }

        if (download != null) {
            contentResolver.delete(Download.CONTENT_URI, "dl_url=?", new String[]{url});
            DownloadDao.getInstance(context).deleteTask(url);

            // The file name comes from the row's cover field and the directory from its type
            // field.
            if (download.cover != null) {
                File file = new File(AppUtils.getDirectory(context, download.type), download.cover);
                if (file.exists()) {
                    file.delete();
                }
            }

            Bundle data = new Bundle();
            data.putString("key_url", url);
            data.putInt("key_message_type", 160);
            sendMessage(data);
        }
    }

    /**
     * Runs the cancel steps for every URL: it flags all AddressTasks and monitors and cancels
     * every stored future, whether or not a monitor list exists. For each future whose URL has a
     * row, it sets dl_status to 2 and sends 158; then it clears all four maps.
     */
    public final void cancelAll() {
        if (addressTasks != null) {
            Iterator<Map.Entry<String, ArrayList<AddressTask>>> iterator = addressTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<AddressTask>> entry = (Map.Entry<String, ArrayList<AddressTask>>) iterator.next();
                ArrayList<AddressTask> jobList = (ArrayList) entry.getValue();
                for (AddressTask job : jobList) {
                    job.cancel();
                }
            }
            addressTasks.clear();
        }

        if (downloadJobs != null) {
            Iterator<Map.Entry<String, ArrayList<DownloadMonitor>>> iterator = downloadJobs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<DownloadMonitor>> entry = (Map.Entry<String, ArrayList<DownloadMonitor>>) iterator.next();
                ArrayList<DownloadMonitor> jobList = (ArrayList) entry.getValue();
                for (DownloadMonitor job : jobList) {
                    job.cancel();
                }
            }
            downloadJobs.clear();
        }

        Iterator<Map.Entry<String, Future<?>>> iterator = taskFutures.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Future<?>> entry = (Map.Entry<String, Future<?>>) iterator.next();
            String downloadingUrl = entry.getKey();

            ((Future<?>) entry.getValue()).cancel(true);

            ContentResolver contentResolver = context.getContentResolver();
            int count = 0;
            Cursor cursor = contentResolver.query(Download.CONTENT_URI, Download.PROJECTION, "dl_url=?", new String[]{downloadingUrl}, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }

            if (count > 0) {
                ContentValues values = new ContentValues();
                values.put("dl_status", 2);
                contentResolver.update(Download.CONTENT_URI, values, "dl_url=?", new String[]{downloadingUrl});
                DownloadDao.getInstance(context).refreshTask(context, downloadingUrl);
                Bundle data = new Bundle();
                data.putString("key_url", downloadingUrl);
                data.putInt("key_message_type", 158);
                sendMessage(data);
            }
        }
        taskFutures.clear();
        downloadingUrls.clear();
    }

    /**
     * Does the same cancelling as cancelAll, then shuts down the pool, unbinds and clears the
     * singleton; afterwards this object submits no new jobs, and getInstance builds a new manager.
     */
    public final void release() {
        if (addressTasks != null) {
            Iterator<Map.Entry<String, ArrayList<AddressTask>>> iterator = addressTasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<AddressTask>> entry = (Map.Entry<String, ArrayList<AddressTask>>) iterator.next();
                ArrayList<AddressTask> jobList = (ArrayList<AddressTask>) entry.getValue();
                for (AddressTask job : jobList) {
                    job.cancel();
                }
            }
            addressTasks.clear();
        }

        if (this.downloadJobs != null) {
            Iterator<Map.Entry<String, ArrayList<DownloadMonitor>>> iterator = downloadJobs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<DownloadMonitor>> entry = (Map.Entry<String, ArrayList<DownloadMonitor>>) iterator
                        .next();
                ArrayList<DownloadMonitor> jobList = (ArrayList<DownloadMonitor>) entry.getValue();
                for (DownloadMonitor job : jobList) {
                    job.cancel();
                }
            }
            this.downloadJobs.clear();
        }

        Iterator<Map.Entry<String, Future<?>>> entryIter = taskFutures.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<String, Future<?>> entry = (Map.Entry<String, Future<?>>) entryIter.next();
            String downloadingUrl = entry.getKey();

            ((Future<?>) entry.getValue()).cancel(true);

            ContentResolver contentResolver = context.getContentResolver();
            int count = 0;
            Cursor cursor = contentResolver.query(Download.CONTENT_URI, Download.PROJECTION, "dl_url=?", new String[]{downloadingUrl}, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }

            if (count > 0) {
                ContentValues values = new ContentValues();
                values.put("dl_status", 2);
                contentResolver.update(Download.CONTENT_URI, values, "dl_url=?", new String[]{downloadingUrl});
                DownloadDao.getInstance(context).refreshTask(context, downloadingUrl);
                Bundle data = new Bundle();
                data.putString("key_url", downloadingUrl);
                data.putInt("key_message_type", 158);
                sendMessage(data);
            }
        }
        taskFutures.clear();
        downloadingUrls.clear();

        if (executor != null) {
            // Two-stage shutdown: it waits up to 250 ms for jobs to finish, then interrupts them
            // and waits another 250 ms, so release blocks for about half a second at most before
            // logging.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(250L, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(250L, TimeUnit.MILLISECONDS)) {
                        Log.i("rk", "download pool did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                // If the calling thread is interrupted while waiting, the pool is forced down and
                // the thread's interrupt flag is set again so callers can still see it.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // The unbind comes after the status messages above, because sendMessage sends nothing once
        // bound is false.
        unbindService();
        instance = null;
    }

    /**
     * True while any URL has passed AddressTask registration and has not yet been released by a
     * cancel, delete, failed submit or removeDownloadingUrl.
     */
    public final boolean hasActiveDownloads() {
        return downloadingUrls.size() > 0;
    }

    public final void removeFuture(String url) {
        if (taskFutures.containsKey(url)) {
            taskFutures.remove(url);
        }
    }

    /**
     * The message's what is taken from key_message_type, or -1 if absent, and the whole bundle
     * goes along as data. Messages are dropped silently when the service is not bound, not yet
     * connected, or when the send throws.
     */
    public final void sendMessage(Bundle data) {
        if (bound && serviceMessenger != null) {
            try {
                Message message = Message.obtain(null,
                        data.getInt("key_message_type", -1));
                message.setData(data);
                serviceMessenger.send(message);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Returns false only when a non-empty list already exists for the URL; an existing empty list
     * is reused instead of being replaced.
     */
    private final boolean registerAddressTask(String url, AddressTask task) {
        if (addressTasks.containsKey(url)) {
            ArrayList<AddressTask> existTaskList = addressTasks.get(url);
            if (existTaskList.size() != 0) {
                return false;
            }
            existTaskList.add(task);
        } else {
            ArrayList<AddressTask> taskList = new ArrayList<AddressTask>();
            taskList.add(task);
            addressTasks.put(url, taskList);
        }
        return true;
    }

    /**
     * Same rule for DownloadMonitor jobs: false while the URL already has a job listed.
     */
    public final boolean registerDownloadJob(String url, DownloadMonitor task) {
        if (downloadJobs.containsKey(url)) {
            ArrayList<DownloadMonitor> existTaskList = downloadJobs.get(url);
            if (existTaskList.size() != 0) {
                return false;
            }
            existTaskList.add(task);
        } else {
            ArrayList<DownloadMonitor> taskList = new ArrayList<DownloadMonitor>();
            taskList.add(task);
            downloadJobs.put(url, taskList);
        }
        return true;
    }

    /**
     * Removes every job for the URL whose getId equals id; the emptied list stays in the map for
     * registerDownloadJob to reuse.
     */
    public final void unregisterDownloadJob(String url, long id) {
        if (downloadJobs.containsKey(url)) {
            ArrayList<DownloadMonitor> existTaskList = downloadJobs.get(url);
            Iterator<DownloadMonitor> iterator = existTaskList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == id) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Releases the URL so startDownload accepts it again; an unknown URL is ignored.
     */
    public final void removeDownloadingUrl(String url) {
        if (downloadingUrls.containsKey(url)) {
            downloadingUrls.remove(url);
        }
    }

    /**
     * Static, so the handler holds no reference to the manager; every message falls to the default
     * branch and then to Handler's own handling.
     */
    private static final class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                default:
                    break;
            }
            super.handleMessage(message);
        }
    }

}
