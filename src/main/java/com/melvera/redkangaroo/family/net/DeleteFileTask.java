/*
 * Deletes a file or directory tree through AppUtils.deleteDir on its own thread once start() is
 * called, logging the absolute path first.
 */
package com.melvera.redkangaroo.family.net;

import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;

public class DeleteFileTask extends Thread {
	private final File file;
	public DeleteFileTask(File file) {
		this.file = file;
	}
	@Override
	public void run() {
		super.run();
		Log.e("rk", "deleting file: " +file.getAbsolutePath());
		AppUtils.deleteDir(file);
	}
	
}
