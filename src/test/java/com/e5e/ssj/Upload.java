package com.e5e.ssj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The WebView's file request as the host makes it, answered by a pick and then by a cancel. */
class Upload {

	static void pickThenCancel(Activity activity, WebView webView) throws Exception {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		assertEquals(List.of(picked), request(activity, webView, Activity.RESULT_OK, new Intent().setData(picked)));
		assertEquals(Arrays.asList((Uri) null), request(activity, webView, Activity.RESULT_CANCELED, null));
	}

	private static List<Uri> request(Activity activity, WebView webView, int resultCode, Intent data)
			throws Exception {
		List<Uri> received = new ArrayList<>();
		Object client = shadowOf(webView).getWebChromeClient();
		client.getClass().getMethod("openFileChooser", ValueCallback.class)
				.invoke(client, (ValueCallback<Uri>) received::add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
		return received;
	}
}
