/*
 * Shows one scheduled order to a staff member and moves it from dispatched to started to finished.
 * onCreate reads the order fields from the launching Intent, paints the starting status, then
 * starts one background thread that fetches the order detail and the customer comment and
 * signature data. Each fetch stores its results in fields and posts a message code to mHandler,
 * which updates the views on the main thread. orderStatusStr is the shared state: the status
 * button branches on it, and the handler advances it only after the server accepts a change.
 */
package com.ralleno.jinguanjia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.bean.OrderInfoData;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.DateUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排班详情
 */
public class AttendDetailActivity extends BaseActivity {

	private TextView headStatusTV,headStatusTV2;
	private ImageView backIV;
	private Button statusBtn;
	private TextView personStatusTV, orderStatusTV,titleTV;
	private LinearLayout serverStatusLayout, callLayout,topLayout, signLayout;
	private RelativeLayout guideLayout;
	private ImageView signIV, orderThumIV;
	private TextView signTipTV, signReasonTV, commentTV, commentContentTV,
			personNameTV, startTimeTV, endTimeTV, orderIdTV, orderNameTV,
			orderDesTV, serverAddressTV, serverMeterTV, serverTypeTV,
			serverNameTV, serverPhoneTV, employeeOtherTV, employeeNameTV,
			employeeDispatchTV;
	private ScrollView scrollView;
	private CircleImageView headIV,headIV2;

	String userHead;
	/**
	 * Set from the "type" extra, defaulting to 0. A value of 2 hides the top layout and changes
	 * the title; any other value keeps the top layout visible.
	 */
	int type = 0;
	/**
	 * The first group comes from the launching Intent. orderLatStr and orderLonStr are filled by
	 * loadOrderDetail, and serverTime is built by the handler once the detail arrives. signImgStr
	 * and signReasonStr are filled by loadCustomerDetail.
	 */
	private String orderIdStr, orderStatusStr, orderNameStr, orderTimeStr,
			serverNameStr, serverAddressStr, serverPhoneStr, signReasonStr,
			signImgStr,orderLatStr,orderLonStr,serverTime = null;
	/** 临时评级，评价，签字图存储 **/
	private double rateClean, rateQuality, rateServer;
	/**
	 * Each flag is shown as yes only when it equals 1; any other value, including the default 0,
	 * is shown as no.
	 */
	private int ratePut, rateArrive;

	/**
	 * Request codes that let onActivityResult tell a return from the signature screen apart from a
	 * return from the rating screen.
	 */
	private static final int REQUEST_CODE_SIGN = 1001;
	private static final int REQUEST_CODE_RATE = 1002;
	private OrderInfoData orderInfoData;
	/**
	 * The "EEEE" pattern yields the full weekday name in the device's default locale. It is used
	 * for the weekday part of serverTime.
	 */
	SimpleDateFormat dateFm = new SimpleDateFormat("EEEE");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attend_detail);

		// Every network call runs off the main thread and reports back only through these message
		// codes. This handler is the single place where fetched fields are turned into view text.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 20481:
					//排版信息请求成功
					if(orderInfoData!=null){
						personNameTV.setText(orderInfoData.getEmployeeName());
						// substring(11) drops the first eleven characters. For a value shaped
						// yyyy-MM-dd HH:mm, that leaves only the HH:mm part.
						startTimeTV.setText(orderInfoData.getOrderStartTime().substring(11));
						endTimeTV.setText(orderInfoData.getOrderOverTime().substring(11));
						if(!StringUtils.isBlank(orderInfoData.getOrderAddressArea())){
							serverMeterTV.setText(orderInfoData.getOrderAddressArea()+"平");
						}else{
							serverMeterTV.setText("");
						}
						serverTypeTV.setText(orderInfoData.getOrderAddressType());
						employeeNameTV.setText(orderInfoData.getEmployeeName());
						employeeDispatchTV.setText("调度人："+"系统已通知");
						employeeOtherTV.setText(orderInfoData.getEmployeeStore()
								+ "/已服务"+orderInfoData.getEmployeeNum()+"次/"+orderInfoData.getEmployeeType()+"服务人员");
						String dayHalf = "";
						//计算上下午
						if(Integer.parseInt(orderTimeStr.substring(0, 2))>=12){
							dayHalf = "下午";
						}else{
							dayHalf = "上午";
						}
						// Characters 5 to 10 of the start time are the MM-dd part, which becomes
						// MM月dd号. The weekday comes from the yyyy-MM-dd part, followed by the
						// half-day label and orderTimeStr. The result is also passed to the rating
						// screen.
						serverTime=orderInfoData.getOrderStartTime().substring(5, 10).replace("-", "月")+"号"+dateFm.format(DateUtils.stringToDate(orderInfoData.getOrderStartTime().substring(0, 10)))+dayHalf+orderTimeStr;
						orderDesTV.setText("服务时间："+serverTime);
					}
					break;
				case 20482:
					CommonUtils.showToast(AttendDetailActivity.this, "数据加载失败");
					break;
				case 20483:
					//订单状态切换成功
					if (orderStatusStr.contains("已调度")) {
						headStatusTV.setText("服务中");
						headStatusTV2.setText("服务中");
						orderStatusTV.setText("服务中");
						personStatusTV.setText("开始啦");
						statusBtn.setText("结束服务");
						statusBtn.setBackgroundColor(ContextCompat.getColor(AttendDetailActivity.this ,R.color.attend_server_text2));
						orderStatusStr = "开始服务";
					} else if (orderStatusStr.equals("开始服务")) {
						headStatusTV.setText("已结束");
						headStatusTV2.setText("已结束");
						orderStatusTV.setText("已结束");
						personStatusTV.setText("已结束");
						statusBtn.setText("服务已结束");
						statusBtn.setBackgroundColor(ContextCompat.getColor(AttendDetailActivity.this ,R.color.attend_server_text3));
						orderStatusStr = "服务结束";
					}
					break;
				case 20484:
					CommonUtils.showToast(AttendDetailActivity.this, "状态修改失败");
					break;
				case 20487:
					//回访数据获取成功
					if(rateClean!=0){
						commentTV.setVisibility(View.GONE);
						commentContentTV.setVisibility(View.VISIBLE);
						String putStr = "否";
						if(ratePut == 1){
							putStr = "是"; 
						}
						String arriveStr = "否";
						if(rateArrive == 1){
							arriveStr = "是"; 
						}
						commentContentTV.setText("客户手机回访：本次服务打"+rateServer+"分，质量"+rateClean+"分，服务人员素质"+rateQuality+"分，物品归位："+putStr+",是否准时："+arriveStr);
					}else{
						commentTV.setVisibility(View.VISIBLE);
						commentContentTV.setVisibility(View.GONE);
					}
					// The signature image is shown only for a non-blank URL, and it is loaded
					// asynchronously by the image loader.
					if(!StringUtils.isBlank(signImgStr)){
						signTipTV.setText("客户签字图");
						signLayout.setVisibility(View.VISIBLE);
						signIV.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(signImgStr, signIV);
					}else{
						signIV.setVisibility(View.GONE);
					}
					// This branch runs after the image branch. So when both a reason and an image
					// exist, the tip ends up with the no-signature-reason text.
					if(!StringUtils.isBlank(signReasonStr)){
						signLayout.setVisibility(View.VISIBLE);
						signReasonTV.setVisibility(View.VISIBLE);
						signTipTV.setText("没有签字原因");
						signReasonTV.setText(signReasonStr);
					}else{
						signReasonTV.setVisibility(View.GONE);
					}
					break;
				case 20488:
					CommonUtils.showToast(AttendDetailActivity.this, "数据加载失败");
					break;
				}
			}
		};

		// 获取排班信息
		Intent getIntent = getIntent();
		// These extras are required in practice. orderStatusStr and orderNameStr are used below
		// without null checks, and orderTimeStr is parsed in the handler.
		orderIdStr = getIntent.getStringExtra("orderId");
		orderStatusStr = getIntent.getStringExtra("orderStatus");
		orderNameStr = getIntent.getStringExtra("orderName");
		orderTimeStr = getIntent.getStringExtra("orderTime");
		serverAddressStr = getIntent.getStringExtra("serverAddress");
		serverPhoneStr = getIntent.getStringExtra("serverCall");
		serverNameStr = getIntent.getStringExtra("serverName");
		type = getIntent.getIntExtra("type", 0);
		LogUtil.e(TAG, "orderId="+orderIdStr);
		LogUtil.e(TAG, "orderTimeStr="+orderTimeStr);
		// 获取头像
		userHead = mApplication.mSharedPreferences.getString("userHead", null);
		backIV = (ImageView) findViewById(R.id.common_back_image);
		scrollView = (ScrollView) findViewById(R.id.attend_detail_scrollview);
		headIV = (CircleImageView) findViewById(R.id.attend_detail_head);
		headIV2 = (CircleImageView) findViewById(R.id.attend_detail_employee_head);
		titleTV = (TextView) findViewById(R.id.attend_detail_title);
		personNameTV = (TextView) findViewById(R.id.attend_detail_person_name);
		personStatusTV = (TextView) findViewById(R.id.attend_detail_person_status);
		headStatusTV = (TextView) findViewById(R.id.attend_detail_head_status);
		headStatusTV2 = (TextView) findViewById(R.id.attend_detail_head_status2);
		startTimeTV = (TextView) findViewById(R.id.attend_detail_start_time);
		endTimeTV = (TextView) findViewById(R.id.attend_detail_end_time);
		orderIdTV = (TextView) findViewById(R.id.attend_detail_order_id);
		orderStatusTV = (TextView) findViewById(R.id.attend_detail_order_status);
		orderNameTV = (TextView) findViewById(R.id.attend_detail_order_name);
		orderDesTV = (TextView) findViewById(R.id.attend_detail_order_des);
		orderThumIV = (ImageView) findViewById(R.id.attend_detail_order_thumbnail);
		guideLayout = (RelativeLayout) findViewById(R.id.attend_detail_guide_layout);
		serverAddressTV = (TextView) findViewById(R.id.attend_detail_server_address);
		serverMeterTV = (TextView) findViewById(R.id.attend_detail_server_meter);
		serverTypeTV = (TextView) findViewById(R.id.attend_detail_server_type);
		serverNameTV = (TextView) findViewById(R.id.attend_detail_server_name);
		serverPhoneTV = (TextView) findViewById(R.id.attend_detail_server_phone);
		employeeOtherTV = (TextView) findViewById(R.id.attend_detail_employee_other);
		employeeNameTV = (TextView) findViewById(R.id.attend_detail_employee_name);
		employeeDispatchTV = (TextView) findViewById(R.id.attend_detail_employee_dispatch);

		serverStatusLayout = (LinearLayout) findViewById(R.id.attend_detail_bottom_rule_layout);
		callLayout = (LinearLayout) findViewById(R.id.attend_detail_bottom_call_layout);
		topLayout = (LinearLayout) findViewById(R.id.attend_detail_top_layout);
		signLayout = (LinearLayout) findViewById(R.id.attend_detail_sign_layout);
		signIV = (ImageView) findViewById(R.id.attend_detail_sign);
		signTipTV = (TextView) findViewById(R.id.attend_detail_sign_tip);
		commentContentTV = (TextView) findViewById(R.id.attend_detail_comment_content);
		statusBtn = (Button) findViewById(R.id.attend_detail_status_change_btn);
		commentTV = (TextView) findViewById(R.id.attend_detail_comment);
		signReasonTV = (TextView) findViewById(R.id.attend_detail_sign_reason);
		
		// In mode 2 the screen is reused as an order lookup. The top layout is hidden and the
		// title is replaced.
		if(type==2){
			topLayout.setVisibility(View.GONE);
			titleTV.setText("查单详情");
		}else{
			topLayout.setVisibility(View.VISIBLE);
		}
		// The dispatched status is matched with contains, while the others need exact equality.
		// The three finished values all share one ended display. Any other status leaves the
		// layout's default text and button appearance.
		if (orderStatusStr.contains("已调度")) {
			headStatusTV.setText("未开始");
			headStatusTV2.setText("未开始");
			orderStatusTV.setText("未开始");
			personStatusTV.setText("未开始");
			statusBtn.setText("开始服务");
			statusBtn.setBackgroundColor(ContextCompat.getColor(AttendDetailActivity.this ,R.color.attend_server_text1));
		} else if (orderStatusStr.equals("开始服务")) {
			headStatusTV.setText("服务中");
			headStatusTV2.setText("服务中");
			orderStatusTV.setText("服务中");
			personStatusTV.setText("开始啦");
			statusBtn.setText("结束服务");
			statusBtn.setBackgroundColor(ContextCompat.getColor(AttendDetailActivity.this ,R.color.attend_server_text2));
		} else if (orderStatusStr.equals("服务结束") || orderStatusStr.equals("已完成")
				|| orderStatusStr.equals("已回访")) {
			headStatusTV.setText("已结束");
			headStatusTV2.setText("已结束");
			orderStatusTV.setText("已结束");
			personStatusTV.setText("已结束");
			statusBtn.setText("服务已结束");
			statusBtn.setBackgroundColor(ContextCompat.getColor(AttendDetailActivity.this ,R.color.attend_server_text3));
		}

		// Only these three service names set a thumbnail; others keep the layout default. A switch
		// on a String throws NullPointerException when orderNameStr is null.
		switch (orderNameStr) {
		case "保洁":
			orderThumIV.setImageResource(R.drawable.order_detail_baojie);
			break;
		case "月嫂":
			orderThumIV.setImageResource(R.drawable.order_detail_yuesao);
			break;
		case "维修":
			orderThumIV.setImageResource(R.drawable.order_detail_weixiu);
			break;
		}
		orderIdTV.setText(orderIdStr);
		orderNameTV.setText(orderNameStr);
		serverPhoneTV.setText(serverPhoneStr);
		serverAddressTV.setText(serverAddressStr);
		serverNameTV.setText(serverNameStr);

		ImageLoader.getInstance().displayImage(userHead, headIV);
		ImageLoader.getInstance().displayImage(userHead, headIV2);

		// Both loads run one after the other on a single thread, order detail first. Each load
		// posts its own success or failure code, so the two UI updates arrive independently.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadOrderDetail(orderIdStr);
				loadCustomerDetail(orderIdStr);
			}
		}).start();

		// 点击监听
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//回访评价或结果页面
		commentTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The employee name falls back to null when the detail has not loaded yet.
				// serverTime is also null until the detail handler has run.
				startActivityForResult(
						new Intent(AttendDetailActivity.this,
								CustomerRateActivity.class).putExtra("imagetype",orderNameStr).putExtra("orderId",
								orderIdStr).putExtra("serverTime", serverTime).putExtra("username", orderInfoData == null ? null : orderInfoData.getEmployeeName()).putExtra("custname", serverNameStr), REQUEST_CODE_RATE);
			}
		});
		//启动地图
		guideLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank latitude only shows a toast. Otherwise both coordinates are parsed as
				// doubles and handed to the map screen.
				if(StringUtils.isBlank(orderLatStr)){
					CommonUtils.showToast(AttendDetailActivity.this, "客户坐标未设置");
				}else{
					startActivity(new Intent(AttendDetailActivity.this,
							MapGuideActivity.class).putExtra("endLat",
							Double.parseDouble(orderLatStr)).putExtra("endLon",
							Double.parseDouble(orderLonStr)));
				}
			
			}
		});
		//滚动回顶部
		serverStatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.smoothScrollTo(0, 0);
			}
		});
		//拨号点击
		callLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.showCallDialog(AttendDetailActivity.this, serverPhoneStr);
			}
		});
		//订单状态切换
		statusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dispatched orders ask for confirmation and then send status 1. Started orders go
				// through the signature flow instead of ending directly. The three finished states
				// only show a toast.
				if (orderStatusStr.contains("已调度")) {
					showStartDialog(orderIdStr, "开始服务",1);
				} else if (orderStatusStr.equals("开始服务")) {
					showEndDialog(orderIdStr, "结束服务",2);
				}else if(orderStatusStr.equals("服务结束")){
					CommonUtils.showToast(AttendDetailActivity.this, "服务已结束");
				}else if(orderStatusStr.equals("已完成")){
					CommonUtils.showToast(AttendDetailActivity.this, "服务已结束");
				}else if(orderStatusStr.equals("已回访")){
					CommonUtils.showToast(AttendDetailActivity.this, "服务已结束");
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//客户签字结束服务
		if (requestCode == REQUEST_CODE_SIGN && resultCode == RESULT_OK) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					changeStatus(orderIdStr, 2);
					
		//服务结束后加载签字图数据，若有则立即显示
					loadCustomerDetail(orderIdStr);
				}
			}).start();

		}
		//服务结束后进行回访加载数据，成功即展示
		if (requestCode == REQUEST_CODE_RATE && resultCode == RESULT_OK) {
			// Returning from a completed rating reloads the comment data, so the new scores
			// replace the comment entry.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadCustomerDetail(orderIdStr);
				}
			}).start();

		}
	}
	
	/**
	 * 获取排班信息
	 * 
	 * @param orderId
	 */
	private void loadOrderDetail(String orderId) {
		// Runs on a worker thread. The response's "code" is read as a string and parsed as an int.
		// On 200, the "orderInfo" string is parsed with Gson into OrderInfoData and the
		// coordinates are kept. Any other code, or any JSONException such as a missing key, posts
		// the failure code.
		try {
			String url = "http://203.0.113.10:8081/webadmin/app/orderInfo/orderDetail/" + orderId;

			String result = HttpUtils.getHttpStringGet(url);
			
			LogUtil.i(TAG, "OrderDetail-->" + result);

			JSONObject object = new JSONObject(result);
			int resultCode = Integer.parseInt(object.getString("code"));
			if (resultCode == 200) {
				Gson gson = new Gson();
				String infoStr = object.getString("orderInfo");
				orderLatStr =  object.getString("lat");
				orderLonStr =  object.getString("lon");
				Type type = new TypeToken<OrderInfoData>() {
				}.getType();
				orderInfoData = gson.fromJson(infoStr, type);
				mHandler.sendEmptyMessage(20481);
			} else {
				mHandler.sendEmptyMessage(20482);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(20482);
		}
	}
	//获取客户回访、签字图
	private void loadCustomerDetail(String orderId) {
		// Each key is read only when its name appears somewhere in the raw response text;
		// otherwise its field keeps the previous value. For example, rateClean stays 0 until a
		// clean score arrives, which keeps the comment entry visible.
		try {
			String url = "http://203.0.113.10:8081/webadmin/app/employee/order-comment-and-sign/" + orderId;

			String result = HttpUtils.getHttpStringGet(url);
			
			LogUtil.i(TAG, "loadCustomerDetail-->" + result);

			JSONObject object = new JSONObject(result);
			int resultCode = Integer.parseInt(object.getString("code"));
			if (resultCode == 200) {
				if(result.contains("reasonStr")){
					signReasonStr = object.getString("reasonStr");
				}
				if(result.contains("url")){
					signImgStr = object.getString("url");
				}
				if(result.contains("arriveStatus")){
					rateArrive = object.getInt("arriveStatus");
				}
				if(result.contains("putStatus")){
					ratePut = object.getInt("putStatus");
				}
				if(result.contains("cleanScore")){
					rateClean = object.getDouble("cleanScore");
				}
				if(result.contains("qualityScore")){
					rateQuality = object.getDouble("qualityScore");
				}
				if(result.contains("serveScore")){
					rateServer = object.getDouble("serveScore");
				}
				LogUtil.i(TAG, "rateClean-->" + rateClean);
				mHandler.sendEmptyMessage(20487);
			} else {
				mHandler.sendEmptyMessage(20488);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(20488);
		}
	}
	
	/**
	 * The status code is captured in the listener, and the request runs on a new thread only after
	 * "确定" is pressed. statusStr only fills in the confirmation message.
	 */
	private void showStartDialog(final String oId,final String statusStr,final int statusCode) {
		new AlertDialog.Builder(this)
				.setTitle("应用提示")
				.setMessage("确定要" + statusStr + "了吗?")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								
								//切换订单状态
								new Thread(new Runnable() {
									@Override
									public void run() {
										changeStatus(oId,statusCode);
									}
								}).start();
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}
	
	/**
	 * Confirming does not change the status here. It opens the signature screen with
	 * REQUEST_CODE_SIGN, and onActivityResult sends the end status once the signature returns OK.
	 */
	private void showEndDialog(final String oId,final String statusStr,final int statusCode) {
		new AlertDialog.Builder(this)
				.setTitle("应用提示")
				.setMessage("只有客户签字才能结束服务，是否去客户签字?")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivityForResult(new Intent(AttendDetailActivity.this, CustomerSignActivity.class).putExtra("orderId",
										orderIdStr), REQUEST_CODE_SIGN);
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * 修改订单状态,1为开始服务，2为结束服务
	 * 
	 * @param orderId
	 */
	private void changeStatus(String orderId,int currStatus) {
		// Runs on a worker thread. It sends a parameter string such as orderId=abc&orderStatus=1
		// through HttpUtils. Code 200 posts the success code, so the handler advances
		// orderStatusStr; any other code or a parse error posts the failure code and leaves the
		// status unchanged.
		try {
			String url = "http://203.0.113.10:8081/webadmin/app/employee/changeOrderStatus";
			String param = "orderId=" + orderId + "&orderStatus="+currStatus;
			String result = HttpUtils.getHttpString(url, param, true);
			LogUtil.i(TAG, "changeStatus-->" + result);

			JSONObject object = new JSONObject(result);
			int resultCode = Integer.parseInt(object.getString("code"));
			if (resultCode == 200) {
				mHandler.sendEmptyMessage(20483);
			} else {
				mHandler.sendEmptyMessage(20484);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(20484);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page and session analytics start here and are closed in onPause, so the two methods
		// must stay paired.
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
