/*
 * Shows a searchable, paged list of contacts read as JSON from a search endpoint, with a pull down
 * to reload the first page and a pull up to add the next one. The first load and every keystroke
 * run loadContactList on a plain thread, which posts the parsed list, the total count and the
 * requested key to the handler built in onCreateView; on the UI thread that handler replaces
 * listData and the adapter. Pulls go through LoadMoreDataTask: onPreExecute takes the pull mode
 * and keyword, doInBackground either reloads page 1 or advances page and fills listDataMore, and
 * onPostExecute appends listDataMore to listData. The fields page, size, keyword, listData and
 * listDataMore are shared between the UI thread and these workers.
 */
package com.ralleno.jinguanjia.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.extras.AbScrollView;
import com.ralleno.jinguanjia.BaseFragment;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.bean.ContactListData;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.ralleno.jinguanjia.widgets.AbListView;
import com.ralleno.jinguanjia.widgets.CommonAdapter;
import com.ralleno.jinguanjia.widgets.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录
 */
public class FragmentContact extends BaseFragment {

    /**
     * Search box; each reply's key is checked against its current text, and pulls read it as the
     * keyword.
     */
    EditText keywordET;
    TextView emptyTV;
    private AbListView mListView;
    private PullToRefreshScrollView mPullToRefesh;
    /**
     * One-based page number sent with each request; set to 1 by a new search or a pull from the
     * top, raised by calculate before a pull from the end, and lowered again when that fetch
     * fails.
     */
    private int page = 1;
    private int size = 8;
    /**
     * Total count from the last first-page reply; onPostExecute compares it with the adapter's row
     * count.
     */
    private int totalCount;
    /**
     * List shown by the adapter; the handler replaces it with each first-page reply, and
     * onPostExecute appends to it.
     */
    private List<ContactListData> listData = new ArrayList<>();
    /**
     * Holds only the page fetched by a pull from the end; it is cleared before each such fetch.
     */
    private List<ContactListData> listDataMore = new ArrayList<>();
    private ContactAdapter contactAdapter;
    /**
     * Last search text; written on the UI thread and read by the worker threads.
     */
    private String keyword;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A Handler created without a looper binds to the creating thread, here the UI thread, so
        // the worker threads post results to it instead of touching views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Posted by loadContactList with the total in arg1 and the list in obj.
                    case 20481:
                        CommonUtils.hideLoadingDialog();
                        // A reply for a key that the search box no longer holds is dropped.
                        if (!keywordET.getText().toString().equals(msg.getData().getString("key"))) {
                            break;
                        }
                        // A first-page reply replaces both values, so any pages appended earlier
                        // are dropped.
                        totalCount = msg.arg1;
                        listData = (List<ContactListData>) msg.obj;
                        // BOTH turns pull-from-end back on after onPostExecute switched it off
                        // once every row was shown.
                        mPullToRefesh.setMode(PullToRefreshBase.Mode.BOTH);
                        if (listData.size()==0){
                            emptyTV.setVisibility(View.VISIBLE);
                            mPullToRefesh.setVisibility(View.GONE);
                        }else {
                            emptyTV.setVisibility(View.GONE);
                            mPullToRefesh.setVisibility(View.VISIBLE);
                            // The adapter is rebuilt each time because each reply brings a new
                            // list object.
                            contactAdapter = new ContactAdapter(mContext, listData, R.layout.item_contact_list);
                            mListView.setAdapter(contactAdapter);
                        }

                        break;
                    // Posted by either loader on a non-200 code or on a reply that can't be
                    // parsed.
                    case 20482:
                        CommonUtils.hideLoadingDialog();
                        CommonUtils.showToast(mContext, "数据加载失败");
                        break;
                }
            }
        };
        View view = inflater.inflate(R.layout.fragment_contact, null);
        mListView = (AbListView) view.findViewById(R.id.contact_listview);
        keywordET = (EditText) view.findViewById(R.id.contact_keword_et);
        emptyTV = (TextView) view.findViewById(R.id.common_empty_text);
        mPullToRefesh = (PullToRefreshScrollView) view.findViewById(R.id.pulltorefreshscrollview);
        // The dialog shown here is hidden by the handler on either message.
        CommonUtils.showLoadingDialog(mContext);
        // The network call runs off the UI thread; this first load sends an empty key.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadContactList("");
            }
        }).start();
        //设置上拉刷新和下拉加载
        mPullToRefesh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<AbScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<AbScrollView> refreshView) {
                String label = DateUtils.formatDateTime(mContext,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                mPullToRefesh.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新: " + label);
                // Do work to refresh the list here.
                new LoadMoreDataTask().execute();
            }
        });
        keywordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change starts its own thread, so replies can arrive out of order: typing
                // "ab" starts fetches for "a" and "ab", and if "a" returns last the handler drops
                // it because the box holds "ab".
                keyword = s.toString();
                page = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadContactList(keyword);
                    }
                }).start();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    /**
     * Moves to the next page before a pull from the end; a failed fetch undoes it.
     */
    private void calculate() {
        page = page + 1;
    }

    /**
     * Hands the handler a new list with the key it was loaded for, so a 200 reply with empty
     * records leads the handler to show the empty text. An unreadable reply posts 20482.
     */
    private void loadContactList(String key) {
        try {
            List<ContactListData> list = new ArrayList<>();
            // The key is URL-encoded as UTF-8, and page and size are read from the fields at call
            // time.
            String result = HttpUtils.getHttpStringGet("http://203.0.113.1:8081/webadmin/app/callListSearch/?key=" + URLEncoder.encode(key, "UTF-8") + "&size=" + size + "&page=" + page);
            LogUtil.i(TAG, "loadContactList-->" + "&size=" + size + "&page=" + page);
            LogUtil.i(TAG, "loadContactList-->" + result);
            JSONObject object = new JSONObject(result);
            // The code arrives as a string and is parsed to an int before the comparison.
            if (Integer.parseInt(object.getString("code")) == 200) {
                String records = object.getString("records");
                int total = object.getInt("totalCount");
                Type listType = new TypeToken<List<ContactListData>>() {
                }.getType();
                Gson gson = new Gson();
                // With empty records the list stays the new empty one, and the handler then shows
                // the empty text.
                if (!StringUtils.isEmpty(records)) {
                    list = gson.fromJson(records, listType);
                }
                // obtainMessage stores the total in arg1 and the list in obj; the key goes into
                // the message's data bundle for the handler's check.
                Message msg = mHandler.obtainMessage(20481, total, 0, list);
                msg.getData().putString("key", key);
                msg.sendToTarget();
            } else {
                mHandler.sendEmptyMessage(20482);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(20482);
        }
    }

    /**
     * Fetches one page into listDataMore without touching listData or totalCount, and posts
     * nothing on success; the caller merges it and onPostExecute refreshes the list. A failure
     * takes the page back, so the next pull asks for it again.
     */
    private void loadContactListMore(String key) {
        try {
            // Same query as loadContactList, but page has already been advanced by calculate.
            String result = HttpUtils.getHttpStringGet("http://203.0.113.1:8081/webadmin/app/callListSearch/?key=" + URLEncoder.encode(key, "UTF-8") + "&size=" + size + "&page=" + page);
            LogUtil.i(TAG, "loadContactListMore-->" + "&size=" + size + "&page=" + page);
            LogUtil.i(TAG, "loadContactListMore-->" + result);
            JSONObject object = new JSONObject(result);
            if (Integer.parseInt(object.getString("code")) == 200) {
                String records = object.getString("records");
                Type listType = new TypeToken<List<ContactListData>>() {
                }.getType();
                Gson gson = new Gson();
                if (!StringUtils.isEmpty(records)) {
                    // With empty records listDataMore stays as doInBackground cleared it, so
                    // nothing is appended.
                    listDataMore = gson.fromJson(records, listType);
                }
            } else {
                page = page - 1;
                mHandler.sendEmptyMessage(20482);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            page = page - 1;
            mHandler.sendEmptyMessage(20482);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the visible time of this page under
        // TAG for analytics.
        MobclickAgent.onPageStart(TAG); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * Binds each ContactListData to an item_contact_list row with name, description and a call
     * button.
     */
    private class ContactAdapter extends CommonAdapter<ContactListData> {

        public ContactAdapter(Context context, List<ContactListData> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, final ContactListData contactListData) {
            TextView nameTV = holder.getView(R.id.contact_list_name);
            TextView desTV = holder.getView(R.id.contact_list_des);
            ImageView callTV = holder.getView(R.id.contact_right_call);
            desTV.setText(contactListData.getDescription());
            nameTV.setText(contactListData.getName());
            // The listener captures this row's item, so the call dialog gets that contact's number
            // even after rows are reused.
            callTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.showCallDialog(mContext,contactListData.getTel());
                }
            });
        }
    }

    /**
     * Set in onPreExecute on the UI thread, with keyword, so doInBackground learns the pull
     * direction and the search key without reading the views from a worker thread.
     */
    private PullToRefreshBase.Mode currentMode;

    /**
     * Takes no parameters and always returns true; the result is not read.
     */
    private class LoadMoreDataTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            currentMode = mPullToRefesh.getCurrentMode();
            keyword = keywordET.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // Any other mode fetches nothing and only ends the refresh in onPostExecute.
            if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
                // A pull from the top starts again at the first page with the search box's key.
                page = 1;
                // size is set back to the page size used by every request.
                size = 8;
                loadContactList(keyword);
            } else if (currentMode == PullToRefreshBase.Mode.PULL_FROM_END) {
                calculate();
                // Clearing first means a failed or empty fetch leaves nothing to append.
                listDataMore.clear();
                loadContactListMore(keyword);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a pull from the end is merged here; a reload from the top reaches the list
            // through the handler instead.
            if (mPullToRefesh.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                listData.addAll(listDataMore);
                contactAdapter.notifyDataSetChanged();
                // Example with totalCount 20 and size 8: after page 2 there are 16 rows, 16 < 20,
                // so the mode stays BOTH; page 3 brings 4 rows, 20 <= 20, so the toast shows and
                // only pulling from the top stays on.
                if (totalCount <= contactAdapter.getCount()) {
                    if (mPullToRefesh.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                        CommonUtils.showToast(mContext, "数据全部加载完毕");
                        mPullToRefesh.onRefreshComplete();
                    };
                    mPullToRefesh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    mPullToRefesh.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
            // Ends the refreshing state for every mode, including pulls from the top and runs that
            // fetched nothing.
            mPullToRefesh.onRefreshComplete();
        }
    }

}
