/*
 * Robolectric tests for MainActivity, driven through its shadow WebView and the e5e bridge it
 * registers. They cover page loading and the splash swap, link routing and the 404 retry, back-key
 * handling, bridge navigation, upload, QR scanning, location, sharing and app launch. Each test
 * starts from an activity freshly set up in start(). idle() runs queued main-looper work before
 * assertions on its effects. Page sharing is checked end to end against a local HTTP server.
 */
package com.e5e.ssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.e5e.api.JavascriptApi;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG compression for the share thumbnail
public class MainActivityTest {

	private static final String HOME =
			"http://ssj.example/index.php?app=food-website&foodid=1&burl=d2luZG93Lmhpc3RvcnkuYmFjaygp";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView web;
	private JavascriptApi e5e;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView1);
		web = shadowOf(webView);
		// Fetched under the name page scripts use, so each test calls exactly what a page would.
		e5e = (JavascriptApi) web.getJavascriptInterface("e5e");
	}

	private void idle() {
		// Runs every task queued on the main looper, so work handed over with runOnUiThread is
		// done before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsHomeWithBridgeAndSwapsSplashAtFullProgress() {
		assertEquals(HOME, web.getLastLoadedUrl());
		assertTrue(e5e != null);
		View mypic = activity.findViewById(R.id.mypic);
		View linearid = activity.findViewById(R.id.linearid);
		// At 40% the splash image stays up and the content stays hidden; only 100 swaps them.
		web.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, mypic.getVisibility());
		assertTrue(linearid.getVisibility() != View.VISIBLE);
		web.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, mypic.getVisibility());
		assertEquals(View.VISIBLE, linearid.getVisibility());
	}

	@Test
	public void telLinksDialSiteLinksLoadOtherSitesOpenInTheBrowserAndErrorsShow404UntilRetry() {
		// Routing has three cases: tel: links open with ACTION_VIEW, links on the app's own host
		// load in the WebView, and links to other hosts go to an outside app while the WebView
		// stays where it was.
		web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:4001234567");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:4001234567"), dial.getData());
		web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://ssj.example/menu");
		assertEquals("http://ssj.example/menu", web.getLastLoadedUrl());
		web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/pay");
		assertEquals(Uri.parse("https://other.example/pay"), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals("http://ssj.example/menu", web.getLastLoadedUrl());

		// A load error shows the bundled 404 page and keeps the failed URL for errorreload; the
		// history is cleared once the looper has run.
		web.getWebViewClient().onReceivedError(webView, -2, "offline", "http://ssj.example/menu");
		assertEquals("file:///android_asset/404.html", web.getLastLoadedUrl());
		assertEquals("http://ssj.example/menu", e5e.errorreload());
		idle();
		assertTrue(web.wasClearHistoryCalled());
	}

	private boolean back() {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyWalksHistoryButNotOnto404ThenAsksBeforeExit() {
		// History is home, 404, a, b, with b current. Back from b lands on a. The entry behind a
		// is the 404 page, so the next back only toasts exit_app instead of stepping onto it. A
		// third back finishes the activity.
		web.pushEntryToHistory(HOME);
		web.pushEntryToHistory("file:///android_asset/404.html");
		web.pushEntryToHistory("http://ssj.example/a");
		web.pushEntryToHistory("http://ssj.example/b");
		back();
		assertEquals("http://ssj.example/a", webView.getUrl());

		back(); // the page before is the 404 page
		assertEquals("http://ssj.example/a", webView.getUrl());
		assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyOnHomePageAsksBeforeExitAndOtherKeysDoNeither() {
		web.pushEntryToHistory("http://ssj.example/a");
		web.pushEntryToHistory(HOME);
		// Two non-back key presses must neither toast nor finish, so only back keys count toward
		// the exit.
		for (int i = 0; i < 2; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		}
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// On the home page, back never calls goBack even with history behind it, and goes straight
		// to the exit toast.
		back();
		assertEquals(0, web.getGoBackInvocations());
		assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageReloadsGoesBackAndForward() {
		web.pushEntryToHistory("http://ssj.example/a");
		web.pushEntryToHistory("http://ssj.example/b");
		e5e.reload();
		e5e.goback();
		e5e.goforward();
		idle();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
	}

	@Test
	public void uploadAnswersThePageWithThePickedImage() {
		Upload.pickThenCancel(activity, webView);
	}

	@Test
	public void scanOpensCaptureAndHandsItsResultToTheResultScreen() {
		// The scan is started for a result; an OK result with a "result" extra is passed on
		// unchanged to QRcodeHandleActivity.
		e5e.scanqrcode();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("result", "http://ssj.example/qr"));
		Intent handle = shadowOf(activity).getNextStartedActivity();
		assertEquals(QRcodeHandleActivity.class.getName(), handle.getComponent().getClassName());
		assertEquals("http://ssj.example/qr", handle.getStringExtra("result"));
	}

	@Test
	public void locationGivesTheDeviceFixAndStopsWithTheActivity() throws Exception {
		// Before any device fix exists, the stored JSON is still the empty initial value.
		e5e.baidulocat();
		assertEquals("", e5e.getlocation());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With a last known GPS location in the shadow LocationManager, the next request yields
		// JSON carrying its latitude and longitude within 1e-9.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		e5e.baidulocat();
		JSONObject location = new JSONObject(e5e.getlocation());
		assertEquals(31.23, location.getDouble("latitude"), 1e-9);
		assertEquals(121.47, location.getDouble("longitude"), 1e-9);

		// Destroying the activity must leave the location client stopped.
		controller.pause().stop().destroy();
		assertFalse(activity.mBaiduLocation.mLocationClient.isStarted());
	}

	@Test
	public void textShareSendsTheTextWithTheSceneOfEachType() {
		// Indexed by type with slot 0 unused, so type 2 expects scene 0.
		int[] scenes = { 0, 1, 0, 2 }; // type 1 timeline, 2 chat, 3 favourites
		for (int type = 1; type <= 3; type++) {
			e5e.wxtextshare("hi", "d", type);
			Intent sent = shadowOf(activity).getNextStartedActivity();
			// Every type sends an intent addressed to that package with text, description and
			// scene extras.
			assertEquals("com.tencent.mm", sent.getPackage());
			assertEquals("hi", sent.getStringExtra("text"));
			assertEquals("d", sent.getStringExtra("description"));
			assertEquals(scenes[type], sent.getIntExtra("scene", -1));
		}
	}

	/**
	 * Serves the image from a local HttpServer, or for null a body that is not an image, and asks
	 * the bridge to share a page with that image URL. It then polls for the outgoing intent. It
	 * returns null if a toast appears first or if nothing is sent within about 5 seconds (250
	 * rounds of 20 ms).
	 */
	private Intent pageShare(Bitmap image) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (image != null) {
			image.compress(Bitmap.CompressFormat.PNG, 100, png);
		} else {
			png.write("not an image".getBytes());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dish.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png.toByteArray());
			}
		});
		server.start();
		try {
			e5e.wxpageshare(new JSONObject().put("webpageUrl", "http://ssj.example/dish")
					.put("title", "Dish").put("description", "Tasty").put("type", 2)
					.put("imgurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/dish.png").toString());
			// Each round sleeps and then idles the looper, giving the share time to fetch the
			// image and post its result; the server stops in finally either way.
			for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
				Intent sent = shadowOf(activity).getNextStartedActivity();
				if (sent != null) {
					return sent;
				}
				Thread.sleep(20);
				idle();
			}
			return null;
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pageShareSendsThePageWithAThumbnailOfTheDownloadedImage() throws Exception {
		// Both sizes must still give a share carrying the page fields and a non-empty thumbnail;
		// JSON type 2 maps to scene 0, as in the text share.
		for (int side : new int[] { 300, 150 }) { // 150 is already the thumbnail's size
			Bitmap plain = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			plain.eraseColor(Color.RED);
			Intent sent = pageShare(plain);
			assertEquals("http://ssj.example/dish", sent.getStringExtra("webpageUrl"));
			assertEquals("Dish", sent.getStringExtra("title"));
			assertEquals("Tasty", sent.getStringExtra("description"));
			assertEquals(0, sent.getIntExtra("scene", -1));
			assertTrue(sent.getByteArrayExtra("thumbData").length > 0);
		}
	}

	@Test
	public void pageShareRefusesAnUndecodableImageOrAThumbnailOver32KB() throws Exception {
		// Bytes that do not decode as an image produce neither an intent nor a toast.
		assertNull(pageShare(null));
		assertEquals(0, ShadowToast.shownToastCount());
		Bitmap noise = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// Seeded random noise compresses badly, so its PNG thumbnail stays large and the share is
		// refused with this toast, the same way on every run.
		Random random = new Random(1);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
			}
		}
		assertNull(pageShare(noise));
		assertEquals("您分享的图片过大", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareResponseToastsByErrorCode() {
		int[] codes = { 0, -2, -4, -3 };
		String[] toasts = { "分享成功", "取消分享", "分享失败", "分享返回" };
		for (int i = 0; i < codes.length; i++) {
			// A fresh MainActivity is launched with each errCode extra and must show the toast at
			// the same index, so -4 pairs with the third text.
			Robolectric.buildActivity(MainActivity.class,
					new Intent(activity, MainActivity.class).putExtra("errCode", codes[i])).setup();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void startappLaunchesThePackageAndIgnoresOneNotInstalled() {
		ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		// The shadow package manager gets a launcher activity for the package so startapp can
		// resolve it; an uninstalled package then starts nothing.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wechat);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
		e5e.startapp("com.tencent.mm");
		assertEquals(wechat, shadowOf(activity).getNextStartedActivity().getComponent());
		e5e.startapp("com.example.absent");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noticeOpensTheNoticesPage() {
		e5e.notice();
		assertEquals(Notice.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void runningActivityNameIsTheTopActivitysShortName() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Notice is made the top activity of the only running task; the expected name is its class
		// relative to the app package, with the leading dot of ComponentName's short form.
		task.topActivity = new ComponentName(activity, Notice.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		assertEquals(".Notice", activity.getRunningActivityName());
	}
}
