/*
 * Drives the 我的 tab and the screens it opens, plus the photo-mode bar, against the BackendServer
 * that JobTestBase starts. Expected values come from prefs after login or from reply(), which
 * fetches the screen's endpoint through HttpUtils, so screens are compared with the server's own
 * data. The helpers wrap view lookups: pickMonth() drives the month wheel popup and listed() waits
 * for a list's row count. Most tests log in first. The about-us, stale-token and photo-bar tests
 * do not, and the failure test points the app at port 1 after logging in.
 */
package com.ralleno.jinguanjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralleno.jinguanjia.ui.AboutUsActivity;
import com.ralleno.jinguanjia.ui.ChangeAddressActivity;
import com.ralleno.jinguanjia.ui.ChangePasswordActivity;
import com.ralleno.jinguanjia.ui.ChangePhoneActivity;
import com.ralleno.jinguanjia.ui.FeedbackActivity;
import com.ralleno.jinguanjia.ui.HistoryOrderActivity;
import com.ralleno.jinguanjia.ui.LoginActivity;
import com.ralleno.jinguanjia.ui.MainActivity;
import com.ralleno.jinguanjia.ui.MineComplainListActiivity;
import com.ralleno.jinguanjia.ui.MineCustomerListActiivity;
import com.ralleno.jinguanjia.ui.MineProfileActivity;
import com.ralleno.jinguanjia.ui.SettingActivity;
import com.ralleno.jinguanjia.utils.HttpUtils;
import com.ralleno.jinguanjia.widgets.SelectPhotoModeBarTwo;
import com.ralleno.jinguanjia.widgets.wheel.MyWheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stub.BackendServer;

/** Jobs 19 to 28: 我的, settings, profile, fixed customers, complaints, feedback, about us, password, phone and address, photo bar. */
public class MineJobsTest extends JobTestBase {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Looks under the window's decor view, so any view in the activity is found.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Takes the next started intent off the activity's shadow, so repeated calls see each start in
	 * turn.
	 */
	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The path is taken under webadmin/app/, the prefix the screens' endpoints share.
	 */
	private static JSONObject reply(String path) throws Exception {
		return new JSONObject(HttpUtils.getHttpStringGet("http://h/webadmin/app/" + path));
	}

	/**
	 * Opens the month popup and sets the year wheel to the year minus 1900 and the month wheel to
	 * the month minus 1, so March is item 2. It then confirms with now_date and checks the
	 * yyyy年MM月 label.
	 */
	private static void pickMonth(Activity a, YearMonth m) {
		click(a, R.id.mine_customer_date_layout);
		View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((MyWheelView) v.findViewById(R.id.year)).setCurrentItem(m.getYear() - 1900);
		((MyWheelView) v.findViewById(R.id.month)).setCurrentItem(m.getMonthValue() - 1);
		v.findViewById(R.id.now_date).performClick();
		assertEquals(m.format(DateTimeFormatter.ofPattern("yyyy年MM月")), text(a, R.id.mine_customer_date_tv));
	}

	private static ListView listed(Activity a, int id, int rows) {
		ListView list = a.findViewById(id);
		// Waits for an adapter holding exactly the given number of rows; waitUntil fails the test
		// after fifteen seconds otherwise.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void mineShowsTheStoredAccountAndOpensEachRow() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.main_tab_mine)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("王芳", text(main, R.id.mine_username_text));
		// The three counts must equal what prefs hold after login.
		assertEquals(String.valueOf(prefs.getInt("orderedCount", -1)), text(main, R.id.mine_setting_order_num));
		assertEquals(String.valueOf(prefs.getInt("complaintCount", -1)), text(main, R.id.mine_setting_complain_num));
		assertEquals(String.valueOf(prefs.getInt("goodCount", -1)), text(main, R.id.mine_setting_satisfied_num));
		ImageView head = main.findViewById(R.id.mine_head_image);
		// The head image loads in the background, so the test waits for it.
		waitUntil(() -> head.getDrawable() != null);

		click(main, R.id.mine_setting_image);
		Intent setting = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		assertEquals("王芳", setting.getStringExtra("userName"));
		assertEquals(prefs.getString("userHead", null), setting.getStringExtra("userHead"));
		click(main, R.id.mine_profile_layout);
		assertEquals("王芳", shadowOf(main).getNextStartedActivity().getStringExtra("userName"));
		// rows and screens are parallel arrays: clicking rows[i] must start screens[i].
		int[] rows = {R.id.mine_feedback_company_layout, R.id.mine_customer_layout, R.id.mine_feedback_list_layout,
				R.id.mine_histor_layout};
		Class<?>[] screens = {FeedbackActivity.class, MineCustomerListActiivity.class, MineComplainListActiivity.class,
				HistoryOrderActivity.class};
		for (int i = 0; i < rows.length; i++) {
			click(main, rows[i]);
			assertEquals(screens[i].getName(), started(main));
		}
	}

	@Test
	public void settingsChangePhoneAndAddressWhichProfileAndSettingsShow() throws Exception {
		login();
		SettingActivity s = launch(SettingActivity.class, new Intent().putExtra("userName", "王芳"));
		assertEquals("王芳", text(s, R.id.setting_name_text));
		assertEquals("13800000001", text(s, R.id.setting_phone_text));
		// SettingActivity gets only the name as an extra; the address shown must equal the one in
		// prefs.
		assertEquals(prefs.getString("userAddress", null), text(s, R.id.setting_address_text));
		click(s, R.id.setting_password_layout);
		assertEquals(ChangePasswordActivity.class.getName(), started(s));
		click(s, R.id.setting_about_layout);
		assertEquals(AboutUsActivity.class.getName(), started(s));

		// Each row holds the setting row, the change screen, the prefs key that is also the extra
		// name, the edit box, the new value, the blank-input toast, the success toast and the
		// setting text that shows the value.
		Object[][] changes = {{R.id.setting_phone_layout, ChangePhoneActivity.class, "userPhone", R.id.change_phone_et,
				"+86 139-1111-2222", "电话不能为空", "电话修改成功！", R.id.setting_phone_text},
				{R.id.setting_address_layout, ChangeAddressActivity.class, "userAddress", R.id.change_address_et,
						"苏州市姑苏区平江路1号A&B座", "地址不能为空", "地址修改成功！", R.id.setting_address_text}};
		for (Object[] c : changes) {
			click(s, (int) c[0]);
			// The test launches the change screen itself from the intent SettingActivity sent,
			// whose extra must carry the stored value.
			IntentForResult opened = shadowOf(s).getNextStartedActivityForResult();
			assertEquals(prefs.getString((String) c[2], null), opened.intent.getStringExtra((String) c[2]));
			Activity change = launch((Class<Activity>) c[1], opened.intent);
			assertEquals(opened.intent.getStringExtra((String) c[2]), text(change, (int) c[3]));
			// A single space counts as empty and gives the blank toast without finishing the
			// screen.
			type(change, (int) c[3], " ");
			click(change, R.id.common_submit_btn);
			assertEquals(c[5], ShadowToast.getTextOfLatestToast());
			type(change, (int) c[3], (String) c[4]);
			click(change, R.id.common_submit_btn);
			// Submitting waits on the server, so the test waits for the screen to finish.
			waitUntil(change::isFinishing);
			assertEquals(c[6], ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
			// The new value, with its +, dashes, spaces and &, must be stored unchanged.
			assertEquals(c[4], prefs.getString((String) c[2], null));
			// Handing RESULT_OK back must make SettingActivity show the new value.
			shadowOf(s).receiveResult(opened.intent, Activity.RESULT_OK, null);
			assertEquals(c[4], text(s, (int) c[7]));
		}

		MineProfileActivity p = launch(MineProfileActivity.class, new Intent().putExtra("userName", "王芳"));
		// The profile loads in the background; the phone turning to the new value marks the load
		// as done.
		waitUntil(() -> text(p, R.id.mine_profile_phone).equals("+86 139-1111-2222"));
		JSONObject d = reply("employee/myInfoDetail");
		assertEquals("王芳", text(p, R.id.mine_profile_name));
		// The city line is the server's city, a space, then the address saved above.
		assertEquals(d.getString("employeeCity") + " 苏州市姑苏区平江路1号A&B座", text(p, R.id.mine_profile_city));
		String[] keys = {"employeeType", "employeeID", "employeeIDAddress", "employeeCapacity", "employeeStatus"};
		int[] ids = {R.id.mine_profile_type, R.id.mine_profile_id, R.id.mine_profile_address, R.id.mine_profile_ability,
				R.id.mine_profile_status};
		for (int i = 0; i < ids.length; i++) {
			// Non-empty values keep the check from passing on two blank strings.
			assertFalse(d.getString(keys[i]).isEmpty());
			assertEquals(d.getString(keys[i]), text(p, ids[i]));
		}
	}

	@Test
	public void fixedCustomersShowEachDayOfThePickedMonth() throws Exception {
		login();
		MineCustomerListActiivity a = launch(MineCustomerListActiivity.class, new Intent());
		ListView shown = listed(a, R.id.mine_customer_listview,
				reply("employee/fixedOrderedSearch?searchTime=" + YearMonth.now()).getJSONArray("records").length());
		int rows = shown.getAdapter().getCount();
		YearMonth last = YearMonth.now().minusMonths(1);
		pickMonth(a, last);
		// Waits without running the looper until the new month's reply is posted. The old last row
		// must still be in the adapter then, so the list is not cleared before the reply is
		// handled.
		waitForMessage(a.mHandler, 20481);
		assertNotNull(shown.getAdapter().getItem(rows - 1));
		JSONObject r = reply("employee/fixedOrderedSearch?searchTime=" + last);
		JSONArray records = r.getJSONArray("records");
		// listed() runs the looper, letting the reply replace the rows.
		ListView list = listed(a, R.id.mine_customer_listview, records.length());
		assertEquals("当月有" + r.getInt("fixedOrderCount") + "个固定你的用户", text(a, R.id.customer_num));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < records.length(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String day = records.getJSONObject(i).getString("orderDay");
			assertEquals(LocalDate.parse(day).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()),
					text(row, R.id.customer_weekday));
			// The date cell is orderDay without its first five characters, which are the year and
			// its dash.
			assertEquals(day.substring(5), text(row, R.id.customer_date));
			for (int n = 1; n <= 2; n++) {
				String name = records.getJSONObject(i).getString("orderAddressName" + n);
				names.add(text(row, n == 1 ? R.id.customer_name1 : R.id.customer_name2));
				assertEquals(name.isEmpty() ? "未固定" : name, names.get(names.size() - 1));
			}
		}
		// The data must hold both an empty and a named slot, so both branches above are checked.
		assertTrue(names.contains("未固定") && names.contains("蒋文博"));

		// Last month's request is held while the month before is picked and shows the empty view.
		// The held request is then answered, and the list stays hidden with a count of 0, so that
		// late reply was dropped.
		answerLate(() -> pickMonth(a, last), () -> {
			pickMonth(a, last.minusMonths(1));
			waitUntil(() -> a.findViewById(R.id.customer_empty).getVisibility() == View.VISIBLE);
		});
		waitForMessage(a.mHandler, 20481);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("当月有0个固定你的用户", text(a, R.id.customer_num));
	}

	@Test
	public void complaintsShowTheShownMonthThenThePickedOne() throws Exception {
		login();
		MineComplainListActiivity a = launch(MineComplainListActiivity.class, new Intent());
		JSONArray now = reply("complaintOrderedSearch?type=0&searchTime=" + YearMonth.now()).getJSONArray("records");
		listed(a, R.id.mine_compalin_listview, now.length());
		YearMonth last = YearMonth.now().minusMonths(1);
		pickMonth(a, last);
		JSONArray records = reply("complaintOrderedSearch?type=0&searchTime=" + last).getJSONArray("records");
		// The two months differ in count and last month is non-empty, so the switch is visible in
		// the rows.
		assertTrue(records.length() > 0 && records.length() != now.length());
		ListView list = listed(a, R.id.mine_compalin_listview, records.length());
		for (int i = 0; i < records.length(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			JSONObject o = records.getJSONObject(i);
			assertEquals(o.getString("orderTime"), text(row, R.id.attend_list_time));
			assertEquals(o.getString("orderName"), text(row, R.id.search_list_name));
			assertEquals(o.getString("orderAddress"), text(row, R.id.attend_list_address));
			String name = text(row, R.id.attend_list_name);
			// The name cell starts with the order's day as MM月dd日 and ends with its address name.
			assertTrue(name, name.startsWith(LocalDate.parse(o.getString("orderDay")).format(DateTimeFormatter.ofPattern("MM月dd日")))
					&& name.endsWith(o.getString("orderAddressName")));
		}
	}

	@Test
	public void refusedComplaintsShowTheFailureAndNoRows() {
		// No login here: with a stale token the load fails, the failure toast comes and no adapter
		// is set.
		prefs.edit().putString("token", "stale").apply();
		MineComplainListActiivity a = launch(MineComplainListActiivity.class, new Intent());
		waitUntil(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ListView) a.findViewById(R.id.mine_compalin_listview)).getAdapter());
	}

	@Test
	public void feedbackFillsThePhoneAndSendsTheContent() {
		login();
		FeedbackActivity f = launch(FeedbackActivity.class, new Intent());
		assertEquals("13800000001", text(f, R.id.feedback_phone_et));
		click(f, R.id.feedback_submit_btn);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(f, R.id.feedback_content_et, "希望多排周末的单");
		click(f, R.id.feedback_submit_btn);
		waitUntil(() -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		// After a sent feedback both boxes are cleared.
		assertEquals("", text(f, R.id.feedback_content_et) + text(f, R.id.feedback_phone_et));
	}

	@Test
	public void aboutUsShowsTheServersText() throws Exception {
		AboutUsActivity a = launch(AboutUsActivity.class, new Intent());
		String about = reply("aboutUs").getString("aboutUs");
		waitUntil(() -> text(a, R.id.aboutus_text).equals(about));
	}

	@Test
	public void passwordChecksEachBoxThenReplacesTheOldOne() throws Exception {
		login();
		String token = prefs.getString("token", null);
		ChangePasswordActivity c = launch(ChangePasswordActivity.class, new Intent());
		// Each step fills one more box and submits: the old box gets 654321 and the new ones
		// abc123. The toast asks for the next box until all three are filled, and then 654321 is
		// refused as the old password.
		Object[][] steps = {{R.id.passwordOld, "请输入新密码"}, {R.id.passwordNew, "请再次输入新密码"},
				{R.id.passwordNewAgain, "原始密码错误"}};
		click(c, R.id.submit);
		assertEquals("请输入原始密码", ShadowToast.getTextOfLatestToast());
		for (Object[] s : steps) {
			type(c, (int) s[0], s[0].equals(R.id.passwordOld) ? "654321" : "abc123");
			click(c, R.id.submit);
			assertEquals(s[1], ShadowToast.getTextOfLatestToast());
		}
		type(c, R.id.passwordOld, BackendServer.PASSWORD);
		type(c, R.id.passwordNewAgain, "abc124");
		click(c, R.id.submit);
		// With the right old password, differing new passwords are refused.
		assertEquals("新密码两次输入不同", ShadowToast.getTextOfLatestToast());
		type(c, R.id.passwordNew, "Wf+2026&x");
		type(c, R.id.passwordNewAgain, "Wf+2026&x");
		click(c, R.id.submit);
		waitUntil(c::isFinishing);
		assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
		// The new password must not be stored in prefs.
		assertFalse(prefs.getAll().containsValue("Wf+2026&x"));
		ChangePasswordActivity again = launch(ChangePasswordActivity.class, new Intent());
		type(again, R.id.passwordOld, "Wf+2026&x");
		type(again, R.id.passwordNew, "a");
		type(again, R.id.passwordNewAgain, "b");
		click(again, R.id.submit);
		assertEquals("新密码两次输入不同", ShadowToast.getTextOfLatestToast());
		// The change gives a new token, and the server accepts it.
		assertNotEquals(token, prefs.getString("token", null));
		assertEquals(200, reply("employee/myInfoDetail").getInt("code"));

		// The old password no longer logs in; the new one does.
		LoginActivity l = launch(LoginActivity.class, new Intent());
		type(l, R.id.login_account_username, BackendServer.USER_NAME);
		type(l, R.id.login_account_password, BackendServer.PASSWORD);
		click(l, R.id.login_account_btn);
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		login(BackendServer.USER_NAME, "Wf+2026&x");
	}

	@Test
	public void mineScreensSayWhenTheServerDoesNotAnswer() {
		login();
		System.setProperty("jinguanjia.server", "http://127.0.0.1:1");
		// Each row holds the screen and the toast it must show. Submit screens add their edit
		// boxes and, last, the submit button; two-entry rows fail on loading.
		Object[][] screens = {{AboutUsActivity.class, "数据加载失败"}, {MineProfileActivity.class, "数据加载失败"},
				{MineCustomerListActiivity.class, "数据加载失败"}, {MineComplainListActiivity.class, "数据加载失败"},
				{FeedbackActivity.class, "提交失败", R.id.feedback_content_et, R.id.feedback_submit_btn},
				{ChangePhoneActivity.class, "提交失败", R.id.change_phone_et, R.id.common_submit_btn},
				{ChangeAddressActivity.class, "提交失败", R.id.change_address_et, R.id.common_submit_btn},
				{ChangePasswordActivity.class, "提交失败", R.id.passwordOld, R.id.passwordNew, R.id.passwordNewAgain, R.id.submit}};
		for (Object[] s : screens) {
			int toasts = ShadowToast.shownToastCount();
			Activity a = launch((Class<Activity>) s[0], new Intent());
			// Every box gets the account password, which passes each screen's own checks,
			// including the password boxes' match. The failure therefore comes from the request.
			for (int i = 2; i < s.length - 1; i++) {
				type(a, (int) s[i], BackendServer.PASSWORD);
			}
			if (s.length > 2) {
				click(a, (int) s[s.length - 1]);
			}
			waitUntil(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(s[0].toString(), s[1], ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void photoBarButtonsCallBackAndClose() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = new ArrayList<>();
		// A proxy records the name of each callback method called, in order.
		Object callback = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SelectPhotoModeBarTwo.onSelectModeBtnCallBack.class}, (p, m, args) -> calls.add(m.getName()));
		int[] buttons = {R.id.select_photo_mode_from_album_btn, R.id.select_photo_mode_from_camera_btn,
				R.id.select_photo_mode_from_history_btn, R.id.select_photo_mode_cancel_btn};
		for (int b : buttons) {
			// A new bar is built for each button because each click closes the bar.
			SelectPhotoModeBarTwo bar = new SelectPhotoModeBarTwo(a, true);
			bar.setOnSelectModeBtnClickListener((SelectPhotoModeBarTwo.onSelectModeBtnCallBack) callback);
			bar.showAtLocation(a.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			assertEquals(View.VISIBLE, bar.getContentView().findViewById(b).getVisibility());
			bar.getContentView().findViewById(b).performClick();
			assertFalse(bar.isShowing());
		}
		assertEquals(Arrays.asList("onFromAlbumBtnClick", "onFromCameraBtnClick", "onFromHistoryBtnClick",
				"onSelectCancelBtnClick"), calls);
		// Built with false, the bar hides the history button but keeps the album one.
		View two = new SelectPhotoModeBarTwo(a, false).getContentView();
		assertEquals(View.GONE, two.findViewById(R.id.select_photo_mode_from_history_btn).getVisibility());
		assertEquals(View.VISIBLE, two.findViewById(R.id.select_photo_mode_from_album_btn).getVisibility());
	}
}
