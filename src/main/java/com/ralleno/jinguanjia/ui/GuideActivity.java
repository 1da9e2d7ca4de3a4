package com.ralleno.jinguanjia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;

/**
 * 引导页: its button opens the login screen.
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.guide_start_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, LoginActivity.class));
				finish();
			}
		});
	}
}
