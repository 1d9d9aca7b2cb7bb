// Stand-in for the Baidu map SDK's MKSearch: nearby POI search over a small POI list held here (a few places
// in central Beijing and Wangjing), matched by name or category word (Chinese or English) within the radius of
// the centre, nearest first. As the SDK does, the answer comes later through the listener's onGetPoiResult on
// the main looper. Matches that all lie outside the radius are answered as a list of cities with results;
// no match at all is answered with error 100 (result not found).
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MKSearch {
	private static final int RESULT_POI_LIST = 0;
	private static final int ERROR_RESULT_NOT_FOUND = 100;

	/** name, address, city, latitude, longitude, category words (comma separated) */
	private static final Object[][] POIS = {
		{ "北京饭店", "东城区东长安街33号", "北京", 39.9087, 116.4096, "hotel,stay,酒店,宾馆,住宿,星级酒店" },
		{ "崇文门快捷酒店", "东城区崇文门外大街", "北京", 39.8995, 116.4165, "hotel,stay,酒店,宾馆,住宿,快捷酒店,经济型酒店" },
		{ "前门烤鸭餐厅", "东城区前门大街", "北京", 39.8990, 116.3980, "restaurant,餐厅,餐馆,美食,餐饮,中餐,中餐厅,烤鸭" },
		{ "王府井小吃街", "东城区王府井大街", "北京", 39.9110, 116.4105, "restaurant,餐厅,美食,餐饮,小吃,快餐" },
		{ "东单银行营业厅", "东城区东单北大街", "北京", 39.9125, 116.4180, "bank,银行,金融,ATM,取款机" },
		{ "建国门加油站", "东城区建国门内大街", "北京", 39.9075, 116.4350, "gas station,traffic,加油站,汽车服务,交通" },
		{ "北京站", "东城区毛家湾胡同甲13号", "北京", 39.9029, 116.4270, "railway station,traffic,火车站,交通,交通设施" },
		{ "天安门东地铁站", "东城区东长安街", "北京", 39.9078, 116.4013, "subway,traffic,地铁站,地铁,交通,交通设施" },
		{ "王府井停车场", "东城区王府井大街", "北京", 39.9140, 116.4120, "parking,traffic,停车场,交通,交通设施" },
		{ "王府井购物中心", "东城区王府井大街", "北京", 39.9150, 116.4110, "shopping mall,shopping,购物,商场,购物中心,百货" },
		{ "东四超市", "东城区东四北大街", "北京", 39.9240, 116.4170, "supermarket,shopping,购物,超市,便利店" },
		{ "东城电影院", "东城区东四西大街", "北京", 39.9225, 116.4100, "cinema,entertainment,娱乐,休闲,休闲娱乐,电影院" },
		{ "东单医院", "东城区帅府园胡同", "北京", 39.9120, 116.4170, "hospital,life,生活,生活服务,医疗,医院" },
		{ "望京快捷酒店", "朝阳区望京街", "北京", 39.9760, 116.4980, "hotel,stay,酒店,宾馆,住宿,快捷酒店" },
		{ "望京家常菜馆", "朝阳区阜通东大街", "北京", 39.9745, 116.5005, "restaurant,餐厅,餐馆,美食,餐饮,中餐,中餐厅" },
		{ "望京银行网点", "朝阳区广顺北大街", "北京", 39.9755, 116.4985, "bank,银行,金融,ATM,取款机" },
	};

	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		if (manager == null || listener == null) {
			return false;
		}
		mListener = listener;
		return true;
	}

	/** Searches key within radius metres of center; returns 0 when the search was issued, -1 otherwise. */
	public int poiSearchNearBy(String key, final GeoPoint center, int radius) {
		if (mListener == null || key == null || key.trim().length() == 0 || center == null) {
			return -1;
		}
		String k = key.trim().toLowerCase();
		final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		ArrayList<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();
		for (Object[] p : POIS) {
			if (!matches(k, (String) p[0], (String) p[5])) {
				continue;
			}
			MKPoiInfo info = new MKPoiInfo();
			info.name = (String) p[0];
			info.address = (String) p[1];
			info.city = (String) p[2];
			info.pt = new GeoPoint((int) ((Double) p[3] * 1e6), (int) ((Double) p[4] * 1e6));
			if (distance(center, info.pt) <= radius) {
				pois.add(info);
			} else {
				addCity(cities, info.city);
			}
		}
		final MKPoiResult res;
		final int error;
		if (!pois.isEmpty()) {
			Collections.sort(pois, new Comparator<MKPoiInfo>() {
				@Override
				public int compare(MKPoiInfo a, MKPoiInfo b) {
					return Double.compare(distance(center, a.pt), distance(center, b.pt));
				}
			});
			res = new MKPoiResult(pois, new ArrayList<MKCityListInfo>());
			error = 0;
		} else if (!cities.isEmpty()) {
			res = new MKPoiResult(pois, cities);
			error = 0;
		} else {
			res = null;
			error = ERROR_RESULT_NOT_FOUND;
		}
		final MKSearchListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPoiResult(res, RESULT_POI_LIST, error);
			}
		});
		return 0;
	}

	private static boolean matches(String key, String name, String words) {
		if (name.toLowerCase().contains(key)) {
			return true;
		}
		if (words.toLowerCase().contains(key)) {
			return true;
		}
		for (String w : words.toLowerCase().split(",")) {
			if (key.contains(w)) {
				return true;
			}
		}
		return false;
	}

	private static void addCity(ArrayList<MKCityListInfo> cities, String city) {
		for (MKCityListInfo c : cities) {
			if (c.city.equals(city)) {
				c.num++;
				return;
			}
		}
		MKCityListInfo c = new MKCityListInfo();
		c.city = city;
		c.num = 1;
		cities.add(c);
	}

	/** great-circle distance in metres */
	private static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
