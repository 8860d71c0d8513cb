/*
 * Shows the bundled notice.html in a WebView and serves it notice records from the Notice table in
 * db. It uses the same "e5e" JavascriptApi bridge, upload flow and 404 fallback as the main page.
 * pageinit sends the page the newest record and unseen count for each noticetype 1, 2 and 3.
 * getsqlienotice returns one page of records for a type as a JSON string and marks that type seen.
 * The static inActivity reference lets other code reach this instance, for example to push text
 * through setnoticeinfo.
 */
package com.e5e.ssj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.e5e.api.JavascriptApi;
import com.e5e.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知页面
 * 
 */
public class Notice extends BaseActivity {

	private WebView webView;
	private ProgressBar bar;
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 2;
	private final static int REQ_CAMERA = 3;
	private final static int REQ_CHOOSE = 4;
	public static Notice inActivity;
	public String errorUrlString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		initializationWebView();
		this.webViewLoadUrl("file:///android_asset/notice.html");
		inActivity = this;
	}

	public void setnoticeinfo(String msg) {
		// JSONObject.quote makes msg a quoted, escaped string literal, so quotes or newlines in it
		// cannot break the setmessage(...) call.
		webView.loadUrl("javascript:setmessage(" + JSONObject.quote(msg) + ")");
	}

	public void pageinit() throws JSONException {
		// The data of the highest-id row is read, defaulting to "{}" when the type has none.
		Cursor cur = db.rawQuery(
				"select data from [Notice] where [noticetype]=1 order by id desc limit 1", null);
		String pay = "{}";
		if (cur.getCount()>0) {
			cur.moveToNext();
			pay = cur.getString(0);
		}
		cur.close();
		// Unseen rows are those with show < 1; the count goes to the page as a string, e.g. two
		// unseen rows give "2".
		cur = db.rawQuery(
				"select id from [Notice] where [noticetype]=1  and show<1", null);
		String payshow = String.valueOf(cur.getCount());
		cur.close();
		
		cur = db.rawQuery(
				"select data from [Notice] where [noticetype]=2 order by id desc limit 1", null);
		String logistics = "{}";
		if (cur.getCount()>0) {
			cur.moveToNext();
			logistics = cur.getString(0);
		}
		cur.close();
		cur = db.rawQuery(
				"select id from [Notice] where [noticetype]=2  and show<1", null);
		String logisticsshow = String.valueOf(cur.getCount());
		cur.close();
		
		cur = db.rawQuery(
				"select data from [Notice] where [noticetype]=3 order by id desc limit 1", null);
		String sysString = "{}";
		if (cur.getCount()>0) {
			cur.moveToNext();
			sysString = cur.getString(0);
		}
		cur.close();
		cur = db.rawQuery(
				"select id from [Notice] where [noticetype]=3  and show<1", null);
		String sysStringshow = String.valueOf(cur.getCount());
		cur.close();
		
		// Keys pair up by type: pay/payshow for 1, logistics/logisticsshow for 2,
		// sysString/sysStringshow for 3. Stored data that is not valid JSON throws JSONException
		// out of this method.
		Map<String,Object> map=new HashMap<String,Object>(); 
		map.put("logistics", new JSONObject(logistics));
		map.put("logisticsshow", logisticsshow);
		map.put("pay", new JSONObject(pay));
		map.put("payshow", payshow);
		map.put("sysString", new JSONObject(sysString));
		map.put("sysStringshow", sysStringshow);
		final JSONObject json = new JSONObject(map);
		Log.i("Notice",json.toString());
		// Posting runs the load on the WebView's thread, so pageinit may be called from another
		// thread. The JSON arrives quoted, so the page receives text and must parse it.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:pageinit(" + JSONObject.quote(json.toString()) + ")");
			}
		});
		
	}
	
	
	public String getsqlienotice(String dattype,String start,String limit) throws JSONException{
		// start and limit are bound as offset and row count, newest id first; e.g. start "10",
		// limit "10" returns rows 11–20.
		Cursor cur = db.rawQuery(
				"select data,ctime from [Notice] where [noticetype]=? order by id desc limit ?,?",
				new String[] { dattype, start, limit });
		Map<String,Object> map=new HashMap<String,Object>();  
		// num counts returned rows; "data" is added only when num > 0.
		map.put("num", cur.getCount());
		if(cur.getCount()>0){
			JSONArray jsArray = new JSONArray();
			while(cur.moveToNext()){
				JSONArray jsa = new JSONArray();
				jsa.put(new JSONObject(cur.getString(0)));
				// Type 1 rows get ctime in two formats, other types in one, each after the parsed
				// data object.
				if (dattype.equals("1")) {
					jsa.put(TimeUtils.getDate(cur.getLong(1), TimeUtils.DATE_FORMAT_DATE1));
					jsa.put(TimeUtils.getDate(cur.getLong(1), TimeUtils.DATE_FORMAT_DATE2));
				}else {
					jsa.put(TimeUtils.getDate(cur.getLong(1), TimeUtils.DATE_FORMAT_DATE));
				}
				
				jsArray.put(jsa);
			}
			map.put("data", jsArray);
		}
		cur.close();
		JSONObject json = new JSONObject(map);
		// Every row of this type is marked seen, not just the returned page, so pageinit's unseen
		// count for it drops to zero.
		db.execSQL("update [Notice] set [show]=1 where [noticetype]=?", new Object[] { dattype });
		return json.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no pending callback is dropped; otherwise the page receives the saved
		// camera thumbnail's Uri, the picked gallery Uri on RESULT_OK, or null, and the callback
		// is cleared.
		if (requestCode == REQ_CAMERA || requestCode == REQ_CHOOSE) {
			if (null == mUploadMessage) {
				return;
			}
			Uri result = null;
			if (requestCode == REQ_CAMERA) {

				if (data != null && data.getParcelableExtra("data") != null) {
					// 获取相机返回的数据，并转换为图片格式
					Bitmap thumbnail = data.getParcelableExtra("data");
					result = Uri.parse(MediaStore.Images.Media.insertImage(
							getContentResolver(), thumbnail, null, null));
				}
			} else if (requestCode == REQ_CHOOSE) {
				if (data != null && resultCode == RESULT_OK) {
					result = data.getData();
				} else {
					result = null;
				}
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history while possible; with none left, Back finishes at once
		// without an exit confirmation.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initializationWebView() {
		// Views are looked up here because onCreate calls this before loading the page.
		webView = findViewById(R.id.webView2);
		bar = findViewById(R.id.myProgressBar1);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.requestFocus(View.FOCUS_DOWN);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// 打开支持插件功能
		settings.setPluginState(WebSettings.PluginState.ON);// 设置支持插件功能
		settings.setDatabaseEnabled(true);// 打开数据库。

		String dir = this.getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(dir);// 设置存储路径
		settings.setDomStorageEnabled(true); // 打开本地存储
		settings.setGeolocationEnabled(true);
		webView.addJavascriptInterface(new JavascriptApi(this), "e5e"); // 设置javascript与本地交互
		webView.setWebChromeClient(new WebChromeClient() {

			// 进度条改变
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Once hidden at 100 the bar is not made visible again by later loads.
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);

				} else {
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// 上传图片方法
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				// Only one upload can be pending; later requests are ignored until it clears.
				if (mUploadMessage == null) {
					mUploadMessage = uploadMsg;
					selectImage();
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			// 新版 WebView 只调用此方法，选中的图片经同一回调交给页面
			@Override
			public boolean onShowFileChooser(WebView view,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Returning true means the app answers the callback itself.
				openFileChooser(Util.singleUriCallback(filePathCallback), "");
				return true;
			}

		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 电话交给拨号程序；网站在浏览器中打开，不让其页面调用 e5e
				if (url.startsWith("tel:") || QRcodeHandleActivity.isWebUrl(url)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					webView.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The failed URL is kept in errorUrlString and the bundled 404 page replaces the
				// view.
				view.stopLoading();
				view.clearView();
				errorUrlString = failingUrl;
				view.loadUrl("file:///android_asset/404.html");
			}

		});
	}

	private void webViewLoadUrl(String url) {
		webView.loadUrl(url);
	}

	/**
	 * 选择照片上传
	 */

	protected final void selectImage() {
		String[] selectPicTypeStr = { "相册图片", "相机拍照" };
		// Item 0 opens the gallery, item 1 the camera; cancelling answers the page with null and
		// clears mUploadMessage.
		new AlertDialog.Builder(this)
				.setItems(selectPicTypeStr,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									chosePic();
									break;
								case 1:
									openCamera();
									break;
								default:
									break;
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mUploadMessage.onReceiveValue(null);
								mUploadMessage = null;
							}
						}).show();

	}

	/**
	 * 相机获取
	 */
	protected void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without EXTRA_OUTPUT the camera returns only a thumbnail in the "data" extra.
		this.startActivityForResult(intent, REQ_CAMERA);
	}

	/**
	 * 本地相册选择图片
	 */
	protected void chosePic() {
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
		// The chooser lets the user pick the source app; the Uri returns under REQ_CHOOSE.
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		Notice.this.startActivityForResult(wrapperIntent, REQ_CHOOSE);
	}

}
