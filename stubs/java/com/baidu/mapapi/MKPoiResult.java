// Stand-in for the Baidu map SDK's MKPoiResult: the POIs a search found, or, when none lies in the search
// area, the cities that have matches.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private ArrayList<MKPoiInfo> mPois = new ArrayList<MKPoiInfo>();
	private ArrayList<MKCityListInfo> mCities = new ArrayList<MKCityListInfo>();

	MKPoiResult(ArrayList<MKPoiInfo> pois, ArrayList<MKCityListInfo> cities) {
		mPois = pois;
		mCities = cities;
	}

	public int getCurrentNumPois() {
		return mPois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}

	public MKPoiInfo getPoi(int index) {
		return mPois.get(index);
	}

	public int getCityListNum() {
		return mCities.size();
	}

	public MKCityListInfo getCityListInfo(int index) {
		return mCities.get(index);
	}
}
