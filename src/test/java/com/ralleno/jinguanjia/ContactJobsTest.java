/*
 * Drives the contact tab of MainActivity against the BackendServer that JobTestBase starts. open()
 * logs in, switches a new MainActivity to the contact tab and keeps main and the fragment's view,
 * so every test calls it before list(), type() or pull(). type() changes the search key, and
 * pull() drags the pull-to-refresh view to add a page or start over. shows() fetches the server's
 * first n rows for a key through HttpUtils and waits until the list matches them row by row.
 */
package com.ralleno.jinguanjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralleno.jinguanjia.ui.MainActivity;
import com.ralleno.jinguanjia.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 to 18: contacts, their search, paging and call. */
public class ContactJobsTest extends JobTestBase {

	/**
	 * Toast text the screen gives when a pull-up finds no further rows; the paging tests wait for
	 * it.
	 */
	private static final String ALL_SHOWN = "数据全部加载完毕";
	private MainActivity main;
	private View view;

	private ListView list() {
		return main.findViewById(R.id.contact_listview);
	}

	private void open() {
		login();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.main_tab_contact)).setChecked(true);
		// The first page holds eight rows, the count the unfiltered reloads below come back to.
		waitUntil(() -> list().getCount() == 8);
		// Root view of the fragment in main_content; the empty text and the pull-to-refresh view
		// are looked up under it.
		view = main.getFragmentManager().findFragmentById(R.id.main_content).getView();
	}

	private void type(String key) {
		((EditText) main.findViewById(R.id.contact_keword_et)).setText(key);
	}

	/** Scrolls to the end the pull goes from, drags the pull-to-refresh view by dy pixels and lets go. */
	private void pull(int dy) {
		shadowOf(Looper.getMainLooper()).idle();
		((View) list().getParent()).scrollTo(0, dy < 0 ? 99999 : 0);
		// 0, 2, 2 and 1 are MotionEvent's down, move, move and up. The finger goes down at y 400
		// and moves to 400 + dy, so dy -200 drags up from the bottom the parent was scrolled to
		// (99999 stops at the end), and dy 200 drags down from the top.
		for (int action : new int[] {0, 2, 2, 1}) {
			view.findViewById(R.id.pulltorefreshscrollview)
					.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == 0 ? 400 : 400 + dy, 0));
		}
	}

	/** Waits until the list shows the server's first n contacts for the key; returns them. */
	private JSONArray shows(String key, int n) throws Exception {
		JSONArray all = new JSONObject(HttpUtils.getHttpStringGet("http://h/webadmin/app/callListSearch/?key=" + key
				+ "&size=" + n + "&page=1")).getJSONArray("records");
		// Comparing with the reply's length rather than n also ends the wait when fewer rows exist
		// than were asked for.
		waitUntil(() -> list().getCount() == all.length());
		for (int i = 0; i < all.length(); i++) {
			View row = list().getAdapter().getView(i, null, list());
			String name = ((TextView) row.findViewById(R.id.contact_list_name)).getText().toString();
			String des = ((TextView) row.findViewById(R.id.contact_list_des)).getText().toString();
			assertEquals(all.getJSONObject(i).getString("name"), name);
			assertEquals(all.getJSONObject(i).getString("description"), des);
			// With an empty key this always holds; for a search it shows that each row matches in
			// name or description.
			assertTrue(name + des, (name + des).contains(key));
		}
		return all;
	}

	@Test
	public void contactsShowTheFirstEightOrTheEmptyText() throws Exception {
		open();
		shows("", 8);
		assertEquals(View.GONE, view.findViewById(R.id.common_empty_text).getVisibility());
		type("没有这个人");
		waitUntil(() -> view.findViewById(R.id.common_empty_text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view.findViewById(R.id.pulltorefreshscrollview).getVisibility());
	}

	@Test
	public void searchShowsOnlyTheMatchingContacts() throws Exception {
		open();
		type("保洁");
		assertTrue(shows("保洁", 8).length() > 1);
	}

	@Test
	public void pullingUpAddsPagesUntilAllAndPullingDownStartsAgain() throws Exception {
		open();
		pull(-200);
		shows("", 16);
		pull(-200);
		waitUntil(() -> ALL_SHOWN.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, shows("", 20).length());
		// Neither the pull-up at the end nor the pull-down may add a toast. The pull-down restarts
		// at the first page, which the last pull-up shows by reaching 16 again.
		int toasts = ShadowToast.shownToastCount();
		pull(-200);
		pull(200);
		shows("", 8);
		assertEquals(toasts, ShadowToast.shownToastCount());
		pull(-200);
		shows("", 16);
	}

	@Test
	public void searchAfterPagingAndPullsWithAKeyKeepTheKey() throws Exception {
		open();
		pull(-200);
		shows("", 16);
		type("保洁");
		shows("保洁", 8);
		// A pull-up with a key keeps the key: the end toast comes and the list stays the key's
		// rows rather than all contacts.
		pull(-200);
		waitUntil(() -> ALL_SHOWN.equals(ShadowToast.getTextOfLatestToast()));
		shows("保洁", 8);
		ListAdapter before = list().getAdapter();
		pull(200);
		// A new adapter object shows that the pull-down reload has finished.
		waitUntil(() -> list().getAdapter() != before);
		shows("保洁", 8);
	}

	@Test
	public void aFailedLoadSaysSoAndAnOlderSearchsLateReplyIsDropped() throws Exception {
		login();
		String real = System.getProperty("jinguanjia.server");
		System.setProperty("jinguanjia.server", "http://127.0.0.1:1");
		MainActivity down = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) down.findViewById(R.id.main_tab_contact)).setChecked(true);
		// Port 1 makes the loads fail; the test's second toast must be the failure text, and no
		// dialog may be left open.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("数据加载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		System.setProperty("jinguanjia.server", real);
		open();
		// The no-match search's request is held while the 保洁 search runs and shows, and is only
		// answered after that.
		answerLate(() -> type("没有这个人"), () -> {
			type("保洁");
			shows("保洁", 8);
		});
		// Waits until the late reply is posted to the fragment's handler. shows() then runs the
		// looper, and because 保洁 rows remain with the empty text hidden, the older reply was
		// dropped.
		waitForMessage(((BaseFragment) main.getFragmentManager().findFragmentById(R.id.main_content)).mHandler, 20481);
		shows("保洁", 8);
		assertEquals(View.GONE, view.findViewById(R.id.common_empty_text).getVisibility());
	}

	@Test
	public void callMarkAsksThenDials() throws Exception {
		open();
		JSONObject contact = shows("", 8).getJSONObject(2);
		list().getAdapter().getView(2, null, list()).findViewById(R.id.contact_right_call).performClick();
		// Tapping the call mark only asks; the dial intent for the third contact's tel starts
		// after the dialog is confirmed.
		assertNull(shadowOf(main).getNextStartedActivity());
		confirmLatestDialog();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + contact.getString("tel"), dial.getDataString());
	}
}
