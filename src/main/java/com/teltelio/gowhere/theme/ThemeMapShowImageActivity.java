/*
 * Shows one rich POI in detail: a gallery of its images, its HTML description, and control-bar
 * buttons to close, save it as a favourite, open it on the explore map or navigate to it. init
 * reads the POI id, index and name sent by the theme list. It copies every image from the native
 * layer into list as raw bytes, then fetches the text and a POIParcel for the same index and id.
 * The save, explore and navigate buttons all act on mRichPoi and do nothing while it is null.
 * Starting navigation while track navigation is active first goes through a confirmation screen,
 * and onActivityResult completes that switch.
 */
package com.teltelio.gowhere.theme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.provider.TeltelioDBManager;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.util.ArrayList;
import java.util.List;

public class ThemeMapShowImageActivity extends Activity implements
		View.OnClickListener, TeltelioDefs {
	static {
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	private static final String TAG = ThemeMapShowImageActivity.class
			.getSimpleName();
	private static final boolean DBG = false;
	private int mIndex = 0;
	private int mRichPoiID = 0;
	private String richPoiName = null;
	/**
	 * Encoded image bytes, one entry per media item, decoded only when the gallery asks for that
	 * position. Cleared and set to null in onDestroy after the native media is freed.
	 */
	private List<byte[]> list = null;
	private int mNaviWidth = 0;
	private int mNaviHeight = 0;
	private POIParcel mRichPoi = null;

	/* Request code for change to navi mode while tracking */
	private static final int REQ_CODE_TRACK_CHANGE_NAVI = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thememap_showimage_activity);
		TeltelioHwnd.addActivityTopicMap(this);
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		mNaviWidth = dm.widthPixels;
		// Takes 150 pixels off the screen height, and each gallery image gets half of what
		// remains. On an 800-pixel-high screen that is 650 here and 325-pixel-high images.
		mNaviHeight = dm.heightPixels - 150;
		init();
	}

	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_theme, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_theme);
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivExploreMap).setOnClickListener(this);
		viewControl.findViewById(R.id.ivNavigate).setOnClickListener(this);
		viewControl.findViewById(R.id.ivSave).setOnClickListener(this);
		viewControl.findViewById(R.id.ivExploreMap).setVisibility(
				View.VISIBLE);
		viewControl.findViewById(R.id.ivNavigate).setVisibility(View.VISIBLE);
		viewControl.findViewById(R.id.ivSave).setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams control = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams listview = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		listview.addRule(RelativeLayout.ABOVE, R.id.control_down_theme);
		listview.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlTextView);

		// addView throws IllegalStateException if a child already has a parent; the exception is
		// swallowed so the content below still loads.
		try {
			layoutMain.addView(layoutHeader, header);
			layoutMain.addView(layoutControl, control);
			rlListView.setLayoutParams(listview);
		} catch (IllegalStateException e) {
		}

		Intent intent = getIntent();
		// Without an intent the id and index stay 0 and the name stays null, and the native calls
		// below run with those values.
		if (intent != null) {
			mIndex = intent.getIntExtra("index", 0);
			mRichPoiID = intent.getIntExtra("id", 0);
			richPoiName = intent.getStringExtra("name");
		}

		TextView textView = (TextView) viewHeader
				.findViewById(R.id.tvHeaderTitle);
		textView.setText(richPoiName);
		list = new ArrayList<byte[]>();
		Gallery g = (Gallery) findViewById(R.id.gShowImage);
		// Every image is copied into list before the adapter is set, so the gallery never queries
		// the native layer itself.
		int iCount = GetRichPoiMediaCount(mRichPoiID);
		for (int i = 0; i < iCount; i++) {
			list.add(GetRichPoiMediaIndexInfo(mRichPoiID, i));
		}
		g.setAdapter(this.new ImageAdapter(this));
		String str = GetRichPoiText(mIndex, mRichPoiID);
		TextView tv = (TextView) findViewById(R.id.tvThemePOIText);
		tv.setText(Html.fromHtml(str));
		// When this native call returns null, the save, explore and navigate buttons do nothing.
		mRichPoi = GetRichPoiParcel(mIndex, mRichPoiID);
	}

	private native POIParcel GetRichPoiParcel(int index, int id);

	private native String GetRichPoiText(int index, int id);

	private native int GetRichPoiMediaCount(int index);

	private native byte[] GetRichPoiMediaIndexInfo(int index, int value);

	private native boolean FreeRichPoiMedia();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FreeRichPoiMedia();
		list.clear();
		list = null;
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// Reads list, which onDestroy sets to null, so the gallery must not query the adapter
			// after that.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh ImageView is built and the bytes decoded on every call; convertView is not
			// reused. FIT_XY stretches the bitmap to full width and half of mNaviHeight without
			// keeping its aspect ratio.
			ImageView i = new ImageView(mContext);
			byte[] b = list.get(position);
			Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
			i.setImageBitmap(bm);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setLayoutParams(new Gallery.LayoutParams(mNaviWidth,
					mNaviHeight / 2));
			return i;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;

		case R.id.ivSave:
			if (null != mRichPoi) {
				// The where clause picks this POI among favourites. If queryFavorite reports no
				// match, the POI is inserted; otherwise the existing entry gets its address and
				// phone refreshed (only when non-empty) and its datetime set to now.
				String where = TeltelioDBManager.getFavoriteWhereShort(
						getApplicationContext(), mRichPoi);
				if (!TeltelioDBManager.queryFavorite(
						getApplicationContext(), where)) {
					Uri uri = TeltelioDBManager.insertFavorite(
							getApplicationContext(), mRichPoi);
					// The success toast appears only when the insert returns a row Uri.
					if (null != uri) {
						Toast.makeText(this, R.string.go_favorite_set_sucess,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					ContentValues values = new ContentValues();
					if (!TextUtils.isEmpty(mRichPoi.getAddress())) {
						values.put("address", mRichPoi.getAddress());
					}
					if (!TextUtils.isEmpty(mRichPoi.getPhone())) {
						values.put("phone", mRichPoi.getPhone());
					}
					values.put("datetime", System.currentTimeMillis());
					TeltelioDBManager.updateFavorite(getApplicationContext(),
							where, values);
					Toast.makeText(this, R.string.go_favorite_exist, Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;

		case R.id.ivExploreMap:
			if (null != mRichPoi) {
				Intent intent = new Intent(this, ExploreMapActivity.class);
				intent.putExtra("Parcelable", mRichPoi);
				intent.putExtra("is_thememap", true);
				startActivity(intent);
			}
			break;

		case R.id.ivNavigate:
			if (mRichPoi != null) {
				SetLineGuideClose();
				// The config is created from preferences if it has not been initialised, because
				// the state checks below read it.
				if (TeltelioConfig.getInstance() == null)
					TeltelioConfig.initPreferences(this);
				if (TeltelioConfig.getInstance().getCompassNavigateState()) {
					TeltelioConfig.getInstance().setCompassNavigateState(false);
				}
				// While track navigation runs, ClearRecordActivity asks the user whether to stop
				// it, and the switch happens in onActivityResult. Otherwise every topic-map
				// activity is closed and navigation starts straight away with this POI.
				if (TeltelioConfig.getInstance().getTrackNavigateState()) {
					Intent intent = new Intent();
					intent.setClass(this, ClearRecordActivity.class);
					intent.putExtra("title_name",
							getString(R.string.track_navi_stop_track_navi));
					intent.putExtra("title_singleline", false);
					intent.putExtra("title_ellipsize", false);
					startActivityForResult(intent, REQ_CODE_TRACK_CHANGE_NAVI);
				} else {
					TeltelioHwnd.colseAllTopicMapActivity();
					Intent changeNavi = new Intent(getApplicationContext(),
							NavigateMapActivity.class);
					changeNavi.putExtra("Parcelable", mRichPoi);
					startActivity(changeNavi);
				}
			}

		default:
			break;
		}
	}

	private native void SetLineGuideClose();

	private native void StopTrackNavi();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_TRACK_CHANGE_NAVI:
			switch (resultCode) {
			// Only a confirmed result clears the track state, sets the track id to -1, stops track
			// navigation natively and starts navigation to the POI. Any other result leaves
			// tracking running.
			case RESULT_OK:
				TeltelioConfig.getInstance().setTrackNavigateState(false);
				TeltelioConfig.getInstance().setTrackID(-1);

				StopTrackNavi();
				Intent changeNavi = new Intent(this,
						NavigateMapActivity.class);
				changeNavi.putExtra("Parcelable", mRichPoi);
				startActivity(changeNavi);

				break;
			}
			break;

		default:
			break;
		}
	}

}
