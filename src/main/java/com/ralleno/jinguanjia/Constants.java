package com.ralleno.jinguanjia;

import android.os.Environment;

/**
 * Values shared across the app.
 */
public class Constants {

	/** The screen's size in pixels and its density; SplashActivity sets them. */
	public static class Screen {
		public static int width;
		public static int height;
		public static float density;
	}

	/** Folders under external storage, made when first written to. */
	public static class Path {
		private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Ralleno/jinguanjia/Images/";
		public static final String ImageDownloadDir = ROOT + "Download/";
		public static final String ImageCompressDir = ROOT + "Compress/";
	}
}
