/*
 * Robolectric tests that drive the attendance screens against a running server: the grouped
 * schedule in MainActivity, starting and ending service, dialing, map guidance, the order detail
 * with signature and rating, and the signature and rating screens on their own. Helpers rebuild
 * list rows through the adapters' getView each time, so every read shows current adapter data
 * rather than a kept view. State changes a screen would not make itself are sent straight to the
 * server through HttpUtils, and results are checked by reading the server back. Each test logs in
 * first through the base class; failure cases point the server system property at an address that
 * does not answer.
 */
package com.ralleno.jinguanjia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralleno.jinguanjia.bean.AttendListData;
import com.ralleno.jinguanjia.ui.AttendDetailActivity;
import com.ralleno.jinguanjia.ui.CustomerRateActivity;
import com.ralleno.jinguanjia.ui.CustomerSignActivity;
import com.ralleno.jinguanjia.ui.MainActivity;
import com.ralleno.jinguanjia.ui.MapGuideActivity;
import com.ralleno.jinguanjia.utils.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 6 to 12: schedule, service state, call, map guide, order detail, signature, rating. */
public class AttendJobsTest extends JobTestBase {

	/**
	 * Base of the employee endpoints the tests call directly to change or read server state.
	 */
	private static final String API = "http://x/webadmin/app/employee/";
	private MainActivity main;
	private ListView days;

	/**
	 * Polls until the outer list has an adapter before any helper reads it.
	 */
	private void schedule() {
		login();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		days = main.findViewById(R.id.attend_listview);
		waitUntil(() -> days.getAdapter() != null);
	}

	/**
	 * Each day's view holds its own inner ListView of orders; a fresh view is built on every call.
	 */
	private ListView day(int i) {
		return days.getAdapter().getView(i, null, days).findViewById(R.id.attend_parent_listview);
	}

	/**
	 * Rows are rebuilt on each call, which is why tests call row() again after a change instead of
	 * keeping the view.
	 */
	private View row(int i, int j) {
		ListView d = day(i);
		return d.getAdapter().getView(j, null, d);
	}

	private String id(int i, int j) {
		return ((AttendListData) day(i).getAdapter().getItem(j)).getOrderId();
	}

	private static String text(Object v, int id) {
		View found = v instanceof Activity ? ((Activity) v).findViewById(id) : ((View) v).findViewById(id);
		return ((TextView) found).getText().toString();
	}

	/**
	 * Flattens the schedule into one string: a day's date, then per order a space and label, time,
	 * user, name and button text run together, then ";" after each day.
	 */
	private String scheduleText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			View d = days.getAdapter().getView(i, null, days);
			sb.append(text(d, R.id.attend_parent_date));
			for (int j = 0; j < day(i).getAdapter().getCount(); j++) {
				View r = row(i, j);
				sb.append(' ').append(text(r, R.id.attend_list_label)).append(text(r, R.id.attend_list_time))
						.append(text(r, R.id.attend_list_user)).append(text(r, R.id.attend_list_name))
						.append(text(r, R.id.attend_list_clean_text));
			}
			sb.append(';');
		}
		return sb.toString();
	}

	/** Touches down at the first point, moves through the middle ones and lifts at the last (x = y). */
	private static void drag(View v, float... at) {
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < at.length; k++) {
			// With two points only down and up are sent; drag(pull, 10, 200, 300, 300) goes down
			// at 10, moves to 200 and 300 and lifts at 300.
			int action = k == 0 ? MotionEvent.ACTION_DOWN
					: k == at.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events share one down time and are 50 ms apart.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 50, action, at[k], at[k], 0));
		}
	}

	private AttendDetailActivity detail(int i, int j) {
		ListView d = day(i);
		// Clicks the order in its day's list, launches the activity that click started, then waits
		// until the detail is filled.
		d.performItemClick(d.getAdapter().getView(j, null, d), j, j);
		AttendDetailActivity a = launch(AttendDetailActivity.class, shadowOf(main).getNextStartedActivity());
		waitUntil(() -> text(a, R.id.attend_detail_start_time).length() > 0);
		return a;
	}

	/**
	 * Reads back the stored comment and signature record of an order.
	 */
	private static JSONObject commentAndSign(String orderId) throws Exception {
		return new JSONObject(HttpUtils.getHttpStringGet(API + "order-comment-and-sign/" + orderId));
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void scheduleGroupsTheThreeDaysAndPullingReloads() throws Exception {
		schedule();
		// The empty-state text stays hidden when there are orders.
		assertEquals(View.GONE, main.findViewById(R.id.common_empty_text).getVisibility());
		assertEquals("今天 第1单上午09:00周晓梅保洁服务已结束 第2单上午10:30吴建国维修结束服务 第3单下午14:00郑丽华保洁开始服务;"
				+ "明天 第1单上午09:30冯雪月嫂开始服务 第2单下午14:30蒋文博保洁结束服务;"
				+ "后天 第1单上午08:30沈佳怡保洁开始服务 第2单上午10:00韩磊维修结束服务 第3单下午15:00钱志强保洁开始服务;",
				scheduleText());

		// Changes the status of today's third order on the server, then pulls the scroll view
		// down; the wait ends when the row shows the new button text and the pull header, child 0,
		// is hidden again.
		HttpUtils.getHttpString(API + "changeOrderStatus", "orderId=" + id(0, 2) + "&orderStatus=1", true);
		ViewGroup pull = main.findViewById(R.id.pulltorefreshscrollview);
		drag(pull, 10, 200, 300, 300);
		waitUntil(() -> scheduleText().contains("第3单下午14:00郑丽华保洁结束服务")
				&& pull.getChildAt(0).getVisibility() == View.GONE);

		// worker02's schedule has one day: the list is laid out while its reply waits on the main looper.
		prefs.edit().putString("token", new JSONObject(HttpUtils.getHttpString(API + "login",
				"userName=worker02&password=654321", false)).getString("token")).apply();
		// Keeps the fragment's handler so the test can wait for the reply message before measuring
		// the list.
		Handler handler = ((BaseFragment) main.getFragmentManager().findFragmentById(R.id.main_content)).mHandler;
		drag(pull, 10, 200, 300, 300);
		waitForMessage(handler, 0x5001);
		// Measures the list at an exact 720 px width with free height, then waits for the one-day
		// schedule.
		days.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		waitUntil(() -> scheduleText().equals("今天 第1单上午11:00曹敏维修开始服务;"));
	}

	@Test
	public void scheduleShowsTheServersReasonWhenRefusedOrSaysItFailed() {
		// An expired token makes the server refuse, and the toast shows its reason, asking to log
		// in again.
		prefs.edit().putString("token", "expired").apply();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// No server answers here, so loading ends with a generic failure toast and the latest
		// dialog is not left showing.
		System.setProperty("jinguanjia.server", "http://127.0.0.1:1");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void startAndEndServiceFromTheList() {
		schedule();
		// Same button three times: a confirm to start, a confirm to end, then only a toast once
		// service has ended.
		row(0, 2).findViewById(R.id.attend_list_clean_layout).performClick();
		assertEquals("确定要开始服务了吗?", dialogMessage());
		confirmLatestDialog();
		waitUntil(() -> text(row(0, 2), R.id.attend_list_clean_text).equals("结束服务"));
		row(0, 2).findViewById(R.id.attend_list_clean_layout).performClick();
		assertEquals("确定要结束服务了吗?", dialogMessage());
		confirmLatestDialog();
		waitUntil(() -> text(row(0, 2), R.id.attend_list_clean_text).equals("服务已结束"));
		row(0, 2).findViewById(R.id.attend_list_clean_layout).performClick();
		assertEquals("服务已结束", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callTheCustomerFromListAndDetail() {
		schedule();
		row(0, 0).findViewById(R.id.attend_list_call_layout).performClick();
		// Nothing is dialed before the dialog is confirmed.
		assertNull(shadowOf(main).getNextStartedActivity());
		confirmLatestDialog();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13912340001", dial.getDataString());

		AttendDetailActivity d = detail(0, 1);
		d.findViewById(R.id.attend_detail_bottom_call_layout).performClick();
		confirmLatestDialog();
		assertEquals("tel:13912340002", shadowOf(d).getNextStartedActivity().getDataString());
	}

	@Test
	public void mapGuideGetsTheOrdersOwnCoordinates() {
		schedule();
		row(0, 0).findViewById(R.id.attend_list_map_layout).performClick();
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(MapGuideActivity.class.getName(), map.getComponent().getClassName());
		// Delta 0: the extras must be exactly the order's coordinates.
		assertEquals(31.3167, map.getDoubleExtra("endLat", 0), 0);
		assertEquals(120.6721, map.getDoubleExtra("endLon", 0), 0);
		// An order without coordinates gets a toast and starts nothing.
		row(0, 1).findViewById(R.id.attend_list_map_layout).performClick();
		assertEquals("客户坐标未设置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The guide screen turns the extras into a geo: view intent and finishes at once.
		MapGuideActivity guide = launch(MapGuideActivity.class, map);
		Intent geo = shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertTrue(geo.getDataString().startsWith("geo:31.3167,120.6721"));
		assertTrue(guide.isFinishing());

		AttendDetailActivity d = detail(0, 2);
		d.findViewById(R.id.attend_detail_guide_layout).performClick();
		map = shadowOf(d).getNextStartedActivity();
		assertEquals(31.2805, map.getDoubleExtra("endLat", 0), 0);
		assertEquals(120.6263, map.getDoubleExtra("endLon", 0), 0);
		// Clears the earlier list toast so the next check can only match the detail screen's.
		ShadowToast.reset();
		d = detail(0, 1);
		d.findViewById(R.id.attend_detail_guide_layout).performClick();
		assertEquals("客户坐标未设置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void detailFollowsTheOrderThroughSignatureAndRating() throws Exception {
		schedule();
		String orderId = id(0, 2);
		AttendDetailActivity d = detail(0, 2);
		assertEquals(orderId, text(d, R.id.attend_detail_order_id));
		assertEquals("保洁郑丽华13912340003未开始", text(d, R.id.attend_detail_order_name)
				+ text(d, R.id.attend_detail_server_name) + text(d, R.id.attend_detail_server_phone)
				+ text(d, R.id.attend_detail_order_status));
		assertEquals("14:00:00-17:00:00 65平公寓", text(d, R.id.attend_detail_start_time) + "-"
				+ text(d, R.id.attend_detail_end_time) + " " + text(d, R.id.attend_detail_server_meter)
				+ text(d, R.id.attend_detail_server_type));
		assertTrue(text(d, R.id.attend_detail_order_des).endsWith("下午14:00"));

		// Starting works straight away; ending asks for a customer signature first and opens the
		// signature screen for a result.
		Button status = d.findViewById(R.id.attend_detail_status_change_btn);
		status.performClick();
		confirmLatestDialog();
		waitUntil(() -> status.getText().toString().equals("结束服务"));
		status.performClick();
		assertEquals("只有客户签字才能结束服务，是否去客户签字?", dialogMessage());
		confirmLatestDialog();
		Intent sign = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(CustomerSignActivity.class.getName(), sign.getComponent().getClassName());
		assertEquals(orderId, sign.getStringExtra("orderId"));
		// Stores a signature on the server before handing back RESULT_OK, after which the detail
		// shows the order as ended with the signature image.
		HttpUtils.getHttpString(API + "order-sign",
				"{\"orderId\":" + orderId + ",\"url\":\"/webadmin/app/files/sign-demo.png\"}", 1);
		shadowOf(d).receiveResult(sign, Activity.RESULT_OK, null);
		View signImage = d.findViewById(R.id.attend_detail_sign);
		waitUntil(() -> status.getText().toString().equals("服务已结束") && signImage.isShown());
		assertEquals("已结束客户签字图", text(d, R.id.attend_detail_order_status) + text(d, R.id.attend_detail_sign_tip));

		d.findViewById(R.id.attend_detail_comment).performClick();
		Intent rate = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(CustomerRateActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(orderId + "王芳郑丽华保洁", rate.getStringExtra("orderId") + rate.getStringExtra("username")
				+ rate.getStringExtra("custname") + rate.getStringExtra("imagetype"));
		// The visit text shows the scores as doubles, so 3 becomes 3.0, and shows putStatus 0 as
		// no and arriveStatus 1 as yes.
		HttpUtils.getHttpString(API + "order-comment", "{\"orderId\":" + orderId
				+ ",\"serveScore\":4.5,\"cleanScore\":3,\"qualityScore\":2,\"arriveStatus\":1,\"putStatus\":0}", 1);
		shadowOf(d).receiveResult(rate, Activity.RESULT_OK, null);
		View visit = d.findViewById(R.id.attend_detail_comment_content);
		waitUntil(visit::isShown);
		assertEquals("客户手机回访：本次服务打4.5分，质量3.0分，服务人员素质2.0分，物品归位：否,是否准时：是",
				text(d, R.id.attend_detail_comment_content));

		ScrollView scroll = d.findViewById(R.id.attend_detail_scrollview);
		// Scrolls away from the top, then the rule button must bring the scroll view back to 0
		// once a second of looper time has passed and computeScroll has applied it.
		scroll.scrollTo(0, 300);
		assertTrue(scroll.getScrollY() > 0);
		d.findViewById(R.id.attend_detail_bottom_rule_layout).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroll.computeScroll();
		assertEquals(0, scroll.getScrollY());
	}

	@Test
	public void signatureIsUploadedAndSubmittedOrAReasonGiven() throws Exception {
		login();
		CustomerSignActivity s = launch(CustomerSignActivity.class, new Intent().putExtra("orderId", "1001"));
		// Submitting before drawing only gives the not-signed toast.
		s.findViewById(R.id.sign_submit_btn).performClick();
		assertEquals("您还未签名", ShadowToast.getTextOfLatestToast());
		// A drag on the pad's first child draws a stroke.
		drag(((ViewGroup) s.findViewById(R.id.sign_layout)).getChildAt(0), 10, 100, 150);
		s.findViewById(R.id.sign_submit_btn).performClick();
		waitUntil(s::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		File png = new File(Constants.Path.ImageDownloadDir, "sign.png");
		String url = commentAndSign("1001").getString("url");
		// Above 200 * 1024 = 204800 bytes the compressed copy is what was sent; the bytes behind
		// the stored URL must match it.
		File sent = png.length() < 200 * 1024 ? png : new File(Constants.Path.ImageCompressDir, "sign.png");
		assertArrayEquals(Files.readAllBytes(sent.toPath()), new URL(url).openStream().readAllBytes());

		CustomerSignActivity r = launch(CustomerSignActivity.class, new Intent().putExtra("orderId", "1002"));
		// Instead of signing, the help dialog's busy choice finishes the screen and stores the
		// matching reason.
		r.findViewById(R.id.customer_right_help).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sign_busy).performClick();
		waitUntil(r::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertEquals("客户太忙", commentAndSign("1002").getString("reasonStr"));
	}

	@Test
	public void unloadedDetailStillOpensTheRatingAndAFailedUploadSaysSo() {
		login();
		System.setProperty("jinguanjia.server", "http://127.0.0.1:1");
		// With no server the detail cannot load, yet its comment button still opens the rating
		// screen.
		AttendDetailActivity d = launch(AttendDetailActivity.class, new Intent().putExtra("orderId", "1003")
				.putExtra("orderStatus", "已调度").putExtra("orderName", "保洁").putExtra("orderTime", "14:00"));
		d.findViewById(R.id.attend_detail_comment).performClick();
		assertEquals(CustomerRateActivity.class.getName(),
				shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());

		CustomerSignActivity s = launch(CustomerSignActivity.class, new Intent().putExtra("orderId", "1001"));
		drag(((ViewGroup) s.findViewById(R.id.sign_layout)).getChildAt(0), 10, 100, 150);
		s.findViewById(R.id.sign_submit_btn).performClick();
		// The signature upload fails with a toast and the latest dialog is not left showing.
		waitUntil(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ratingReachesTheServerOrTellsItFailed() throws Exception {
		login();
		Intent in = new Intent().putExtra("imagetype", "保洁").putExtra("orderId", "1001")
				.putExtra("serverTime", "1月1号星期一上午09:00").putExtra("username", "王芳").putExtra("custname", "周晓梅");
		CustomerRateActivity r = launch(CustomerRateActivity.class, in);
		((RatingBar) r.findViewById(R.id.customer_ratingbar1)).setRating(4.5f);
		((RatingBar) r.findViewById(R.id.customer_ratingbar2)).setRating(3f);
		((RatingBar) r.findViewById(R.id.customer_ratingbar3)).setRating(2f);
		// The second location button and the first arrive button are stored as putStatus 0 and
		// arriveStatus 1.
		r.findViewById(R.id.customer_rate_location_rb2).performClick();
		r.findViewById(R.id.customer_rate_arrive_rb1).performClick();
		r.findViewById(R.id.customer_rate_submit_btn).performClick();
		waitUntil(r::isFinishing);
		assertEquals("评分成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		JSONObject got = commentAndSign("1001");
		assertEquals("4.5 3.0 2.0 0 1", got.getDouble("serveScore") + " " + got.getDouble("cleanScore") + " "
				+ got.getDouble("qualityScore") + " " + got.getInt("putStatus") + " " + got.getInt("arriveStatus"));

		// putExtra changes the same intent, so the second screen differs only in an order id the
		// server turns down; it stays open with the failure toast.
		CustomerRateActivity other = launch(CustomerRateActivity.class, in.putExtra("orderId", "9999"));
		other.findViewById(R.id.customer_rate_submit_btn).performClick();
		waitUntil(() -> "评分失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(other.isFinishing());
	}
}
