// Stand-in for the Baidu map SDK's MKGeneralListener: network and key-permission events of BMapManager.
package com.baidu.mapapi;

public interface MKGeneralListener {
	public void onGetNetworkState(int iError);

	public void onGetPermissionState(int iError);
}
