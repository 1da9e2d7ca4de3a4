/*
 * Changes the login password after local checks. The submit click reads three fields and the
 * stored password hash. It rejects empty fields, a wrong old password and mismatched new entries,
 * in that order, and only then starts a worker thread. changePassword posts both plain passwords.
 * On code 200 it stores the hash of the new one and the returned token in shared preferences
 * before sending 20481. The main-thread handler then toasts and closes, or toasts the reason on
 * 20482.
 */
package com.ralleno.jinguanjia.ui;

import android.annotation.SuppressLint;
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
 * 类名称：ChangePasswordActivity
 * 
 * 类描述：修改登录密码
 * 
 */
public class ChangePasswordActivity extends BaseActivity {
	private ImageView common_back;
	private Button submit;
	private EditText passwordOld;
	private EditText passwordNew;
	private EditText passwordNewAgain;
	private String password = null;
	private String New;
	private String NewAgain = null;
	private String oldpassword = null;
	/**
	 * Full class name, used as the log tag and the analytics page name.
	 */
	private String TAG = ChangePasswordActivity.class.getName();
	private String reason = "";

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_change);
		common_back = (ImageView) findViewById(R.id.common_back_image);
		passwordOld = (EditText) findViewById(R.id.passwordOld);
		passwordNew = (EditText) findViewById(R.id.passwordNew);
		passwordNewAgain = (EditText) findViewById(R.id.passwordNewAgain);
		submit = (Button) findViewById(R.id.submit);

		common_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The stored value is a hash, so the old password is checked by hashing the input
				// the same way rather than comparing plain text.
				password = mApplication.mSharedPreferences.getString("password",
						"").trim();
				oldpassword = passwordOld.getText().toString().trim();
				New = passwordNew.getText().toString().trim();
				NewAgain = passwordNewAgain.getText().toString().trim();
				if (StringUtils.isEmpty(oldpassword)) {
					CommonUtils.showToast(ChangePasswordActivity.this,
							"请输入原始密码");
					return;
				}
				if (StringUtils.isEmpty(New)) {
					CommonUtils.showToast(ChangePasswordActivity.this,
							"请输入新密码");
					return;
				}
				if (StringUtils.isEmpty(NewAgain)) {
					CommonUtils.showToast(ChangePasswordActivity.this,
							"请再次输入新密码");
					return;
				}
				// Uses the stored userId (0 if absent) as the second input; changePassword stores
				// its hash with the same id so the next change passes this check.
				if (!CommonUtils.hashPassword(oldpassword, mApplication.mSharedPreferences.getInt("userId", 0)).equals(password)) {
					CommonUtils.showToast(ChangePasswordActivity.this,
							"原始密码错误");
					return;
				}
				// Compared only after the old password is confirmed, so a wrong old password is
				// reported first even if the new entries also differ.
				if (!New.equals(NewAgain)) {
					CommonUtils.showToast(ChangePasswordActivity.this,
							"新密码两次输入不同");
					return;
				} else {
					CommonUtils.showLoadingDialog(ChangePasswordActivity.this);
					new Thread(new Runnable() {
						@Override
						public void run() {
							changePassword(oldpassword, New);
						}
					}).start();
				}
			}
		});
		// Assigned after the listeners, which is enough because no click can arrive before
		// onCreate returns.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 20481:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(ChangePasswordActivity.this,
							"密码修改成功！");
					finish();
					break;

				case 20482:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(ChangePasswordActivity.this, reason);
					break;

				}
			}
		};
	}

	private void changePassword(String oldPassword, String newPassword) {
		try {
			String result = HttpUtils.getHttpString("http://203.0.113.10:8081/webadmin/app/employee/changePassword",
					"oldPassword=" + URLEncoder.encode(oldPassword, "UTF-8") + "&newPassword="
							+ URLEncoder.encode(newPassword, "UTF-8"), true);
			JSONObject object = new JSONObject(result);
			// the response carries the session token, so only the status is logged
			LogUtil.i(TAG, "changePassword-->" + object.optString("code"));
			reason = object.getString("reason");
			if (Integer.parseInt(object.getString("code")) == 200) {
				// Both writes happen on the worker thread before 20481 is sent, so the stored hash
				// and token are updated before the activity closes.
				mApplication.mSharedPreferences.edit()
						.putString("password", CommonUtils.hashPassword(newPassword,
								mApplication.mSharedPreferences.getInt("userId", 0))).apply();
				mApplication.mSharedPreferences.edit()
						.putString("token", object.getString("token")).apply();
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
		// Started here and ended in onPause so Umeng pairs each page view.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
