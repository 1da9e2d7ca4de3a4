/*
 * Records a customer's signature for an order, or a reason for not signing, and sends it to the
 * order-sign endpoint. On submit, a drawn signature is saved as sign.png and handed to addNew.
 * addNew uploads it on a background thread, compressing it first if it is not under the size
 * limit. A 200 reply stores the returned url in newImgStr and posts 0x5005, whose handler starts
 * onSign on another thread. If the help dialog returns a reason, that sets reasonStr and
 * isHelpClick and calls onSign directly, with no upload. onSign reports 0x5001 or 0x5002, and
 * 0x5006 marks a failed upload.
 */
package com.ralleno.jinguanjia.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.Constants;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.FileUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.ImageCompressUtil;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.ralleno.jinguanjia.utils.UploadFileUtils;
import com.ralleno.jinguanjia.widgets.DrawView;
import com.ralleno.jinguanjia.widgets.SignHelpDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSignActivity extends BaseActivity {

	private ImageView backIV;
	private ImageView helpIV;
	DrawView drawView;
	private RelativeLayout layout;
	private Button submitBtn;
	/**
	 * Each stays null until its own path fills it. Android's JSONObject.put drops a key whose
	 * value is null, so on the reason path the request carries no url.
	 */
	private String reasonStr=null,newImgStr=null,orderIdStr=null;
	/**
	 * Once set by the help dialog, later submit clicks skip the drawing and go straight to onSign.
	 */
	boolean isHelpClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_sign);

		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0x5001:
					CommonUtils.hideLoadingDialog();	
					CommonUtils.showToast(CustomerSignActivity.this, "签名成功");
					setResult(RESULT_OK);
					finish();
					break;
				case 0x5002:
					CommonUtils.hideLoadingDialog();	
					CommonUtils.showToast(CustomerSignActivity.this, "签名失败，请稍后再试");				
					break;
				case 0x5006:
					CommonUtils.hideLoadingDialog();	
					CommonUtils.showToast(CustomerSignActivity.this, "图片上传失败");						
					break;
				// Upload succeeded. The loading dialog shown by addNew stays up until onSign's
				// result reaches 0x5001 or 0x5002.
				case 0x5005:
					new Thread(new Runnable() {

						@Override
						public void run() {
							onSign();						
						}
					}).start();	
					break;

				default:
					break;
				}
			}
		};
		orderIdStr=getIntent().getStringExtra("orderId");

		backIV=(ImageView) findViewById(R.id.common_back_image);
		helpIV=(ImageView) findViewById(R.id.customer_right_help);
		submitBtn=(Button) findViewById(R.id.sign_submit_btn);
		layout=(RelativeLayout) findViewById(R.id.sign_layout);
		// The drawing surface is created in code and added to sign_layout. Its bitmap and drawn
		// flag are read on submit.
		drawView = new DrawView(this);
		layout.addView(drawView);

		backIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();		
			}
		});

		helpIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SignHelpDialog(CustomerSignActivity.this, new SignHelpDialog.OnRefreshData() {

					@Override
					public void onGetData(String str) {	
						// reasonStr is assigned before the thread starts, so onSign sees the
						// reason.
						isHelpClick=true;
						reasonStr=str;	
						CommonUtils.showLoadingDialog(CustomerSignActivity.this);
						new Thread(new Runnable() {

							@Override
							public void run() {
								onSign();						
							}
						}).start();	
					}
				});
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap bm=drawView.getmBitmap();
				if (!isHelpClick) {
					// If getDrawBool reports nothing drawn, a toast is shown and nothing is
					// uploaded.
					if (drawView.getDrawBool()) {
						FileUtils.saveBitmap("sign.png", bm);
						// addNew receives the download-dir path with the same file name that
						// saveBitmap was given.
						addNew(Constants.Path.ImageDownloadDir+"sign.png");
					}else {
						CommonUtils.showToast(CustomerSignActivity.this, "您还未签名");
					}
				}else {
					CommonUtils.showLoadingDialog(CustomerSignActivity.this);
					new Thread(new Runnable() {

						@Override
						public void run() {
							onSign();						
						}
					}).start();			
				}
			}
		});


	}

	/**
	 * Posts userId, orderId, the uploaded image url and the reason together. A reply whose code is
	 * 200 maps to 0x5001, and any other code or a JSON error maps to 0x5002.
	 */
	private void onSign() {
		try{
			JSONObject param = new JSONObject();
			param.put("userId", mApplication.mSharedPreferences.getInt("userId", 0));
			param.put("orderId", Integer.parseInt(orderIdStr));
			param.put("url", newImgStr);
			param.put("reasonStr", reasonStr);
			
			LogUtil.i(TAG, "onSign-->"+param.toString());
			String result = HttpUtils.getHttpString("http://203.0.113.10:8081/webadmin/app/employee/order-sign",
					param.toString(),1);
			LogUtil.i(TAG, "onSign-->"+result);
			
			JSONObject object=new JSONObject(result);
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

	/**
	 * Uploads the image at sdPath with the stored token as a JSON parameter. On a 200 reply it
	 * saves the returned url and triggers onSign through 0x5005; an empty reply, another code or a
	 * JSON error posts 0x5006.
	 */
	private void addNew(String sdPath) {
		CommonUtils.showLoadingDialog(this);
		LogUtil.i("TAG", "uploadThumbnail------- "+sdPath);
		// 先上传签名图片，上传成功后再提交签名
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					JSONObject paramObj = new JSONObject();
					paramObj.put("token",mApplication.mSharedPreferences.getString("token", null));
					String img = null;
					File file = new File(sdPath);
					LogUtil.i("TAG", "in add new2222------- "+sdPath);
					// If isFileLowThan(file, 200) is false, the file is compressed with the value
					// 300 and uploaded from the compress dir under the same file name. Otherwise
					// the original file is uploaded.
					if (!FileUtils.isFileLowThan(file, 200)) {
						ImageCompressUtil.compressImageFromFile(sdPath,300);
						img=Constants.Path.ImageCompressDir+file.getName();
					}else {
						img = sdPath;
					}
					LogUtil.d(TAG,"头像"+img);
					String result = UploadFileUtils.upload(img,"http://203.0.113.10:8081/webadmin/app/employee/uploadImage/RP", paramObj.toString());
					LogUtil.d(TAG,result);
					// An empty upload reply counts as failure without being parsed.
					if (!StringUtils.isEmpty(result)) {
						JSONObject retObj = new JSONObject(result);
						int resultCode= retObj.getInt("code");
						if(resultCode==200){
							// newImgStr is written before 0x5005 is posted, so the onSign thread
							// started by the handler reads the new url.
							newImgStr=retObj.getString("url");
							mHandler.sendEmptyMessage(0x5005);
							LogUtil.d(TAG,"=============="+"图片上传成功"+"=============="+newImgStr);
						}else {
							mHandler.sendEmptyMessage(0x5006);
							LogUtil.d(TAG,"=============="+"图片上传失败"+"=============="+newImgStr);
						}

					} else {
						mHandler.sendEmptyMessage(0x5006);
					}
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(0x5006);
					LogUtil.d(TAG,"=============="+"图片上传异常"+"==============");
					e.printStackTrace();
				}
			}
		}).start();
	}


}
