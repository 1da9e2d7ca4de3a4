/*
 * Lets the user edit their phone number and submit it. The current number comes from the intent
 * extra userPhone. On submit the trimmed input must be non-empty; a worker thread then posts it
 * and turns the JSON reply into message 20481 or 20482. On 20481 the main-thread handler saves the
 * number to shared preferences and finishes with RESULT_OK; on 20482 it toasts the reason.
 */
package com.ralleno.jinguanjia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * 类名称：ChangePhoneActivity
 * 
 * 类描述：修改电话
 * 
 */
public class ChangePhoneActivity extends BaseActivity {
	private EditText phoneET;
	private Button submitBtn;
	private String phoneStr;
	private String reason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone);
		// Bound to the main thread's looper, so view and dialog calls in handleMessage are made
		// there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 20481:
					// Reached only when the reply code is 200, so the stored userPhone changes
					// only after the server accepts it.
					mApplication.mSharedPreferences.edit()
							.putString("userPhone", phoneStr).apply();
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(ChangePhoneActivity.this, "电话修改成功！");
					setResult(RESULT_OK);
					finish();
					break;
				case 20482:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(ChangePhoneActivity.this, reason);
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
		phoneET = (EditText) findViewById(R.id.change_phone_et);
		submitBtn = (Button) findViewById(R.id.common_submit_btn);
		phoneStr = getIntent().getStringExtra("userPhone");
		phoneET.setText(phoneStr);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Replaces the intent value; e.g. " 123 456 " becomes "123 456" and is sent as
				// phone=123+456.
				phoneStr = phoneET.getText().toString().trim();
				if (StringUtils.isEmpty(phoneStr)) {
					CommonUtils.showToast(ChangePhoneActivity.this, "电话不能为空");
				} else {
					CommonUtils.showLoadingDialog(ChangePhoneActivity.this);
					new Thread(new Runnable() {
						@Override
						public void run() {
							changPhone();
						}
					}).start();
				}

			}
		});
	}

	private void changPhone() {
		try {
			String result = HttpUtils.getHttpString("http://203.0.113.10:8081/webadmin/app/employee/changePhone",
					"phone=" + URLEncoder.encode(phoneStr, "UTF-8"), true);
			LogUtil.i(TAG, "changPhone-->" + result);
			JSONObject object = new JSONObject(result);
			// Set before the code check so the 20482 branch can toast the server's own message.
			reason = object.getString("reason");
			if (Integer.parseInt(object.getString("code")) == 200) {
				mHandler.sendEmptyMessage(20481);
			} else {
				mHandler.sendEmptyMessage(20482);
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			// Fixed text used when the reply is not valid JSON or lacks reason or code.
			reason = "提交失败";
			mHandler.sendEmptyMessage(20482);
		}
	}

	public void onResume() {
		super.onResume();
		// Paired with onPause's calls for Umeng page tracking.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
