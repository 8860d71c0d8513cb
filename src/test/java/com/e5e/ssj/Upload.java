/*
 * Shared by the three web-screen tests. pickThenCancel makes three file requests in turn: a pick
 * must come back as a one-element array, and each cancel as a single null.
 */
package com.e5e.ssj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The WebView's file request as current hosts make it, answered by a pick, by a cancelled chooser
 * and by a dismissed dialog, after which the page can ask again.
 */
class Upload {

	static void pickThenCancel(Activity activity, WebView webView) {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		List<Uri[]> received = request(webView);
		choose(activity, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, received.get(0));

		received = request(webView);
		choose(activity, Activity.RESULT_CANCELED, null);
		// singletonList(null) means exactly one callback, carrying null, and no second answer.
		assertEquals(Collections.singletonList(null), received);

		received = request(webView);
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // back key or a tap outside
		// The dialog's cancel message is posted, so the looper must run before the callback has
		// fired.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(null), received);
		AlertDialog dismissed = ShadowAlertDialog.getLatestAlertDialog();
		request(webView);
		// A new dialog shows that the earlier dismissal does not block the next request.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dismissed);
	}

	private static List<Uri[]> request(WebView webView) {
		List<Uri[]> received = new ArrayList<>();
		// onShowFileChooser must return true, meaning the host takes the request; the callback
		// collects every answer.
		assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null));
		return received;
	}

	private static void choose(Activity activity, int resultCode, Intent data) {
		// Item 0 of the source dialog must open a system chooser for a result, whose outcome is
		// then delivered as the activity result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
	}
}
