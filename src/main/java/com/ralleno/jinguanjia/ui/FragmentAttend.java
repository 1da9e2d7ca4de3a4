/*
 * Shows the employee's assigned orders for the current window of three days, grouped and sorted by
 * day, and lets the employee start or end service on each order. checkInList fetches orders on a
 * worker thread, group buckets them by order day, and the result goes to mHandler with message
 * 0x5001. On the main thread the handler drops days outside the window, sorts them and binds
 * ParentAdapter, which nests one AttendAdapter per day. A confirmed status change calls
 * changeStatus, whose success message 0x5003 reloads the whole list. mHandler must exist before
 * any worker thread posts to it, so onCreateView builds it first.
 */
package com.ralleno.jinguanjia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.extras.AbScrollView;
import com.ralleno.jinguanjia.BaseFragment;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.bean.AttendListData;
import com.ralleno.jinguanjia.bean.DateAttendListData;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.MyDateSort;
import com.ralleno.jinguanjia.utils.MyTimeSort;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.ralleno.jinguanjia.widgets.AbListView;
import com.ralleno.jinguanjia.widgets.CommonAdapter;
import com.ralleno.jinguanjia.widgets.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAttend extends BaseFragment {

    /**
     * Pull-to-refresh container whose refresh listener reloads the list through LoadMoreDataTask.
     */
    private PullToRefreshScrollView mPullToRefesh;
    private AbListView listView;
    private TextView emptyTV;
    private List<AttendListData> netList = new ArrayList<AttendListData>();
    private String reason;
    /**
     * Days currently bound to the outer list; the handler replaces it with the filtered, sorted
     * list, and ParentAdapter reads it by row position, so the adapter and this field refer to the
     * same list object.
     */
    private List<DateAttendListData> dateList = new ArrayList<DateAttendListData>();
    private ParentAdapter parentAdapter;
    /**
     * Day format "yyyy-MM-dd", matching the order-day strings the grouped days carry, so today's
     * date compares equal to them as plain strings.
     */
    private static final DateFormat FORMATTER_LINE = new SimpleDateFormat("yyyy-MM-dd");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attend, null);
        // Created here on the main thread so every UI change posted from checkInList or
        // changeStatus runs on the main thread; created before the first load starts so the worker
        // always finds it set.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Success path: msg.obj carries the grouped list built by group in
                    // checkInList.
                    case 0x5001://数据加载成功
                        dateList = (List<DateAttendListData>) msg.obj;
                        if (dateList.size() > 0) {
                            emptyTV.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);

                            //删除窗口外数据
                            Calendar cal = Calendar.getInstance();
                            String currDay = FORMATTER_LINE.format(cal.getTime());
                            // Removing at i shifts the next day into slot i, so i-- makes the loop
                            // re-check that slot; with [today, old, tomorrow], i=1 removes old, i
                            // drops to 0, then rises to 1 and checks tomorrow.
                            for (int i = 0; i < dateList.size(); i++) {
                                // A day is kept only if it equals today or one of the two dates
                                // CommonUtils.getTorrmor and CommonUtils.getHoutian derive from
                                // today, so at most three groups remain.
                                if (!currDay.equals(dateList.get(i).getDate()) && !CommonUtils.getTorrmor(currDay).equals(dateList.get(i).getDate()) && !CommonUtils.getHoutian(currDay).equals(dateList.get(i).getDate())) {
                                    dateList.remove(i);
                                    i--;
                                }
                            }
                            //时间排序
                            MyDateSort s = new MyDateSort();
                            // 给生成的数组排序
                            Collections.sort(dateList, s);
                            // The adapter is rebuilt on every load rather than notified, so each
                            // reload rebinds all rows from the new dateList.
                            parentAdapter = new ParentAdapter(mContext, dateList, R.layout.item_attend_date_list);
                            listView.setAdapter(parentAdapter);
                        } else {
                            emptyTV.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        // Runs on both branches, which also clears the dialog shown by the initial
                        // load or by message 0x5003; a pull refresh shows none.
                        CommonUtils.hideLoadingDialog();
                        break;
                    case 0x5002://服务器返回错误
                        CommonUtils.hideLoadingDialog();
                        // reason was written by the worker before it sent this message, either the
                        // server's reason or the generic load-failure text.
                        CommonUtils.showToast(mContext, "" + reason);
                        break;
                    // Sent by changeStatus after the server accepts a status change; reloading
                    // refreshes every row's status and button.
                    case 0x5003:
                        CommonUtils.showLoadingDialog(mContext);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkInList();
                            }
                        }).start();
                        break;
                    case 0x5004:
                        CommonUtils.showToast(mContext, "修改失败");
                        break;
                }
            }
        };

        mPullToRefesh = (PullToRefreshScrollView) view.findViewById(R.id.pulltorefreshscrollview);
        listView = (AbListView) view.findViewById(R.id.attend_listview);
        emptyTV = (TextView) view.findViewById(R.id.common_empty_text);
        mPullToRefesh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<AbScrollView>() {

            @Override
            public void onRefresh(
                    PullToRefreshBase<AbScrollView> refreshView) {
                // Builds the "last updated" label from the current time, showing date and time in
                // abbreviated form.
                String label = DateUtils.formatDateTime(mContext,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                mPullToRefesh.getLoadingLayoutProxy()
                        .setLastUpdatedLabel("最近更新: " + label);
                new LoadMoreDataTask().execute();
            }
        });
        // Initial load; the network call runs on its own thread, and the result arrives through
        // mHandler.
        CommonUtils.showLoadingDialog(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkInList();
            }
        }).start();
        return view;
    }

    /**
     * Pull-to-refresh loader: the fetch runs in doInBackground, and onPostExecute, on the main
     * thread, ends the refresh animation; the list itself is updated by the handler messages
     * checkInList sends.
     */
    private class LoadMoreDataTask extends
            AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            checkInList();
            // Always returns true; the outcome of the fetch is reported through mHandler, not
            // through this result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mPullToRefesh.onRefreshComplete();
        }
    }


    /**
     * Blocking network call, so callers run it off the main thread. Reads the check-in JSON; code
     * 200 means orderList holds the orders, any other code sends 0x5002 with the server's reason.
     */
    private void checkInList() {
        netList.clear();
        try {
            String result = HttpUtils.getHttpStringGet("http://203.0.113.10:8081/webadmin/app/employee/checkIn");
            LogUtil.i(TAG, "CheckInList-->" + result);
            JSONObject jsonObject = new JSONObject(result);
            // code arrives as a string field and is parsed to an int before the comparison with
            // 200.
            int code = Integer.parseInt(jsonObject.getString("code"));
            if (code == 200) {
                String records = jsonObject.getString("orderList");
                // The anonymous TypeToken subclass keeps the generic type List<AttendListData> so
                // Gson builds a list of beans instead of untyped maps.
                Type type = new TypeToken<List<AttendListData>>() {
                }.getType();
                Gson gson = new Gson();
                //根据Type来解析
                List<AttendListData> list = gson.fromJson(records, type);
                //重新组装
                List<DateAttendListData> newList = group(list);
                LogUtil.i(TAG, "newList-->" + new Gson().toJson(newList));
                LogUtil.i(TAG, "newList-->" + newList.size());
                mHandler.obtainMessage(0x5001, newList).sendToTarget();
            } else {
                reason = jsonObject.getString("reason");
                mHandler.sendEmptyMessage(0x5002);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON parse failure reports the same 0x5002 path with a generic load-failure
            // message.
            reason = "数据加载失败";
            mHandler.sendEmptyMessage(0x5002);
        }
    }


    //根据day日期进行分组，分组过程中会清空传入的集合
    public List<DateAttendListData> group(List<AttendListData> list) {

        // Groups come out in order of each day's first appearance in the input; the handler sorts
        // them later with MyDateSort.
        List<DateAttendListData> newList = new ArrayList<DateAttendListData>();

        // i is never incremented, so this runs until every item has been removed from list; an
        // empty input returns an empty list.
        for (int i = 0; i < list.size(); ) {
            // The head item starts a new group, and removing it first keeps the inner scan from
            // matching it against itself.
            AttendListData gb = list.get(0);//取出第一个数据作为本组的基准

            list.remove(gb);

            DateAttendListData gc = new DateAttendListData();//为该日期新建一个分组
            gc.getAlist().add(gb);//把第一个数据加入该分组
            gc.setDate(gb.getOrderDay());

            // Each match is removed, so the scan keeps j on the same slot; for days [d1, d2, d1,
            // d3] the passes yield d1 with two items, then d2, then d3.
            for (int j = 0; j < list.size(); ) {//遍历剩余数据，与基准数据的日期一一比较
                AttendListData gs = list.get(j);
                if (gs.getOrderDay().equals(gb.getOrderDay())) {//日期相同则加入该分组
                    gc.getAlist().add(gs);
                    list.remove(gs);//删除后后面的数据前移，j不增加
                } else {
                    j++;
                }
            }

            newList.add(gc);
        }
        return newList;
    }


    /**
     * Binds one row per day: a day label plus a nested list of that day's orders.
     */
    private class ParentAdapter extends CommonAdapter<DateAttendListData> {

        public ParentAdapter(Context context, List<DateAttendListData> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, DateAttendListData dateAttendListData) {
            // The day is looked up in dateList by this position rather than through the passed
            // item, so the two must stay in step, which holds while the adapter wraps dateList
            // itself.
            final int parentPos = holder.getPosition();


            AbListView listView = holder.getView(R.id.attend_parent_listview);
            TextView date = holder.getView(R.id.attend_parent_date);


            //时间排序
            MyTimeSort s = new MyTimeSort();
            // 给生成的数组排序
            Collections.sort(dateList.get(parentPos).getAlist(), s);
            AttendAdapter attendAdapter = new AttendAdapter(mContext, dateList.get(parentPos).getAlist(), R.layout.item_attend_list);
            listView.setAdapter(attendAdapter);
            // The inner position indexes the same sorted list the inner adapter shows, so the
            // extras belong to the tapped order.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startActivity(new Intent(mContext, AttendDetailActivity.class)
                            .putExtra("orderlat", dateList.get(parentPos).getAlist().get(position).getOrderLat())
                            .putExtra("orderlon", dateList.get(parentPos).getAlist().get(position).getOrderLong())
                            .putExtra("orderId", dateList.get(parentPos).getAlist().get(position).getOrderId())
                            .putExtra("orderStatus", dateList.get(parentPos).getAlist().get(position).getOrderStatus())
                            .putExtra("orderName", dateList.get(parentPos).getAlist().get(position).getOrderName())
                            .putExtra("orderTime", dateList.get(parentPos).getAlist().get(position).getOrderTime())
                            .putExtra("serverAddress", dateList.get(parentPos).getAlist().get(position).getOrderAddress())
                            .putExtra("serverName", dateList.get(parentPos).getAlist().get(position).getOrderAddressName())
                            .putExtra("serverCall", dateList.get(parentPos).getAlist().get(position).getOrderAddressCall()));
                }
            });
            Calendar cal = Calendar.getInstance();
            String currDay = FORMATTER_LINE.format(cal.getTime());
            // Only three labels exist; the handler's filter leaves just those three days, so every
            // bound row matches one branch.
            if (currDay.equals(dateAttendListData.getDate())) {
                date.setText("今天");
            } else if (CommonUtils.getTorrmor(currDay).equals(dateAttendListData.getDate())) {
                date.setText("明天");
            } else if (CommonUtils.getHoutian(currDay).equals(dateAttendListData.getDate())) {
                date.setText("后天");
            }
        }
    }


    /**
     * Binds one order row: a sequence label, time, customer, address, and call, map and
     * service-status actions.
     */
    private class AttendAdapter extends CommonAdapter<AttendListData> {

        public AttendAdapter(Context context, List<AttendListData> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, final AttendListData attendListData) {

            TextView time = holder.getView(R.id.attend_list_time);
            TextView label = holder.getView(R.id.attend_list_label);
            TextView address = holder.getView(R.id.attend_list_address);
            TextView name = holder.getView(R.id.attend_list_name);
            TextView user = holder.getView(R.id.attend_list_user);
            ImageView clean_image = holder.getView(R.id.attend_list_clean_image);
            TextView clean_text = holder.getView(R.id.attend_list_clean_text);
            LinearLayout call_layout = holder.getView(R.id.attend_list_call_layout);
            LinearLayout map_layout = holder.getView(R.id.attend_list_map_layout);
            LinearLayout clean_layout = holder.getView(R.id.attend_list_clean_layout);

            // Number within the day, starting at 1; position 0 shows "第1单".
            label.setText("第" + (holder.getPosition() + 1) + "单");
            // Reads the first two characters as the hour, so orderTime must begin with a two-digit
            // hour; "09:30" gives 9 and the morning prefix, "14:00" gives 14 and the afternoon
            // prefix.
            if (Integer.parseInt(attendListData.getOrderTime().substring(0, 2)) < 12) {
                time.setText("上午" + attendListData.getOrderTime());
            } else {
                time.setText("下午" + attendListData.getOrderTime());
            }
            user.setText(attendListData.getOrderAddressName());
            address.setText(attendListData.getOrderAddress());
            name.setText(attendListData.getOrderName());
            call_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.showCallDialog(mContext, attendListData.getOrderAddressCall());
                }
            });
            map_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the latitude is checked for blank; when it is set, both latitude and
                    // longitude are parsed to doubles for the map screen.
                    if (StringUtils.isBlank(attendListData.getOrderLat())) {
                        CommonUtils.showToast(mContext, "客户坐标未设置");
                    } else {
                        mContext.startActivity(new Intent(mContext, MapGuideActivity.class)
                                .putExtra("endLat", Double.parseDouble(attendListData.getOrderLat()))
                                .putExtra("endLon", Double.parseDouble(attendListData.getOrderLong())));
                    }
                }
            });

            // Captured as finals so the click listener acts on the status this row was bound with,
            // not on later data.
            final String currentOId = attendListData.getOrderId();
            final String currentStatus = attendListData.getOrderStatus();

            //判断订单状态
            if (currentStatus.equals("已调度")) {
                clean_image.setImageResource(R.drawable.attend_list_clean1);
                clean_text.setText("开始服务");
                clean_text.setTextColor(ContextCompat.getColor(mContext, R.color.attend_server_text1));
            } else if (currentStatus.equals("开始服务")) {
                clean_image.setImageResource(R.drawable.attend_list_clean2);
                clean_text.setText("结束服务");
                clean_text.setTextColor(ContextCompat.getColor(mContext, R.color.attend_server_text2));
            } else if (currentStatus.equals("服务结束")) {
                clean_image.setImageResource(R.drawable.attend_list_service_finish);
                clean_text.setText("服务已结束");
                clean_text.setTextColor(ContextCompat.getColor(mContext, R.color.attend_server_text3));
            } else if (currentStatus.equals("已完成")) {
                clean_image.setImageResource(R.drawable.attend_list_service_finish);
                clean_text.setText("服务已结束");
                clean_text.setTextColor(ContextCompat.getColor(mContext, R.color.attend_server_text3));
            } else if (currentStatus.equals("已回访")) {
                clean_image.setImageResource(R.drawable.attend_list_service_finish);
                clean_text.setText("服务已结束");
                clean_text.setTextColor(ContextCompat.getColor(mContext, R.color.attend_server_text3));
            }


            clean_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int code;
                    String label;
                    // The first two states map to status codes 1 and 2 sent to the server;
                    // finished states only show a toast, and any other status does nothing.
                    if (currentStatus.equals("已调度")) {
                        code = 1;
                        label = "开始服务";
                        showStartDialog(currentOId, label, code);
                    } else if (currentStatus.equals("开始服务")) {
                        code = 2;
                        label = "结束服务";
                        showStartDialog(currentOId, label, code);
                    } else if (currentStatus.equals("服务结束")) {
                        CommonUtils.showToast(mContext, "服务已结束");
                    } else if (currentStatus.equals("已完成")) {
                        CommonUtils.showToast(mContext, "服务已结束");
                    } else if (currentStatus.equals("已回访")) {
                        CommonUtils.showToast(mContext, "服务已结束");
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation before changing an order's status; the network call runs on a new
     * thread because changeStatus blocks.
     */
    private void showStartDialog(final String oId, final String statusStr, final int statusCode) {
        new AlertDialog.Builder(mContext).setTitle("应用提示")
                .setMessage("确定要" + statusStr + "了吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                changeStatus(oId, statusCode);
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sends orderId and the numeric status as form parameters, for example
     * "orderId=42&orderStatus=1". A 200 code triggers a reload through 0x5003; any other code or a
     * JSON parse failure shows the failure toast through 0x5004.
     */
    public void changeStatus(String orderId, int currStatus) {
        try {
            String result = HttpUtils.getHttpString("http://203.0.113.10:8081/webadmin/app/employee/changeOrderStatus", "orderId=" + orderId + "&orderStatus=" + currStatus, true);
            LogUtil.i(TAG, "changeStatus-->" + result);
            JSONObject jsonObject = new JSONObject(result);
            int code = Integer.parseInt(jsonObject.getString("code"));
            if (code == 200) {
                mHandler.sendEmptyMessage(0x5003);
            } else {
                mHandler.sendEmptyMessage(0x5004);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(0x5004);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics library records the time spent on this
        // page under TAG.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }
}
