/*
 * Wraps a RandomAccessFile opened read-write and positioned at a caller-given offset, so
 * downloaded chunks are written from that point onward; write and close are synchronized on the
 * instance, and a failed write is reported by returning -1 instead of throwing.
 */
package com.melvera.redkangaroo.family.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * Makes it possible to write bytes to an output file.
 */
public final class DownloadFile implements Serializable {
    private static final long serialVersionUID = 3109313622520121108L;
    private final RandomAccessFile file;

    /**
     * Mode "rw" creates the file if it is missing; seeking to the offset first lets a resumed
     * download keep the bytes already on disk and continue after them.
     */
    public DownloadFile(File file, final long offset) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        this.file.seek(offset);
    }

    /**
     * On success the length passed in is returned unchanged, so callers can add it straight to a
     * byte count; -1 means the IOException was caught and only logged.
     */
    public synchronized int write(byte[] buffer, int offset, int length) {
        try {
            file.write(buffer, offset, length);
        } catch (IOException e) {
            Log.e("rk", "can not write file: " + e.getMessage());
            length = -1;
        }
        return length;
    }

    public final synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }

        }
    }

}
