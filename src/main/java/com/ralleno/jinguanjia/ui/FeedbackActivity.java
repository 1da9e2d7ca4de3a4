/*
 * Sends free-text feedback to the suggestion endpoint. The phone field is prefilled from the
 * stored userPhone when one exists. Submit rejects an empty message; otherwise it shows the
 * loading dialog and runs OnFeedBack on a background thread. OnFeedBack posts the URL-encoded
 * content as a form field and reports 0x5003 or 0x5004 to mHandler. On success the handler clears
 * both fields, and the lifecycle hooks report page start and end to MobclickAgent under TAG.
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

public class FeedbackActivity extends BaseActivity {

	private Button mSubmitBtn;
	private EditText mContentET, mPhoneET;
	private ImageView mBackBtn;
	private String TAG = FeedbackActivity.class.getSimpleName();

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Runs on the main thread and turns OnFeedBack's result codes into toasts and field
		// resets.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0x5003:
					CommonUtils.hideLoadingDialog();	
					CommonUtils.showToast(FeedbackActivity.this, "感谢您的反馈");
					mPhoneET.setText("");
					mContentET.setText("");
					break;
				case 0x5004:
					CommonUtils.hideLoadingDialog();	
					CommonUtils.showToast(FeedbackActivity.this, "提交失败");				
					break;
				default:
					break;
				}
			}
		};

		mSubmitBtn = (Button) findViewById(R.id.feedback_submit_btn);
		mContentET = (EditText) findViewById(R.id.feedback_content_et);
		mPhoneET = (EditText) findViewById(R.id.feedback_phone_et);
		mBackBtn = (ImageView) findViewById(R.id.common_back_image);		
		// Defaults to null when no phone is stored. isBlank is false for both null and
		// whitespace-only values, so neither is written into the field.
		String phoneStr = mApplication.mSharedPreferences.getString("userPhone",
				null);
		if (!StringUtils.isBlank(phoneStr)) {
			mPhoneET.setText(phoneStr);
		}

		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed before the check, so input of only spaces becomes "" and is rejected. It
				// is declared final so the Runnable can capture it.
				final String contentStr = mContentET.getText().toString().trim();
				if (StringUtils.isEmpty(contentStr)) {
					CommonUtils.showToast(FeedbackActivity.this, "内容不能为空");
				} else {
					CommonUtils.showLoadingDialog(FeedbackActivity.this);
					new Thread(new Runnable() {

						@Override
						public void run() {
							OnFeedBack(contentStr);
						}
					}).start();
				}
			}
		});
	}


	private void OnFeedBack(String content){
		try {
			// The body is a single form field, e.g. content "a b" is sent as
			// "suggestionDetail=a+b".
			String result = HttpUtils.getHttpString("http://203.0.113.10:8081/webadmin/app/employee/suggestionSubmit",
					"suggestionDetail="+URLEncoder.encode(content, "UTF-8"),
					true);
			LogUtil.i(TAG, "submitFeedback-->"+result);
			JSONObject object=new JSONObject(result);
			// Success requires a code equal to 200 after the reply's code is read as a string and
			// parsed.
			int code=Integer.parseInt(object.getString("code"));
			if (code==200) {				
				mHandler.sendEmptyMessage(0x5003);
			}else {
				mHandler.sendEmptyMessage(0x5004);
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(0x5004);
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so every visible stretch of this screen is reported as
		// one page view under TAG.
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
