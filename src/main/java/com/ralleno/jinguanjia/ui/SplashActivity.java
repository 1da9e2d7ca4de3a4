/*
 * Shows the splash layout, stores the display size in the static Constants.Screen fields, starts a
 * background version check and, after a short delay, opens the main or guide screen depending on
 * whether a saved token exists. The background thread fetches version JSON, stores the server
 * version and download path in fields, then posts 20481 to mHandler, so the comparison and the
 * update dialog run on the main thread. mHandler also takes navigation and login-result codes. The
 * main and guide branches finish this activity, while the login-failure branch does not.
 */
package com.ralleno.jinguanjia.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.Constants;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.FileUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Description:Splash页面
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Also used as the page name reported to MobclickAgent in onResume and onPause.
	 */
	private String TAG = SplashActivity.class.getSimpleName();

	/**
	 * Checked by the navigation cases of mHandler; while false, they re-send a message instead of
	 * navigating.
	 */
	private boolean isAnimationLoaded = false;
	
	/**
	 * Message codes for mHandler; loadVersionData sends 20481 and 20482 as the version-check
	 * results.
	 */
	private final int GOTO_MAIN_PAGE = 1111;

	private final int GOTO_LOGIN_GUIDE_PAGE = 2222;

	/**
	 * Written by the background thread before it posts 20481; the handler strips "v" from it in
	 * place.
	 */
	private String latestVersionName;// 服务器版本

	private String currentVersionName;// 当前版本

	private String downloadUrl;// 下载地址

	/**
	 * The success code navigates to main; the failure code shows newreason as a toast and opens
	 * LoginActivity.
	 */
	private static final int CODE_LOGIN_NEW_SUCCESS = 103;

	private static final int CODE_LOGIN_NEW_FAILED = 104;
	
	private String newreason;
	
	private int comefrom = -1;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Compared with the server version by exact string equality, not by version order.
		currentVersionName = CommonUtils.getSysVersionName(this);
		// Turns off automatic activity duration tracking, so the manual onPageStart and onPageEnd
		// calls below define the page.
		MobclickAgent.openActivityDurationTrack(false);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Kept statically for later widgets: SelectPhotoModeBarTwo takes its width from here, and
		// SignHelpDialog sizes itself from the height.
		Constants.Screen.width = dm.widthPixels;
		Constants.Screen.height = dm.heightPixels;
		Constants.Screen.density = dm.density;

		LogUtil.e(TAG, "Screen.width==" + Constants.Screen.width);
		LogUtil.e(TAG, "Screen.height==" + Constants.Screen.height);

		// Created on the main thread, so its messages run on the UI thread; it must exist before
		// the thread below starts, because loadVersionData posts to it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 20481:
					// For example, server "v1.2.0" with current "1.2.0" becomes "1.2.0", they
					// match, and no dialog is shown.
					if (latestVersionName.toLowerCase().contains("v")) {
						latestVersionName = latestVersionName
								.replace("v", "");
					}
					// Any difference shows the dialog, including a server version older than the
					// installed one.
					if (!currentVersionName.equals(latestVersionName)) {
						showVersionUpdateDialog();
					} 
					break;
				case GOTO_MAIN_PAGE:
					if (isAnimationLoaded) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(SplashActivity.this,
										MainActivity.class));
								finish();
							}
						}, 1 * 1000);
					} else {
						// Re-queues the same code, so the check repeats until isAnimationLoaded is
						// true.
						mHandler.sendEmptyMessage(GOTO_MAIN_PAGE);
					}
					break;
				case GOTO_LOGIN_GUIDE_PAGE:
					if (isAnimationLoaded) {
						// A missing key counts as a first run and leads to GuideActivity.
						boolean isFirstTime = mApplication.mSharedPreferences
								.getBoolean("isFirstTime", true);
						if (isFirstTime) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									startActivity(new Intent(SplashActivity.this,
											GuideActivity.class));
									finish();
								}
							}, 1 * 1000);
						} else {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									startActivity(new Intent(SplashActivity.this,
											MainActivity.class));
									finish();
								}
							}, 1 * 1000);
						}
					} else {
						mHandler.sendEmptyMessage(GOTO_LOGIN_GUIDE_PAGE);
					}
					break;
				case CODE_LOGIN_NEW_SUCCESS:
					if (isAnimationLoaded) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(SplashActivity.this,
										MainActivity.class));
								finish();
							}
						}, 1 * 1000);
					} else {
						// Falls back to GOTO_MAIN_PAGE, which repeats the wait for the animation
						// flag.
						mHandler.sendEmptyMessage(GOTO_MAIN_PAGE);
					}
					break;
				case CODE_LOGIN_NEW_FAILED:
					CommonUtils.showToast(SplashActivity.this, newreason);
					// Starts login with fromSplash=true and leaves this activity unfinished.
					startActivity(new Intent(SplashActivity.this,
							LoginActivity.class).putExtra("fromSplash", true));
					break;
				default:
					break;
				}
			}
		};

		// The network call runs off the main thread; results come back only through mHandler
		// messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadVersionData();
			}
		}).start();

		// A non-blank token goes to main after 2 s. A null or blank token goes to the guide after
		// 1 s. Both finish the splash, so Back does not land on it.
		String token = mApplication.mSharedPreferences.getString("token", null);

		if (!StringUtils.isBlank(token)) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(SplashActivity.this,
							MainActivity.class));
					finish();
				}
			}, 1*2000);
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(SplashActivity.this,
							GuideActivity.class));
					finish();
				}
			}, 1*1000);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press a button. Confirm opens downloadUrl
	 * through ACTION_VIEW only when FileUtils reports an SD card; otherwise a toast is shown.
	 */
	private void showVersionUpdateDialog() {
		new AlertDialog.Builder(this).setTitle("版本更新").setMessage("有新版本，是否更新？")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (FileUtils.isSdCardExsit()) {
							Uri uri = Uri.parse(downloadUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else {
							CommonUtils.showToast(SplashActivity.this, "SD卡不存在");
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Sends {"type":1} through HttpUtils, then needs "success" in the reply, plus "version" and
	 * "path" when it is true.
	 */
	private void loadVersionData() {
		try {
			JSONObject params = new JSONObject();
			params.put("type", 1);

			LogUtil.i(TAG, "params==>" + params.toString());
			String result = HttpUtils.getHttpString("http://updates.example/wp/microapi/version.json",
					params.toString(), 0);
			LogUtil.i(TAG, "result==>" + result);
			// Non-JSON text or a missing key throws and is caught below, so no message is sent and
			// navigation is unaffected.
			JSONObject object = new JSONObject(result);
			boolean success = object.getBoolean("success");
			if (success) {
				// Both fields are set before the message is sent, so the handler reads complete
				// values.
				latestVersionName = object.getString("version");
				downloadUrl = object.getString("path");
				mHandler.sendEmptyMessage(20481);
			} else {
				// The handler's switch has no case for 20482, so a failed check ends in the
				// default branch.
				mHandler.sendEmptyMessage(20482);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause for per-page analytics.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
