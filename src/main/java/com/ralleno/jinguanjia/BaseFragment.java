package com.ralleno.jinguanjia;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;

/**
 * Base of every tab: the application, its activity as context, the tab's handler and log tag.
 */
public class BaseFragment extends Fragment {

	protected JinguanjiaApplication mApplication;

	protected Context mContext;

	protected Handler mHandler;

	protected String TAG = getClass().getSimpleName();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		mApplication = (JinguanjiaApplication) context.getApplicationContext();
	}
}
