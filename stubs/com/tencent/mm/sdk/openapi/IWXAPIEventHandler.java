// Stand-in for the WeChat SDK (no registry serves it): only what ssj calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
