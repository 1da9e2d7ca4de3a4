/*
 * Tests the month calendar on the 查询 tab and on HistoryOrderActivity against the BackendServer.
 * month() fetches the expected orderSearch records, waits for the count label, then draws each day
 * cell's TextSpans on a shadow Canvas and compares the drawn mark with the day's order count.
 * day() filters those records to one date and checks the header, the count and every list row. The
 * search tab queries with type 2 and history with type 1, and the day tapped stays selected across
 * month changes.
 */
package com.ralleno.jinguanjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralleno.jinguanjia.ui.AttendDetailActivity;
import com.ralleno.jinguanjia.ui.HistoryOrderActivity;
import com.ralleno.jinguanjia.ui.MainActivity;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.widgets.clendar.TextSpan;
import com.ralleno.jinguanjia.widgets.wheel.MyWheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Jobs 13 and 14: a month's orders on 查询 and on 历史订单. */
public class SearchJobsTest extends JobTestBase {

	/**
	 * ISO yyyy-MM-dd, the form of orderDay and of the calendar cells' tags.
	 */
	private final String today = LocalDate.now().toString();

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private MainActivity searchTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.main_tab_search)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Waits for the month's count, checks the label and every day's mark; returns the server's rows. */
	private JSONArray month(Activity a, YearMonth m, int type) throws Exception {
		JSONArray all = new JSONObject(HttpUtils.getHttpStringGet("http://h/webadmin/app/employee/orderSearch?searchTime="
				+ m + "&type=" + type)).getJSONArray("records");
		// The count label shows the number of records, which also marks the month as loaded.
		waitUntil(() -> text(a, R.id.search_num_text).equals("" + all.length()));
		assertEquals(m.format(DateTimeFormatter.ofPattern("yyyy年MM月")), text(a, R.id.search_top_date_tv));
		for (int d = 1; d <= m.lengthOfMonth(); d++) {
			int n = 0;
			for (int i = 0; i < all.length(); i++) {
				n += all.getJSONObject(i).getString("orderDay").equals(m.atDay(d).toString()) ? 1 : 0;
			}
			Spanned t = (Spanned) ((TextView) a.findViewById(R.id.calendarView).findViewWithTag(m.atDay(d).toString())).getText();
			// Spans draw onto a fresh shadow Canvas so their text can be read back; the span must
			// leave the paint left-aligned.
			Canvas c = new Canvas();
			Paint line = new Paint();
			for (TextSpan s : t.getSpans(0, t.length(), TextSpan.class)) {
				s.drawBackground(c, line, 0, 0, 0, 0, 0, t, 0, 0, 0);
			}
			assertEquals(Paint.Align.LEFT, line.getTextAlign());
			// Expected mark: nothing for no order, 1单 for one, and 2单 for any higher count.
			assertEquals(m.atDay(d).toString(), n == 0 ? "" : n == 1 ? "1单" : "2单",
					shadowOf(c).getTextHistoryCount() == 0 ? "" : shadowOf(c).getDrawnTextEvent(0).text);
		}
		return all;
	}

	/** Checks the day's label, count and rows. */
	private List<JSONObject> day(Activity a, JSONArray all, String day) throws Exception {
		List<JSONObject> on = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("orderDay").equals(day)) {
				on.add(all.getJSONObject(i));
			}
		}
		assertEquals(LocalDate.parse(day).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")),
				text(a, R.id.search_order_date_text));
		assertEquals(on.size() + "单", text(a, R.id.search_order_date_num));
		ListView list = a.findViewById(R.id.search_listview);
		assertEquals(on.size(), list.getAdapter().getCount());
		for (int i = 0; i < on.size(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			JSONObject o = on.get(i);
			// Rows are numbered from 第1单.
			assertEquals("第" + (i + 1) + "单", ((TextView) row.findViewById(R.id.attend_list_label)).getText());
			assertEquals(o.getString("orderTime"), ((TextView) row.findViewById(R.id.attend_list_time)).getText());
			// Characters 5 to 7 and from 8 of orderDay give the month and the day, followed by
			// five spaces and the address name.
			assertEquals(day.substring(5, 7) + "月" + day.substring(8) + "日     " + o.getString("orderAddressName"),
					((TextView) row.findViewById(R.id.attend_list_name)).getText());
			assertEquals(o.getString("orderName"), ((TextView) row.findViewById(R.id.search_list_name)).getText());
		}
		return on;
	}

	@Test
	public void searchShowsTheMonthTheDaysAndTheDetail() throws Exception {
		login();
		MainActivity main = searchTab();
		YearMonth now = YearMonth.now();
		JSONArray all = month(main, now, 2);
		day(main, all, today);
		String other = today;
		// Takes the first record on a day other than today, so the data needs at least one such
		// record.
		for (int i = 0; other.equals(today); i++) {
			other = all.getJSONObject(i).getString("orderDay");
		}
		main.findViewById(R.id.calendarView).findViewWithTag(other).performClick();
		List<JSONObject> rows = day(main, all, other);
		ListView list = main.findViewById(R.id.search_listview);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		// The detail intent carries type 2 and the first row's orderId, and AttendDetailActivity
		// titles itself 查单详情.
		assertEquals(2, detail.getIntExtra("type", 0));
		assertEquals(rows.get(0).getString("orderId"), detail.getStringExtra("orderId"));
		assertEquals("查单详情", text(launch(AttendDetailActivity.class, detail), R.id.attend_detail_title));

		main.findViewById(R.id.search_left_arrow).performClick();
		// The tapped day stays selected, so the previous month's records are filtered for that
		// same date.
		day(main, month(main, now.minusMonths(1), 2), other);
		main.findViewById(R.id.search_right_arrow).performClick();
		month(main, now, 2);
		main.findViewById(R.id.search_date_layout).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		YearMonth pick = now.minusMonths(1);
		((MyWheelView) popup.getContentView().findViewById(R.id.year)).setCurrentItem(pick.getYear() - 1900);
		((MyWheelView) popup.getContentView().findViewById(R.id.month)).setCurrentItem(pick.getMonthValue() - 1);
		// The popup's wheels are set as in pickMonth, with the year counted from 1900 and the
		// month from 0.
		popup.getContentView().findViewById(R.id.now_date).performClick();
		month(main, pick, 2);
	}

	@Test
	public void historyShowsTheFinishedOrdersAndBackCloses() throws Exception {
		login();
		HistoryOrderActivity history = launch(HistoryOrderActivity.class, new Intent());
		assertEquals("历史订单", text(history, R.id.common_top_title));
		assertEquals(View.VISIBLE, history.findViewById(R.id.common_back_image).getVisibility());
		// History loads type 1 orders and starts on today.
		day(history, month(history, YearMonth.now(), 1), today);
		history.findViewById(R.id.common_back_image).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void failedLoadsSaySoAndTappingADayKeepsTheScreen() {
		login();
		System.setProperty("jinguanjia.server", "http://127.0.0.1:1");
		MainActivity main = searchTab();
		main.findViewById(R.id.calendarView).findViewWithTag(today).performClick();
		// Tapping today shows 0单 at once, although the load has failed.
		assertEquals("0单", text(main, R.id.search_order_date_num));
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		launch(HistoryOrderActivity.class, new Intent());
		// Waits for the tab's second toast; launching history then adds a third, which must be the
		// failure text with no dialog left open.
		waitUntil(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("数据加载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
