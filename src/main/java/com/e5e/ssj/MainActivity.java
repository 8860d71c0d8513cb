/*
 * Hosts the app's main WebView page and connects it to native features. It loads the start url and
 * exposes a JavascriptApi object to page scripts as "e5e". It offers public methods for location,
 * QR scanning, launching apps, navigation and WX sharing, reachable through the static inActivity
 * reference. A page file input flows through the chrome client into mUploadMessage, then
 * selectImage, then the camera or gallery, and comes back in onActivityResult as one Uri or null.
 * Image shares go from getimage's worker thread through handler to wxPageShare on the main thread,
 * and IWXAPI reports share results to onResp.
 */
package com.e5e.ssj;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.e5e.api.JavascriptApi;
import com.e5e.api.baiduLocation;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主页面
 * 
 */
public class MainActivity extends BaseActivity implements IWXAPIEventHandler,
		View.OnClickListener {

	private String TAG = "MainActivity";
	private WebView webView;
	private ProgressBar bar;
	private FrameLayout frameLayout;
	private LinearLayout linearid;
	private IWXAPI wxApi;
	/**
	 * Set by the first Back press that cannot navigate in the WebView; the next such press
	 * finishes the activity, and any in-page back step clears it again.
	 */
	private Boolean exitstateBoolean = false;
	/**
	 * Pending page callback for a file input; non-null from the chooser request until a result or
	 * cancel is delivered, then reset so a new request can start.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * onActivityResult routes codes 3 and 4 to the pending upload callback and code 1 to QR
	 * handling.
	 */
	private final static int FILECHOOSER_RESULTCODE = 2;
	private final static int QR_RESULTCODE = 1;
	private final static int REQ_CAMERA = 3;
	private final static int REQ_CHOOSE = 4;
	public String imagePaths;
	private Context mContext;
	public String compressPath = "";
	/**
	 * Set in initializationViewData, so it points at the most recently created instance.
	 */
	public static MainActivity inActivity;
	public Uri cameraUri;
	public baiduLocation mBaiduLocation;// 百度定位
	/**
	 * Start page: links to its host stay in this WebView, and Back stops navigating in-page once
	 * the WebView shows this exact URL.
	 */
	private String url = "http://ssj.example/index.php?app=food-website&foodid=1&burl=d2luZG93Lmhpc3RvcnkuYmFjaygp";
	/**
	 * URL whose load failed just before the WebView switched to the bundled 404 page.
	 */
	public String errorUrlString = "";
	private int sharetype = 1;

	/**
	 * Written by getimage's worker thread, then read by handler when it calls wxPageShare.
	 */
	private Bitmap wxpicBitmap;
	/**
	 * Created with the activity, so it runs on the main thread; what == 1 carries the share JSON,
	 * other values are ignored, and a missing key only logs the JSONException.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					wxPageShare(obj.getString("webpageUrl"),
							obj.getString("title"),
							obj.getString("description"), wxpicBitmap,
							obj.getInt("type"));
				} catch (JSONException e) {
					e.printStackTrace();
				}// 转发微信网页
			}
		}
	};

	private static final String WX_APP_ID = "YOUR_WX_APP_ID";// 微信appid
	/**
	 * Side in pixels of the square thumbnail that wxPageShare scales share images to.
	 */
	private static final int THUMB_SIZE = 150;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaiduLocation = baiduLocation.getInstance(getApplicationContext());
		setContentView(R.layout.activity_main);
		// Views must be looked up before the WebView is configured, and configured before the
		// first load; handleIntent then routes the launch intent to onReq/onResp.
		initializationViewData();
		initializationWebView();
		this.webViewLoadUrl(url);

		wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		wxApi.registerApp(WX_APP_ID);
		wxApi.handleIntent(getIntent(), this);

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		// Stops the location client before teardown.
		mBaiduLocation.baidustopclient();
		super.onDestroy();
	}

	public void getimage(final String imgurl, final int dattype,
			final JSONObject jsonObject) {
		// Decodes the download into wxpicBitmap and posts what = dattype, obj = jsonObject to
		// handler only when a bitmap results, so a failed or undecodable image shares nothing.
		new Thread() {
			@Override
			public void run() {
				URL url;
				try {
					url = new URL(imgurl);
					InputStream is = url.openStream();
					wxpicBitmap = BitmapFactory.decodeStream(is);
					Message msg = new Message();
					msg.what = dattype;
					msg.obj = jsonObject;
					if (wxpicBitmap != null) {
						handler.sendMessage(msg);
					}
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A camera or gallery result with no pending callback is dropped; otherwise the callback
		// always receives a Uri or null and is then cleared.
		if (requestCode == REQ_CAMERA || requestCode == REQ_CHOOSE) {
			if (null == mUploadMessage) {
				return;
			}
			Uri result = null;
			if (requestCode == REQ_CAMERA) {

				// Without EXTRA_OUTPUT the camera returns only a small thumbnail in "data"; it is
				// saved to MediaStore and its content Uri given to the page, or null when absent.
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
		} else {
			if (requestCode == QR_RESULTCODE) {
				// A successful scan forwards all of the scanner's extras unchanged to
				// QRcodeHandleActivity.
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					Intent in = new Intent();
					in.putExtras(bundle);
					in.setClass(MainActivity.this, QRcodeHandleActivity.class);
					startActivity(in);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void baidulocat() {
		mBaiduLocation.baidulocalrequest();
	}

	public void startapp(String packString) {
		PackageManager manager = getPackageManager();
		// getLaunchIntentForPackage returns null when the package is absent or has no launcher
		// activity; then nothing happens.
		Intent launchIntent = manager.getLaunchIntentForPackage(packString);
		if (launchIntent != null) {
			startActivity(launchIntent);
		}
	}

	private void initializationViewData() {

		inActivity = this;
		webView = findViewById(R.id.webView1);
		bar = findViewById(R.id.myProgressBar);
		frameLayout = findViewById(R.id.mypic);
		linearid = findViewById(R.id.linearid);
	}

	public void scanqrcodein() {
		Intent in = new Intent();
		in.setClass(MainActivity.this, MipcaActivityCapture.class);
		// Closes activities above an existing scanner instance instead of stacking another;
		// QR_RESULTCODE sends the result to the QR branch of onActivityResult.
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(in, QR_RESULTCODE);

	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initializationWebView() {
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.requestFocus(View.FOCUS_DOWN);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// 打开支持插件功能
		settings.setPluginState(WebSettings.PluginState.ON);// 设置支持插件功能
		settings.setDatabaseEnabled(true);// 打开数据库。

		// Web SQL data goes to the app-private "database" directory.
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
				// At 100 the bar hides, linearid shows and frameLayout hides; below 100 the bar is
				// re-shown if hidden, so every later load shows progress again.
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
					linearid.setVisibility(View.VISIBLE);
					frameLayout.setVisibility(View.GONE);
				} else {
					if (View.GONE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// 上传图片方法
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				// Only one upload can be pending; further requests are ignored while
				// mUploadMessage is set.
				if (mUploadMessage == null) {
					mUploadMessage = uploadMsg;
					selectImage();
				}
			}

			// Older WebView overloads funnel into the two-argument version; acceptType and capture
			// are not used.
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
				// Returning true tells the WebView the app will answer the callback itself.
				openFileChooser(Util.singleUriCallback(filePathCallback), "");
				return true;
			}

		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 电话交给拨号程序；其他网站在浏览器中打开，不让其页面调用 e5e
				if (url.startsWith("tel:") || (QRcodeHandleActivity.isWebUrl(url) && !Uri.parse(MainActivity.this.url)
						.getHost().equals(Uri.parse(url).getHost()))) {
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
				// The failing load is stopped and the view cleared before the bundled 404 page
				// replaces it.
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

	public void ErrorReload() {
		// Clears back/forward history only; nothing is reloaded.
		webView.clearHistory();
	}

	public void WebViewReload() {
		webView.reload();
	}

	public void WebViewGoBack() {
		webView.goBack();
	}

	public void WebViewGoForward() {
		webView.goForward();
	}

	/**
	 * 选择照片上传
	 */

	protected final void selectImage() {
		String[] selectPicTypeStr = { "相册图片", "相机拍照" };
		// Item 0 opens the gallery, item 1 the camera; cancelling the dialog answers the page with
		// null and frees mUploadMessage.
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
		this.startActivityForResult(intent, REQ_CAMERA);
	}

	/**
	 * 本地相册选择图片
	 */
	protected void chosePic() {
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
		// The chooser lets the user pick which app supplies the image; its Uri returns under
		// REQ_CHOOSE.
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		MainActivity.this.startActivityForResult(wrapperIntent, REQ_CHOOSE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebBackForwardList mWebBackForwardList = webView
				.copyBackForwardList();
		// canGoBack is checked first, so getCurrentIndex() - 1 is at least 0. Back goes in-page
		// only when the current page is not the start url and the previous entry is not the 404
		// page. Otherwise the first Back shows the exit toast, and a second consecutive Back
		// finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())
				&& (!this.url.equals(this.webView.getUrl()))
				&& (!"file:///android_asset/404.html".equals(mWebBackForwardList
						.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1)
						.getUrl()))) {
			this.exitstateBoolean = false;
			this.webView.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && !this.exitstateBoolean) {
			Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
			this.exitstateBoolean = true;
			return true;
		} else {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && this.exitstateBoolean) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

	}

	public void wxTextShare(String text, String description, int type) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = description;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		// 1 is the timeline, 2 a chat session, 3 the raw scene value 2; any other type leaves
		// scene unset.
		if (type == 1) {// 朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (type == 2) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else if (type == 3) {
			req.scene = 2;// 收藏
		}
		wxApi.sendReq(req);
	}

	public void wxPageShare(String webpageUrl, String title,
			String description, Bitmap thumb, int typeint) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webpageUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		// The original is recycled only when scaling produced a new bitmap.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE,
				THUMB_SIZE, true);
		if (thumbBmp != thumb) {
			thumb.recycle();
		}
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		// Integer kilobytes: up to 33,791 bytes passes, and 33,792 or more is rejected with a
		// toast instead of being sent.
		if (msg.thumbData.length / 1024 > 32) {
			Toast.makeText(this, "您分享的图片过大", Toast.LENGTH_SHORT).show();
			return;
		} else {
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			if (typeint == 1) {// 朋友圈
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else if (typeint == 2) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else if (typeint == 3) {
				req.scene = 2;// 收藏
			}
			wxApi.sendReq(req);
		}
	}

	private String buildTransaction(final String type) {
		// The type prefix plus the current millis, e.g. "text" at 12345 ms gives "text12345"; null
		// yields only the millis.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	@Override
	public void onReq(BaseReq req) {
		// Incoming requests are accepted without any action.
		switch (req.getType()) {

		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String result;
		// Maps the share result code to a toast, with a generic message for unlisted codes.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "分享失败";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消分享";
			break;
		case BaseResp.ErrCode.ERR_OK:
			result = "分享成功";
			break;
		default:
			result = "分享返回";
			break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

	public String getRunningActivityName() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the most recent task; the short class name of its top
		// activity is returned.
		String runningActivity = am.getRunningTasks(1).get(0).topActivity
				.getShortClassName();
		return runningActivity;
	}

}
