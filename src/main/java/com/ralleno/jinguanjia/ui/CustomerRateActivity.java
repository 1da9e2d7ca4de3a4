/*
 * Collects a rating for an order and posts it to the order-comment endpoint. The intent supplies
 * the order id and the labels shown at the top. Three rating bars and two radio groups write into
 * the score and code fields as the user changes them. The submit button runs onRate on a
 * background thread, which sends whatever those fields hold at that moment and reports back to
 * mHandler with 0x5001 or 0x5002. The handler runs on the main thread: it hides the loading
 * dialog, shows a toast and, on success, returns RESULT_OK and closes.
 */
package com.ralleno.jinguanjia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRateActivity extends BaseActivity {

	private ImageView backIV,headIV;
	private TextView custnameTV,usernameTV,timenameTV;
	private RatingBar ratingBar1,ratingBar2,ratingBar3;
	private RadioGroup locationRG,arriveRG;
	private RadioButton locationRB1,locationRB2,arriveRB1,arriveRB2;
	private Button submitBtn;
	private String custname,serverTime,imageType,orderId,username;
	/**
	 * A bar the user never touches never fires its listener, so its field keeps 5.0 and 5.0 is
	 * what gets sent.
	 */
	private float serveScore=5f, cleanScore=5f, qualityScore=5f;
	/**
	 * -1 means no choice was made. Each radio listener sets 1 for its first button and 0 for its
	 * second, so a group left unchecked sends -1.
	 */
	private int locationCode=-1,arriveCode=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_rate);

		// Created before any listener is attached, so mHandler exists by the time submit can start
		// onRate. It is the only code that touches the UI once a submit has begun.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0x5001:
					CommonUtils.hideLoadingDialog();	
					CommonUtils.showToast(CustomerRateActivity.this, "评分成功");
					// RESULT_OK tells the calling activity that the rating was accepted before
					// this screen closes.
					setResult(RESULT_OK);
					finish();
					break;
				case 0x5002:
					// On failure the screen stays open and every field keeps its value, so the
					// user can submit again unchanged.
					CommonUtils.hideLoadingDialog();	
					CommonUtils.showToast(CustomerRateActivity.this, "评分失败，请稍后再试");				
					break;
				default:
					break;
				}
			}
		};

		// Note that the image-type key is read as lowercase "imagetype", unlike the camel-case
		// keys around it.
		custname=getIntent().getStringExtra("custname");
		serverTime=getIntent().getStringExtra("serverTime");
		username=getIntent().getStringExtra("username");
		imageType=getIntent().getStringExtra("imagetype");
		orderId=getIntent().getStringExtra("orderId");

		backIV=(ImageView) findViewById(R.id.common_back_image);
		headIV=(ImageView) findViewById(R.id.customer_rate_head_iv);
		custnameTV=(TextView) findViewById(R.id.customer_rate_custname);
		usernameTV=(TextView) findViewById(R.id.customer_rate_username);
		timenameTV=(TextView) findViewById(R.id.customer_rate_time);
		ratingBar1=(RatingBar) findViewById(R.id.customer_ratingbar1);
		ratingBar2=(RatingBar) findViewById(R.id.customer_ratingbar2);
		ratingBar3=(RatingBar) findViewById(R.id.customer_ratingbar3);
		locationRG=(RadioGroup) findViewById(R.id.customer_rate_location);
		locationRB1=(RadioButton) findViewById(R.id.customer_rate_location_rb1);
		locationRB2=(RadioButton) findViewById(R.id.customer_rate_location_rb2);
		arriveRG=(RadioGroup) findViewById(R.id.customer_rate_arrive);
		arriveRB2=(RadioButton) findViewById(R.id.customer_rate_arrive_rb2);
		arriveRB1=(RadioButton) findViewById(R.id.customer_rate_arrive_rb1);
		submitBtn=(Button) findViewById(R.id.customer_rate_submit_btn);
		// Chooses the header drawable from one of three service-type labels. Any other label
		// leaves the image the layout already sets.
		switch (imageType) {
		case "保洁":
			headIV.setImageResource(R.drawable.order_detail_baojie);
			break;
		case "维修":
			headIV.setImageResource(R.drawable.order_detail_weixiu);
			break;
		case "月嫂":
			headIV.setImageResource(R.drawable.order_detail_yuesao);
			break;
		default:
			break;
		}
		custnameTV.setText(custname);
		usernameTV.setText(username);
		timenameTV.setText(serverTime);

		backIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog shown here is hidden only by the handler once onRate posts its result
				// code.
				CommonUtils.showLoadingDialog(CustomerRateActivity.this);
				// The HTTP call runs off the main thread. Only the handler message brings the
				// outcome back to the UI.
				new Thread(new Runnable() {

					@Override
					public void run() {
						onRate();						
					}
				}).start();
			}
		});

		ratingBar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Fires on every change, so serveScore always holds the latest value.
				serveScore=rating;
			}
		});

		ratingBar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				cleanScore=rating;
			}
		});

		ratingBar3.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				qualityScore=rating;
			}
		});

		locationRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// For example, checking the second location button sets locationCode to 0. Any
				// other id leaves the previous value in place.
				switch (checkedId) {
				case R.id.customer_rate_location_rb1:					
					locationCode=1;
					break;
				case R.id.customer_rate_location_rb2:
					locationCode=0;
					break;
				default:
					break;
				}		
			}
		});
		
		arriveRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.customer_rate_arrive_rb1:					
					arriveCode=1;
					break;
				case R.id.customer_rate_arrive_rb2:
					arriveCode=0;
					break;
				default:
					break;
				}		
			}
		});


	}

	/**
	 * Builds the JSON request body from the current field values, posts it, and maps a reply whose
	 * code is 200 to 0x5001 and any other code to 0x5002.
	 */
	private void onRate() {
		try{
			JSONObject param = new JSONObject();
			// Falls back to userId 0 when no user id is stored in preferences.
			param.put("userId", mApplication.mSharedPreferences.getInt("userId", 0));
			// orderId arrives as a string extra and is sent as a number, e.g. "42" becomes 42.
			param.put("orderId", Integer.parseInt(orderId));
			param.put("serveScore", serveScore);
			param.put("cleanScore", cleanScore);
			// The arrive group feeds arriveStatus and the location group feeds putStatus.
			param.put("arriveStatus", arriveCode);
			param.put("putStatus", locationCode);
			param.put("qualityScore", qualityScore);


			LogUtil.i(TAG, "onSign-->"+param.toString());
			String result = HttpUtils.getHttpString("http://203.0.113.10:8081/webadmin/app/employee/order-comment",
					param.toString(),1);
			LogUtil.i(TAG, "onSign-->"+result);

			JSONObject object=new JSONObject(result);
			// The code is read as a string and then parsed, so both a numeric 200 and a string
			// "200" in the reply count as success.
			int code=Integer.parseInt(object.getString("code"));
			if (code==200) {				
				mHandler.sendEmptyMessage(0x5001);
			}else {
				mHandler.sendEmptyMessage(0x5002);
			}  
		}catch (JSONException e) {
			LogUtil.i(TAG, "JSONException-->"+e.getMessage());
			e.printStackTrace();
			mHandler.sendEmptyMessage(0x5002);
		}
	}

}
