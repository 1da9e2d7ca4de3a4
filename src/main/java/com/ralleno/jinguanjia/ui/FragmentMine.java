/*
 * Shows the user's page: name, head image and three counts read from the app's shared preferences
 * when the view is created, plus rows that open the settings, feedback, profile, customer,
 * complaint and history screens. Settings is started for a result with request code 1001;
 * onActivityResult then reloads only the head image from preferences, not the name or counts. The
 * settings and profile handlers read preferences again at click time so their extras carry current
 * values. onResume and onPause report the page's start and end to analytics.
 */
package com.ralleno.jinguanjia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralleno.jinguanjia.BaseFragment;
import com.ralleno.jinguanjia.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的
 */
public class FragmentMine extends BaseFragment {

    /**
     * Cached values from preferences; the click handlers overwrite them before building their
     * intents.
     */
    private String userName;
    private String userHead;
    private ImageView settingIV;
    private ImageView headIV;
    private TextView nameTV;
    private TextView orderNumTV;
    private TextView complainNumTV;
    private TextView satisfiedNumTV;
    /**
     * Counts shown once in onCreateView and not refreshed while the view lives.
     */
    private int orderNum;
    private int complaintNum;
    private int satisfiedNum;
    private RelativeLayout feedBackLayout;
    private RelativeLayout mineProfileLayout;
    private RelativeLayout customerLayout;
    private RelativeLayout complainLayout;
    private RelativeLayout historyLayout;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, null);
        settingIV = (ImageView) view.findViewById(R.id.mine_setting_image);
        headIV = (ImageView) view.findViewById(R.id.mine_head_image);
        nameTV = (TextView) view.findViewById(R.id.mine_username_text);
        orderNumTV = (TextView) view.findViewById(R.id.mine_setting_order_num);
        complainNumTV = (TextView) view.findViewById(R.id.mine_setting_complain_num);
        satisfiedNumTV = (TextView) view.findViewById(R.id.mine_setting_satisfied_num);
        feedBackLayout = (RelativeLayout) view.findViewById(R.id.mine_feedback_company_layout);
        mineProfileLayout = (RelativeLayout) view.findViewById(R.id.mine_profile_layout);
        customerLayout = (RelativeLayout) view.findViewById(R.id.mine_customer_layout);
        complainLayout = (RelativeLayout) view.findViewById(R.id.mine_feedback_list_layout);
        historyLayout = (RelativeLayout) view.findViewById(R.id.mine_histor_layout);
        //数据加载
        orderNum = mApplication.mSharedPreferences.getInt("orderedCount", 0);
        complaintNum = mApplication.mSharedPreferences.getInt("complaintCount", 0);
        satisfiedNum = mApplication.mSharedPreferences.getInt("goodCount", 0);
        // A missing name or head image gives null.
        userName = mApplication.mSharedPreferences.getString("userName", null);
        userHead = mApplication.mSharedPreferences.getString("userHead", null);
        ImageLoader.getInstance().displayImage(userHead, headIV);
        nameTV.setText(userName);
        complainNumTV.setText(String.valueOf(complaintNum));
        orderNumTV.setText(String.valueOf(orderNum));
        satisfiedNumTV.setText(String.valueOf(satisfiedNum));
        settingIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = mApplication.mSharedPreferences.getString("userName", null);
                userHead = mApplication.mSharedPreferences.getString("userHead", null);
                // Request code 1001 leads to onActivityResult, which does not check it.
                startActivityForResult(new Intent(mContext, SettingActivity.class).putExtra("userName",userName).putExtra("userHead",userHead), 1001);
            }
        });
        feedBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, FeedbackActivity.class));
            }
        });
        mineProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is passed to the profile screen; it is read fresh in case settings
                // changed it.
                userName = mApplication.mSharedPreferences.getString("userName", null);
                startActivity(new Intent(mContext, MineProfileActivity.class).putExtra("userName",userName));
            }
        });
        customerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MineCustomerListActiivity.class));
            }
        });
        complainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MineComplainListActiivity.class));
            }
        });
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, HistoryOrderActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request or result code, so the head image is reloaded from preferences
        // whenever a started activity returns a result.
        userHead = mApplication.mSharedPreferences.getString("userHead", null);
        ImageLoader.getInstance().displayImage(userHead, headIV);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

}
