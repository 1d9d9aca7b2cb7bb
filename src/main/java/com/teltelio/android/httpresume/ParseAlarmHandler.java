/*
 * Reads a single AlarmData record from an XML file with an XmlPullParser. Calls go in the order
 * initRead, which opens the file and binds the parser to it, then parse, then unInitRead, which
 * closes the stream; parse needs initRead to have run first so that a parser exists.
 */
package com.teltelio.android.httpresume;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseAlarmHandler {
	    private final static String TAG_CAMERAS = "Cameras";
		private final static String TAG_VERSION = "ver";
		private final static String TAG_SIZE = "size";
		private final static String TAG_URL = "url";
		private final static String TAG_URL2 = "url2";

		private Context mContext = null;
		private FileInputStream mFile = null;
		private XmlPullParser mParser = null;
		private XmlPullParserFactory mFactory = null;
		
		public ParseAlarmHandler() {
			
		}
		
		/**
		 * A missing file or a parser setup error is rethrown unchecked, so the caller sees the
		 * failure here rather than in parse.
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
		 * Can be called more than once; a repeat call finds mFile null and skips the close.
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
		 * return alarm data by XML parse
		 *  
		 * @return AlarmData, or null if the Cameras element was not completed
		 */
		public AlarmData parse() {
			AlarmData obj = null;
			
			try {
				// Starts from the parser's current event, so a second parse call continues after
				// the point where the first one stopped.
				int eventType = mParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tag = mParser.getName();
					switch (eventType) {
						// 第一个位置，docment开始标签
						case XmlPullParser.START_DOCUMENT:
							break;
							
						// 之后位置在继续解析的过程中，更新开始标签
						case XmlPullParser.START_TAG:
							// Cameras and ver match in any case, while size, url and url2 must
							// match exactly.
							if (TAG_CAMERAS.equalsIgnoreCase(tag)) {
								obj = new AlarmData();
							}
							else if (TAG_VERSION.equalsIgnoreCase(tag)) {
								// nextText reads the element's text and leaves the parser on its
								// end tag, which the following next() steps past.
								obj.setVersion(mParser.nextText());
							}
							else if (TAG_SIZE.equals(tag)) {
								obj.setSize(mParser.nextText());
						}
						else if (TAG_URL.equals(tag)) {
							obj.setUrl1(mParser.nextText());
						}
						else if (TAG_URL2.equals(tag)) {
							obj.setUrl2(mParser.nextText());
						}
						
						break;
							
						// 显示结束标签
						case XmlPullParser.END_TAG:
							// The record is returned as soon as Cameras closes, and any later
							// content stays unread.
							if (TAG_CAMERAS.equalsIgnoreCase(tag)) {
								return obj;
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
			
			// Reached at end of document without a closing Cameras tag, or after a parse or I/O
			// error, which is only printed.
			return null;
		}

}
