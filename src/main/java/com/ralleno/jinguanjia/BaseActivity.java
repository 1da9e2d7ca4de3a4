package com.ralleno.jinguanjia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base of every screen: the application, the screen's handler and its log tag.
 */
public class BaseActivity extends Activity {

	protected JinguanjiaApplication mApplication;

	protected Handler mHandler;

	protected String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (JinguanjiaApplication) getApplication();
	}
}
