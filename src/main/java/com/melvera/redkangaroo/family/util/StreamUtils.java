/*
 * Blocking stream helpers for copying, skipping, filling buffers, reading a whole stream into an
 * array and closing without exceptions. None of them closes the streams passed in. skip relies on
 * readFully and one static scratch array shared by every call.
 */
package com.melvera.redkangaroo.family.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

	/**
	 * Buffer size for the two-argument copy, and so for toByteArray.
	 */
	private static final int BUFFER_SIZE = 8024;
	private static final int CHUNK_SIZE = 4096;

	private static final byte scratchBuffer[] = new byte[CHUNK_SIZE];

	private StreamUtils() {
	}

	public static long copy(final InputStream input, final OutputStream output)
			throws IOException {
		return copy(input, output, BUFFER_SIZE);
	}

	public static long copy(final InputStream input,
			final OutputStream output, final int bufferSize) throws IOException {
		final byte[] buffer = new byte[bufferSize];
		int t;
		long sum = 0;
		// Reads to end of stream and returns the total bytes written.
		while (-1 != (t = input.read(buffer))) {
			output.write(buffer, 0, t);
			sum += t;
		}
		return sum;
	}

	public static long skip(InputStream input, long toSkip) throws IOException {
		long remain = toSkip;
		// skip() may return 0 before the end, so the second loop reads and discards bytes instead;
		// skipping 10000 with no skip support reads 4096, 4096, then 1808.
		while (remain > 0) {
			long skipped = input.skip(remain);
			if (skipped == 0) {
				break;
			}
			remain -= skipped;
		}
		while (remain > 0) {
			int skipped = readFully(input, scratchBuffer, 0,
					(int) Math.min(remain, CHUNK_SIZE));
			if (skipped < 1) {
				break;
			}
			remain -= skipped;
		}
		// The count falls short of toSkip only when the stream ends first.
		return toSkip - remain;
	}

	public static int read(InputStream input, byte[] buffer) throws IOException {
		return readFully(input, buffer, 0, buffer.length);
	}

	public static int readFully(InputStream input, byte[] buffer, int offset,
			int length) throws IOException {
		if (length < 0 || offset < 0 || length + offset > buffer.length) {
			throw new IndexOutOfBoundsException();
		}

		int count, read;
		// One read may return fewer bytes than asked, so this loops; a short count means end of
		// stream, and 0 means it was already there.
		for (count = 0; count != length; count += read) {
			read = input.read(buffer, offset + count, length - count);
			if (read == -1) {
				break;
			}
		}

		return count;
	}

	public static byte[] toByteArray(final InputStream input) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}

	public static void closeQuietly(final Closeable closeable) {
		try {
			// A null argument is ignored, and an IOException from close is swallowed.
			if (closeable != null) {
				closeable.close();
			}
		} catch (final IOException ioe) {
		}
	}

}
