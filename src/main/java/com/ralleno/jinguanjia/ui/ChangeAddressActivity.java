/*
 * Lets the user edit their address and submit it. The current address arrives in the intent extra
 * userAddress and fills the field. On submit the trimmed text must be non-empty; a worker thread
 * then posts it and maps the JSON reply to message 20481 or 20482. On 20481 the main-thread
 * handler saves the new address to shared preferences, returns RESULT_OK and closes; on 20482 it
 * toasts the reason. addressStr and reason are written by one thread and read by the other, each
 * before the message is sent.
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
 * 类名称：ChangeAddressActivity
 * 
 * 类描述：修改地址
 * 
 */
public class ChangeAddressActivity extends BaseActivity {
	private EditText addressET;
	private Button submitBtn;
	private String addressStr;
	private String reason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_address);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 20481:
					// Runs only after the server answered code 200, so a rejected address is not
					// stored here.
					mApplication.mSharedPreferences.edit()
							.putString("userAddress", addressStr).apply();
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(ChangeAddressActivity.this, "地址修改成功！");
					// Lets the starting activity see from its result that the address was changed.
					setResult(RESULT_OK);
					finish();
					break;
				case 20482:
					CommonUtils.hideLoadingDialog();
					CommonUtils
							.showToast(ChangeAddressActivity.this, reason);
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
		addressET = (EditText) findViewById(R.id.change_address_et);
		submitBtn = (Button) findViewById(R.id.common_submit_btn);
		addressStr = getIntent().getStringExtra("userAddress");
		addressET.setText(addressStr);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Overwrites the value from the intent; e.g. "  Room 5 " becomes "Room 5", which
				// the request later encodes as address=Room+5.
				addressStr = addressET.getText().toString().trim();
				if (StringUtils.isEmpty(addressStr)) {
					CommonUtils.showToast(ChangeAddressActivity.this, "地址不能为空");
				} else {
					CommonUtils.showLoadingDialog(ChangeAddressActivity.this);
					new Thread(new Runnable() {
						@Override
						public void run() {
							changAddress();
						}
					}).start();
				}

			}
		});
	}

	private void changAddress() {
		try {
			String result = HttpUtils.getHttpString("http://203.0.113.10:8081/webadmin/app/employee/changeAddress",
					"address=" + URLEncoder.encode(addressStr, "UTF-8"), true);
			LogUtil.i(TAG, "changAddress-->" + result);
			JSONObject object = new JSONObject(result);
			reason = object.getString("reason");
			if (Integer.parseInt(object.getString("code")) == 200) {
				mHandler.sendEmptyMessage(20481);
			} else {
				mHandler.sendEmptyMessage(20482);
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			reason = "提交失败";
			mHandler.sendEmptyMessage(20482);
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
