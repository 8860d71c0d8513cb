// Stand-in for the WeChat SDK (no registry serves it): only what ssj calls.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("text", text);
	}
}
