/*
 * Shows the user's own profile details. onCreate sets up a main-thread Handler, finds the text
 * views, takes the display name from the launching Intent and starts a worker thread running
 * loadMineDetail. That method fetches JSON, copies each field into a String member and then posts
 * 20481, and the handler copies those members into the views. The String members are the only
 * state shared between the two threads, and the order matters: fields are written first, then the
 * message is sent.
 */
package com.ralleno.jinguanjia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MineProfileActivity extends BaseActivity {

    TextView nameTV;
    TextView typeTV;
    TextView phoneTV;
    TextView idTV;
    TextView addressTV;
    TextView cityTV;
    TextView statusTV;
    TextView abilityTV;
    /**
     * Written by loadMineDetail on the worker thread and read by the handler only after 20481
     * arrives.
     */
    private String typeStr;
    private String addressStr;
    private String cityStr;
    private String phoneStr;
    private String nameStr;
    private String abilityStr;
    private String statusStr;
    private String idStr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_profile);
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Shows all eight fields at once from the members; nameStr comes from the
                    // Intent, not the server reply.
                    case 20481:
                        CommonUtils.hideLoadingDialog();
                        nameTV.setText(nameStr);
                        typeTV.setText(typeStr);
                        phoneTV.setText(phoneStr);
                        idTV.setText(idStr);
                        addressTV.setText(addressStr);
                        cityTV.setText(cityStr);
                        statusTV.setText(statusStr);
                        abilityTV.setText(abilityStr);
                        break;
                    case 20482:
                        CommonUtils.hideLoadingDialog();
                        CommonUtils.showToast(MineProfileActivity.this, "数据加载失败");
                        break;
                }
            }
        };
        nameTV = (TextView) findViewById(R.id.mine_profile_name);
        typeTV = (TextView) findViewById(R.id.mine_profile_type);
        phoneTV = (TextView) findViewById(R.id.mine_profile_phone);
        idTV = (TextView) findViewById(R.id.mine_profile_id);
        addressTV = (TextView) findViewById(R.id.mine_profile_address);
        cityTV = (TextView) findViewById(R.id.mine_profile_city);

        abilityTV = (TextView) findViewById(R.id.mine_profile_ability);
        statusTV = (TextView) findViewById(R.id.mine_profile_status);

        // The name comes from the "userName" extra and is never refreshed from the server; it is
        // displayed only when the success message arrives.
        nameStr = getIntent().getStringExtra("userName");
        ImageView backIV = (ImageView) findViewById(R.id.common_back_image);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MineProfileActivity.this.finish();
            }
        });
        // The dialog stays open until either handler branch closes it.
        CommonUtils.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMineDetail();
            }
        }).start();
    }

    /**
     * Takes no arguments, so the same details are requested on every call. Any missing key throws
     * JSONException, and by then some members may already be set, but 20482 is sent and the views
     * are not filled.
     */
    private void loadMineDetail() {
        try {
            String result = HttpUtils.getHttpStringGet("http://203.0.113.10:8081/webadmin/app/employee/myInfoDetail");
            LogUtil.i(TAG, "loadMineDetail-->" + result);
            JSONObject object = new JSONObject(result);
            int code = Integer.parseInt(object.getString("code"));
            if (code == 200) {
                typeStr = object.getString("employeeType");
                addressStr = object.getString("employeeIDAddress");
                phoneStr = object.getString("employeeTel");
                abilityStr = object.getString("employeeCapacity");
                idStr = object.getString("employeeID");
                // The city and the current address are joined with one space into a single line
                // for cityTV.
                cityStr = object.getString("employeeCity")+" "+object.getString("employeeAddressNow");
                statusStr = object.getString("employeeStatus");
                // Sent only after every member is assigned, so the handler reads a complete set.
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
        // Paired with the end and pause calls in onPause.
        MobclickAgent.onPageStart(TAG); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
}
