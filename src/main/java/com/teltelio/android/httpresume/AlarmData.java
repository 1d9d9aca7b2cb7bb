/*
 * Holds four strings (a version, a size and two URLs), set through the constructor or setters and
 * read back through getters, with no checks on any value.
 */
package com.teltelio.android.httpresume;

public class AlarmData {
	String mVersion;
	String mSize;
	String mUrl1;
	String mUrl2;
	
	public AlarmData(){
		
	}
	
	/**
	 * Each argument goes through its setter, so any change to a setter also applies to values
	 * passed here.
	 */
	public AlarmData(String version, String size, String url1, String url2){
		setVersion(version);
		setSize(size);
		setUrl1(url1);
		setUrl2(url2);
	}
	
	public String getVersion(){
		return mVersion;
	}
	
	public String getSize(){
		return mSize;
	}
	
	public String getUrl1(){
		return mUrl1;
	}
	
	public String getUrl2(){
		return mUrl2;
	}
	
	public void setVersion(String value){
		mVersion = value;
	}
	
	public void setSize(String value){
		mSize = value;
	}
	
	public void setUrl1(String value){
		mUrl1 = value;
	}
	
	public void setUrl2(String value){
		mUrl2 = value;
	}
}
