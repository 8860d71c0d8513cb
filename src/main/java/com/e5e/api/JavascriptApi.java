/*
 * Bridge that pages call as e5e, forwarding each call to the host activity given at construction:
 * most calls cast it to MainActivity, while pageinit and getsqlienotice cast it to Notice. Bridge
 * calls arrive on a WebView background thread, so reload, goback and goforward are handed to
 * runOnUiThread. getlocation only reads what the last location fix stored.
 */
package com.e5e.api;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.e5e.ssj.MainActivity;
import com.e5e.ssj.Notice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面通过 e5e 调用的本地方法
 * 
 */
public class JavascriptApi {

	private final Activity activity;

	public JavascriptApi(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Unchecked cast: on a host other than MainActivity, every call built on this throws
	 * ClassCastException.
	 */
	private MainActivity main() {
		return (MainActivity) activity;
	}

	@JavascriptInterface
	public void scanqrcode() {
		main().scanqrcodein();
	}

	@JavascriptInterface
	public void baidulocat() {
		main().baidulocat();
	}

	@JavascriptInterface
	public String getlocation() {
		// Stays "" until a fix arrives; it requests nothing itself.
		return main().mBaiduLocation.locationJson;
	}

	@JavascriptInterface
	public void startapp(String packString) {
		main().startapp(packString);
	}

	@JavascriptInterface
	public void wxtextshare(String text, String description, int type) {
		main().wxTextShare(text, description, type);
	}

	// json: webpageUrl, title, description, type, imgurl
	@JavascriptInterface
	public void wxpageshare(String json) throws JSONException {
		// Malformed JSON or a missing imgurl throws JSONException back to the page.
		JSONObject obj = new JSONObject(json);
		main().getimage(obj.getString("imgurl"), 1, obj);
	}

	@JavascriptInterface
	public void reload() {
		activity.runOnUiThread(main()::WebViewReload);
	}

	@JavascriptInterface
	public void goback() {
		activity.runOnUiThread(main()::WebViewGoBack);
	}

	@JavascriptInterface
	public void goforward() {
		activity.runOnUiThread(main()::WebViewGoForward);
	}

	// 404 页面重试：清除历史，返回出错的地址供页面重新加载
	@JavascriptInterface
	public String errorreload() {
		// A Notice host just returns its stored failed URL; a MainActivity host first hands
		// ErrorReload to runOnUiThread.
		if (activity instanceof Notice) {
			return ((Notice) activity).errorUrlString;
		}
		activity.runOnUiThread(main()::ErrorReload);
		return main().errorUrlString;
	}

	@JavascriptInterface
	public void notice() {
		activity.startActivity(new Intent(activity, Notice.class));
	}

	@JavascriptInterface
	public void pageinit() throws JSONException {
		((Notice) activity).pageinit();
	}

	@JavascriptInterface
	public String getsqlienotice(String dattype, String start, String limit) throws JSONException {
		return ((Notice) activity).getsqlienotice(dattype, start, limit);
	}
}
