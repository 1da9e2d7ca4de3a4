package com.ralleno.jinguanjia.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ralleno.jinguanjia.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files on external storage.
 */
public class FileUtils {

	public static boolean isSdCardExsit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Writes the bitmap as a PNG named name in Constants.Path.ImageDownloadDir. */
	public static void saveBitmap(String name, Bitmap bitmap) {
		File dir = new File(Constants.Path.ImageDownloadDir);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Whether the file is smaller than kb kilobytes. */
	public static boolean isFileLowThan(File file, int kb) {
		return file.length() < kb * 1024L;
	}
}
