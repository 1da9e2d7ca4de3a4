package com.ralleno.jinguanjia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.ralleno.jinguanjia.ui.LoginActivity;
import com.ralleno.jinguanjia.ui.MainActivity;
import com.ralleno.jinguanjia.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stub.BackendServer;

/**
 * Each test gets its own stand-in server on a free loopback port, reached through the app's
 * jinguanjia.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected BackendServer server;
	protected SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer(0, "1.0", null).start();
		System.setProperty("jinguanjia.server", "http://127.0.0.1:" + server.getPort());
		prefs = ((JinguanjiaApplication) RuntimeEnvironment.getApplication()).mSharedPreferences;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while background threads answer. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in time");
	}

	/** Waits, without running the main looper, until a background thread has posted the message. */
	public static void waitForMessage(Handler handler, int what) throws InterruptedException {
		for (int k = 0; k < 750 && !handler.hasMessages(what); k++) {
			Thread.sleep(20);
		}
		if (!handler.hasMessages(what)) {
			fail("message " + what + " not posted in time");
		}
	}

	/** A test step that may throw. */
	protected interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs first with the app pointed at a held socket; once its request has come, runs then against
	 * the stand-in, and only after that answers the held request with the stand-in's reply to it.
	 */
	protected void answerLate(Step first, Step then) throws Exception {
		String real = System.getProperty("jinguanjia.server");
		try (ServerSocket hold = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("jinguanjia.server", "http://127.0.0.1:" + hold.getLocalPort());
			first.run();
			hold.setSoTimeout(15000);
			try (Socket held = hold.accept()) {
				System.setProperty("jinguanjia.server", real);
				BufferedReader in = new BufferedReader(new InputStreamReader(held.getInputStream(), StandardCharsets.UTF_8));
				String path = in.readLine().split(" ")[1];
				while (!in.readLine().isEmpty()) {
					// the request's headers
				}
				then.run();
				byte[] body = HttpUtils.getHttpStringGet("http://h" + path).getBytes(StandardCharsets.UTF_8);
				held.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				held.getOutputStream().write(body);
			}
		}
	}

	/** Logs in on the login screen and waits until it opens the main screen. */
	protected void login(String user, String password) {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_account_username)).setText(user);
		((EditText) login.findViewById(R.id.login_account_password)).setText(password);
		login.findViewById(R.id.login_account_btn).performClick();
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		if (!MainActivity.class.getName().equals(next[0].getComponent().getClassName())) {
			fail("login opened " + next[0]);
		}
	}

	protected void login() {
		login(BackendServer.USER_NAME, BackendServer.PASSWORD);
	}

	/** Starts the activity with the intent's extras and runs it to resumed. */
	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup()
				.get();
	}

	/** Clicks 确定 on the newest dialog. */
	protected static void confirmLatestDialog() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
