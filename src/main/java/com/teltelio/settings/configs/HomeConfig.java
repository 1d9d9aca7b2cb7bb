/*
 * Stores a single home place as a POI in the "home" preferences file and mirrors each field in
 * memory. initPreferences creates the static instance, opens the file and loads every field,
 * defaulting numbers to -1 and strings to empty; getInstance returns null until then. Each setter
 * writes its key only when the value changes, and both setPOI overloads route fields through those
 * setters, so only changed keys are committed. getPOI builds a new parcel from the cached fields.
 */
package com.teltelio.settings.configs;

import android.content.Context;
import android.text.TextUtils;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;

public class HomeConfig extends DefaultConfig implements TeltelioDefs {

    public static final String ID 	= "id";
	public static final String CITY_ID 	= "cityid";	
	public static final String CHILD_NUM = "childnum";	
	public static final String CX 	= "cx";
	public static final String CY 	= "cy";
	public static final String NAME = "name";
	public static final String ADDRESS = "address";
	public static final String PHONE = "phone";
	
	private static final String PREFS_NAME = "home";
	
	private static HomeConfig mConfig = null;
	
	private long 		mId = 0;
	private long 		mCityId = 0;
	private long 		mChildNum = 0;;
	private long 		mCX = 0;
	private long 		mCY = 0;
	private String 		mName = "";
	private String mAddress = "";
	private String mPhone = "";
	
    public static void initPreferences(Context context){
    	if ( mConfig == null )
    	{
            mConfig = new HomeConfig();
    	}
    	// Runs on every call, but DefaultConfig keeps the file opened the first time; the loads
    	// below refresh the cached fields from it.
    	mConfig.initPrefer(context, PREFS_NAME);
    	
        // Missing keys load as -1, which isHasHome reads as no home set.
        mConfig.mId = mConfig.getSharedPrefLong( ID, -1 );
        mConfig.mCityId = mConfig.getSharedPrefLong( CITY_ID, -1 );
        mConfig.mChildNum = mConfig.getSharedPrefLong( CHILD_NUM, -1 );
        mConfig.mCX = mConfig.getSharedPrefLong( CX, -1 );
        mConfig.mCY = mConfig.getSharedPrefLong( CY, -1 );
        mConfig.mName = mConfig.getSharedPrefString( NAME, "" );
        mConfig.mAddress = mConfig.getSharedPrefString( ADDRESS, "" );
        mConfig.mPhone = mConfig.getSharedPrefString( PHONE, "" );
    }

    public static HomeConfig getInstance(){ 
    	return mConfig;
    }
	
    // a home is set once both coordinates differ from the -1 default
    public boolean isHasHome() {
    	return (mCX!=-1) && (mCY!=-1);
    }

    public long getId() { return mId; }
    public long getCityId() { return mCityId; }
    public long getChildNum() { return mChildNum; }
    public long getCX() { return mCX; }
    public long getCY() { return mCY; }
    public String getName() { return mName; }
    public String getAddress(){
        return mAddress;
    }
    public String getPhone(){
        return mPhone;
    }
    
    public POIParcel getPOI() {
    	POIParcel poi = new POIParcel(mId, mCityId, mChildNum, mCX, mCY, mName, mAddress, mPhone );
    	return poi;
    }
    
    public void setId(long id) { 
    	if ( mId != id ) {
    		mId = id;
            // Persists through the static instance, so each changed field costs one synchronous
            // commit.
            mConfig.setSharedPref( ID, mId );
    	}
    }

    public void setCityId(long cityid) { 
    	if ( mCityId != cityid ) {
    		mCityId = cityid;
            mConfig.setSharedPref( CITY_ID, mCityId );
    	} 
    }

    public void setChildNum(long childnum) { 
    	if ( mChildNum != childnum ) {
    		mChildNum = childnum;
            mConfig.setSharedPref( CHILD_NUM, mChildNum );
    	}
    }

    public void setCX(long cx) { 
    	if ( mCX != cx ) {
    		mCX = cx;
            mConfig.setSharedPref( CX, mCX );
    	}
    }
	
    public void setCY(long cy) { 
    	if ( mCY != cy ) {
    		mCY = cy;
            mConfig.setSharedPref( CY, mCY );
    	}
    }
	
    public void setName(String name) {
    	// Turns a null cached name into empty so the equals call below cannot throw.
    	if ( TextUtils.isEmpty(mName) ){
    		mName = "";
    	}
    	
    	// An empty name becomes the localized go_home_title string when a context is set; without
    	// one, the name is stored as given.
    	if ( TextUtils.isEmpty(name) ) {
    		if  ( mContext != null ) {
        		name = mContext.getString( R.string.go_home_title ); 
    		}
    	}
    	
    	if ( !mName.equals(name) ){
    		mName = name;
            mConfig.setSharedPref( NAME, mName );
    	}
    }

	public void setAddress(String address) {
		// Both cached and new values are normalised, so null and empty compare equal and an empty
		// address is stored as empty rather than null.
		if(TextUtils.isEmpty(mAddress)) {
			mAddress = "";
		}
		if(TextUtils.isEmpty(address)){
			address = "";
		}
		if (!mAddress.equals(address)){
			mAddress = address;
            mConfig.setSharedPref(ADDRESS, mAddress);
		}
		
	}

	public void setPhone(String phone) {
		if(TextUtils.isEmpty(mPhone)) {
			mPhone = "";
		}
		if(TextUtils.isEmpty(phone)){
			phone = "";
		}
		if (!mPhone.equals(phone)){
			mPhone = phone;
            mConfig.setSharedPref(PHONE, mPhone);
		}
		
	}
	
    /**
     * Each field goes through its own setter, so up to eight separate commits happen, one per
     * changed field.
     */
    public void setPOI( long id,  long cityid, long childnum, long cx, long cy, String name, 
    						String address,String phone	) {
    	setId( id);
        setCityId( cityid );
        setChildNum( childnum );
        setCX( cx );
        setCY( cy );
        setName( name );
    	setAddress(address);
        setPhone(phone);
    }
    
	public void setPOI( POIParcel poi ) {
		// A null parcel is ignored and leaves the stored home unchanged.
		if ( poi != null ) {
			setId( poi.getId() );
			setCityId( poi.getCityId() );
			setChildNum( poi.getChildPoiNum() );
			setCX( poi.getCX() );
			setCY( poi.getCY() );
			setName( poi.getName() );
			setAddress( poi.getAddress());
			setPhone(poi.getPhone());
		}
	}

}
