/*
 * Downloads one URL into a file in the directory chosen by file type, resuming at startOffset: the
 * constructor opens a DownloadFile already positioned there, and run sends an HTTP range request
 * and copies the body in 8 KB chunks. Other threads read completed, downloadedBytes and
 * getErrorCode once run ends; cancel only sets a flag that the copy loop checks after each read.
 */
package com.melvera.redkangaroo.family.download;

import android.content.Context;
import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.UserAgentUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask extends Thread {
  private final String url;
  private final String fileName;
  private final long totalSize;
  private final long startOffset;
  private final File file;
  private final DownloadFile writer;
  long downloadedBytes;
  boolean completed = false;
  private volatile boolean stopped = false;
  private int errorCode = -1;

  public DownloadTask(final Context context, final int fileType, String url, final String fileName, final long totalSize, final long startOffset) throws IOException {

      // A URL that does not start with "http" is treated as a path and gets a fixed host prefix,
      // so "/a.mp4" becomes that host followed by "/a.mp4".
      if (!url.startsWith("http")) {
          url = "http://cdn.example" + url;
      }

      this.url = url;
      this.fileName = fileName;
      this.totalSize = totalSize;
      this.startOffset = startOffset;

      // Counting starts at the offset, so downloadedBytes reflects the bytes on disk, not just
      // those fetched in this run.
      downloadedBytes = startOffset;
      file = new File(AppUtils.getDirectory(context, fileType), fileName);
      writer = new DownloadFile(file, startOffset);

      Log.e("rk", "DownloadTask file: " + file.getAbsolutePath());

  }

  @Override
  public void run() {
      super.run();
      // When the offset already reaches totalSize nothing is fetched and the task counts as
      // completed, for example with totalSize 1000 and offset 1000.
      if (totalSize > startOffset) {
          HttpURLConnection connection = null;
          BufferedInputStream in = null;
          try {
              URL u = new URL(url);
              connection = (HttpURLConnection) u.openConnection();
              // An open-ended range such as "bytes=500-" asks for everything from byte 500 on; the
              // same range is also appended to the User-Agent header.
              String range = "bytes=" + startOffset + "-";
              connection.setRequestProperty("RANGE", range);
              connection.setRequestProperty("User-Agent", UserAgentUtils.getUserAgent() + " Range:" + range);
              
              connection.connect();

              in = new BufferedInputStream(connection.getInputStream());
              // A server that ignores the range sends the whole file, so the part already on disk
              // is skipped.
              if (startOffset > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                  // skip can return fewer bytes than requested, so it loops until the whole offset
                  // is consumed; a return of 0 or less ends the loop with an IOException.
                  for (long skipped = 0; skipped < startOffset; ) {
                      long n = in.skip(startOffset - skipped);
                      if (n <= 0) {
                          throw new IOException("body ends before offset " + startOffset);
                      }
                      skipped += n;
                  }
              }
              byte[] buffer = new byte[8192];
              int len;
                // The flag is checked after each read, so a cancel discards the chunk just read
                // instead of writing it; a read returning -1 at end of stream ends the loop.
                while ((len = in.read(buffer, 0, buffer.length)) > 0 && !stopped) {
                    int writeListenerStatus = writer.write(buffer, 0, len);
                    if (writeListenerStatus == -1) {
                        stopped = true;
                        errorCode = 0;
                        break;
                    }

                    downloadedBytes += writeListenerStatus;
                }

                // Reaching here without being stopped means the stream ended; completed is set
                // without comparing downloadedBytes to totalSize.
                if (!stopped) {
                    completed = true;
                }
          } catch (IOException e) {
              // errorCode 1 is set for a failure in the request or stream, 0 for a failed disk
              // write, and stays -1 when no error occurred.
              stopped = true;
              errorCode = 1;
              Log.e("rk", "DownloadTask Exception: [" + fileName + "] " + e.getMessage());
          } finally {
              if (connection != null) {
                  connection.disconnect();
              }
              if (in != null) {
                  try {
                      in.close();
                  } catch (IOException e) {
                  }
              }
              // The writer is closed in finally, so the file handle is released on success,
              // failure or cancel.
              writer.close();
          }
      } else {
          completed = true;
      }
      if (completed) {
          // The file is made readable by all users (ownerOnly false) only after a completed
          // download.
          file.setReadable(true, false);
      }
  }

  /**
   * Stops the current Thread.
   */
  public final void cancel() {
    stopped = true;
  }

  public final boolean isStopped() {
    return stopped;
  }

  /**
   * @return the error code for the last occurred error.
   */
  public final int getErrorCode() {
    return errorCode;
  }

}
