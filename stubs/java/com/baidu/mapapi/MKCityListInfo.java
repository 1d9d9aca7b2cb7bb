// Stand-in for the Baidu map SDK's MKCityListInfo: a city that has results, with how many.
package com.baidu.mapapi;

public class MKCityListInfo {
	public String city;
	public int num;
}
