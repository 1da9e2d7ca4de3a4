/*
 * Fetches an about-us text from the server and shows it. onCreate shows a loading dialog and
 * starts a worker thread. loadAboutData does the blocking GET and parses the JSON reply. It stores
 * the text or the failure reason in fields, then posts message 20481 or 20482 to mHandler.
 * mHandler runs on the main thread and hides the dialog before showing the text or a toast.
 */
package com.ralleno.jinguanjia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类名称：AboutUsActivity
 * 
 * 类描述： 关于我们
 * 
 */
public class AboutUsActivity extends BaseActivity {
	String aboutUsStr;
	String reason;
	TextView aboutUsTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		// Created on the main thread, so handleMessage runs there and may touch views; the worker
		// thread only writes fields and sends messages.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 20481:
					CommonUtils.hideLoadingDialog();
					aboutUsTV.setText(aboutUsStr);
					break;
				case 20482:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(AboutUsActivity.this, reason);
					break;
				}
			}
		};
		ImageView backIV = (ImageView) findViewById(R.id.common_back_image);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		aboutUsTV = (TextView) findViewById(R.id.aboutus_text);
		CommonUtils.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadAboutData();
			}
		}).start();
	}

	private void loadAboutData() {
		try {
			String result = HttpUtils.getHttpStringGet("http://203.0.113.10:8081/webadmin/app/aboutUs");
			LogUtil.i(TAG, "loadAboutData-->" + result);
			JSONObject object = new JSONObject(result);
			// Read before the code check, so a reply without a reason field goes to the catch even
			// when code is 200.
			reason = object.getString("reason");
			if (Integer.parseInt(object.getString("code")) == 200) {
				aboutUsStr = object.getString("aboutUs");
				mHandler.sendEmptyMessage(20481);
			} else {
				mHandler.sendEmptyMessage(20482);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			reason = "数据加载失败";
			mHandler.sendEmptyMessage(20482);
		}
	}

	public void onResume() {
		super.onResume();
		// Paired with the calls in onPause so Umeng records this page's visible period.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
