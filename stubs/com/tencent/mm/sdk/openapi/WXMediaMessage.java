// Stand-in for the WeChat SDK (no registry serves it): only what ssj calls.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMediaMessage {

	public interface IMediaObject {
		void toBundle(Bundle bundle);
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
