/*
 * Shows the text decoded from a scanned QR code. If the text is an http or https URL, it loads in
 * an embedded WebView with a progress bar and the page title; otherwise it appears as plain text.
 * onCreate finds the views, binds the back button and configures the WebView before it reads the
 * "result" extra. When a page asks for a file, openFileChooser stores the callback in
 * mUploadMessage and offers a gallery or camera dialog. The pending callback is answered once, by
 * onActivityResult or by cancelling the dialog, and then cleared.
 */
package com.e5e.ssj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

//QR 코드 스캔 결과 처리
public class QRcodeHandleActivity extends Activity {

	private WebView webView;
	private TextView textView;
	private Button button;
	private LinearLayout LinearLayout1;
	private TextView textview_title;
	private ProgressBar bar;
	private static final int FILECHOOSER_RESULTCODE = 2; //회답 코드
	/**
	 * Pending page file request; while it is non-null, a chooser is open and further requests are
	 * refused.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private String TAG = "QRcodeHandleActivity";
	public String compressPath = "";
	private static final int REQ_CAMERA = 3;
	private static final int REQ_CHOOSE = 4;
	public String imagePaths;
	public Uri cameraUri;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results that arrive with no pending request are ignored.
		if (null == mUploadMessage) {
			return;
		}
		Uri result = null;

		// The camera returns only a thumbnail Bitmap in the "data" extra, so it is inserted into
		// the media store to give the page a content Uri; without the extra, result stays null.
		if (requestCode == REQ_CAMERA) {
			if (intent != null && intent.getParcelableExtra("data") != null) {
				Bitmap bmp = intent.getParcelableExtra("data");
				result = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bmp, null, null));
			}
		} else if(requestCode == REQ_CHOOSE){
			// A cancelled gallery pick leaves result null, which still answers the page.
			if(intent != null && resultCode == RESULT_OK){
				result = intent.getData();
			}
		}
		// The callback is answered even with null and then cleared, so the next openFileChooser
		// call is accepted.
		mUploadMessage.onReceiveValue(result);
		mUploadMessage = null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_handle);
		// The views must be found first because eventBinding and initializationWebView use these
		// fields.
		initializationViewData();
		eventBinding();
		initializationWebView();
		String result = getIntent().getExtras().getString("result");
		if (isWebUrl(result)) {
			this.webView.setVisibility(View.VISIBLE);
			this.textView.setVisibility(View.GONE);
			this.webViewLoadUrl(result);
		} else {
			this.webView.setVisibility(View.GONE);
			this.textView.setVisibility(View.VISIBLE);
			this.textView.setText(result);
		}
	}
	private void initializationViewData() {
		this.webView = findViewById(R.id.webView3);
		this.bar = findViewById(R.id.myProgressBar2);
		this.textview_title = findViewById(R.id.textview_title);
		this.button = findViewById(R.id.button_back);
		this.textView = findViewById(R.id.textView1);
		this.LinearLayout1 = findViewById(R.id.LinearLayout1);
	}
	// 뒤로 버튼 이벤트 등록
	private void eventBinding() {
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back steps through the WebView history first and closes the activity only at its
				// start.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
	}
	//  웹 페이지 설정 및 웹 페이지 변경 모니터 지정
	@SuppressLint("JavascriptInterface")
	private void initializationWebView() {
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.requestFocus(View.FOCUS_DOWN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setLoadsImagesAutomatically(true); 	// 이미지 자동 로드
		webSettings.setPluginState(WebSettings.PluginState.ON);		// 플러그인 사용 설정

		// 진행 표시 줄 업데이트 및 제목 이벤트 처리
		webView.setWebChromeClient(new WebChromeClient() {
			// 진행 표시 줄
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides; any lower value shows it again, so a later navigation
				// still shows progress.
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					if (View.GONE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// 타이틀
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.d("ANDROID_LAB", "TITLE=" + title);
				textview_title.setText(title);
			}

			// 웹 페이지의 파일 선택 요청 처리
			public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
				// A request made while another is pending is dropped, and the earlier callback
				// keeps the slot.
				if(mUploadMessage == null){
					mUploadMessage = uploadMsg;
					selectImage();
				}
			}

			// The older signatures funnel into the two-argument version, and acceptType does not
			// affect the dialog.
			public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
				openFileChooser(uploadMsg, "");
			}

			// The capture argument is dropped.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			// 新版 WebView 只调用此方法，选中的图片经同一回调交给页面
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Returning true tells the WebView that the app will answer filePathCallback,
				// which here goes through the same single-request path.
				openFileChooser(Util.singleUriCallback(filePathCallback), "");
				return true;
			}
		});

		// 웹 보기 클라이언트 설정
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			@Override
			public void onPageFinished(WebView view, String url) {
			}
			// tel: 링크는 전화 앱으로, http/https 링크는 이 웹 보기에서 로드
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every url stops the WebView from navigating on its own, so
				// links that are neither tel nor http/https do nothing.
				if(url.startsWith("tel:")){
					// tel: links are handed to whatever app handles ACTION_VIEW.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}else if(isWebUrl(url)){
					webView.loadUrl(url);
				}
				return true;
			}
		});
	}

	static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	//로드 웹 페이지 설정
	private void webViewLoadUrl(String url) {
		this.webView.loadUrl(url);
	}

	protected final void selectImage() {
		String[] selectPicTypeStr = {"相册图片", "相机拍照" };
		new AlertDialog.Builder(this)
				.setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {
					// 根据选择打开图库或相机
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped item index: 0 opens the gallery and 1 opens the
						// camera.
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
					// 对话框被返回键或点击外部关闭时，以空结果回应页面
					public void onCancel(DialogInterface dialog) {
						// A back press or outside tap answers null, so the page's request
						// completes and the slot frees.
						mUploadMessage.onReceiveValue(null);
						mUploadMessage = null;
					}
				}).show();
	}
	// 使用系统相机拍照
	protected void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// No output Uri is given, so the camera puts its thumbnail in the "data" extra that
		// onActivityResult reads.
		startActivityForResult(intent,REQ_CAMERA);
	}
	// 从系统图库选择图片
	protected void chosePic() {
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.setType(IMAGE_UNSPECIFIED);
		// The image picker is wrapped in a system chooser with no title.
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		startActivityForResult(wrapperIntent, REQ_CHOOSE);


	}

}
