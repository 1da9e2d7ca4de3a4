package com.ralleno.jinguanjia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {
	private static final int REQUEST_PHONE = 1;
	private static final int REQUEST_ADDRESS = 2;
	private ImageView headIV;
	private TextView nameTV;
	private TextView phoneTV;
	private TextView addressTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ImageView backIV = (ImageView) findViewById(R.id.common_back_image);
		headIV = (ImageView) findViewById(R.id.setting_head_image);
		nameTV = (TextView) findViewById(R.id.setting_name_text);
		phoneTV = (TextView) findViewById(R.id.setting_phone_text);
		addressTV = (TextView) findViewById(R.id.setting_address_text);
		RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.setting_password_layout);
		RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.setting_phone_layout);
		RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.setting_address_layout);
		RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.setting_about_layout);

		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("userHead"), headIV);
		nameTV.setText(getIntent().getStringExtra("userName"));
		phoneTV.setText(mApplication.mSharedPreferences.getString("userPhone", null));
		addressTV.setText(mApplication.mSharedPreferences.getString("userAddress", null));

		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		passwordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, ChangePasswordActivity.class));
			}
		});
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SettingActivity.this, ChangePhoneActivity.class)
						.putExtra("userPhone", mApplication.mSharedPreferences.getString("userPhone", null)), REQUEST_PHONE);
			}
		});
		addressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SettingActivity.this, ChangeAddressActivity.class)
						.putExtra("userAddress", mApplication.mSharedPreferences.getString("userAddress", null)), REQUEST_ADDRESS);
			}
		});
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PHONE) {
			phoneTV.setText(mApplication.mSharedPreferences.getString("userPhone", null));
		} else if (requestCode == REQUEST_ADDRESS) {
			addressTV.setText(mApplication.mSharedPreferences.getString("userAddress", null));
		}
	}
}
