/*
 * Shows one picture, either a media-store image picked from an array of image IDs by position or a
 * plain file path, with its name, thumbnail and any GPS position, and offers delete, share, map
 * and navigation actions. onCreate calls init, which reads the intent extras and calls
 * showCurrentData; that starts MyLoadPicTask, which queries the media store or decodes the file in
 * the background, then on the UI thread sets the name, the coordinates in mPoiParcel and whether
 * the map buttons show. mCursor, mBitmap and mPoiParcel are shared state that later clicks and
 * activity results read, so actions that need them work only once the load has finished. Sharing
 * runs MyShareTask, which writes a scaled temporary JPEG, has the native jpgToGpsJpg build an
 * export file, then shows a dialog whose choice launches WeiboShareActivity.
 */
package com.teltelio.picturenavi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.android.weibo.WBShareKey;
import com.teltelio.android.weibo.WeiboShareActivity;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.DlgOperationTip;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.tcpclient.CommandUtils;
import com.teltelio.myclub.tools.MyClubUtils;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;
import com.teltelio.settings.configs.WeiboConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * WB_ICONS, read in init, is not declared in this class, so it comes from one of the implemented
 * interfaces.
 */
public class PictureInfoActivity extends Activity implements View.OnClickListener,
		TeltelioDefs, MyClubUtils.Defs, CommandUtils, WBShareKey {
	
	private static final boolean DBG = false;
	private static final String TAG = "PictureInfoActivity";

	/**
	 * Upper bound in pixels for the larger side of the thumbnail written for sharing; MyShareTask
	 * scales down to it and keeps the aspect ratio.
	 */
	private static final int MAX_SHARE_WH = 380;
	
	/**
	 * Request codes that tell onActivityResult which launched activity is returning.
	 */
	private static final int REQ_CODE_DEL = 1;
	private static final int REQ_CODE_INPUT_NAME = 2;
	private static final int REQ_CODE_UPDATE_NAME = 3;
	private static final int REQ_CODE_TRACK_CHANGE_NAVI = 4;
	private static final int REQ_CODE_SHARE = 5;
	  
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DLG_SHOW_WEIBO = 1;
	private static final int DLG_SHOW_PROGRESS = 2;

	/**
	 * Holds the picture's display name and its coordinates as integers scaled by 100000; passed to
	 * the map, navigation and share screens.
	 */
	private POIParcel mPoiParcel = new POIParcel();
	private ImageView ivThumbnail = null;
	private TextView tvPicName = null;

	/**
	 * Single-row cursor for the current media-store image; stays null in plain-path mode, and
	 * clicks, the share task and the share dialog read it on the assumption that it is filled.
	 */
	private Cursor mCursor = null;
	private MyShareTask mShareTask = null;
	private String mShareName = null;
	private String mPicPathName = null;
	/**
	 * Image IDs from the "Parcelable" extra; mPosition indexes into this array.
	 */
	private long[] mImageId = null;
	private int mPosition = 0;
	
	/**
	 * Index of the row chosen in the share dialog, forwarded as "wb_type".
	 */
	private int mWbType = 0; 
	/**
	 * Icon resource per share target, in the same order as the weibo_share string array.
	 */
	private int[] mWbIcon = null;
	private Bitmap mBitmap = null;
	private String mProgressMsg = null;
	/**
	 * Kept so onPostExecute of the load task can dismiss the progress dialog.
	 */
	private ProgressDialog mDialog = null;
	private MyLoadPicTask mLoadTask = null;
	
	static {
		// The native libraries must be loaded before any native method below is called.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_info_activity);
		// 将当前的activity添加到列表中
		TeltelioHwnd.addActivity(this);
		WeiboConfig.initPrefer(this);
		init();
	}

	/**
	 * Releases what the load task produced and cancels it; with cancel(false) a running background
	 * step finishes, but onCancelled runs instead of onPostExecute and closes the cursor.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is detached first so it never draws a recycled bitmap.
		ivThumbnail.setImageBitmap(null);
		if (null != mBitmap && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		if (null != mCursor) {
			mCursor.close();
		}
		mBitmap = null;
		mCursor = null;
		if (null != mLoadTask) {
			mLoadTask.cancel(false);
		}
		mLoadTask = null;
		mShareTask = null;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		// Only asks for confirmation here; the deletion happens in onActivityResult when the
		// dialog returns RESULT_OK.
		case R.id.ivDelete:
			Intent intent = new Intent(this, ClearRecordActivity.class);
			intent.putExtra("title_name",
					getString(R.string.picture_sure_delete_pic));
			startActivityForResult(intent, REQ_CODE_DEL);
			break;
		case R.id.ivEdit:
			if (null != mShareTask) {
				mShareTask = null;
			}
			// A new task is made on each click because an AsyncTask instance can run only once.
			mShareTask = new MyShareTask();
			mShareTask.execute(Integer.valueOf(mPosition));
			break;
		case R.id.ivExploreMap:
			intent = new Intent(this, ExploreMapActivity.class);
			intent.putExtra("Parcelable", mPoiParcel);
			intent.putExtra("is_pic_navi", true);
			startActivity(intent);
			break;
		case R.id.btnNavi:
			if (mPoiParcel != null) {
				// Native call made before any navigation is started.
				SetLineGuideClose();
				
				if(TeltelioConfig.getInstance() == null)
					TeltelioConfig.initPreferences(this);
				
				// 关闭指南针定位显示
				if(TeltelioConfig.getInstance().getCompassNavigateState()){
					TeltelioConfig.getInstance().setCompassNavigateState(false);
				}
				
				// Instead of navigating at once, asks the user to stop the running track
				// navigation; the REQ_CODE_TRACK_CHANGE_NAVI result then starts navigation.
				if (TeltelioConfig.getInstance().getTrackNavigateState()) {// 正在轨迹导航
					intent = new Intent();
					intent.setClass(this,
							com.teltelio.gowhere.ClearRecordActivity.class);
					intent.putExtra("title_name", getString(R.string.track_navi_stop_track_navi));
					intent.putExtra("title_singleline", false);
					intent.putExtra("title_ellipsize", false);
					this.startActivityForResult(intent,	REQ_CODE_TRACK_CHANGE_NAVI);
				}else{
					intent = new Intent(this, NavigateMapActivity.class);
					intent.putExtra("Parcelable", mPoiParcel);
					startActivity(intent);
				}
			}
			break;
		// Opens the full image in an external viewer; it needs mCursor, so in plain-path mode a
		// tap does nothing.
		case R.id.ivThumbnail:
			if (null != mCursor && mCursor.moveToFirst()) {
				String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				File file = new File(path);
				
				if (null != file && file.isFile()) {
					intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	  protected Dialog onCreateDialog(final int id) {
	    Dialog dialog = null;
	    switch (id) {
	    case DLG_SHOW_WEIBO:
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(getString(R.string.weibo_share));
			BaseAdapter adapter = new ListItemAdapter();
			DialogInterface.OnClickListener listener;
			
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row index and matches the positions in ListItemAdapter.
					mWbType = which;
					String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					
					Intent intent = new Intent(PictureInfoActivity.this, WeiboShareActivity.class);
					intent.putExtra("wb_type", mWbType);
					intent.putExtra("Parcelable", mPoiParcel);
					intent.putExtra("picture", path);
					startActivityForResult(intent, REQ_CODE_SHARE);
				}
			};
			
			ab.setAdapter(adapter, listener);
			dialog = ab.create();
	    	break;
	    case DLG_SHOW_PROGRESS:
			// setCancelable lets Back close the dialog while loading continues.
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.data_loading));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
	        dialog = mDialog;
	    	break;
	    }
	    return dialog;
	  }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_DEL:
			if (resultCode == RESULT_OK) {
				// Stays true when no media-store row is available, so only the file named by
				// mPicPathName is removed.
				boolean fromFile = true;
				// Media-store deletion applies when the image ID's row still exists. When it was opened
				// with a plain path (extra "picture"), only that file is deleted.
				if (null != mImageId && mPosition < mImageId.length && mCursor.moveToFirst()) {
					fromFile = false;
					long imageId = mImageId[mPosition];
					// The path is read before the row is deleted, because the cursor row is the
					// only source of it.
					String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					String origWhere = MediaStore.Images.ImageColumns.DATA	+ " = ?";
					
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, origWhere,
							new String[] { path });
					
					// Thumbnail rows are keyed by the image ID; the thumbnail file path is read
					// before those rows are removed so the file can be deleted afterwards.
					String where = "image_id" + " = " + imageId;

					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
							null, where, null, null);
					String thumbnailpath = "";
					if (null != cursor && cursor.moveToFirst()) {
						thumbnailpath = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					}

					if (null != cursor) {
						cursor.close();
					}
					getContentResolver().delete(
							MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
							where, null);

					// Files are removed after their media-store rows.
					File file = new File(path);
					if (null != file && file.isFile()) {
						file.delete();
					}

					File fileThumb = new File(thumbnailpath);
					if (null != fileThumb && fileThumb.isFile()) {
						fileThumb.delete();
					}
				}
				
				if (fromFile && null != mPicPathName) {
					File file = new File(mPicPathName);
					if (null != file && file.isFile()) {
						file.delete();
					}
				}

				// The "delete" flag tells the caller the picture is gone; this screen then closes.
				Intent intent = new Intent();
				intent.putExtra("delete", true);
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
			break;
		// Renames the picture. Example: display name "trip.jpg" and input "beach" give arrName
		// {"trip","jpg"}, "trip" differs from "beach", so allName becomes "beach.jpg".
		case REQ_CODE_INPUT_NAME:
			if (resultCode == RESULT_OK) {
				long imageId = mImageId[mPosition];
				String mName = data.getExtras().getString("input");
				if (TextUtils.isEmpty(mName)) {
					Intent intent = new Intent(this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.picture_name_no_null));
					intent.putExtra(DlgOperationTip.BTNTYPE, 1);
					startActivity(intent);
					break;
				}
				String name = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				String[] arrName = name.split("\\.");
				// 分割字符串
				if (null != arrName && arrName.length > 1) {
					name = arrName[0];
				}
				// A name equal to the current one, ignoring case, only shows a toast and changes
				// nothing.
				if (name.equalsIgnoreCase(mName)) {
					Toast.makeText(this, R.string.picture_name_repeat, Toast.LENGTH_SHORT).show();
					break;
				}
				String allName = "";
				if (null != arrName && arrName.length >= 2) {
					allName = mName + "." + arrName[1];
				}

				if (!TeltelioTools.isValidFileName(allName)) {
					Intent intent = new Intent(this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.picture_name_invalib));
					intent.putExtra(DlgOperationTip.BTNTYPE, 1);
					startActivity(intent);
					break;
				}
				// The screen and the parcel take the new name before the file is renamed.
				tvPicName.setText(mName);
				if (mPoiParcel != null) {
					mPoiParcel.setName(mName);
				}

				String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				// Directory part of the current path, so the renamed file stays in the same
				// folder.
				String newPath = path.substring(0, path.lastIndexOf(File.separator));
				File file = new File(path);
				File newFile = new File(newPath + File.separator + allName);
				file.renameTo(newFile);
				path = newPath + File.separator + allName;

				// The media-store row gets the new display name and path so later queries find the
				// renamed file.
				ContentValues mContentValues = new ContentValues();
				mContentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, allName);
				mContentValues.put(MediaStore.Images.ImageColumns.DATA, path);				
				String where = MediaStore.Images.ImageColumns._ID + " = "
						+ imageId;
				getContentResolver().update(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						mContentValues, where, null);
			}
			break;
		case REQ_CODE_UPDATE_NAME:
			if (resultCode == RESULT_OK) {
				// Opens the name editor prefilled with the shown name; its answer comes back as
				// REQ_CODE_INPUT_NAME.
				Intent intent = new Intent(this, InputNameActivity.class);
				intent.putExtra("Existing", tvPicName.getText());
				intent.putExtra("picture_info_activity", true);
				startActivityForResult(intent, REQ_CODE_INPUT_NAME);
			}
			break;
		case REQ_CODE_TRACK_CHANGE_NAVI:
			switch (resultCode) {
			case RESULT_OK:
				// Clears the track navigation state and stops it natively before starting
				// navigation to the picture.
				TeltelioConfig.getInstance().setTrackNavigateState(false);
				TeltelioConfig.getInstance().setTrackID(-1);
				StopTrackNavi();
				
				Intent intent = new Intent(this, NavigateMapActivity.class);
				intent.putExtra("Parcelable", mPoiParcel);
				startActivity(intent);
				break;
			default:
				break;
			}
			// fall through: the leftover export file is removed here as well
		case REQ_CODE_SHARE:
			/*当分享回来后，发现可能有遗留文件，所以将其删除*/
			File file = new File(TeltelioConfig.PATH_GOU+"/gpsexport.jpg");
			if(file.isFile()) {
				file.delete();
			}
			break;
		}
	}

	/**
	 * Wires the click handlers and hides navigation and map until the load task finds coordinates.
	 */
	private void init() {
		this.findViewById(R.id.ivFinish).setOnClickListener(this);
		this.findViewById(R.id.btnNavi).setOnClickListener(this);
		this.findViewById(R.id.ivEdit).setOnClickListener(this);
		this.findViewById(R.id.ivExploreMap).setOnClickListener(this);
		this.findViewById(R.id.ivDelete).setOnClickListener(this);
		ivThumbnail = (ImageView) this.findViewById(R.id.ivThumbnail);
		tvPicName = (TextView) this.findViewById(R.id.tvPicName);
		ivThumbnail.setOnClickListener(this);

		this.findViewById(R.id.ivEdit).setBackgroundResource(R.drawable.button_share);

		this.findViewById(R.id.btnNavi).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.ivExploreMap).setVisibility(View.INVISIBLE);
		
		// One icon is copied from WB_ICONS per entry of the weibo_share array, so WB_ICONS needs
		// at least that many entries.
		String[] wbShare = getResources().getStringArray(R.array.weibo_share);
		mWbIcon = new int[wbShare.length];
		for (int i = 0; i < wbShare.length; i++) {
			mWbIcon[i] = WB_ICONS[i];
		}

		Intent intent = getIntent();
		if (null != intent) {
			// Here the "Parcelable" extra carries a long array of media-store image IDs, not a
			// parcel.
			mImageId = intent.getLongArrayExtra("Parcelable");
			mPosition = intent.getIntExtra("position", 0);
			mPicPathName = intent.getStringExtra("picture");
			// When opened from a share flow, the share button is removed.
			boolean fromShare = intent.getBooleanExtra("from_share", false);
			if (fromShare) {
				this.findViewById(R.id.ivEdit).setVisibility(View.GONE);
			}
		}
		showCurrentData();
	}

	/**
	 * Loads only when there are image IDs or a path; otherwise the screen stays empty and the
	 * buttons stay hidden.
	 */
	private void showCurrentData() {
		if ((null != mImageId && mImageId.length > 0)
				|| !TextUtils.isEmpty(mPicPathName)) {
			// An out-of-range position is reset to 0; for example position 5 with 3 IDs shows the
			// first image.
			if (null != mImageId && (mPosition < 0 || mPosition >= mImageId.length)) {
				mPosition = 0;
			}

			// Drops the previous cursor and bitmap before loading again.
			if (null != mCursor) {
				mCursor.close();
			}
			mCursor = null;
			ivThumbnail.setImageBitmap(null);
			if (null != mBitmap && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = null;
			// Shown before the task starts and dismissed in onPostExecute.
			showDialog(DLG_SHOW_PROGRESS);
			if (null == mLoadTask) {
				mLoadTask = new MyLoadPicTask();
			}
			mLoadTask.execute(0);
		}
	}

	/**
	 * Loads the picture off the UI thread; onPostExecute then applies the result to the views and
	 * the parcel.
	 */
	public class MyLoadPicTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onCancelled() {
			if (null != mCursor) {
				mCursor.close();
			}
			mCursor = null;
		}

		/**
		 * Reads mImageId and mPosition, not params; when both IDs and a path are given, the
		 * media-store branch wins.
		 */
		protected Boolean doInBackground(Integer... params) {
			if (null != mImageId && mImageId.length > 0) {
				long imageId = mImageId[mPosition];
				Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
				mCursor = getContentResolver().query(uri, null, null, null, null);

				if (null != mCursor && mCursor.moveToFirst()) {					
					// The mini thumbnail is fetched only when the image row exists.
					mBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
							imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
				}
			} else {
				// Plain-path mode decodes the file through PictureFactory against the screen size.
				DisplayMetrics dm = new DisplayMetrics();		   
				dm = getResources().getDisplayMetrics();   
		        
		        mBitmap = PictureFactory.getImageInfo(PictureInfoActivity.this, mPicPathName, 
		        		dm.widthPixels, dm.heightPixels);
			}
			// Always true; success is judged later from mCursor and mBitmap.
			return true;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (null != mImageId && mImageId.length > 0) {
				if (null != mCursor && mCursor.moveToFirst()) {
					String name = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
					// Drops the extension for display: "IMG_01.jpg" becomes "IMG_01".
					String[] arrName = name.split("\\.");
					// 分割字符串
					if (null != arrName && arrName.length > 1) {
						name = arrName[0];
					}
					tvPicName.setText(name);
		
					mPoiParcel.setName(name);
		
					try {
						double dLongitude = mCursor.getDouble(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE));
						double dLatitude = mCursor.getDouble(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE));
		
						// Only positive longitude and latitude from the columns are used;
						// otherwise the GPS data is read from the JPEG file.
						if (dLongitude > 0 && dLatitude > 0) {
							WayPointParcel obj = TeltelioTools.EncryptGPSPos(dLongitude, dLatitude);
							// Coordinates are scaled by 100000 and truncated; for example an mCX
							// of 116.39712 is stored as 11639712.
							mPoiParcel.setCX((long) (obj.mCX * 100000));
							mPoiParcel.setCY((long) (obj.mCY * 100000));
						} else {
							String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
							WayPointParcel obj = TeltelioTools.GetJpgGps(path);
							if (null != obj) {
								mPoiParcel.setCX((long) (obj.mCX * 100000));
								mPoiParcel.setCY((long) (obj.mCY * 100000));
							}
						}
					} catch (IllegalArgumentException e) {
						String path = mCursor.getString(mCursor.getColumnIndexOrThrow(
								MediaStore.Images.ImageColumns.DATA));
						WayPointParcel obj = TeltelioTools.GetJpgGps(path);
						if (null != obj) {
							mPoiParcel.setCX((long) (obj.mCX * 100000));
							mPoiParcel.setCY((long) (obj.mCY * 100000));
						}
					}
				} 
			} else {
				// Path mode takes the name from the part after the last separator and then drops
				// the extension.
				int position = mPicPathName.lastIndexOf(File.separator);
				String name = mPicPathName.substring(position + 1);
				String[] arrName = name.split("\\.");
				// 分割字符串
				if (null != arrName && arrName.length > 1) {
					name = arrName[0];
				}
				tvPicName.setText(name);
		
				mPoiParcel.setName(name);
				WayPointParcel obj = TeltelioTools.GetJpgGps(mPicPathName);
				if (null != obj) {
					mPoiParcel.setCX((long) (obj.mCX * 100000));
					mPoiParcel.setCY((long) (obj.mCY * 100000));
				}
			}
			
			if (null != mBitmap && !mBitmap.isRecycled()) {
				ivThumbnail.setImageBitmap(mBitmap);
			}

			// Navigation and map are offered only when both stored coordinates are positive.
			if (mPoiParcel.getCX() > 0 && mPoiParcel.getCY() > 0) {
				PictureInfoActivity.this.findViewById(R.id.btnNavi).setVisibility(View.VISIBLE);
				PictureInfoActivity.this.findViewById(R.id.ivExploreMap).setVisibility(View.VISIBLE);
			} else {
				PictureInfoActivity.this.findViewById(R.id.btnNavi).setVisibility(View.INVISIBLE);
				PictureInfoActivity.this.findViewById(R.id.ivExploreMap).setVisibility(View.INVISIBLE);
			}
			
			if (null != mDialog) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
		
	}

	/**
	 * Builds the shareable image in the background; the share dialog appears only if that
	 * succeeds.
	 */
	public class MyShareTask extends AsyncTask<Integer, Integer, Boolean> {

		protected Boolean doInBackground(Integer... params) {
			// Without a cursor row, as in plain-path mode, the task returns false and no dialog is
			// shown.
			if (null == mCursor || !mCursor.moveToFirst()) {
				return false;
			}
			long iPictureId = mCursor.getLong(mCursor.getColumnIndexOrThrow(
					MediaStore.Images.Media._ID));
			
			Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
					iPictureId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			
			// Example: a 512x384 thumbnail gives ratios about 1.35 and 1.01, so the width limits
			// it and it becomes 380x285 (384*380/512).
			if (null != bm && (bm.getWidth() > MAX_SHARE_WH || bm.getHeight() > MAX_SHARE_WH)) {
				int iWorkW = 0;
				int iWorkH = 0;
				float fTimesW = bm.getWidth() * 1.0f / MAX_SHARE_WH;
				float fTimesH = bm.getHeight() * 1.0f / MAX_SHARE_WH;
				if (fTimesW >= fTimesH) {
					iWorkW = MAX_SHARE_WH;
					iWorkH = bm.getHeight() * MAX_SHARE_WH / bm.getWidth();
				} else {
					iWorkH = MAX_SHARE_WH;
					iWorkW = bm.getWidth() * MAX_SHARE_WH / bm.getHeight();
				}
				Bitmap newBit = Bitmap.createScaledBitmap(bm, iWorkW, iWorkH, true);
				// The unscaled bitmap is recycled once the scaled copy exists.
				bm.recycle();
				bm = newBit;
			}

			// Temporary source for the native step; onPostExecute deletes it.
			String srcName = TeltelioConfig.PATH_GOU+"/gpssource.jpg";
			saveBitmap2File(bm, srcName);
			if (null != bm) {
				bm.recycle();
			}
			
			double dLongitude = mCursor.getDouble(mCursor.getColumnIndexOrThrow(
					MediaStore.Images.ImageColumns.LONGITUDE));
			
			double dLatitude = mCursor.getDouble(mCursor.getColumnIndexOrThrow(
					MediaStore.Images.ImageColumns.LATITUDE));
			
			mShareName = mCursor.getString(mCursor.getColumnIndexOrThrow(
					MediaStore.Images.ImageColumns.TITLE));
			
			WayPointParcel obj = TeltelioTools.EncryptGPSPos(dLongitude, dLatitude);
			long longitude = (long) (obj.mCX * 100000);
			long latitude = (long) (obj.mCY * 100000);

			String outName = TeltelioConfig.PATH_GOU+"/gpsexport.jpg";
			File file = new File(outName);
			// An older export file is removed first so the result comes only from this run.
			if (file.exists()) {
				file.delete();
			}
			
			// The native result decides whether the share dialog appears.
			return jpgToGpsJpg(longitude, latitude, srcName, outName);
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The source file is removed whatever the result; the export file is left for
			// WeiboShareActivity and removed when it returns.
			String srcName = TeltelioConfig.PATH_GOU+"/gpssource.jpg";
			File file = new File(srcName);
			if (file.exists()) {
				file.delete();
			}
			if (result) {
				showDialog(DLG_SHOW_WEIBO);
			}
		}
		
	}

	 /**
	  * Supplies the share dialog rows: text from the weibo_share array, icon from mWbIcon at the
	  * same position.
	  */
	 class ListItemAdapter extends BaseAdapter {
		  
		  ListItemAdapter() {
		    super();
		  }

		  public int getCount() {
		    // mWbIcon was sized from the weibo_share array, so every position has both text and
		    // icon.
		    return mWbIcon.length;
		  }

		  public Object getItem(final int arg0) {
		    // The dialog listener uses only the position, so items and IDs are not needed.
		    return null;
		  }

		  public long getItemId(final int position) {
		    return 0;
		  }

		  public View getView(final int position, final View convertView,
		      final ViewGroup parent) {
		    // A new TextView is built on each call; convertView is not reused.
		    TextView tv = new TextView(PictureInfoActivity.this);
		    String mls = getResources().getStringArray(R.array.weibo_share)[position];
		    tv.setText(mls);
		    // 设置文字大小
		    tv.setTextSize(23);
		    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    tv.setLayoutParams(layoutParams);
		    tv.setGravity(Gravity.CENTER_VERTICAL);
		    tv.setMinHeight(80);
		    tv.setTextColor(Color.BLACK);
		   
		    tv.setCompoundDrawablesWithIntrinsicBounds(mWbIcon[position], 0, 0, 0);		    

		    tv.setPadding(15, 8, 15, 8);
		    tv.setCompoundDrawablePadding(15);
		    return tv;
		  }

		}

	/**
	 * Writes the bitmap as a JPEG at quality 100, replacing an existing file or creating missing
	 * parent folders. Returns false for a null bitmap or when the file can't be opened, otherwise
	 * the result of compress.
	 */
	public static boolean saveBitmap2File(Bitmap bitmap, String pathFileName) {
		if (null == bitmap) {
			return false;
		}
		boolean bCompressFlg = false;
		File file = new File(pathFileName);
		if (file.isFile()) {
			file.delete();
		} else {
		    File dir = new File(file.getParent());
		    if (!dir.isDirectory()) {
		        dir.mkdirs();
		    }
		}

		int quality = 100;
		OutputStream stream = null;
		Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
		try {
			stream = new FileOutputStream(pathFileName);
			bCompressFlg = bitmap.compress(cf, quality, stream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
					// do nothing
				}
			}
		}
		return bCompressFlg;
	}
	
	/**
	 * Native methods backed by the libraries loaded in the static block.
	 */
	public native boolean jpgToGpsJpg(long longitude, long latitude, String srcPath, String outPath);
	public native void SetLineGuideClose();
	public native void StopTrackNavi();

}
