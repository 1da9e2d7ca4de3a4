/*
 * Robolectric tests for the app's first screens. They check that the splash screen routes to the
 * guide or the main screen depending on the stored token, and that the guide's button opens login.
 * They cover login's local checks, its server errors and what it saves, the confirmation on back,
 * and the update-check dialog. The base class supplies the prefs, the stub.BackendServer field and
 * the helpers login, waitUntil and confirmLatestDialog.
 */
package com.ralleno.jinguanjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ralleno.jinguanjia.ui.FragmentAttend;
import com.ralleno.jinguanjia.ui.GuideActivity;
import com.ralleno.jinguanjia.ui.LoginActivity;
import com.ralleno.jinguanjia.ui.MainActivity;
import com.ralleno.jinguanjia.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.BackendServer;

/** Jobs 1 to 5: start, guide, login, exit, update check. */
public class StartJobsTest extends JobTestBase {

	/**
	 * Advances the main looper by two seconds so tasks posted up to then run. The splash must have
	 * finished by that point, and the activity it started is returned (null if none).
	 */
	private Intent splashOpens() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void startOpensGuideWithoutTokenAndScheduleWithOne() {
		// With no token stored yet, the splash must route to the guide.
		assertEquals(GuideActivity.class.getName(), splashOpens().getComponent().getClassName());

		// Once a token is present, the same splash flow must route to the main screen instead.
		prefs.edit().putString("token", "some-token").apply();
		assertEquals(MainActivity.class.getName(), splashOpens().getComponent().getClassName());
		// A fresh MainActivity is built to check its default state: the attend tab checked and
		// FragmentAttend in the content area.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_attend)).isChecked());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof FragmentAttend);
	}

	@Test
	public void guideButtonOpensLogin() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.guide_start_btn).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void loginStoresTheAccountAndCounts() {
		// The expected values match the first seeded employee of stub.BackendServer (id 1,
		// worker01).
		login();
		assertFalse(prefs.getString("token", "").isEmpty());
		assertEquals(1, prefs.getInt("userId", 0));
		assertEquals("王芳", prefs.getString("userName", null));
		assertEquals("13800000001", prefs.getString("userPhone", null));
		assertFalse(prefs.getString("userAddress", "").isEmpty());
		assertFalse(prefs.getString("userHead", "").isEmpty());
		// The password must not be stored under any prefs key.
		assertFalse(prefs.getAll().containsValue(BackendServer.PASSWORD));
		assertTrue(prefs.getInt("orderedCount", 0) > 0);
		assertTrue(prefs.getInt("complaintCount", 0) > 0);
		assertTrue(prefs.getInt("goodCount", 0) > 0);
	}

	@Test
	public void loginStopsOnEmptyBoxesAndShowsTheServersReason() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText user = login.findViewById(R.id.login_account_username);
		EditText password = login.findViewById(R.id.login_account_password);
		// Both boxes are empty, so the user-name toast comes first; the password toast only
		// appears once a name is filled in.
		login.findViewById(R.id.login_account_btn).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		user.setText(BackendServer.USER_NAME);
		login.findViewById(R.id.login_account_btn).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// Neither local check may store a token.
		assertNull(prefs.getString("token", null));

		password.setText("wrong");
		login.findViewById(R.id.login_account_btn).performClick();
		// A wrong password is rejected by the server's login reply, so the test waits for that
		// reason's toast and no activity may start.
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(prefs.getString("token", null));
		assertNull(shadowOf(login).getNextStartedActivity());

		// Port 1 on the loopback address is expected to refuse the connection, so the login
		// request fails and the load-failure toast is awaited.
		System.setProperty("jinguanjia.server", "http://127.0.0.1:1");
		password.setText(BackendServer.PASSWORD);
		login.findViewById(R.id.login_account_btn).performClick();
		waitUntil(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog must not still be showing after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backOnLoginAsksThenCloses() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Back alone must not finish login; only confirming the dialog does.
		login.onBackPressed();
		assertFalse(login.isFinishing());
		confirmLatestDialog();
		assertTrue(login.isFinishing());
	}

	@Test
	public void updateCheckOffersTheNewVersionOnly() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Gives the update request time to answer before the main looper runs what it posted. No
		// alert means the base server's version offers no update.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.stop();
		// Port 0 binds a free port; getPort then reports the bound one, which the property points
		// the app at.
		server = new BackendServer(0, "v2.0", "http://127.0.0.1/download/app-2.0.apk").start();
		System.setProperty("jinguanjia.server", "http://127.0.0.1:" + server.getPort());
		// Makes external storage report as mounted before the second splash runs its update check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		// Confirming must start a view intent for the download path the server was started with.
		confirmLatestDialog();
		Intent view = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/download/app-2.0.apk", view.getDataString());
	}
}
