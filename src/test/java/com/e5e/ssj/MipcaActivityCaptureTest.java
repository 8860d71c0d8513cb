/*
 * Checks the scanning loop with synthetic camera frames. Once surfaceCreated has started the
 * preview, a blank frame leaves the activity open. A frame holding a QR code finishes it with
 * RESULT_OK and the decoded text.
 */
package com.e5e.ssj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {

	private static final int WIDTH = 640, HEIGHT = 480; // the camera's preview size

	/** An NV21 preview frame whose luminance shows the QR code of text, or nothing for null. */
	private static byte[] frame(String text) throws Exception {
		// NV21 holds width*height luminance bytes plus half as many chroma bytes: 640*480*3/2 =
		// 460800.
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		// Luminance 0xFF everywhere makes a white frame; chroma is filled too, but the scanner
		// reads only luminance.
		Arrays.fill(nv21, (byte) 0xFF);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
			for (int y = 0; y < 400; y++) {
				for (int x = 0; x < 400; x++) {
					if (code.get(x, y)) {
						// Dark modules become luminance 0, and the 400x400 code is centred:
						// (640-400)/2 = 120 across and (480-400)/2 = 40 down.
						nv21[(y + 40) * WIDTH + x + 120] = 0;
					}
				}
			}
		}
		return nv21;
	}

	@Test
	public void previewFramesAreScannedUntilAQrCodeIsDecoded() throws Exception {
		MipcaActivityCapture activity = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
		SurfaceView preview = activity.findViewById(R.id.preview_view);
		// Each callback registered on the fake holder is called directly, which makes the activity
		// open the camera and start previewing.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The camera is a private field, so it is read by reflection.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(frame(null));
		assertFalse(activity.isFinishing());

		shadowOf(camera).invokePreviewCallback(frame("http://ssj.example/qr"));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("http://ssj.example/qr", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}
}
