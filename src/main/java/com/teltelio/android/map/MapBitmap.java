/*
 * Holds the process-wide ARGB_8888 bitmaps that the map views draw into: one main map bitmap and
 * one extend bitmap, both in static fields. The main bitmap is handed out only to the window type
 * most recently passed to setWndType. The create methods reuse a bitmap of matching size and
 * otherwise recycle and replace it.
 */
package com.teltelio.android.map;

import android.graphics.Bitmap;

public class MapBitmap 
{
	private static final String TAG = "MapBitmap";	
	private static final boolean DBG = false;
		
	public static final int WND_UNKNOWN = 0;
	public static final int WND_NAVIGATE = 1;
	public static final int WND_EXPLORE = 2;	
	public static final int WND_NAVITURN = 3;
	
	private static int mWndType = WND_UNKNOWN;
		
	//the only bitmap for map area
	private static Bitmap mBitmap = null;	
	
	//bitmap for navigator extend map
	private static Bitmap mExtendBmp = null;
	private static int mExtendWidth = 0;
	private static int mExtendHeight = 0;
	
	public static int getWndType()
	{
		return mWndType;
	}
	
	public static void setWndType(int nWndType)
	{
		mWndType = nWndType;
	}
	
	public static boolean isRecycled()
	{
		if(mBitmap != null && !mBitmap.isRecycled())
			return true;
		
		return false;
	}
	
	/**
	 * Treats null as recycled, so callers can test usability with a single call.
	 */
	public static boolean isRecycled(Bitmap bitmap)
	{
		if(bitmap == null || bitmap.isRecycled())
			return true;
		
		return false;
	}
	
	/**
	 * At four bytes per pixel, a 480x800 bitmap takes 1,536,000 bytes, the minimum length of any
	 * buffer copied into it.
	 */
	public static void createBitmap(int width, int height)
	{
		//create bitmap
		if(mBitmap == null)
		{
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		else
		{	
			//recreate when the size changed
			if(mBitmap.getWidth() != width || mBitmap.getHeight() != height)
			{
				destoryBitmap();
				
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
		}
	}
	
	public static void destoryBitmap()
	{
		if(mBitmap != null)
		{			
			if(!mBitmap.isRecycled())
			{
				mBitmap.recycle();
			}
		}
	
		mBitmap = null;
	}
	
	public static void freeAll()
	{
		mWndType = WND_UNKNOWN;
		
		destoryBitmap();
		destoryExtendBitmap();
	}
	
	public static Bitmap getBitmap()
	{
		return mBitmap;
	}
	
	/**
	 * Returns null to any caller whose window type is not the registered one.
	 */
	public static Bitmap getBitmap(int nWndType)
	{
		if(mWndType != nWndType)
			return null;
		
		return mBitmap;
	}
	
	public static int getExtendWidth()
	{
		return mExtendWidth;
	}
	
	public static int getExtendHeight()
	{
		return mExtendHeight;
	}
	
	public static Bitmap getExtendBitmap()
	{
		return mExtendBmp;
	}
	
	public static void setExtendBmpWH(int width, int height)
	{
		mExtendWidth = width;
		mExtendHeight = height;
	}
	
	public static boolean isExtendRecycled()
	{
		if(mExtendBmp != null && !mExtendBmp.isRecycled())
			return true;
		
		return false;
	}
	
	public static void createExtendBitmap(int width, int height)
	{
		// Width and height are recorded before allocating, so they stay set even when allocation
		// fails.
		mExtendWidth = width;
		mExtendHeight = height;
		
		//create bitmap
		try
		{
			if(mExtendBmp == null)
			{
				mExtendBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			else
			{
				if(mExtendBmp.getWidth() != width || mExtendBmp.getHeight() != height)
				{
					destoryExtendBitmap();
					
					mExtendBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
			}
		}
		catch (OutOfMemoryError e) 
		{
			// An allocation failure is absorbed, and callers then see a null extend bitmap.
			mExtendBmp = null;
		}	
	}
	
	public static void destoryExtendBitmap()
	{
		if(mExtendBmp != null)
		{			
			if(!mExtendBmp.isRecycled())
			{		
					mExtendBmp.recycle();
			}
		}
	
		mExtendBmp = null;
	}
}
