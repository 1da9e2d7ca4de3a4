package com.ralleno.jinguanjia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app: holds its SharedPreferences and sets up ImageLoader once.
 */
public class JinguanjiaApplication extends Application {

	private static JinguanjiaApplication instance;

	public SharedPreferences mSharedPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mSharedPreferences = getSharedPreferences("jinguanjia", Context.MODE_PRIVATE);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	public static JinguanjiaApplication getInstance() {
		return instance;
	}
}
