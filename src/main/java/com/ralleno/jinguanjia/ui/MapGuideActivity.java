package com.ralleno.jinguanjia.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.utils.CommonUtils;

/**
 * 导航: hands the destination (extras endLat, endLon) to the phone's map app and closes.
 */
public class MapGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		double lat = getIntent().getDoubleExtra("endLat", 0);
		double lon = getIntent().getDoubleExtra("endLon", 0);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon)));
		} catch (ActivityNotFoundException e) {
			CommonUtils.showToast(this, "未找到地图应用");
		}
		finish();
	}
}
