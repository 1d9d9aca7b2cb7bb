/*
 * Keeps process-wide static lists of open activities so that a whole group of screens can be
 * finished with one call. There is a general list and five themed lists: route, home, topic map,
 * club and track. Each add method appends to its list, and each close method walks that list from
 * the last entry down, finishing any activity not already finishing and removing its entry.
 * Entries leave a list only through these close methods, not when an activity finishes by itself.
 * Two flags for province and city windows start as true and are only read and written through
 * their accessors.
 */
package com.teltelio.settings.configs;

import android.app.Activity;

import java.util.Vector;

public class TeltelioHwnd{
	private static final String TAG = "TeltelioHwnd";
	private static final boolean DBG = false;
	/**
	 * General list filled by addActivity; switchMainActivity keeps its entry at index 0 and
	 * deleteAllActivty empties it.
	 */
	private static Vector<Activity> mListHwnd = new Vector<Activity>();
	private static Vector<Activity> mListHwndRoute = new Vector<Activity>();
	private static Vector<Activity> mListHwndHome = new Vector<Activity>();
	private static Vector<Activity> mListHwndClub = new Vector<Activity>();
	private static Vector<Activity> mListHwndTrack = new Vector<Activity>();
	private static Vector<Activity> mListHwndTopicMap = new Vector<Activity>();
	/**
	 * Starts true and changes only through setProvWnd; sCityWndDestory below works the same way
	 * through setCityWnd.
	 */
	private static boolean sProvWndDestory = true;
	private static boolean sCityWndDestory = true;
	public static void addActivity( Activity activity ) {
		mListHwnd.add( activity );
	}
	
	// 关闭除第一个之外的所有界面
	public static void switchMainActivity() {
		// The size is read once, so the loop visits exactly the entries present at the start.
		int nCount = mListHwnd.size();
		if ( nCount > 1 ){
			// Walking backward lets remove(i) drop the current entry without shifting the indexes
			// still to be visited; with 3 entries, i takes 2 then 1 and entry 0 stays.
			for ( int i = nCount-1; i >= 1  ; --i ) {
				Activity activity = mListHwnd.get(i);
				// A null entry or one already finishing is removed without calling finish again.
				if ( activity != null && !activity.isFinishing() ) {
					activity.finish();
				}
				mListHwnd.remove(i);
			}
		}
	}


	public static void deleteAllActivty() {
		int nCount = mListHwnd.size();
		if ( nCount > 0 ){
			// Same backward walk, but it goes down to index 0, so the list ends empty.
			for ( int i = nCount-1; i >= 0  ; --i ) {
				Activity activity = mListHwnd.get( i );
				if ( activity != null && !activity.isFinishing() ) {
					activity.finish();
				}
				mListHwnd.remove( i );
			}
		}
	}

	public static void addActivityRoute(Activity activity) {
		mListHwndRoute.add(activity);
	}

	public static void colseAllRouteRelativeActivity() {
		int nCount = mListHwndRoute.size();
		if ( nCount > 0 ) {
			// The route, home, topic map, club and track close methods all use the same
			// last-to-first loop and leave their list empty.
			for ( int i = nCount-1; i >= 0  ; --i ) {
				Activity activity = mListHwndRoute.get(i);
				if ( activity != null && !activity.isFinishing() ) {
					activity.finish();
				}
				mListHwndRoute.remove(i);
			}
		}
	}
	
	public static void addActivityHome(Activity activity){
		mListHwndHome.add( activity );
	}
	
	public static void colseAllHomeActivity() {
		int nCount = mListHwndHome.size();
		if ( nCount > 0 ) {
			for ( int i = nCount-1; i >= 0; --i ) {
				Activity activity = mListHwndHome.get( i );
				if ( activity != null && !activity.isFinishing() ) {
					activity.finish();
				}
				mListHwndHome.remove( i );
			}
		}
	}
	
	
	public static void addActivityTopicMap(Activity activity){
		mListHwndTopicMap.add( activity );
	}
	
	public static void colseAllTopicMapActivity() {
		int nCount = mListHwndTopicMap.size();
		if ( nCount > 0 ) {
			for ( int i = nCount-1; i >= 0; --i ) {
				Activity activity = mListHwndTopicMap.get( i );
				if ( activity != null && !activity.isFinishing() ) {
					activity.finish();
				}
				mListHwndTopicMap.remove( i );
			}
		}
	}
	
	public static void addActivityClub(Activity activity){
		mListHwndClub.add( activity );
	}
	
	public static void colseAllClubActivity() {
		int nCount = mListHwndClub.size();
		if ( nCount > 0 ) {
			for ( int i = nCount-1; i >= 0; --i ) {
				Activity activity = mListHwndClub.get( i );
				if ( activity != null && !activity.isFinishing() ) {
					activity.finish();
				}
				mListHwndClub.remove( i );
			}
		}
	}




	
	
	public static void addActivityTrack( Activity activity ) {
		mListHwndTrack.add( activity );
	}
	
	public static void colseAllTrackActivity() {
		int nCount = mListHwndTrack.size();
		if ( nCount > 0 ){
			for ( int i = nCount-1; i >= 0  ; --i ) {
				Activity activity = mListHwndTrack.get(i);
				if ( activity != null && !activity.isFinishing() ) {
					activity.finish();
				}
				mListHwndTrack.remove(i);
			}
		}
	}

	public static boolean isProvWndDestory() {
		return sProvWndDestory;
	}

	public static void setProvWnd( boolean bDestory ){
		sProvWndDestory = bDestory;
	}
	
	public static boolean isCityWndDestory(){
		return sCityWndDestory;
	}
	
	public static void setCityWnd( boolean bDestory ){
		sCityWndDestory = bDestory;
	}
}
