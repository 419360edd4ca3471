/*
 * Computes a file's MD5 as a lowercase hex string, or an empty string when the algorithm is
 * unavailable or reading fails. One MessageDigest, created once in the static block, is shared by
 * every call, and digest() resets it after each finished file.
 */
package com.melvera.redkangaroo.family.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5 {

	private static MessageDigest digest = null;

	private static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
	static {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
	}

	public static final String fileMd5(File file) {
		String value = "";
		if (digest == null) {
			return value;
		}
		byte[] buffer = new byte[8192];
		int len;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Reads in 8 KB chunks so the whole file is not held in memory.
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			byte[] bytes = digest.digest();
			// Signum 1 keeps the value positive, but toString drops leading zeros, which are
			// restored below.
			value = new BigInteger(1, bytes).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("rk", "can not cal md5: " + e.getMessage());
			value = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		String prefix = "";
		if (value != null) {
			int size = value.length();
			if (size != 33) {
				// A 16-byte digest gives at most 32 hex digits, so the loop adds 32 - size zeros;
				// 30 digits get 2.
				for (int i = 1; i < 33 - size; i++) {
					prefix += "0";
				}
				value = prefix + value;
			}
			value = value.toLowerCase();
		} else {
			value = "";
		}
		return value;
	}

	private static final String bytesToHex(byte bytes[]) {
		StringBuffer sb = new StringBuffer();
		// Each byte becomes its high nibble then its low nibble as table digits, lowercased
		// afterwards, so 0x3C gives "3c".
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[bytes[i] & 0xf]);
		}
		String result = sb.toString().toLowerCase();
		return result;
	}
}
