/*
 * Extracts a SoftVersion record from an XML file holding a software element, using the same
 * pull-parser cycle as ParseAlarmHandler. initRead opens the file and attaches a parser, parse
 * walks events until the software element closes, and unInitRead releases the stream. parse fills
 * fields from child elements by tag name and returns null when the document ends or fails before
 * that point.
 */
package com.teltelio.android.httpresume;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/* 分析软件版本信息 */
public class ParseSoftVerHandler {
	/**
	 * All tag names here are compared ignoring case, so SOFTWARE or Ver also match.
	 */
	private final static String TAG_SOFTWARE = "software";
	private final static String TAG_VERSION = "ver";
	private final static String TAG_URL = "url";
	private final static String TAG_URL2 = "url2";
	private final static String TAG_SIZE = "size";
	private final static String TAG_NOTE = "note";
	
	private Context mContext = null;
	private FileInputStream mFile = null;
	private XmlPullParser mParser = null;
	private XmlPullParserFactory mFactory = null;
	
	public ParseSoftVerHandler() {

	}
	
	/**
	 * Stores the context, opens the file and binds a new parser to it with the given encoding;
	 * open and parser errors become RuntimeExceptions.
	 */
	public void initRead(Context context, String filename, String encoding) {
		mContext = context;
		
		try {
			mFile = new FileInputStream(filename);
			mFactory = XmlPullParserFactory.newInstance();
			mParser = mFactory.newPullParser();
			mParser.setInput(mFile, encoding);
		}
		catch (FileNotFoundException fne) {
			throw new RuntimeException(fne);
		}
		catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Drops the parser and closes the stream, ignoring close errors; repeat calls find mFile null
	 * and skip the close.
	 */
	public void unInitRead() {
		mParser = null;
		mFactory = null;
		
		if (mFile != null) {
			try {
				mFile.close();
			}
			catch (IOException e) {
			}
		}
		mFile = null;
	}
	
	/**
	 * return software version by XML parse
	 * 
	 * <software>
     * <ver>...</ver>
     * <size>...</size>
     * <note>...</note>
     * <url>...</url>
     * <url2>...</url2>
   	 * </software>
	 *  
	 * @return SoftVersion
	 */
	public SoftVersion parse() {
		SoftVersion obj = null;
		
		try {
			// Begins at the current event, so repeated parse calls on one input resume where the
			// last one stopped rather than restarting.
			int eventType = mParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag = mParser.getName();
				switch (eventType) {
					// 第一个位置，docment开始标签
					case XmlPullParser.START_DOCUMENT:
						break;
						
					// 显示开始标签
					case XmlPullParser.START_TAG:
						// A fresh SoftVersion is created at the software start tag, and the child
						// tags that follow fill it.
						if (TAG_SOFTWARE.equalsIgnoreCase(tag)) {
							obj = new SoftVersion();
						}
						else if (TAG_VERSION.equalsIgnoreCase(tag)) {
							// nextText consumes the text and stops on the matching end tag, which
							// the following next() steps over.
							obj.setVersion(mParser.nextText());
						}
						else if (TAG_SIZE.equalsIgnoreCase(tag)) {
							obj.setSize(mParser.nextText());
						}
						else if (TAG_NOTE.equalsIgnoreCase(tag)) {
							obj.setNote(mParser.nextText());
						}
						else if (TAG_URL.equalsIgnoreCase(tag)) {
							obj.setUrl1(mParser.nextText());
						}
						else if (TAG_URL2.equalsIgnoreCase(tag)) {
							obj.setUrl2(mParser.nextText());
						}
						
						break;
						
					// 显示结束标签
					case XmlPullParser.END_TAG:
						// Returning at this end tag leaves anything after software unread; for
						// example, a software element holding only ver 2 yields an object on which
						// only setVersion was called.
						if (TAG_SOFTWARE.equalsIgnoreCase(tag)) {
							return obj; //软件版本解析完毕
						}
						break;
						
					default:
						break;
				}
				
				// 推进位置
				eventType = mParser.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// Null means the document ended without closing software, or a parse or I/O error was
		// printed.
		return null;
	}

}
