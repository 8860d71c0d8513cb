/*
 * Tests how QRcodeHandleActivity shows a scan result passed as the "result" extra. A web URL loads
 * in its WebView, with the page title in the header and the back button walking the history. Other
 * text is shown in a TextView with the WebView hidden. Upload is checked as for the other web
 * screens.
 */
package com.e5e.ssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class QRcodeHandleActivityTest {

	private static QRcodeHandleActivity open(String result) {
		Intent intent = new Intent().putExtra("result", result);
		return Robolectric.buildActivity(QRcodeHandleActivity.class, intent).setup().get();
	}

	@Test
	public void webUrlLoadsWithTitleAndBackWalksHistoryThenCloses() {
		QRcodeHandleActivity activity = open("https://ssj.example/qr");
		WebView webView = activity.findViewById(R.id.webView3);
		ShadowWebView web = shadowOf(webView);
		assertEquals("https://ssj.example/qr", web.getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.textView1).getVisibility());
		// The title bar follows the page title reported by the chrome client.
		web.getWebChromeClient().onReceivedTitle(webView, "Dish");
		assertEquals("Dish", ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());

		web.pushEntryToHistory("https://ssj.example/qr");
		web.pushEntryToHistory("https://ssj.example/dish");
		View back = activity.findViewById(R.id.button_back);
		// The button steps back while history allows and finishes the activity once it reaches the
		// first entry.
		back.performClick();
		assertEquals("https://ssj.example/qr", webView.getUrl());
		assertFalse(activity.isFinishing());
		back.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherTextShowsAsText() {
		// A string that is not a web URL.
		QRcodeHandleActivity activity = open("WIFI:S:ssj;;");
		TextView text = activity.findViewById(R.id.textView1);
		assertEquals("WIFI:S:ssj;;", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.webView3).getVisibility());
	}

	@Test
	public void uploadAnswersThePageWithThePickedImage() {
		QRcodeHandleActivity activity = open("https://ssj.example/qr");
		Upload.pickThenCancel(activity, activity.findViewById(R.id.webView3));
	}
}
