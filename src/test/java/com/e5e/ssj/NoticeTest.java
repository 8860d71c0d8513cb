/*
 * Robolectric tests for the Notice activity. They cover its notice page, the JSON it hands to the
 * page's pageinit, paged listing through getsqlienotice, message delivery, link routing, the 404
 * retry, back handling and upload. Rows are written straight into the Notice table through the
 * activity's db and read back through the e5e bridge.
 */
package com.e5e.ssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.e5e.api.JavascriptApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDateTime;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	private Notice activity;
	private WebView webView;
	private ShadowWebView web;
	private JavascriptApi e5e;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(Notice.class).setup().get();
		webView = activity.findViewById(R.id.webView2);
		web = shadowOf(webView);
		e5e = (JavascriptApi) web.getJavascriptInterface("e5e");
	}

	private void insert(int type, String data, LocalDateTime time) {
		// ctime is stored as epoch milliseconds in the system zone, so the times read back format
		// to the same wall-clock values. show is left at its default 0, which counts as unread.
		long ctime = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		activity.db.execSQL("insert into [Notice] (noticetype, data, ctime) values (?, ?, ?)",
				new Object[] { type, data, ctime });
	}

	private JSONObject pageinit() throws Exception {
		e5e.pageinit();
		shadowOf(Looper.getMainLooper()).idle();
		// The bridge answers by loading a javascript:pageinit(...) URL. Its argument is a quoted
		// string, read with JSONTokener as one JSON string and then parsed as the page object.
		String call = web.getLastLoadedUrl();
		assertTrue(call, call.startsWith("javascript:pageinit(") && call.endsWith(")"));
		String json = (String) new JSONTokener(call.substring("javascript:pageinit(".length(), call.length() - 1)).nextValue();
		return new JSONObject(json);
	}

	@Test
	public void noticesPageShowsNewestOfEachTypeAndListingMarksATypeRead() throws Exception {
		assertEquals("file:///android_asset/notice.html", web.getLastLoadedUrl());
		// The apostrophe checks that quoting survives the javascript: URL.
		insert(1, "{\"msg\":\"chef's dish paid\"}", LocalDateTime.of(2026, 12, 16, 9, 5));
		insert(2, "{\"msg\":\"packed\"}", LocalDateTime.of(2026, 12, 15, 8, 0));
		insert(2, "{\"msg\":\"shipped\"}", LocalDateTime.of(2026, 12, 16, 10, 30));

		// Each type shows its newest notice and an unread count as a string: one pay row gives "1"
		// and two logistics rows give "2"; the empty third type gives an empty object and "0".
		JSONObject page = pageinit();
		assertEquals("chef's dish paid", page.getJSONObject("pay").getString("msg"));
		assertEquals("1", page.getString("payshow"));
		assertEquals("shipped", page.getJSONObject("logistics").getString("msg"));
		assertEquals("2", page.getString("logisticsshow"));
		assertEquals(0, page.getJSONObject("sysString").length());
		assertEquals("0", page.getString("sysStringshow"));

		// Type 2 from offset 0 gives num 2 with the newest row first, its time as one "yyyy-MM-dd
		// HH:mm" string; from offset 1, num is 1.
		JSONObject logistics = new JSONObject(e5e.getsqlienotice("2", "0", "10"));
		assertEquals(2, logistics.getInt("num"));
		JSONArray newest = logistics.getJSONArray("data").getJSONArray(0);
		assertEquals("shipped", newest.getJSONObject(0).getString("msg"));
		assertEquals("2026-12-16 10:30", newest.getString(1));
		assertEquals(1, new JSONObject(e5e.getsqlienotice("2", "1", "10")).getInt("num"));
		// Type 1 rows split the time into a date string and a separate "HH:mm" string.
		JSONArray pay = new JSONObject(e5e.getsqlienotice("1", "0", "10")).getJSONArray("data").getJSONArray(0);
		assertEquals("2026-12-16", pay.getString(1));
		assertEquals("09:05", pay.getString(2));

		// Listing a type marks its rows read: both counts drop to "0" while the newest notice is
		// still shown.
		page = pageinit();
		assertEquals("0", page.getString("logisticsshow"));
		assertEquals("0", page.getString("payshow"));
		assertEquals("shipped", page.getJSONObject("logistics").getString("msg"));
	}

	@Test
	public void newMessageReachesThePage() {
		activity.setnoticeinfo("it's a new order");
		// The message goes inside double quotes, and its apostrophe passes unescaped.
		assertEquals("javascript:setmessage(\"it's a new order\")", web.getLastLoadedUrl());
	}

	@Test
	public void sitesOpenInTheBrowserAndLoadErrorShows404AndRetryGivesTheFailedUrl() {
		web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/pay");
		assertEquals(Uri.parse("https://other.example/pay"), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals("file:///android_asset/notice.html", web.getLastLoadedUrl());
		web.getWebViewClient().onReceivedError(webView, -2, "offline", "http://ssj.example/order");
		assertEquals("file:///android_asset/404.html", web.getLastLoadedUrl());
		assertEquals("http://ssj.example/order", e5e.errorreload());
	}

	@Test
	public void backKeyWalksHistoryThenClosesAndOtherKeysDoNot() {
		web.pushEntryToHistory("file:///android_asset/notice.html");
		web.pushEntryToHistory("http://ssj.example/order");
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(activity.isFinishing());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back returns to the notice page; with no history left, the next back finishes
		// the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("file:///android_asset/notice.html", webView.getUrl());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uploadAnswersThePageWithThePickedImage() {
		Upload.pickThenCancel(activity, webView);
	}
}
