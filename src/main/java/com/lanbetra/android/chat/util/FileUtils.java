/*
 * Handles image files in a folder under external storage. It checks that storage is mounted,
 * builds and creates the folder path, and derives a file's suffix. It writes a Bitmap as PNG or
 * JPEG, chosen by that suffix, and reads an image back as a Drawable. Failures give null instead
 * of an exception.
 */
package com.lanbetra.android.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * SD 卡上图片文件的存取
 */
public class FileUtils {
	
	private static final String TAG = "FileUtils";
	
	/**
	 * 图片存放目录，位于 SD 卡根目录下
	 */
	private static final String IMAGE_FOLDER = "sule" + File.separator + "images";
	
	private static final String DEFAULT_IMAGE_SUFFIX = ".jpg";

	/**
	 * SD 卡是否已挂载并可写
	 */
	public static boolean isSDCardAvailible() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * 图片存放目录的绝对路径，末尾不带分隔符；目录不存在时创建它
	 */
	public static String getImageStorePath() {
		File folder = new File(Environment.getExternalStorageDirectory(), IMAGE_FOLDER);
		// A failed mkdirs is only logged; the path is returned anyway, so a later write there can
		// fail.
		if (!folder.exists() && !folder.mkdirs()) {
			SuleLog.i(TAG, "cannot create " + folder.getAbsolutePath());
		}
		return folder.getAbsolutePath();
	}
	
	/**
	 * 文件名的后缀，带点并转为小写，例如 ".png"；没有后缀时为 ".jpg"
	 */
	public static String getImageSuffix(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A trailing dot counts as no suffix: "photo." gives ".jpg", while "A.PNG" gives ".png".
		if (dot < 0 || dot == name.length() - 1) {
			return DEFAULT_IMAGE_SUFFIX;
		}
		return name.substring(dot).toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * 把图片写入文件：后缀为 .png 时存为 PNG，否则存为 JPEG。
	 * Returns the written file, or null when it cannot be written.
	 */
	public static File storeDrawableToFile(Bitmap bitmap, String path) {
		File file = new File(path);
		Bitmap.CompressFormat format = ".png".equals(getImageSuffix(file))
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		boolean written = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// compress returns false when it cannot encode; the quality of 90 is ignored for PNG.
			written = bitmap.compress(format, 90, out);
		} catch (IOException e) {
			SuleLog.e(TAG, e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					SuleLog.e(TAG, e.getMessage());
					// A failed close may leave the data incomplete, so the file counts as not
					// written.
					written = false;
				}
			}
		}
		if (!written) {
			// Removes an empty or partial file so that no broken image stays at path.
			file.delete();
			return null;
		}
		return file;
	}
	
	/**
	 * 从 SD 卡读取图片；文件不存在或无法解码时返回 null
	 */
	public static Drawable getImageFromSDCard(String path, Context context) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
