package com.teltelio.android.httpresume;

import android.util.Log;

/**
 * Local Log information utilities
 */
public class HttpLogUtils {
	private static final String TAG = "HttpLog";
	/**
	 * Every method here is gated by this flag, so while it is false nothing is logged.
	 */
	private static final boolean DBG = false; 
	
	/**
	 * Log a verbose message.
	 */
    public static void verb(Object msg) {
        // msg must not be null: toString() runs even when logging is off. The same holds for each
        // Object overload.
        verb(msg.toString());
    }
	
	/**
	 * Log a verbose message.
	 */
    public static void verb(String msg) {
    	if(DBG)
    		Log.v(TAG, msg);
    }
    
    /**
	 * Log an info message.
	 */
    public static void info(Object msg) {
        info(msg.toString());
    }
	
	/**
	 * Log an info message.
	 */
    public static void info(String msg) {
    	if(DBG)
    		Log.i(TAG, msg);
    }
	
	/**
	 * Log a warn message.
	 */
    public static void warn(Object msg) {
        warn(msg.toString());
    }
	
	/**
	 * Log a warn message.
	 */
    public static void warn(String msg) {
    	if(DBG)
    		Log.w(TAG, msg);
    }
	
	/**
	 * Log an error message.
	 */
    public static void error(Object msg) {
        error(msg.toString());
    }
	
	/**
	 * Log an error message.
	 */
    public static void error(String msg) {
    	if(DBG)
    		Log.e(TAG, msg);
    }

}
