package com.ralleno.jinguanjia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralleno.jinguanjia.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks images before they are uploaded.
 */
public class ImageCompressUtil {

	/**
	 * Writes the image at path, compressed to at most about kb kilobytes, under the same name into
	 * Constants.Path.ImageCompressDir.
	 */
	public static void compressImageFromFile(String path, int kb) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int quality = 100;
		do {
			bytes.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
			quality -= 10;
		} while (bytes.size() > kb * 1024 && quality > 0);
		File dir = new File(Constants.Path.ImageCompressDir);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, new File(path).getName()))) {
			bytes.writeTo(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
