/*
 * Runs MainActivity's setup in Robolectric and prints, without asserting, whether the splash image
 * mypic and the content linearid are visible, both before and after the page reports 100%
 * progress. It also prints the last loaded URL and whether the e5e bridge is attached.
 */
package com.e5e.ssj;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in Robolectric as the launcher does and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView1);
		ShadowWebView shadow = shadowOf(webView);
		print(activity, "started");
		// Reaching 100% is what swaps splash and content, so the second line shows the swapped
		// state.
		shadow.getWebChromeClient().onProgressChanged(webView, 100);
		print(activity, "page at 100%");
		System.out.println("loads: " + shadow.getLastLoadedUrl());
		System.out.println("bridge e5e attached: " + (shadow.getJavascriptInterface("e5e") != null));
	}

	private static void print(MainActivity activity, String when) {
		System.out.println(when + ": mypic " + shown(activity.findViewById(R.id.mypic))
				+ ", linearid " + shown(activity.findViewById(R.id.linearid)));
	}

	private static String shown(View view) {
		// INVISIBLE and GONE both print as "hidden".
		return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}
}
