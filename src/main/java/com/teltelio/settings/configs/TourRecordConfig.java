/*
 * Accumulates trip statistics from position fixes and persists them in the "TourRecord"
 * preferences file, cached in fields of one static instance. initPreferences creates the instance,
 * opens the file once and reloads every field, all defaulting to zero; getInstance returns null
 * before that. Setters write a key only when the value changes. CalcTourRecord reads the current
 * totals through getInstance, updates distance, run and stop time and speeds from a new fix, and
 * writes them back, so initPreferences must have run first.
 */
package com.teltelio.settings.configs;

import android.content.Context;

import java.util.Date;

public class TourRecordConfig extends DefaultConfig {
	
	//PREFS_NAME
	private static final String PREFS_NAME = "TourRecord";
	
	static private final String LAST_LONG = "LastLong";
	static private final String LAST_LATI = "LastLati";
	static private final String REAL_TIME_LONG = "RealTimeLong";
	static private final String REAL_TIME_LATI = "RealTimeLati";
	static private final String JOURNEY = "Journey";
	static private final String RUN_DIS = "RunDis";
	static private final String MAX_SPEED = "MaxSpeed";
	static private final String AVE_SPEED = "AveSpeed";
	static private final String TOTAL_AVE_SPEED = "TotalAveSpeed";
	static private final String LAST_TIME = "LastTime";
	static private final String RUN_TIME = "RunTime";
	static private final String STOP_TIME = "StopTime";
	
	private static TourRecordConfig mConfig = null;

	/**
	 * Last position as longs; after each accepted update, the real-time pair below holds the same
	 * fix as floats.
	 */
	private long mLastLong;
	private long mLastLati;
	private float mRealTimeLong;
	private float mRealTimeLati;
	private float mJourney;
	private float mRunDis;
	private float mMaxSpeed;
	private float mAveSpeed;
	private float mTotalAveSpeed;
	/**
	 * These times are in seconds, as CalcTourRecord writes them.
	 */
	private long mLastTime;
	private long mRunTime;
	private long mStopTime;
	
	public static void initPreferences(Context context){
    	if ( mConfig == null )
    	{
            mConfig = new TourRecordConfig();
            mConfig.initPrefer(context, PREFS_NAME);
    	}
    	
	    // The one-argument getters default to 0, matching the explicit 0 defaults below.
	    mConfig.mLastLong = mConfig.getSharedPrefLong(LAST_LONG);
	    mConfig.mLastLati = mConfig.getSharedPrefLong(LAST_LATI);
	    mConfig.mRealTimeLong = mConfig.getSharedPrefFloat(REAL_TIME_LONG, 0.0f);
		mConfig.mRealTimeLati = mConfig.getSharedPrefFloat(REAL_TIME_LATI, 0.0f);
		mConfig.mJourney = mConfig.getSharedPrefFloat(JOURNEY, 0.0f);
		mConfig.mRunDis = mConfig.getSharedPrefFloat(RUN_DIS, 0.0f);
		mConfig.mMaxSpeed = mConfig.getSharedPrefFloat(MAX_SPEED, 0.0f);
		mConfig.mAveSpeed = mConfig.getSharedPrefFloat(AVE_SPEED, 0.0f);
		mConfig.mTotalAveSpeed = mConfig.getSharedPrefFloat(TOTAL_AVE_SPEED, 0.0f);
		mConfig.mLastTime = mConfig.getSharedPrefLong(LAST_TIME, 0);
		mConfig.mRunTime = mConfig.getSharedPrefLong(RUN_TIME, 0);
		mConfig.mStopTime = mConfig.getSharedPrefLong(STOP_TIME, 0);
    }
	
    public static TourRecordConfig getInstance(){
    	
    	return mConfig;
    }

    public long getLastLong(){
    	return mLastLong;
    }
    
    public long getLastLati(){
    	return mLastLati;
    }
    
    public float getRealTimeLong(){
    	return mRealTimeLong;
    }
    
    public float getRealTimeLati(){
    	return mRealTimeLati;
    }
    
    public float getJourney(){
    	return mJourney;
    }
    
    public float getRunDis(){
    	return mRunDis;
    }
    
    public float getMaxSpeed(){
    	return mMaxSpeed;
    }
    
    public float getAveSpeed(){
    	return mAveSpeed;
    }
    
    public float getTotalAveSpeed(){
    	return mTotalAveSpeed;
    }
    
    public long getLastTime(){
    	return mLastTime;
    }
    
    public long getRunTime(){
    	return mRunTime;
    }
    
    public long getStopTime(){
    	return mStopTime;
    }
    
    
    public void setLastLong(long value){
    	if ( mLastLong != value ) {
    		mLastLong = value;
            mConfig.setSharedPref(LAST_LONG, value);
    	}
    }
    
    public void setLastLati(long value){
    	if ( mLastLati != value ) {
    		mLastLati = value;
            mConfig.setSharedPref(LAST_LATI, value);
    	}
    }
    
    public void setRealTimeLong(float value){
    	if ( mRealTimeLong != value ) {
    		mRealTimeLong = value;
            mConfig.setSharedPref(REAL_TIME_LONG, value);
    	}
    }
    
    public void setRealTimeLati(float value){
    	if ( mRealTimeLati != value ) {
    		mRealTimeLati = value;
            mConfig.setSharedPref(REAL_TIME_LATI, value);
    	}
    }
    
    public void setJourney(float value){
    	if ( mJourney != value ) {
    		mJourney = value;
            mConfig.setSharedPref(JOURNEY, value);
    	}
    }
    
    public void setRunDis(float value){
    	if ( mRunDis != value ) {
    		mRunDis = value;
            mConfig.setSharedPref(RUN_DIS, value);
    	}
    }
    
    public void setMaxSpeed(float value){
    	if ( mMaxSpeed != value ) {
    		mMaxSpeed = value;
            mConfig.setSharedPref(MAX_SPEED, value);
    	}
    }
    
    public void setAveSpeed(float value){
    	if ( mAveSpeed != value ) {
    		mAveSpeed = value;
            mConfig.setSharedPref(AVE_SPEED, value);
    	}
    }
    
    public void setTotalAveSpeed(float value){
    	if ( mTotalAveSpeed != value ) {
    		mTotalAveSpeed = value;
            mConfig.setSharedPref(TOTAL_AVE_SPEED, value);
    	}
    }
    
    public void setLastTime(long value){
    	if ( mLastTime != value ) {
    		mLastTime = value;
            mConfig.setSharedPref(LAST_TIME, value);
    	}
    }
    
    public void setRunTime(long value){
    	if ( mRunTime != value ) {
    		mRunTime = value;
            mConfig.setSharedPref(RUN_TIME, value);
    	}
    }
    
    public void setStopTime(long value){
    	if ( mStopTime != value ) {
    		mStopTime = value;
            mConfig.setSharedPref(STOP_TIME, value);
    	}
    }
    
    /**
     * Takes a fix position, the distance dbDis moved since the last fix and a time in
     * milliseconds. A fix at exactly 0,0 is ignored. The first fix only seeds LastTime and the
     * position; later fixes less than 2 s after LastTime are dropped without any change.
     */
    public static void CalcTourRecord(long mNewLong, long mNewLati,
    				float dbDis, long time){
    	//------开始计算
		if ( mNewLong == 0 && mNewLati ==0 )
			return;
		
		@SuppressWarnings("deprecation")
		Date date = new Date(time);
		
		if(date.getMonth() < 0 || date.getMonth() > 11)
			return;
		if(date.getDate() < 1 || date.getDate() > 31 )
			return;
		// All totals are read into locals first and written back only at the end of the accepted
		// branch.
		long nRunTime = TourRecordConfig.getInstance().getRunTime();
		long nStopTime = TourRecordConfig.getInstance().getStopTime();
		long nLastTime = TourRecordConfig.getInstance().getLastTime();
		float dbMaxSpeed = TourRecordConfig.getInstance().getMaxSpeed();
		float dbAveSpeed = TourRecordConfig.getInstance().getAveSpeed();
		float dbTotalAveSpeed = TourRecordConfig.getInstance().getTotalAveSpeed();
		float dbJourney = TourRecordConfig.getInstance().getJourney();
		long lastLong = TourRecordConfig.getInstance().getLastLong();
		long lastLati = TourRecordConfig.getInstance().getLastLati();
		float realLong = TourRecordConfig.getInstance().getRealTimeLong();
		float realLati = TourRecordConfig.getInstance().getRealTimeLati();
		
		// Converts to whole seconds, the unit LastTime, RunTime and StopTime are kept in; for
		// example, 12,345 ms becomes 12.
		time /= 1000;
		// LastTime 0 means no fix has been recorded yet, which is the load default.
		if ( 0 == nLastTime )
		{
			// first fix: only remember time and position
			TourRecordConfig.getInstance().setLastTime(time);
			TourRecordConfig.getInstance().setLastLong(mNewLong);
			TourRecordConfig.getInstance().setLastLati(mNewLati);
		}
		else
		{
			// Skipped fixes leave LastTime unchanged, so the gap keeps growing until a later fix
			// passes the 2 s check.
			if ( (time - nLastTime)>= 2)
			{
				// Only moves of at least RunDis add run time and distance. Shorter ones add the
				// interval to stop time and still advance LastTime and the position below.
				if ( dbDis >= TourRecordConfig.getInstance().getRunDis() )
				{
					dbJourney += dbDis;
					// The whole interval since LastTime is added, however long; for example,
					// LastTime 100 and time 130 add 30 s.
					nRunTime += time - nLastTime;
					// Example: journey 100, dbDis 20, run time 10, with 2 s elapsed. Run time
					// becomes 12 and 120/12 = 10. If that beats the max, the max becomes 10.
					if ( (dbJourney / nRunTime) > dbMaxSpeed  )
					{
						dbMaxSpeed = (float)(dbJourney / nRunTime);
					}
				}
				else
				{
					nStopTime += time - nLastTime;
				}
				nLastTime = time;
				lastLong = mNewLong;
				lastLati = mNewLati;
				// The live position is set to the same fix as the last position, widened from long
				// to float.
				realLong = mNewLong;
				realLati = mNewLati;
				// Average over run time only; skipped while no run time has built up, which avoids
				// dividing by zero. For example, a journey of 120 over 12 s gives 10.
				if ( nRunTime > 0 ) {
					dbAveSpeed = (float)dbJourney / nRunTime;
				}
				
				// The overall average includes stop time; for example, a journey of 120 with 12 s
				// run and 8 s stop gives 120/20 = 6.
				long nTotalTime = nRunTime + nStopTime;
				if ( nTotalTime == 0 ) {
					dbTotalAveSpeed = 0.0f;
				}
				else {
					dbTotalAveSpeed = (float)dbJourney / nTotalTime;
				}
				// Each setter commits only if its value changed, so an unchanged field causes no
				// write.
				TourRecordConfig.getInstance().setRunTime(nRunTime);
				TourRecordConfig.getInstance().setStopTime(nStopTime);
				TourRecordConfig.getInstance().setLastTime(nLastTime);
				TourRecordConfig.getInstance().setMaxSpeed(dbMaxSpeed);
				TourRecordConfig.getInstance().setAveSpeed(dbAveSpeed);
				TourRecordConfig.getInstance().setTotalAveSpeed(dbTotalAveSpeed);
				TourRecordConfig.getInstance().setJourney(dbJourney);
				TourRecordConfig.getInstance().setLastLong(lastLong);
				TourRecordConfig.getInstance().setLastLati(lastLati);
				TourRecordConfig.getInstance().setRealTimeLong(realLong);
				TourRecordConfig.getInstance().setRealTimeLati(realLati);
			}
		}
    }
}
