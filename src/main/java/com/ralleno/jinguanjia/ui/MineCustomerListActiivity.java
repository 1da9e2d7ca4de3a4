/*
 * Shows, for one month, the days a customer has booked the user as their fixed worker, with a
 * total count, starting at the current month. onCreate sets up a main-thread Handler, the back
 * button and the month picker, then starts a worker thread running loadCustomerlist; each later
 * pick starts another. loadCustomerlist fetches JSON, reads fixedOrderCount and the records, and
 * posts 20481 with the count in arg1, the list in obj and the requested month in the data bundle.
 * It posts 20482 on a non-200 code or bad JSON. The handler alone updates the count text, the
 * empty notice and the list.
 */
package com.ralleno.jinguanjia.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralleno.jinguanjia.BaseActivity;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.bean.CustomerData;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.DateUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.ralleno.jinguanjia.widgets.CommonAdapter;
import com.ralleno.jinguanjia.widgets.ViewHolder;
import com.ralleno.jinguanjia.widgets.wheel.RefreshTimeInterface;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MineCustomerListActiivity extends BaseActivity {
    private ListView listView;
    private LinearLayout dateLayout;
    private TextView emptyTV;
    private TextView numTV;
    private String monthStrCN;
    /**
     * The yyyy-MM form that is sent as searchTime; a reply is shown only if its month tag equals
     * this value.
     */
    private String monthStr;
    /**
     * Holds the server's fixedOrderCount, not the list size, so the two may differ.
     */
    private int customCount;

    private TextView dateTV;
    private List<CustomerData> listData = new ArrayList<>();
    SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月");
    SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM");
    /**
     * dateFm formats the full weekday name in the default locale for each row; df and df2 give the
     * label form and the query form of the month.
     */
    SimpleDateFormat dateFm = new SimpleDateFormat("EEEE");
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private CustomAdapter customAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_list);
        // Must exist before the worker threads start, because loadCustomerlist posts to mHandler;
        // it is created on the main thread, so views are changed only here.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 20481:
                        CommonUtils.hideLoadingDialog();
                        // A reply for a month that is no longer picked is dropped.
                        if (!monthStr.equals(msg.getData().getString("month"))) {
                            break;
                        }
                        // The count text is updated before the empty check, so it also shows when
                        // the list is empty.
                        customCount = msg.arg1;
                        listData = (List<CustomerData>) msg.obj;
                        numTV.setText("当月有"+customCount+"个固定你的用户");
                        // An empty records string or an empty array both reach here as a size-0
                        // list, and then the empty notice replaces the list view.
                        if (listData.size() == 0) {
                            emptyTV.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }else {
                            listView.setVisibility(View.VISIBLE);
                            emptyTV.setVisibility(View.GONE);

                            // A new adapter is built for each accepted reply, so the view never
                            // mixes rows from two months.
                            customAdapter = new CustomAdapter(MineCustomerListActiivity.this, listData, R.layout.item_mine_customer_list);
                            listView.setAdapter(customAdapter);
                        }
                        break;
                    case 20482:
                        CommonUtils.hideLoadingDialog();
                        CommonUtils.showToast(MineCustomerListActiivity.this, "数据加载失败");
                        break;
                }
            }
        };
        listView = (ListView) findViewById(R.id.mine_customer_listview);
        dateLayout = (LinearLayout) findViewById(R.id.mine_customer_date_layout);

        emptyTV = (TextView) findViewById(R.id.customer_empty);
        dateTV = (TextView) findViewById(R.id.mine_customer_date_tv);
        numTV = (TextView) findViewById(R.id.customer_num);
        ImageView backIV = (ImageView) findViewById(R.id.common_back_image);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MineCustomerListActiivity.this.finish();
            }
        });
        Calendar instance = Calendar.getInstance();
        monthStrCN = df.format(instance.getTime());
        monthStr = df2.format(instance.getTime());
        dateTV.setText(monthStrCN);

        RefreshTimeInterface refreshDate = new RefreshTimeInterface() {
            @Override
            public void refreshTime(String time) {
                monthStrCN = time;
                // Converts the picker label yyyy年MM月 to yyyy-MM by turning 年 into a dash and
                // dropping 月, which matches the df2 form.
                monthStr = time.replace("年", "-").replace("月", "");
                dateTV.setText(monthStrCN);
                // Each pick starts a separate thread with no loading dialog; the month check in
                // the handler drops any reply that finishes after a newer pick.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadCustomerlist(monthStr);
                    }
                }).start();
            }
        };

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over refreshDate so the chosen month returns through refreshTime, along
                // with the current yyyy-MM value.
                CommonUtils.showDatePopup(MineCustomerListActiivity.this, refreshDate, monthStr, v);
            }
        });
        // The dialog opens only for this first load; both handler branches close it.
        CommonUtils.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadCustomerlist(monthStr);
            }
        }).start();
    }

    /**
     * Runs on a worker thread and only posts messages. A body that is not JSON, or a missing code,
     * fixedOrderCount or records key, throws JSONException, and that is reported as 20482.
     */
    private void loadCustomerlist(String searchTime)  {
        try {
            List<CustomerData> list = new ArrayList<>();
            // searchTime is added to the query string as given.
            String url = "http://203.0.113.10:8081/webadmin/app/employee/fixedOrderedSearch"+"?searchTime="+searchTime;
            String result = HttpUtils.getHttpStringGet(url);
            LogUtil.i(TAG, "loadCustomerlist-->"+result);
            JSONObject object = new JSONObject(result);
            int code = Integer.parseInt(object.getString("code"));
            if (code == 200) {
                // getInt throws JSONException if the key is missing or not numeric, which sends
                // the failure message instead of a partial result.
                int count = object.getInt("fixedOrderCount");
                String records = object.getString("records");
                Type listType = new TypeToken<List<CustomerData>>() {}.getType();
                Gson gson = new Gson();
                // If records is empty, list stays the empty ArrayList, so the handler never gets a
                // null list.
                if (!StringUtils.isEmpty(records)) {
                    list = gson.fromJson(records, listType);
                }
                // arg1 carries the count and arg2 is unused at 0, so only the list needs to go in
                // obj.
                Message msg = mHandler.obtainMessage(20481, count, 0, list);
                // The requested month is tagged onto the message for the stale-reply check in the
                // handler.
                msg.getData().putString("month", searchTime);
                msg.sendToTarget();
            }else {
                mHandler.sendEmptyMessage(20482);
            }
        }catch (JSONException e) {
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

    /**
     * Binds one CustomerData per row of item_mine_customer_list.
     */
    private class CustomAdapter extends CommonAdapter<CustomerData> {
        public CustomAdapter(Context cxt, List<CustomerData> datas, int layoutId) {
            super(cxt, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, CustomerData customerData) {
            TextView weekdayTV = holder.getView(R.id.customer_weekday);
            TextView dateTV = holder.getView(R.id.customer_date);
            TextView name1TV = holder.getView(R.id.customer_name1);
            TextView name2TV = holder.getView(R.id.customer_name2);
            // orderDay is parsed back to a Date so dateFm can print its weekday name.
            weekdayTV.setText(dateFm.format(DateUtils.stringToDate(customerData.getOrderDay())));
            // substring(5) drops the yyyy- prefix of a yyyy-MM-dd day and leaves MM-dd.
            dateTV.setText(customerData.getOrderDay().substring(5));
            // A blank second address name shows the 未固定 placeholder instead of an empty cell; the
            // first name follows the same rule below.
            if (StringUtils.isBlank(customerData.getOrderAddressName2())) {
                name2TV.setText("未固定");
            }else {
                name2TV.setText(customerData.getOrderAddressName2());
            }
            if (StringUtils.isBlank(customerData.getOrderAddressName1())) {
                name1TV.setText("未固定");
            }else {
                name1TV.setText(customerData.getOrderAddressName1());
            }

        }
    }
}
