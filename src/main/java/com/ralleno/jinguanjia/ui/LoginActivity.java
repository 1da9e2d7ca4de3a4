/*
 * Logs an employee in through two network calls on worker threads, chained by mHandler messages.
 * LoginNew POSTs the credentials as JSON, saves the token and profile fields to shared
 * preferences, and posts CODE_LOGIN_NEW_SUCCESS. The handler then starts loadMineData, which saves
 * three order counts and posts 20481, and that message opens MainActivity. Any failure hides the
 * loading dialog and shows a toast. A rejected login shows newreason, which the worker writes
 * before posting. A registration result triggers the same login with stored credentials.
 */
package com.ralleno.jinguanjia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.ralleno.jinguanjia.widgets.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private ClearEditText phoneNum, password;
	private String reason, companyPhone;
	private Button login;
	private Handler mHandler = null;
	private InputMethodManager mInputMethodManager = null;
	private ImageView backIV;
	private static final int CODE_LOGIN_NEW_SUCCESS = 103;
	private static final int CODE_LOGIN_NEW_FAILED = 104;
	private String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Written by the worker thread in LoginNew and read by the handler after the failure message
	 * arrives; the message send orders the two.
	 */
	private String newreason = null;
	private static final int REQUEST_CODE_REGISTER = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Reached only after the profile load succeeds, so the dialog shown at login stays
				// up across both requests.
				case 20481:
					CommonUtils.hideLoadingDialog();
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					break;
				case 20482:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(LoginActivity.this, "数据加载失败");
					break;
				case CODE_LOGIN_NEW_SUCCESS:
					// The handler only logs whether this file exists. The profile load starts
					// either way.
					File file = new File("/storage/emulated/0/Ralleno/wwb/Images/Crop/crop_bg_20160706173013.jpg");
					if (!file.exists()) {
						LogUtil.i("TAG","文件不存在。。。。。。。。。。。。。。。。。。。。。。。");
					} else {
						LogUtil.i("TAG","文件存在。。。。。。。。。。。。。。。。。。。。。。。");
					}
					new Thread(new Runnable() {

						@Override
						public void run() {
							loadMineData();
							
						}
					}).start();
					break;
				case CODE_LOGIN_NEW_FAILED:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(LoginActivity.this, newreason);
					break;
				default:
					break;
				}
			}

		};
		mInputMethodManager = (InputMethodManager) LoginActivity.this.getSystemService(INPUT_METHOD_SERVICE);
		phoneNum = (ClearEditText) findViewById(R.id.login_account_username);

		password = (ClearEditText) findViewById(R.id.login_account_password);

		login = (Button) findViewById(R.id.login_account_btn);

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The username is checked before the password, so with both empty only the
				// username prompt appears. Both values are trimmed before being checked and sent.
				if (StringUtils.isEmpty(phoneNum.getText().toString().trim())) {
					CommonUtils.showToast(LoginActivity.this, "请输入用户名");
				} else if (StringUtils.isEmpty(password.getText().toString().trim())) {
					CommonUtils.showToast(LoginActivity.this, "请输入密码");
				} else {
					CommonUtils.showLoadingDialog(LoginActivity.this);
					new Thread(new Runnable() {

						@Override
						public void run() {
							LoginNew(phoneNum.getText().toString().trim(), password.getText().toString().trim());
						}
					}).start();
				}
			}
		});
	}

	/**
	 * 登录
	 * 
	 * @param account
	 * @param password
	 */
	private void LoginNew(String account, String password) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userName", account);
			jsonObject.put("password", password);
			LogUtil.i(TAG, "login param-->" + account);
			String url = "http://203.0.113.10:8081/webadmin/app/employee/login";
			String result = HttpUtils.getHttpString(url, jsonObject.toString(), 0);

			JSONObject jsnobject = new JSONObject(result);
			// reason is read before code, so a reply without a reason field takes the
			// JSONException path even when code is 200.
			newreason = jsnobject.getString("reason");
			int code = Integer.parseInt(jsnobject.getString("code"));

			// Any code other than 200 shows the server's reason. A parse error shows the generic
			// load-failure toast instead.
			if (code == 200) {
				String userToken = jsnobject.getString("token");
				String userAddress = jsnobject.getString("address");
				String userPhone = jsnobject.getString("phone");
				String userHead = jsnobject.getString("imageUrl");
				String userName = jsnobject.getString("name");
				int userId = jsnobject.getInt("userId");

				mApplication.mSharedPreferences.edit().putString("token", userToken).apply();
				// Stores the value that CommonUtils.hashPassword derives from the password and the
				// returned userId.
				mApplication.mSharedPreferences.edit().putString("password", CommonUtils.hashPassword(password, userId)).apply();
				mApplication.mSharedPreferences.edit().putString("userName", userName).apply();
				mApplication.mSharedPreferences.edit().putInt("userId", userId).apply();
				mApplication.mSharedPreferences.edit().putString("userPhone", userPhone).apply();
				mApplication.mSharedPreferences.edit().putString("userAddress", userAddress).apply();
				mApplication.mSharedPreferences.edit().putString("userHead", userHead).apply();
				// The profile fetch is chained from here through the handler rather than called
				// directly.
				mHandler.sendEmptyMessage(CODE_LOGIN_NEW_SUCCESS);

			} else {
				mHandler.sendEmptyMessage(CODE_LOGIN_NEW_FAILED);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(20482);
		}
	}

	/**
	 * 加载用户信息
	 */
	private void loadMineData() {

		try {
			String url = "http://203.0.113.10:8081/webadmin/app/employee/myInfo";
			String result = HttpUtils.getHttpStringGet(url);
			LogUtil.i(TAG, "loadMineData-->" + result);
			JSONObject jsonObject = new JSONObject(result);
			int code = Integer.parseInt(jsonObject.getString("code"));

			// The three counts are saved only on code 200. Any other code, or a parse error, posts
			// the generic failure message instead.
			if (code == 200) {
				int complaintCount = jsonObject.getInt("complaintCount");
				int orderedCount = jsonObject.getInt("orderedCount");
				int goodCount = jsonObject.getInt("goodOrderCount");

				mApplication.mSharedPreferences.edit().putInt("complaintCount", complaintCount).apply();
				mApplication.mSharedPreferences.edit().putInt("orderedCount", orderedCount).apply();
				mApplication.mSharedPreferences.edit().putInt("goodCount", goodCount).apply();

				mHandler.sendEmptyMessage(20481);

			} else {
				mHandler.sendEmptyMessage(20482);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(20482);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity without being consumed by a child hides the soft
		// keyboard, provided a focused view with a window token exists.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			System.out.println("down");
			if (getCurrentFocus() != null)
				if (getCurrentFocus().getWindowToken() != null) {
					mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Back does not close the screen; it shows the exit dialog instead.
		CommonUtils.showExitDialog(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1002 returning RESULT_OK logs in again off the main thread, using the values
		// stored under registerName and registerPassword in preferences.
		if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					LoginNew(mApplication.mSharedPreferences.getString("registerName", null),
							mApplication.mSharedPreferences.getString("registerPassword", null));
					
				}
			}).start();
			
		}
	}
}
