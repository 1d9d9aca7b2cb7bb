/*
 * Keeps app-wide state for adding waypoints and for route navigation on the Application object, so
 * screens can pass values to each other through setters and getters. The waypoint name and
 * coordinate getters read once: each returns the stored value and resets it, so a second read
 * gives "" or 0.
 */
package com.teltelio.android.tools;

import android.app.Application;

public class TeltelioPublic extends Application {
	private boolean mbAddWayPointMode = false;
	private String mAddedWayPointName = "";
	private int mAddedWayPointCoorX = 0;
	private int mAddedWayPointCoorY = 0;
	
	private boolean mbRouteNavi = false;
	/**
	 * -1 means no route or route item has been set.
	 */
	private int mNaviRouteID = -1;
	private int mNaviRouteItemID = -1;
	
	public void SetAddWayPointMode(boolean bMode){
		mbAddWayPointMode = bMode;
	}
	public boolean GetAddWayPointMode(){
		return mbAddWayPointMode;
	}
	
	public void SetAddedWayPointName(String strName){
		mAddedWayPointName = strName;
	}
	public String GetAddedWayPointName(){
		String strRet = mAddedWayPointName;
		mAddedWayPointName = "";
		return strRet;
	}
	
	public void SetAddedWayPointCoorX(int x){
		mAddedWayPointCoorX = x;
	}
	public int GetAddedWayPointCoorX(){
		int iRet = mAddedWayPointCoorX;
		mAddedWayPointCoorX = 0;
		return iRet;
	}
	
	public void SetAddedWayPointCoorY(int y){
		mAddedWayPointCoorY = y;
	}
	public int GetAddedWayPointCoorY(){
		int iRet = mAddedWayPointCoorY;
		mAddedWayPointCoorY = 0;
		return iRet;
	}
	public void SetRouteNavi(boolean bRouteNavi) {
		mbRouteNavi = bRouteNavi;
	}
	
	public boolean GetRouteNavi() {
		return mbRouteNavi;
	}
	
	public void SetNaviRouteID(int id) {
		mNaviRouteID = id;
	}
	
	public int GetNaviRouteID() {
		return mNaviRouteID;
	}
	
	public void SetNaviRouteItemID(int id) {
		mNaviRouteItemID = id;
	}
	
	public int GetNaviRouteItemID() {
		return mNaviRouteItemID;
	}
	
}
