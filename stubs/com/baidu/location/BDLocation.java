// Stand-in for Baidu's location SDK (served only as an Android library over Baidu's servers):
// a fix is Android's own last known location, handed to the listener.
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final Location location;
	private final String address;

	BDLocation(Location location, String address) {
		this.location = location;
		this.address = address;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public String getAddrStr() {
		return address;
	}
}
