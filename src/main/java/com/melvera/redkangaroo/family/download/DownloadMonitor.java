/*
 * Runs one download for one URL on its own thread. After registering with the DownloadManager, it
 * reads the matching row from the download content provider, starts a DownloadTask, and polls its
 * byte count to write progress into the row and send progress messages through the manager. When
 * the worker ends, a completed file is checked against the MD5 in task.teacherId, then installed
 * or unpacked according to downloadMode; a failed check deletes the row and the file. cancel() may
 * be called from another thread, and run() notices the volatile flag at its next check. Once the
 * cursor has been read, every return path unregisters the job and removes the URL from the
 * manager.
 */
package com.melvera.redkangaroo.family.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.melvera.redkangaroo.family.RuntimeSettings;
import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.CoursewareDetail;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.FileMd5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 下载状态监视器
 *
 */
public class DownloadMonitor extends Thread {

	/** 返回消息标识 **/
	private final DownloadManager callback;

	/** 更新状态数据库用的帮助类 */
	private final DownloadDao dbHelper;

	private final Context context;

	public final String url;
	// 任务标识

	private final int downloadMode;
	
	/**
	 * Set inside run(), and read by cancel(), which can run on another thread.
	 */
	private DownloadTask worker;

	/** 取消标识 */
	private volatile boolean cancelled = false;

	/**
	 * One Bundle is reused for every message. Keys build up over time, so key_percentage or
	 * key_exception from an earlier send stay in later ones.
	 */
	private final Bundle extras;

	/**
	 * Monitor construction parameter
	 * 
	 * @param context
	 * @param callback
	 *            Callback handler to notify monitor status
	 * @param url
	 *            Download url, also the key of the task
	 * @param downloadMode
	 *            How the finished file is handled (1: install, 4: unzip)
	 */
	public DownloadMonitor(final Context context, final DownloadManager callback, final String url,
			int downloadMode) {
		super();

		this.context = context;
		this.dbHelper = DownloadDao.getInstance(context);
		this.callback = callback;
		this.url = url;
		this.downloadMode = downloadMode;
		extras = new Bundle();
		extras.putString("key_url", this.url);

	}

	@Override
	public void run() {
		CoursewareDetail task = null;
		super.run();

		// 根据过滤条件，从数据库中提出需要下载的任务信息
		if (callback.registerDownloadJob(url, this)) {
			callback.removeFuture(url);
			// The thread id serves as the job id passed back to unregisterDownloadJob.
			long id = getId();
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(FamilyContract.Download.CONTENT_URI,
					FamilyContract.Download.PROJECTION, "dl_url=?",
					new String[] { url }, null);
			if (cursor != null) {
				// Only the first matching row is used; the loop always breaks after it.
				while (cursor.moveToNext()) {
					task = CoursewareDetail.fromCursor(cursor);
					extras.putString("key_task_name", task.name);
					Log.e("rk", "TaskMonitor  find task : " + task.name);
					break;
				}
				cursor.close();

				// Covers a cancel() that came before the worker existed, when only the flag could
				// be set.
				if (cancelled) {
					callback.unregisterDownloadJob(url, id);

					// 数据库  下载暂停状态
					ContentValues values = new ContentValues();
					values.put("dl_status", 2);
					cr.update(FamilyContract.Download.CONTENT_URI, values, "dl_url=?",
							new String[] { url });

					dbHelper.refreshTask(context, url);

					// 通知界面  下载暂停
					extras.putInt("key_message_type", 158);
					callback.sendMessage(extras);

					callback.removeDownloadingUrl(url);
					return;
				}

				// If no row matched, task stays null and the code goes straight to the final
				// cleanup.
				if (task != null) {
					try {
						worker = new DownloadTask(context, task.type, url, task.cover, task.createTime, task.syncTime);
					} catch (IOException e) {
						Log.e("rk", "[ERROR] can not create download task: " + e.getMessage());
						callback.unregisterDownloadJob(url, id);
						callback.removeDownloadingUrl(url);
						return;
					}

					if (worker == null) {
						callback.unregisterDownloadJob(url, id);
						callback.removeDownloadingUrl(url);
						return;
					}

					worker.start();

					// 定时取得，下载进度并更新到数据库
					int percentage;
					// Progress is written before the exit check, so the final offset is stored
					// even on the pass that sees the worker finished.
					while (!cancelled) {
						// Divides by task.createTime, so that value must be non-zero or the long
						// division throws ArithmeticException. For example, 2500 bytes with
						// createTime 10000 gives 25.
						percentage = (int) (worker.downloadedBytes * 100L / task.createTime);
						ContentValues values = new ContentValues();
						values.put("dl_offset", worker.downloadedBytes);
						values.put("dl_status", 1);
						values.put("dl_percentage", percentage);
						cr.update(FamilyContract.Download.CONTENT_URI, values, "dl_url=?",
								new String[] { url });

						dbHelper.refreshTask(context, url);

						if (worker.completed || worker.isStopped()) {
							break;
						}
						// No progress message goes out once cancelled, though the row was still
						// updated above.
						if (!cancelled) {
							extras.putInt("key_message_type", 156);
							extras.putInt("key_percentage", percentage);
							callback.sendMessage(extras);
							Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_GOING : " + task.name + "  : " + percentage);
						}
						try {
							// Waits RuntimeSettings.imageQualityMax milliseconds between polls.
							Thread.sleep(RuntimeSettings.imageQualityMax);
						} catch (Exception e) {
						}
					}

					// 验证md5:下载完了，判断一下是下载成功还是失败
					if (worker.completed) {
						File parentDir = AppUtils.getDirectory(context, task.type);
						File itemFile = new File(parentDir, task.cover);
						boolean isSuccess = false;
						// 拿到文件，看存不存在
						if (itemFile.exists() && itemFile.isFile()) {
								// Makes the file readable by all users, not only its owner.
								itemFile.setReadable(true, false);
								// teacherId must be non-null; a null value makes equals() throw.
								String remoteMD5 = task.teacherId;
								// 拿到本地的md5
								String localMD5 = FileMd5.fileMd5(itemFile);
								// 判断本地md5和服务器返回的md5是否一致，一致，
								if (remoteMD5.equals(localMD5)) {
									isSuccess = true;
									Log.e("rk", "TaskMonitor  pass md5 check : " + task.name);
								}
						}
						// 如果下载文件通过md5校验  状态更新为下载完成
						if (isSuccess) {
							ContentValues values2 = new ContentValues();
							values2.put("dl_offset", worker.downloadedBytes);
							values2.put("dl_percentage", 100);
							values2.put("dl_status", 3);
							cr.update(FamilyContract.Download.CONTENT_URI, values2, "dl_url=?",
									new String[] { url });
							dbHelper.refreshTask(context, url);

							extras.putInt("key_message_type", 157);
							extras.putString("key_file_name", task.cover);
							callback.sendMessage(extras);
							Log.e("rk", "TaskMonitor  STATUS_COMPLETE: " + task.name);
							
							// 下载完毕 根据module下载方式不同分别处理
							switch (downloadMode) {
								// If installing fails, a new Bundle carrying only the task name
								// and type 164 is sent, without key_url.
								case 1:
									boolean b = AppUtils.installFile(context, itemFile);
									if (!b) {
										Bundle data = new Bundle();
										data.putString("key_task_name", task.name);
										data.putInt("key_message_type", 164);
										callback.sendMessage(data);
									}
									break;
								// Unpacks into parentDir, the same directory that holds the
								// archive.
								case 4:
									ZipFile zipFile = null;
									ZipEntry entry;
									BufferedInputStream entryInput = null;
									BufferedOutputStream entryOutput = null;
									String entryName;
									try {
										zipFile = new ZipFile(itemFile);
										Enumeration<?> zipEnum = zipFile.entries();
										while(zipEnum.hasMoreElements()) {
											entry = (ZipEntry) zipEnum.nextElement();
											// Directory entries are created only when they resolve
											// inside parentDir.
											if (entry.isDirectory()) {
												File entryDir = new File(parentDir, entry.getName());
												if (isInsideDir(parentDir, entryDir)) {
													entryDir.mkdirs();
												}
												continue;
											}
											final byte[] buf = new byte[8192];

											// Each entry gets a new input and output stream, closed
											// once the entry is written; finally closes the pair in
											// use when an exception interrupts an entry.
											entryInput = new BufferedInputStream(zipFile.getInputStream(entry));
											entryName = entry.getName();
											// Entries with an empty name, or that resolve outside
											// parentDir, are skipped, but their input stream is
											// still closed. For example, "../x" under /d resolves
											// to a sibling of /d and is dropped.
											if (entryName != null && entryName.length() > 0
													&& isInsideDir(parentDir, new File(parentDir, entryName))) {
												File outFile = new File(parentDir, entryName);
												// Creates missing parent folders for files whose
												// directory entries come later or are absent.
												outFile.getParentFile().mkdirs();
												entryOutput = new BufferedOutputStream(new FileOutputStream(outFile));
												int readLen = 0;

												// read() returns -1 at the end of the entry, which
												// ends the copy.
												while ((readLen = entryInput.read(buf)) >= 0) {
													entryOutput.write(buf, 0, readLen);
												}
												entryOutput.flush();
												entryOutput.close();
												entryOutput = null;
											}
											entryInput.close();
											entryInput = null;
										}
										// Reached only when every entry was read without an
										// exception.
										zipFile.close();
									} catch (ZipException e) {
										Log.e("rk", "[1]zip extract error: " + e.getMessage());
										isSuccess = false;
									} catch (IOException e) {
										Log.e("rk", "[2]zip extract error: " + e.getMessage());
										isSuccess = false;
									} finally {
										if (entryOutput != null) {
											try {
												entryOutput.close();
											} catch (IOException e) {}
										}
										if (entryInput != null) {
											try {
												entryInput.close();
											} catch (IOException e) {}
										}
									}
									break;
								default:

									break;
							}
						}
						// A failed MD5 check, or partly unpacked content after the completion
						// already reported, fails the download.
						if (!isSuccess) {
							// 下载失败, 删除数据，删除文件
							cr.delete(FamilyContract.Download.CONTENT_URI,
									"dl_url=?", new String[] { url });
							// Removes the row through both the content provider and the DAO, then
							// deletes the downloaded file.
							dbHelper.deleteTask(url);
							itemFile.delete();

							extras.putInt("key_message_type", 159);
							callback.sendMessage(extras);
							Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_FAILURE: " + task.name);
						}
					} else if (worker.isStopped()) {
						// Paused by user
						ContentValues values2 = new ContentValues();
						values2.put("dl_status", 2);
						cr.update(FamilyContract.Download.CONTENT_URI, values2, "dl_url=?",
								new String[] { url });
						dbHelper.refreshTask(context, url);
						extras.putInt("key_message_type", 158);
						extras.putInt("key_exception", worker.getErrorCode());
						callback.sendMessage(extras);
						Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_PAUSED  stop by user: " + task.name);
					} else {
						// due to exception, unexpected stop
						ContentValues values2 = new ContentValues();
						values2.put("dl_status", 2);
						cr.update(FamilyContract.Download.CONTENT_URI, values2, "dl_url=?",
								new String[] { url });
						dbHelper.refreshTask(context, url);
						extras.putInt("key_message_type", 158);
						extras.putInt("key_exception", worker.getErrorCode());
						callback.sendMessage(extras);
						Log.e("rk", "TaskMonitor  MSG_DOWNLOAD_PAUSED  stop by exception: "
								+ task.name);
					}
				}
				// Shared cleanup for the completed, stopped and failed outcomes, and for the case
				// with no matching row.
				callback.unregisterDownloadJob(url, id);
				callback.removeDownloadingUrl(url);
			}
		}
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first. The added separator
	 * stops /d/ab from counting as inside /d/a. A path equal to dir counts as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * If run() has not created the worker yet, only the flag is set, and run() checks it before
	 * starting the worker.
	 */
	public final void cancel() {
		cancelled = true;
		if (worker != null) {
			worker.cancel();
		}
	}
}
