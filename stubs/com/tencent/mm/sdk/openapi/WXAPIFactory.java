// Stand-in for the WeChat SDK (no registry serves it): only what ssj calls.
// The request goes to WeChat as an Intent for its package; its answer comes back as an Intent
// carrying "errCode", which handleIntent hands to onResp.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WXAPIFactory {

	public static final String WX_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered = appId;

			@Override
			public boolean registerApp(String appId) {
				registered = appId;
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("errCode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("errCode", 0);
				handler.onResp(resp);
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Bundle bundle = new Bundle();
				bundle.putString("appId", registered);
				req.toBundle(bundle);
				Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WX_PACKAGE).putExtras(bundle);
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false; // WeChat is not installed
				}
			}
		};
	}
}
