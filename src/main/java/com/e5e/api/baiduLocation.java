/*
 * Keeps one Baidu LocationClient per Context in a static field. Its listener turns each fix into a
 * JSON string of latitude, longitude and address in locationJson, which the bridge reads.
 * baidulocalrequest starts the client if needed and asks for a fix; baidustopclient stops it.
 */
package com.e5e.api;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度定位：每个程序一个实例，保存最近一次定位结果供页面读取
 * 
 */
public class baiduLocation {

	private static baiduLocation instance;
	private final Context context;
	public final LocationClient mLocationClient;
	public String locationJson = "";

	private baiduLocation(Context context) {
		this.context = context;
		mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				try {
					// A null address drops the key, since put removes the mapping for a null
					// value.
					locationJson = new JSONObject().put("latitude", location.getLatitude())
							.put("longitude", location.getLongitude())
							.put("address", location.getAddrStr()).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static synchronized baiduLocation getInstance(Context context) {
		// Compared by identity, so a different Context gets a fresh client, and locationJson
		// starts again at "".
		if (instance == null || instance.context != context) {
			instance = new baiduLocation(context);
		}
		return instance;
	}

	public void baidulocalrequest() {
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
		mLocationClient.requestLocation();
	}

	public void baidustopclient() {
		mLocationClient.stop();
	}
}
