/*
 * Shows a month calendar of the employee's past orders and lists the orders of the selected day.
 * Each fetch runs searchOrderList on a new worker thread, which GETs one month's orders, parses
 * them with Gson and posts them to mHandler on the main thread. There, listData is replaced, busy
 * days are decorated and tempList is refilled with the selected day's orders. Picking a day only
 * refilters listData in place. A month change from the widget starts a new fetch, and replies
 * tagged with a month other than monthStr are ignored.
 */
package com.ralleno.jinguanjia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class HistoryOrderActivity extends BaseActivity {
	private ImageView backIV;
	private TextView titleTV;
	private TextView dateTV;
	private TextView dateNumTV;
	private TextView dateTVTop;
	private TextView monthNumTV;
	private LinearLayout dateLayout;
	private ImageView preMonthIV;
	private ImageView nextMonthIV;
	private AbListView listView;
	private MaterialCalendarView calendar;
	
	/**
	 * monthStr holds the requested month as yyyy-MM and is compared with each reply's tag;
	 * monthStrCN is the yyyy年MM月 header text; dayStr is yyyy-MM-dd and must match getOrderDay
	 * exactly; dayTVStr is the long form shown above the list.
	 */
	private String monthStr;
	private String monthStrCN;
	private String dayStr;
	private String dayTVStr;

	public EventDecorator decorator;

	private List<CalendarDay> calendarDays = new ArrayList<>();
	private SearchAdapter searchAdapter;
	/**
	 * listData holds every order of the loaded month. tempList holds the selected day's subset and
	 * backs the adapter, so it is cleared and refilled in place rather than reassigned.
	 */
	private List<AttendListData> listData = new ArrayList<>();
	private List<AttendListData> tempList = new ArrayList<>();

	private static final DateFormat FORMATTER = new SimpleDateFormat("yyyy年MM月dd日");
	private static final DateFormat FORMATTER_LINE = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat FORMATTER_MONTH = new SimpleDateFormat("yyyy-MM");
	private static final DateFormat FORMATTER_MONTH_CH = new SimpleDateFormat("yyyy年MM月");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_search);
		// The handler runs on the main thread, which is why worker threads post results here
		// instead of touching views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 20481:
					CommonUtils.hideLoadingDialog();
					// A reply for a month no longer shown is dropped.
					if (!monthStr.equals(msg.getData().getString("month"))) {
						break;
					}
					// The month total comes from listData; the day count below comes from
					// tempList.
					listData = (List<AttendListData>) msg.obj;
					monthNumTV.setText(listData.size()+"");
					// A new decorator built from this month's per-day map marks the days that have
					// orders.
					decorator = new EventDecorator(getMap());
					calendar.addDecorator(decorator);
					dateTV.setText(dayTVStr);
					// index always ends equal to tempList.size(); the loop keeps only orders whose
					// day string equals dayStr.
					int index = 0;
					tempList.clear();
					for (AttendListData data : listData) {
						if (data.getOrderDay().equals(dayStr)) {
							++index;
							tempList.add(data);
						}
					}
					dateNumTV.setText(index + "单");
					// Each successful load builds a new adapter over the same tempList object, so
					// later day selections can simply call notifyDataSetChanged on it.
					searchAdapter = new SearchAdapter(HistoryOrderActivity.this, tempList,
							R.layout.item_search_list);
					listView.setAdapter(searchAdapter);
					break;
				// Reached on a non-200 code or a JSON parse error; the old list and decorations
				// stay on screen.
				case 20482:
					CommonUtils.hideLoadingDialog();
					CommonUtils.showToast(HistoryOrderActivity.this, "数据加载失败");
					break;
				}
			}
		};
		initView();
	}

	private void initView() {
		backIV = (ImageView) findViewById(R.id.common_back_image);
		titleTV = (TextView) findViewById(R.id.common_top_title);
		dateTV = (TextView) findViewById(R.id.search_order_date_text);
		dateNumTV = (TextView) findViewById(R.id.search_order_date_num);
		dateTVTop = (TextView) findViewById(R.id.search_top_date_tv);
		monthNumTV = (TextView) findViewById(R.id.search_num_text);
		dateLayout = (LinearLayout) findViewById(R.id.search_date_layout);
		preMonthIV = (ImageView) findViewById(R.id.search_left_arrow);
		nextMonthIV = (ImageView) findViewById(R.id.search_right_arrow);
		listView = (AbListView) findViewById(R.id.search_listview);
		calendar = (MaterialCalendarView) findViewById(R.id.calendarView);
		listView.setFocusable(false);
		titleTV.setText("历史订单");
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}			
		});
		calendar.setSelectionColor(ContextCompat.getColor(this, R.color.calendar_section_color));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes tempList because tempList is the adapter's data, so the detail
				// screen gets the tapped order's fields.
				startActivity(new Intent(HistoryOrderActivity.this, AttendDetailActivity.class)
						.putExtra("type", 2)
						.putExtra("orderId",tempList.get(position).getOrderId())
						.putExtra("orderlat",tempList.get(position).getOrderLat())
						.putExtra("orderlon",tempList.get(position).getOrderLong())
						.putExtra("orderStatus",tempList.get(position).getOrderStatus())
						.putExtra("orderName", tempList.get(position).getOrderName())
						.putExtra("orderTime", tempList.get(position).getOrderTime())
						.putExtra("serverAddress", tempList.get(position).getOrderAddress())
						.putExtra("serverName", tempList.get(position).getOrderAddressName())
						.putExtra("serverCall", tempList.get(position).getOrderAddressCall()));
			}
		});
		nextMonthIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrows move the widget and update the header label; the fetch itself is
				// started by the month listener set further down when the widget reports a month
				// change.
				CalendarDay calendarDay = calendar.goToNext();
				monthStrCN = FORMATTER_MONTH_CH.format(calendarDay.getDate());
				dateTVTop.setText(monthStrCN);
			}
		});
		preMonthIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarDay calendarDay = calendar.goToPrevious();
				monthStrCN = FORMATTER_MONTH_CH.format(calendarDay.getDate());
				dateTVTop.setText(monthStrCN);
			}
		});
		// Initial state is today: the current month is fetched and today's orders are listed once
		// it arrives.
		Calendar instance = Calendar.getInstance();
		monthStr = FORMATTER_MONTH.format(instance.getTime());
		monthStrCN = FORMATTER_MONTH_CH.format(instance.getTime());
		dayStr = FORMATTER_LINE.format(instance.getTime());
		dayTVStr = FORMATTER.format(instance.getTime());
		dateTVTop.setText(monthStrCN);
		CommonUtils.showLoadingDialog(this);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				searchOrderList(monthStr,1);				
			}
		}).start();
		RefreshTimeInterface refreshDate = new RefreshTimeInterface() {
			@Override
			public void refreshTime(String time) {
				monthStrCN = time;
				// A picked value such as yyyy年07月 becomes yyyy-07 for monthStr.
				monthStr = time.replace("年", "-").replace("月", "");
				dateTVTop.setText(monthStrCN);
				// 设置当前月份
				Calendar calendar = Calendar.getInstance();
				LogUtil.i(TAG, "searchDate-->" + monthStr.substring(0, 4) + monthStr.substring(5));
				// substring(5) is the two-digit month. For "07" it starts with "0", so
				// substring(6) gives 7, and 7 - 1 = 6 is Calendar's zero-based July. For "11" it
				// gives 10. The day is set to 1.
				calendar.set(Integer.parseInt(monthStr.substring(0, 4)),
						(monthStr.substring(5).startsWith("0")
								? Integer.parseInt(monthStr.substring(6)) - 1
								: Integer.parseInt(monthStr.substring(5)) - 1),
						1);
				CalendarDay calendarDay = CalendarDay.from(calendar);
				HistoryOrderActivity.this.calendar.setCurrentDate(calendarDay);
			}
		};
		dateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.showDatePopup(HistoryOrderActivity.this, refreshDate, monthStr, v);
			}
		});
		calendar.setOnDateChangedListener(new MaterialCalendarView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date,
					boolean selected) {
				// Selecting a day only refilters the already loaded month; no request is made.
				dayStr = FORMATTER_LINE.format(date.getDate());
				dayTVStr = FORMATTER.format(date.getDate());
				dateTV.setText(dayTVStr);
				int index = 0;
				tempList.clear();
				for (AttendListData data : listData) {
					if (data.getOrderDay().equals(dayStr)) {
						++index;
						tempList.add(data);
					}
				}
				dateNumTV.setText(index + "单");
				if (searchAdapter != null) {
					searchAdapter.notifyDataSetChanged();
				}
			}
		});
		calendar.setOnMonthChangedListener(new MaterialCalendarView.OnMonthChangedListener() {
			@Override
			public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
				// monthStr is updated before the thread starts, so the reply's tag and the
				// handler's check agree for the newest month.
				monthStr = FORMATTER_MONTH.format(date.getDate());
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						searchOrderList(monthStr,1);						
					}
				}).start();
			}
		});
	}
	/**
	 * 搜索日期订单信息
	 */
	private void searchOrderList(String date, int type) {
		try {
			LogUtil.i(TAG, "searchOrderList-->" + date);
			// type is appended unchanged as a query parameter; each call in this file passes 1.
			String url = "http://203.0.113.10:8081/webadmin/app/employee/orderSearch?searchTime=" + date + "&type=" + type;
			String result = HttpUtils.getHttpStringGet(url);

			LogUtil.i(TAG, "searchOrderList-->" + result);
			JSONObject jsonObject = new JSONObject(result);

			// code arrives as a string and is parsed as an int. Only 200 counts as success.
			int code = Integer.parseInt(jsonObject.getString("code"));
			if (code == 200) {
				String records = jsonObject.getString("records");
				Type listType = new TypeToken<List<AttendListData>>() {
				}.getType();
				Gson gson = new Gson();
				List<AttendListData> list = new ArrayList<>();
				// An empty records string yields an empty list, so the month shows 0 and all
				// decorations are built from nothing.
				if (!StringUtils.isEmpty(records)) {
					list = gson.fromJson(records, listType);
				}
				Message msg = mHandler.obtainMessage(20481, list);
				// The requested month travels with the message so the handler can drop replies for
				// a month the user has since left.
				msg.getData().putString("month", date);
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
	 * Maps each order day to NORMAL on its first order and EXCEPTION once a second order shares
	 * that day. For example, orders on days A, A and B give {A: EXCEPTION, B: NORMAL}.
	 */
	private Map<String, String> getMap() {
		Map<String, String> map = new HashMap<>();
		for (AttendListData data : listData) {
			if (map.containsKey(data.getOrderDay())) {
				map.put(data.getOrderDay(), TextSpan.EXCEPTION);
			} else {
				map.put(data.getOrderDay(), TextSpan.NORMAL);
			}
		}
		return map;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	private class SearchAdapter extends CommonAdapter<AttendListData> {

		public SearchAdapter(Context context, List<AttendListData> datas, int layoutId) {
			super(context, datas, layoutId);
		}

		@Override
		public void convert(ViewHolder holder, AttendListData attendListData) {
			TextView timeTV = holder.getView(R.id.attend_list_time);
			TextView labelTV = holder.getView(R.id.attend_list_label);
			TextView addressTV = holder.getView(R.id.attend_list_address);
			TextView nameTV = holder.getView(R.id.attend_list_name);
			TextView typeNameTV = holder.getView(R.id.search_list_name);
			
			// The label numbers orders within the day from 1, using the row's position in
			// tempList.
			labelTV.setText("第" + (holder.getPosition() + 1) + "单");
			timeTV.setText(attendListData.getOrderTime());
			addressTV.setText(attendListData.getOrderAddress());
			// substring(5) drops the yyyy- prefix, so an order day of yyyy-07-06 shows as 07月06日
			// followed by the address name.
			nameTV.setText(attendListData.getOrderDay().substring(5).replace("-", "月") + "日     "
					+ attendListData.getOrderAddressName());
			typeNameTV.setText(attendListData.getOrderName());
		}
	}

	
}
