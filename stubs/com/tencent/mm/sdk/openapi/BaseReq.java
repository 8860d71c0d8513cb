// Stand-in for the WeChat SDK (no registry serves it): only what ssj calls.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;

	public abstract int getType();

	void toBundle(Bundle bundle) {
		bundle.putString("transaction", transaction);
	}
}
