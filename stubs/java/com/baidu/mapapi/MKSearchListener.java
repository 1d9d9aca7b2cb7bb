// Stand-in for the Baidu map SDK's MKSearchListener: the callbacks MKSearch answers through (only POI results
// are produced by this stand-in).
package com.baidu.mapapi;

public interface MKSearchListener {
	public void onGetPoiResult(MKPoiResult res, int type, int error);

	public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error);

	public void onGetTransitRouteResult(MKTransitRouteResult res, int error);

	public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error);

	public void onGetPoiDetailSearchResult(int type, int iError);

	public void onGetAddrResult(MKAddrInfo res, int error);

	public void onGetBusDetailResult(MKBusLineResult res, int error);

	public void onGetSuggestionResult(MKSuggestionResult res, int error);

	public void onGetRGCShareUrlResult(String url, int error);
}
