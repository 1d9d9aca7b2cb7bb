package com.teltelio.picturenavi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's media store for the picture tests (content://media): an images table with the
 * columns the picture screens read, a thumbnails table, the picture files themselves and the
 * thumbnail Robolectric's MediaStore hands out.
 */
public class MediaStand extends ContentProvider {
	private SQLiteDatabase mDb;

	/** Registers the media store with the test's application. */
	public static MediaStand install() {
		Bitmap thumb = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(Color.GRAY);
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		return Robolectric.setupContentProvider(MediaStand.class, "media");
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " latitude REAL, longitude REAL, date_added INTEGER, mime_type TEXT)");
		mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT, kind INTEGER)");
		return true;
	}

	/** Adds a photo taken at the given place (0, 0 for none): a JPEG file and its media row. */
	public long addPhoto(File file, double lat, double lon, long dateAdded) throws IOException {
		writeJpeg(file, Color.BLUE);
		ContentValues v = new ContentValues();
		v.put("_data", file.getPath());
		v.put("_display_name", file.getName());
		v.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
		v.put("latitude", lat);
		v.put("longitude", lon);
		v.put("date_added", dateAdded);
		v.put("mime_type", "image/jpeg");
		return mDb.insert("images", null, v);
	}

	/** Writes a small JPEG picture of one colour. */
	public static void writeJpeg(File file, int color) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Writes a JPEG picture taken at the given place: its Exif block carries the GPS position. */
	public static void writeGpsJpeg(File file, double lat, double lon) throws IOException {
		writeJpeg(file, Color.GREEN);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
	}

	private static String dms(double deg) {
		long ms = Math.round(deg * 3600000);
		return (ms / 3600000) + "/1," + (ms / 60000 % 60) + "/1," + (ms % 60000) + "/1000";
	}

	private String table(Uri uri) {
		return uri.getPath().contains("/thumbnails") ? "thumbnails" : "images";
	}

	private String where(Uri uri, String selection) {
		if (table(uri).equals("images") && uri.getLastPathSegment().matches("\\d+")) {
			String id = "_id = " + ContentUris.parseId(uri);
			return selection == null ? id : "(" + selection + ") AND " + id;
		}
		return selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		Cursor c = mDb.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder,
				uri.getQueryParameter("limit"));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = mDb.delete(table(uri), where(uri, selection), args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
