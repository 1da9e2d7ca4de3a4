/*
 * Shows one month of complaint records in a list, starting with the current month, and lets the
 * user pick another month. onCreate sets up a Handler on the main thread, hooks up the month
 * picker and the back button, and starts a worker thread that runs loadComplainlist. Each later
 * pick starts another such thread. loadComplainlist fetches JSON over HTTP, parses the records
 * with Gson and posts one of two messages: 20481 carries the list and the month it asked for, and
 * 20482 is sent on a non-200 code or bad JSON. Only the handler changes views.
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
import com.ralleno.jinguanjia.bean.AttendListData;
import com.ralleno.jinguanjia.utils.CommonUtils;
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

public class MineComplainListActiivity extends BaseActivity {
    private ListView listView;
    private LinearLayout dateLayout;
    /**
     * Label text in the df form, shown in dateTV and replaced by whatever text the picker passes
     * to refreshTime.
     */
    private String monthStrCN;
    /**
     * The yyyy-MM value that is sent as searchTime and that each reply's month tag must equal
     * before the reply is shown.
     */
    private String monthStr;

    private TextView dateTV;
    private List<AttendListData> listData = new ArrayList<>();
    /**
     * df builds the Chinese label for the screen, and df2 builds the dash form the server query
     * uses; both read the same Calendar time in onCreate.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月");
    SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM");

    private CustomAdapter customAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complain_list);
        // The Handler is assigned before any worker thread starts, because loadComplainlist posts
        // to mHandler. It is built on the main thread, so every view update below runs there.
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
                        // The list and the adapter are replaced, not merged, so after a reply the
                        // view holds only that month's rows.
                        listData = (List<AttendListData>) msg.obj;
                        customAdapter = new CustomAdapter(MineComplainListActiivity.this, listData, R.layout.item_complain_list);
                        listView.setAdapter(customAdapter);
                        break;
                    case 20482:
                        CommonUtils.hideLoadingDialog();
                        CommonUtils.showToast(MineComplainListActiivity.this, "数据加载失败");
                        break;
                }
            }
        };
        listView = (ListView) findViewById(R.id.mine_compalin_listview);
        dateLayout = (LinearLayout) findViewById(R.id.mine_customer_date_layout);

        dateTV = (TextView) findViewById(R.id.mine_customer_date_tv);

        Calendar instance = Calendar.getInstance();
        monthStrCN = df.format(instance.getTime());
        monthStr = df2.format(instance.getTime());
        dateTV.setText(monthStrCN);

        RefreshTimeInterface refreshDate = new RefreshTimeInterface() {
            @Override
            public void refreshTime(String time) {
                monthStrCN = time;
                // Turns the label form back into the query form: the year suffix 年 becomes a dash
                // and 月 is dropped, so yyyy年MM月 becomes yyyy-MM.
                monthStr = time.replace("年", "-").replace("月", "");
                dateTV.setText(monthStrCN);
                // Every pick starts its own thread, so several loads can run at once; the month
                // check in the handler keeps only a reply that matches the latest pick.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadComplainlist(monthStr);
                    }
                }).start();
            }
        };

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over refreshDate, so a chosen month comes back through refreshTime above,
                // along with the current yyyy-MM value.
                CommonUtils.showDatePopup(MineComplainListActiivity.this, refreshDate, monthStr, v);
            }
        });
        ImageView backIV = (ImageView) findViewById(R.id.common_back_image);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MineComplainListActiivity.this.finish();
            }
        });
        // The loading dialog opens here for the first load, and both handler branches close it.
        CommonUtils.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadComplainlist(monthStr);
            }
        }).start();
    }

    /**
     * Runs off the main thread and never touches views; all results reach the screen through
     * mHandler. A JSONException from a bad body or a missing key becomes the same 20482 failure as
     * a non-200 code.
     */
    private void loadComplainlist(String time) {
        try {
            List<AttendListData> list = new ArrayList<>();
            // The time is added to the query as given, in yyyy-MM form, and type=0 is always sent
            // with it.
            String url = "http://203.0.113.10:8081/webadmin/app/complaintOrderedSearch"+"?searchTime="+time+"&type=0";
            String result = HttpUtils.getHttpStringGet(url);
            LogUtil.i(TAG, "loadCustomerlist-->"+result);
            JSONObject object = new JSONObject(result);
            int code = Integer.parseInt(object.getString("code"));
            if (code == 200) {
                String records = object.getString("records");
                Type listType = new TypeToken<List<AttendListData>>() {}.getType();
                Gson gson = new Gson();
                // If records is empty, list stays the empty ArrayList, so the handler still gets a
                // non-null list and sets an empty adapter.
                if (!StringUtils.isEmpty(records)) {
                    list = gson.fromJson(records, listType);
                }
                Message msg = mHandler.obtainMessage(20481, list);
                // The requested month is tagged onto the message so the handler can tell a stale
                // reply from the current one.
                msg.getData().putString("month", time);
                msg.sendToTarget();
            }else {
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
        // The page start and resume calls are paired with the end and pause calls in onPause.
        MobclickAgent.onPageStart(TAG); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    /**
     * Binds one AttendListData to the item_complain_list row; the rows come from the list handed
     * over by the handler.
     */
    private class CustomAdapter extends CommonAdapter<AttendListData> {
        public CustomAdapter(Context cxt, List<AttendListData> datas, int layoutId) {
            super(cxt, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, AttendListData attendListData) {
            TextView timeTxt = holder.getView(R.id.attend_list_time);
            TextView addressTxt = holder.getView(R.id.attend_list_address);
            TextView nameTxt = holder.getView(R.id.attend_list_name);
            TextView searchListName = holder.getView(R.id.search_list_name);
            timeTxt.setText(attendListData.getOrderTime());
            addressTxt.setText(attendListData.getOrderAddress());
            // orderDay is assumed to be yyyy-MM-dd: substring(5) drops the year and its dash,
            // leaving MM-dd. The dash then becomes 月, and 日 plus spaces and the address name are
            // added after it.
            nameTxt.setText(attendListData.getOrderDay().substring(5).replace("-", "月") + "日     " + attendListData.getOrderAddressName());
            searchListName.setText(attendListData.getOrderName());
        }
    }
}
