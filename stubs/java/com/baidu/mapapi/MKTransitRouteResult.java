// Stand-in for the Baidu map SDK's MKTransitRouteResult: a result type named by MKSearchListener; this stand-in never produces one.
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
