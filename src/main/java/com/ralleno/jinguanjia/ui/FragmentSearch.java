/*
 * Shows a month calendar of orders fetched from a server and lists the orders of the selected day.
 * onCreateView wires the views and starts a worker thread that calls searchOrderList for the
 * current month. The worker posts message 20481 (parsed list plus requested month) or 20482 to
 * mHandler. The handler, created in onCreateView on the UI thread, stores listData, decorates the
 * calendar through getMap and fills tempList for dayStr. The date and month listeners update
 * monthStr, dayStr and tempList, which these callbacks and the worker threads share.
 */
package com.ralleno.jinguanjia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralleno.jinguanjia.BaseFragment;
import com.ralleno.jinguanjia.R;
import com.ralleno.jinguanjia.bean.AttendListData;
import com.ralleno.jinguanjia.utils.CommonUtils;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.utils.LogUtil;
import com.ralleno.jinguanjia.utils.StringUtils;
import com.ralleno.jinguanjia.widgets.AbListView;
import com.ralleno.jinguanjia.widgets.CommonAdapter;
import com.ralleno.jinguanjia.widgets.ViewHolder;
import com.ralleno.jinguanjia.widgets.clendar.CalendarDay;
import com.ralleno.jinguanjia.widgets.clendar.EventDecorator;
import com.ralleno.jinguanjia.widgets.clendar.MaterialCalendarView;
import com.ralleno.jinguanjia.widgets.clendar.TextSpan;
import com.ralleno.jinguanjia.widgets.wheel.RefreshTimeInterface;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤查询Fragment
 * 
 */
public class FragmentSearch extends BaseFragment {

	/**
	 * Shared static formatters; FORMATTER and FORMATTER_MONTH_CH build the Chinese display
	 * strings, while FORMATTER_LINE and FORMATTER_MONTH build the keys compared with server data.
	 */
	private static final DateFormat FORMATTER = new SimpleDateFormat(
			"yyyy年MM月dd日");
	private static final DateFormat FORMATTER_LINE = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final DateFormat FORMATTER_MONTH = new SimpleDateFormat(
			"yyyy-MM");
	private static final DateFormat FORMATTER_MONTH_CH = new SimpleDateFormat(
			"yyyy年MM月");
	private TextView dateTV;// 下面日期详情
	private TextView dateTVTop;// 顶部日期详情
	private TextView dateNumTV;// 下面当日订单数
	private TextView monthNumTV;// 顶部当月订单数
	private LinearLayout dateLayout;
	private ImageView preMonthIV, nextMonthIV;

	private MaterialCalendarView calendar;
	/**
	 * Every order of the month from the last accepted reply; replaced as a whole on each load.
	 */
	private List<AttendListData> listData = new ArrayList<>();
	/**
	 * Orders of the selected day; cleared and refilled in place rather than reassigned, because
	 * the adapter is built with this same list object and is later refreshed with
	 * notifyDataSetChanged.
	 */
	private List<AttendListData> tempList = new ArrayList<>();
	public EventDecorator decorator;
	private AbListView listView;
	private SearchAdapter searchAdapter;
	private String dayTVStr;
	/**
	 * monthStr ("yyyy-MM") is sent as the request's month and checked against each reply; dayStr
	 * ("yyyy-MM-dd") is compared with getOrderDay; dayTVStr and monthStrCN are only displayed.
	 */
	private String monthStr, dayStr, monthStrCN;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 20481 means a code of 200 was received and carries the month's list; 20482 means
				// any other code or an unreadable reply.
				case 20481:
					CommonUtils.hideLoadingDialog();
					// A reply for a month no longer shown is dropped.
					if (!monthStr.equals(msg.getData().getString("month"))) {
						break;
					}
					// Unchecked cast: obj is the list built in searchOrderList. It must be
					// assigned before getMap runs, because getMap reads listData.
					listData = (List<AttendListData>) msg.obj;
					monthNumTV.setText("" + listData.size());
					decorator = new EventDecorator(getMap());
					calendar.addDecorator(decorator);
					dateTV.setText(dayTVStr);
					// Filters the month's orders down to the selected day, so the count shown
					// always equals tempList's size.
					int day = 0;
					tempList.clear();
					for (AttendListData data : listData) {
						if (data.getOrderDay().equals(dayStr)) {
							day++;
							tempList.add(data);
						}
					}
					dateNumTV.setText(day + "单");
					// A new adapter is built on each accepted reply; the date listener only
					// notifies it.
					searchAdapter = new SearchAdapter(mContext, tempList,
							R.layout.item_search_list);
					listView.setAdapter(searchAdapter);
					break;
				case 20482:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(mContext, "数据加载失败");
					break;
				}
			}
		};

		View view = inflater.inflate(R.layout.fragment_search, null);
		dateTV = (TextView) view.findViewById(R.id.search_order_date_text);
		dateNumTV = (TextView) view.findViewById(R.id.search_order_date_num);
		dateTVTop = (TextView) view.findViewById(R.id.search_top_date_tv);
		monthNumTV = (TextView) view.findViewById(R.id.search_num_text);
		dateLayout = (LinearLayout) view.findViewById(R.id.search_date_layout);
		preMonthIV = (ImageView) view.findViewById(R.id.search_left_arrow);
		nextMonthIV = (ImageView) view.findViewById(R.id.search_right_arrow);
		listView = (AbListView) view.findViewById(R.id.search_listview);
		calendar = (MaterialCalendarView) view.findViewById(R.id.calendarView);
		listView.setFocusable(false);
		calendar.setSelectionColor(ContextCompat.getColor(mContext,
				R.color.calendar_section_color));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes tempList, the list the adapter shows, so the extras describe
				// the tapped row.
				startActivity(new Intent(mContext, AttendDetailActivity.class)
						.putExtra("type", 2)
						.putExtra("orderId", tempList.get(position).getOrderId())
						.putExtra("orderlat",
								tempList.get(position).getOrderLat())
						.putExtra("orderlon",
								tempList.get(position).getOrderLong())
						.putExtra("orderStatus",
								tempList.get(position).getOrderStatus())
						.putExtra("orderName",
								tempList.get(position).getOrderName())
						.putExtra("orderTime",
								tempList.get(position).getOrderTime())
						.putExtra("serverAddress",
								tempList.get(position).getOrderAddress())
						.putExtra("serverName",
								tempList.get(position).getOrderAddressName())
						.putExtra("serverCall",
								tempList.get(position).getOrderAddressCall()));
			}
		});

		nextMonthIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// goToNext returns the newly shown month; only the top label is updated here, and
				// monthStr changes in the month-changed listener.
				CalendarDay nextMonth = calendar.goToNext();

				monthStrCN = FORMATTER_MONTH_CH.format(nextMonth.getDate());
				dateTVTop.setText(monthStrCN);
			}
		});

		preMonthIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarDay preMonth = calendar.goToPrevious();
				monthStrCN = FORMATTER_MONTH_CH.format(preMonth.getDate());
				dateTVTop.setText(monthStrCN);
			}
		});

		// 获取当前年月
		Calendar c = Calendar.getInstance();
		// All four strings come from the same instant, so the first request and the first day
		// filter agree.
		monthStr = FORMATTER_MONTH.format(c.getTime());
		monthStrCN = FORMATTER_MONTH_CH.format(c.getTime());
		dayStr = FORMATTER_LINE.format(c.getTime());
		dayTVStr = FORMATTER.format(c.getTime());
		dateTVTop.setText(monthStrCN);

		// The HTTP call blocks, so it runs off the UI thread; either message hides this dialog.
		CommonUtils.showLoadingDialog(mContext);
		new Thread(new Runnable() {
			public void run() {
				searchOrderList(monthStr, 2);
			}
		}).start();

		final RefreshTimeInterface refreshDate = new RefreshTimeInterface() {
			@Override
			public void refreshTime(String time) {
				monthStrCN = time;
				// The popup's "yyyy年MM月" text is turned into the "yyyy-MM" request key by
				// replacing 年 with "-" and dropping 月.
				monthStr = time.replace("年", "-").replace("月", "");
				dateTVTop.setText(monthStrCN);
				Calendar calendarInstance = Calendar.getInstance();
				LogUtil.i(TAG, "searchDate-->" + monthStr.substring(0, 4)
						+ monthStr.substring(5));
				// Calendar months are zero-based: "07" starts with "0", so "7" is parsed and 1
				// subtracted, giving 6; "10" gives 9.
				int month = monthStr.substring(5).startsWith("0") ? Integer
						.parseInt(monthStr.substring(6))-1 : Integer
						.parseInt(monthStr.substring(5))-1;
				// Day 1 of the picked month, so setCurrentDate moves the view to that month.
				calendarInstance.set(Integer.parseInt(monthStr.substring(0, 4)),
						month, 1);
				CalendarDay calendarDay = CalendarDay.from(calendarInstance);
				calendar.setCurrentDate(calendarDay);
			}
		};

		dateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup opens on the current monthStr and reports the chosen month through
				// refreshDate.
				CommonUtils.showDatePopup(mContext, refreshDate, monthStr, v);
			}
		});

		calendar.setOnDateChangedListener(new MaterialCalendarView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(@NonNull MaterialCalendarView widget,
					@NonNull CalendarDay date, boolean selected) {
				// Same "yyyy-MM-dd" shape as getOrderDay, which the filter below depends on.
				dayStr = FORMATTER_LINE.format(date.getDate());
				dayTVStr = FORMATTER.format(date.getDate());
				dateTV.setText(dayTVStr);

				// 获取当前日的订单数量
				int day = 0;
				tempList.clear();
				for (AttendListData data : listData) {
					if (data.getOrderDay().equals(dayStr)) {
						day++;
						tempList.add(data);
					}
				}
				dateNumTV.setText(day + "单");
				// searchAdapter stays null until a successful load (message 20481).
				if (searchAdapter != null) {
					searchAdapter.notifyDataSetChanged();
				}
			}
		});

		calendar.setOnMonthChangedListener(new MaterialCalendarView.OnMonthChangedListener() {

			@Override
			public void onMonthChanged(MaterialCalendarView widget,
					CalendarDay date) {

				// monthStr is set before the thread starts; the reply carries the month it asked
				// for, so if the user moves on before it arrives, the handler drops it.
				monthStr = FORMATTER_MONTH.format(date.getDate());
				new Thread(new Runnable() {
					@Override
					public void run() {
						searchOrderList(monthStr, 2);
					}
				}).start();
			}
		});

		return view;
	}

	/**
	 * Blocking GET for one month's orders; called only from worker threads, and it reports back
	 * only through mHandler messages.
	 */
	private void searchOrderList(String searchDate, int type) {
		try {
			LogUtil.i(TAG, "searchOrderList-->" + searchDate);
			String result = HttpUtils
					.getHttpStringGet("http://203.0.113.10:8081/webadmin/app/employee/orderSearch?searchTime="
							+ searchDate + "&type=" + type);
			LogUtil.i(TAG, "searchOrderList-->" + result);
			JSONObject jsonObject = new JSONObject(result);
			// The code arrives as a string and is parsed before comparing with 200.
			if (Integer.parseInt(jsonObject.getString("code")) == 200) {
				String records = jsonObject.getString("records");
				Type listType = new TypeToken<List<AttendListData>>() {
				}.getType();
				Gson gson = new Gson();
				// An empty records string gives the month an empty list.
				List<AttendListData> list = new ArrayList<>();
				if (!StringUtils.isEmpty(records)) {
					list = gson.fromJson(records, listType);
				}
				// The requested month travels in the message's data bundle so the handler can
				// match it against the current monthStr.
				Message msg = mHandler.obtainMessage(20481, list);
				msg.getData().putString("month", searchDate);
				msg.sendToTarget();
			} else {
				mHandler.sendEmptyMessage(20482);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(20482);
		}
	}

	/**
	 * Maps each order day to a mark: NORMAL for a day's first order, EXCEPTION once a second order
	 * on the same day is seen. Orders on days A, A, B give A→EXCEPTION, B→NORMAL.
	 */
	private Map<String, String> getMap() {
		Map<String, String> data = new HashMap<>();
		for (AttendListData info : listData) {
			if (data.containsKey(info.getOrderDay())) {
				data.put(info.getOrderDay(), TextSpan.EXCEPTION);
			} else {
				data.put(info.getOrderDay(), TextSpan.NORMAL);
			}
		}
		return data;
	}

	/**
	 * Binds one list row per order of the selected day.
	 */
	private class SearchAdapter extends CommonAdapter<AttendListData> {

		public SearchAdapter(Context context, List<AttendListData> datas,
				int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(final ViewHolder holder,
				AttendListData attendListData) {
			TextView timeTxt = holder.getView(R.id.attend_list_time);
			TextView labelTxt = holder.getView(R.id.attend_list_label);
			TextView addressTxt = holder.getView(R.id.attend_list_address);
			TextView nameTxt = holder.getView(R.id.attend_list_name);
			TextView searchListName = holder.getView(R.id.search_list_name);

			// Rows are labelled from 1: position 0 shows "第1单".
			labelTxt.setText("第" + (holder.getPosition() + 1) + "单");
			timeTxt.setText(attendListData.getOrderTime());
			addressTxt.setText(attendListData.getOrderAddress());
			// substring(5) of "yyyy-MM-dd" keeps "MM-dd"; replacing "-" gives "07月15", and "日" is
			// appended before the address name.
			nameTxt.setText(attendListData.getOrderDay().substring(5)
					.replace("-", "月")
					+ "日     " + attendListData.getOrderAddressName());
			searchListName.setText(attendListData.getOrderName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens page timing under TAG; onPause closes it, so the two stay paired across resumes.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

}
