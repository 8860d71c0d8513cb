/*
 * Two small helpers: one turns a Bitmap into PNG bytes, optionally recycling it afterwards; the
 * other lets a single-Uri callback answer a WebView file request that expects a Uri array.
 */
package com.e5e.ssj;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;

public class Util {

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	// 新版 WebView 的文件请求要 Uri 数组：变为 openFileChooser 所用的单个 Uri 回调
	public static ValueCallback<Uri> singleUriCallback(final ValueCallback<Uri[]> callback) {
		return new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				// Null, as on a cancelled pick, stays null instead of becoming an empty array.
				callback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		};
	}
}
