/*
 * Image helpers: building resize and quality URLs with an '@' parameter block, decoding files at a
 * reduced sample size, listing gallery image paths, and producing an upright JPEG near 300 KB.
 * compressFileToLimit chains the private pieces in order: bounds-only decode,
 * calculateInSampleSize, full decode, readExifRotation with rotateBitmap, then compressToLimit,
 * which leaves the encoded bytes in the caller's stream. newCameraImageFile names a new photo file
 * under DCIM/Camera.
 */
package com.melvera.redkangaroo.family.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageUtils {

	/**
	 * The greedy leading .* makes the last "/NxM" in the URL win, so ".../img/640x480/a.jpg"
	 * yields 640 and 480.
	 */
	private static final Pattern SIZE_PATTERN = Pattern
			.compile(".*/(\\d+)[xX](\\d+).*");

	/**
	 * Returns 1 when the source already fits, else the larger axis ratio; 4000x3000 into 1000x1000
	 * gives max(4.0, 3.0) = 4.0.
	 */
	public static double scaleRatio(int srcW, int srcH, int targetW, int targetH) {
		double ratio = 1.0f;
		if (srcW > targetW || srcH > targetH) {
			double wR = (double) srcW / (double) targetW;
			double hR = (double) srcH / (double) targetH;
			ratio = Math.max(wR, hR);
		}
		return ratio;
	}

	public static int[] parseSizeFromUrl(String url) {
		Matcher m = SIZE_PATTERN.matcher(url);
		int[] result = null;
		// No match returns null; a digit run beyond int range makes parseInt throw
		// NumberFormatException.
		if (m.matches()) {
			result = new int[2];
			result[0] = Integer.parseInt(m.group(1));
			result[1] = Integer.parseInt(m.group(2));
		}
		return result;
	}

	/**
	 * 替换@后面的参数。
	 */
	public static String buildResizeUrl(String prefix, int w, int h, int q) {
		StringBuilder sb = new StringBuilder();
		// Both are first positions in the whole string, and a value of 0 or -1 counts as absent
		// because of the > 0 tests below.
		int i = prefix.indexOf('?');
		int j = prefix.indexOf('.');

		// 添加前缀
		if (i > 0) {
			sb.append(prefix.substring(0, i));
		} else {
			sb.append(prefix);
		}

		sb.append('@').append(w).append("w_").append(h)
				.append("h_1e_1c_0i_0o_").append(q).append("q_0r");

		// Add suffix
		if (j > 0) {
			if (i > 0) { // 'abc.gif?c'
				sb.append(prefix.substring(j, i));
			} else {
				sb.append(prefix.substring(j));
			}
		}

		return sb.toString();
	}
	

	
	/**
	 * Same layout as buildResizeUrl, with 0e_0c in place of 1e_1c.
	 */
	public static String buildResizeUrlPlain(String prefix, int w, int h, int q) {
		StringBuilder sb = new StringBuilder();
		int i = prefix.indexOf('?');
		int j = prefix.indexOf('.');

		// 添加前缀
		if (i > 0) {
			sb.append(prefix.substring(0, i));
		} else {
			sb.append(prefix);
		}

		sb.append('@').append(w).append("w_").append(h)
				.append("h_0e_0c_0i_0o_").append(q).append("q_0r");

		// Add suffix
		if (j > 0) {
			if (i > 0) { // 'abc.gif?c'
				sb.append(prefix.substring(j, i));
			} else {
				sb.append(prefix.substring(j));
			}
		}

		return sb.toString();
	}

	public static String buildQualityUrl(String prefix, int q) {
		StringBuilder sb = new StringBuilder();
		int i = prefix.indexOf('?');
		int j = prefix.indexOf('.');

		// 添加前缀
		if (i > 0) {
			sb.append(prefix.substring(0, i));
		} else {
			sb.append(prefix);
		}

		sb.append('@').append(q).append("q_0r");

		// Add suffix
		if (j > 0) {
			if (i > 0) { // 'abc.gif?c'
				sb.append(prefix.substring(j, i));
			} else {
				sb.append(prefix.substring(j));
			}
		}
		return sb.toString();
	}

	public static Bitmap decodeSampledBitmap(String path, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		double ratio = ImageUtils.scaleRatio(options.outWidth, options.outHeight,
				reqWidth, reqHeight);
		if (ratio > 1.0f) {
			// The ratio is rounded, so 4000x3000 into 1000x1000 asks the decoder for a sample size
			// of 4.
			options.inSampleSize = (int) Math.round(ratio);
			options.outWidth = (int) Math.round(options.outWidth / ratio);
			options.outHeight = (int) Math.round(options.outHeight / ratio);
		} else {
			options.inSampleSize = 1;
		}

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Same steps as decodeSampledBitmap.
	 */
	public static Bitmap decodeScaledBitmap(String path, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		double ratio = ImageUtils.scaleRatio(options.outWidth, options.outHeight,
				reqWidth, reqHeight);
		if (ratio > 1.0f) {
			options.inSampleSize = (int) Math.round(ratio);
			options.outWidth = (int) Math.round(options.outWidth / ratio);
			options.outHeight = (int) Math.round(options.outHeight / ratio);
		} else {
			options.inSampleSize = 1;
		}

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static ArrayList<String> queryImagePaths(Context context) {
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				null);
		// Pre-sized to the row count; with no selection, every image the provider lists comes back
		// as its DATA path.
		ArrayList<String> list = new ArrayList<String>(cursor.getCount());
		if (cursor.moveToFirst()) {
			int pathIndexe = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			do {
				list.add(cursor.getString(pathIndexe));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * 计算缩放比例
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Each axis ratio is rounded to an int and the larger wins; 2400x3200 against 640x800
		// gives round(3.75) = 4 and 4, so 4.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math
					.round((float) width / (float) reqWidth);

			// Choose the larger ratio as inSampleSize value.
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}

		return inSampleSize;
	}

	private static int readExifRotation(String path) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees; other tag values, including the
			// mirrored ones, and a read failure leave 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			Log.d("rk", "Error while readPictureDegree, ", e);
		}
		return rotate;
	}

	/**
	 * 旋转图片
	 * 
	 * @param bm
	 *            原始的图片
	 * @param degree
	 *            旋转角度，可正可负
	 * @return 旋转后的图片
	 */
	private static Bitmap rotateBitmap(Bitmap bm, int degree) {
		Bitmap returnBm = null;

		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// A null bitmap yields null; otherwise a filtered copy is drawn through the rotation
		// matrix.
		if (bm == null) {
			return returnBm;
		}
		int w = bm.getWidth();
		int h = bm.getHeight();
		returnBm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		return returnBm;
	}

	/**
	 * Writes src as JPEG into bos and returns a bitmap matching those bytes; bos should be empty
	 * on entry, because this first write is not preceded by a reset.
	 */
	public static Bitmap compressToLimit(Bitmap src, ByteArrayOutputStream bos) {
		final int LIMIT = 300 * 1024;
		src.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		// The test uses in-memory pixel bytes, not the encoded length: 640x800 at 4 bytes per
		// pixel is 2560 x 800 = 2,048,000 bytes, above the 307,200 limit.
		int size = src.getRowBytes() * src.getHeight();
		if (size > LIMIT) {
			int quality = 90;
			// Re-encodes at quality 90, 80 and so on until the output fits, then decodes the final
			// bytes so the returned bitmap matches bos; below the pixel limit, bos keeps the
			// quality-100 output and src is returned as is.
			while (bos.toByteArray().length > LIMIT) {
				bos.reset();
				src.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				quality -= 10;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(
					bos.toByteArray());
			src = BitmapFactory.decodeStream(bis, null, null);
		}
		return src;
	}

	public static Bitmap compressFileToLimit(String path,
			ByteArrayOutputStream bos) {
		// Passed to calculateInSampleSize as width 640 and height 800.
		final int WIDTH = 640;
		final int HEIGHT = 800;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 取原始图片大小
		BitmapFactory.decodeFile(path, options);

		// 计算合适的图片缩放比
		options.inSampleSize = calculateInSampleSize(options, WIDTH, HEIGHT);

		// 实际解析图片
		options.inJustDecodeBounds = false;
		
		Bitmap src = BitmapFactory.decodeFile(path, options);
		if(src == null) {
			return null;
		}

		// Rotating before compressing makes the encoded bytes upright.
		src = rotateBitmap(src, readExifRotation(path));

		src = compressToLimit(src, bos);

		return src;
	}

	public static File newCameraImageFile() {
		// Two calls within the same second produce the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH_mmss");
		String timeStamp = sdf.format(new Date());
		File sdcard = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File file = new File(sdcard, "Camera");
		if (!file.exists()) {
			file.mkdir();
		}
		File jpgFile = new File(file, "IMG_" + timeStamp + ".jpg");
		// A file already at this path is deleted, so the caller starts from a missing file;
		// nothing is created here.
		if(jpgFile.exists()) {
			jpgFile.delete();
		}
		return jpgFile;
	}

}
