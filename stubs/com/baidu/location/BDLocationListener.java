// Stand-in for Baidu's location SDK (served only as an Android library over Baidu's servers):
// a fix is Android's own last known location, handed to the listener.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
