/*
 * Holds one parsed update description: a version string, a size label, a note and two download
 * URLs. SoftUpdateService compares the version, reports the size and passes both URLs to the
 * fetcher.
 */
package com.teltelio.android.httpresume;

public class SoftVersion {

    String mVersion;
    String mSize;
    String mNote;
    String mUrl1;
	String mUrl2;

    public SoftVersion() {}
    
    /**
     * Assigns every field through its setter, so both construction paths fill the fields the same
     * way.
     */
    public SoftVersion(String version, String size, String note,
    				   String url1, String url2) {
    	
    	setVersion(version);
    	setSize(size);
    	setNote(note);
    	setUrl1(url1);
    	setUrl2(url2);
    }   

    public String getVersion() {
        return mVersion;
    }
    public String getSize() {
        return mSize;
    }
    public String getNote() {
        return mNote;
    }    
    public String getUrl1() {
        return mUrl1;
    }   
    public String getUrl2() {
        return mUrl2;
    }
       
    public void setVersion(String s) {
    	mVersion = s;
    }
    public void setSize(String s) {
    	mSize = s;
    }
    public void setNote(String s) {
    	mNote = s;
    }  
    public void setUrl1(String s) {
    	mUrl1 = s;
    }
    public void setUrl2(String s) {
    	mUrl2 = s;
    }
}
