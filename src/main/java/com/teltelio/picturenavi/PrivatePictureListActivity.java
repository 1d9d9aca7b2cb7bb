/*
 * Shows the image files of one shared-pictures folder as a list, each row with a thumbnail, a
 * distance and a direction. onCreate builds the header and footer bars, sets up the BitmapCache,
 * ThreadPool, GpsCache and ThreadGpsTool singletons, then starts MyFileTask. That task scans the
 * folder off the UI thread and posts each matching File to mHandler, so mFileList is only appended
 * to on the UI thread. MyAdapter draws rows from mFileList, taking thumbnails and GPS points from
 * the caches or queuing background jobs for them, and the scroll listener's mScroll flag holds new
 * jobs back during a fling. onDestroy stops the scan and tears the four singletons down, so the
 * next onCreate must set them up again.
 */
package com.teltelio.picturenavi;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * 导航图库列表
 * */

public class PrivatePictureListActivity extends ListActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, TeltelioDefs,
		PictureFactory.PictureUtils {
	/**
	 * Request code for the picture detail screen; onActivityResult only acts on results that carry
	 * it.
	 */
	private static final int REQ_INFO = 0;
	/**
	 * Used both as the dialog id for showDialog and as the case in onCreateDialog.
	 */
	private static final int DLG_SHOW_PROGRESS = 3;
	/**
	 * Used as the Message.what code for mHandler, not as a dialog id.
	 */
	private static final int DLG_ADD_OBJECT = 4;

	/**
	 * Filled in by init() before onCreate calls showDialog, because onCreateDialog reads it when
	 * it builds the dialog.
	 */
	private String mProgressMsg = null;
	/**
	 * Kept so that MyFileTask.onPostExecute can dismiss the dialog; it is set back to null once
	 * dismissed.
	 */
	private ProgressDialog mDialog = null;
	// 列表视图适配器
	private MyAdapter mAdapter = null;
	// 列表
	private ListView mListView = null;
	// 文件列表
	private List<File> mFileList = new ArrayList<File>();
	// 文件查找任务
	private MyFileTask mFileTask = null;
	// 停止文件查找
	private volatile boolean mFileStop = false;
	// 默认的图片
	private Bitmap mDefBitmap = null;
	// 滚动开关
	private boolean mScroll = false;
	// 用户选择的图片位置
	private int mSelectPos = -1;

	static {
		// Loaded once when the class loads; the native NumAddDistanceUnit can only be called after
		// its library is loaded.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	/**
	 * Native formatter; its result is split at the comma, with the first part read as the number
	 * and the second as the unit.
	 */
	public native String NumAddDistanceUnit(float value);

	/**
	 * Only DLG_SHOW_PROGRESS builds a dialog; any other id returns null. The dialog is cancelable,
	 * so Back hides it while the scan keeps running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DLG_SHOW_PROGRESS:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(mProgressMsg);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);

			dialog = mDialog;
			break;
		}

		return dialog;
	}

	/**
	 * Order matters here: init() sets mProgressMsg before showDialog needs it, and the caches and
	 * thread pools exist before the scan posts its first row, because getView uses them at once.
	 */
	protected void onCreate(Bundle savedInstanceState) {// 在activity创建的时候调用
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);// 设置显示视图
		TeltelioHwnd.addActivity(this);// 当存在多个返回时先关闭那个

		// 初始化
		init();

		mListView = getListView();
		// 如果有缓存数据则直接使用,没有数据则进行加载(对于横竖屏切换使用)
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();// 该方法用于横竖屏切换时，activity重新创建的活动恢复数据
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			MyAdapter adapter = new MyAdapter(this);// 创建我的适配器对象
			setListAdapter(adapter);// 设置适配器对象
		}

		mListView.setOnItemClickListener(this);
		TeltelioTools.setListDivider(this, mListView);
		mListView.setOnScrollListener(onScrollListener);

		// 设置默认显示的大图
		Drawable drawable = getResources().getDrawable(R.drawable.load_image);
		// Draws the load_image drawable into a bitmap at its natural size, using ARGB_8888 when
		// the drawable is not opaque and RGB_565 when it is. ThreadPool receives this bitmap as
		// its default image.
		mDefBitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mDefBitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		// 初始化缓存
		BitmapCache.Instance();
		// 初始化线程池
		ThreadPool.init(this, mDefBitmap);
		// 初始化GPS缓存
		GpsCache.Instance();
		// 初始化GPS线程工具
		ThreadGpsTool.init(this);

		if (mFileTask != null) {
			mFileTask = null;
		}

		// The dialog stays up until onPostExecute dismisses it. mFileStop is cleared so that the
		// new scan runs through the whole folder.
		showDialog(DLG_SHOW_PROGRESS);
		mFileStop = false;
		mFileTask = new MyFileTask();
		mFileTask.execute(0);
	}

	/**
	 * Setting mFileStop makes the scan loop stop at the next file. mListView is nulled so that
	 * onPostExecute skips its refresh, and the singletons are torn down so the next onCreate
	 * starts them fresh.
	 */
	protected void onDestroy() {
		super.onDestroy();
		setListAdapter(null);
		mFileStop = true;
		mFileTask = null;
		mListView = null;
		mAdapter = null;

		if (mDefBitmap != null) {
			if (!mDefBitmap.isRecycled()) {
				mDefBitmap.recycle();
			}
			mDefBitmap = null;
		}

		BitmapCache.unInit();
		ThreadPool.unInit();
		GpsCache.unInit();
		ThreadGpsTool.unInit();
	}

	/**
	 * Only ivFinish is given this listener, in init().
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		}
	}

	/**
	 * Inflates the header and control bars and attaches them to the main RelativeLayout, pinned to
	 * the top and bottom. The list container is placed between them by ABOVE and BELOW rules on
	 * the bars' ids. An IllegalStateException from addView, such as one for a view that already
	 * has a parent, is swallowed.
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		// 取得屏幕主体的布局
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_updown,
				null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader
				.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl
				.findViewById(R.id.control_down_close_updown);
		// 设置头部标题
		((TextView) viewHeader.findViewById(R.id.tvHeaderTitle))
				.setText(R.string.picture_share_list);
		// 设置控制区域事件
		(viewControl.findViewById(R.id.ivFinish)).setOnClickListener(this);
		(viewControl.findViewById(R.id.llEdit)).setVisibility(View.INVISIBLE);
		// 隐藏上下键
		(viewControl.findViewById(R.id.ivUp)).setVisibility(View.GONE);
		(viewControl.findViewById(R.id.ivDown)).setVisibility(View.GONE);

		// 布局
		RelativeLayout.LayoutParams headerLay = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headerLay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams controlLay = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		controlLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout.LayoutParams listLay = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		listLay.addRule(RelativeLayout.ABOVE,R.id.control_down_close_updown);//上方与控制布局对齐
		listLay.addRule(RelativeLayout.BELOW, R.id.header_title);//下方与头部布局对齐
		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);
		try {
			// 把自定义布局加入到主视图之中
			layoutMain.addView(layoutHeader, headerLay);
			layoutMain.addView(layoutControl, controlLay);
			// 把列表视图也加入主题
			rlListView.setLayoutParams(listLay);
		} catch (IllegalStateException e) {

		}
		mProgressMsg = getString(R.string.data_loading);
	}

	/**
	 * Looks up the MediaStore row whose DATA column equals the file's absolute path. If a row is
	 * found, iDList holds its single id; otherwise the extra is null. position 0 indexes that
	 * one-element array, and mSelectPos is remembered so that onActivityResult can remove the row.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mSelectPos = position;
		// 获取当前的本地图片
		String filename = mFileList.get(position).getAbsolutePath();

		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] proj = { MediaStore.Images.Media._ID };
		String whereClause = MediaStore.MediaColumns.DATA + " = ?";
		long[] iDList = null;
		Cursor cursor = this.getContentResolver().query(uri, proj, whereClause,
				new String[] { filename }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				iDList = new long[1];
				iDList[0] = cursor.getLong(0);
			}

			cursor.close();
			cursor = null;
		}

		// 打开图片详情
		Intent intent = new Intent(PrivatePictureListActivity.this,
				PictureInfoActivity.class);
		intent.putExtra("Parcelable", iDList);
		intent.putExtra("position", 0);
		intent.putExtra("picture", filename);
		intent.putExtra("from_share", true);
		startActivityForResult(intent, REQ_INFO);
	}

	/**
	 * getItem returns null and ids are just positions. The adapter reads mFileList directly, so
	 * changes to the list show after notifyDataSetChanged or invalidateViews.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mContext = null;

		private double mStartLong; // 起始点经度
		private double mStartLati; // 起始点纬度

		/**
		 * The start point is fixed when the adapter is made. GetCurPos returns a comma-separated
		 * pair, and each part is divided by 100000, so "11640000,3990000" gives 116.4 and 39.9.
		 * The last position from the config is used instead when the string is empty or has fewer
		 * than two parts.
		 */
		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);

			String strPos = TeltelioTools.GetCurPos();
			if (TextUtils.isEmpty(strPos)) {
				mStartLong = TeltelioConfig.getInstance().getLastLong()
						/ 100000.0F;
				mStartLati = TeltelioConfig.getInstance().getLastLati()
						/ 100000.0F;
			} else {
				String[] str = strPos.split(",");

				if (str.length < 2) {
					mStartLong = TeltelioConfig.getInstance().getLastLong()
							/ 100000.0F;
					mStartLati = TeltelioConfig.getInstance().getLastLati()
							/ 100000.0F;
				} else {
					mStartLong = Double.valueOf(str[0])
							/ 100000.0;
					mStartLati = Double.valueOf(str[1])
							/ 100000.0;
				}
			}
		}

		public int getCount() {
			return mFileList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the ViewHolders tag, so every field is set again for the new
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolders holders = null;

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_picture_navigate, null);
				holders = new ViewHolders();
				holders.tvPicName = (TextView) convertView
						.findViewById(R.id.tvPictureName);
				holders.ivPicture = (ImageView) convertView
						.findViewById(R.id.ivPicture);
				holders.tvDistance = (TextView) convertView
						.findViewById(R.id.tvDistance);
				holders.tvDirection = (TextView) convertView
						.findViewById(R.id.tvDirection);
				convertView.setTag(holders);
			} else {
				holders = (ViewHolders) convertView.getTag();
			}

			File file = mFileList.get(position);
			String filename = file.getAbsolutePath();
			String name = file.getName();
			// Keeps only the text before the first dot: "IMG_01.jpg" becomes "IMG_01", and
			// "a.b.jpg" becomes "a". A name with no dot is left unchanged.
			String[] strArr = name.split("\\.");
			if (strArr != null && strArr.length > 1) {
				name = strArr[0];
			}
			holders.tvPicName.setText(name);

			// Each view is tagged with the path so that ThreadGpsTool's handler can check, before
			// writing, that a recycled row still shows this file.
			holders.ivPicture.setTag(filename);
			holders.tvDistance.setTag(filename);
			holders.tvDirection.setTag(filename);

			// When not flinging, a cache miss queues a ThreadPool task for this ImageView. During
			// a fling nothing is queued and the placeholder is shown; the IDLE redraw then queues
			// the work.
			if (mScroll == false) {
				// 正常情况下从本地缓处理
				Bitmap bitmap = BitmapCache.Instance().get(filename);
				if (bitmap != null) {
					holders.ivPicture.setImageBitmap(bitmap);
				} else {
					// 处理线程池
					ThreadPool.ThreadTask task = new ThreadPool.ThreadTask(
							filename, holders.ivPicture);
					ThreadPool.Instance().addTask(task);
				}
			} else {
				Bitmap bitmap = BitmapCache.Instance().get(filename);
				if (bitmap != null) {
					holders.ivPicture.setImageBitmap(bitmap);
				} else {
					holders.ivPicture.setImageResource(R.drawable.load_image);
				}
			}

			// A cached GPS point is turned into distance and direction here on the UI thread;
			// otherwise a ThreadGpsTask is queued with the adapter's start point.
			if (mScroll == false) {
				// 方向和距离缓存
				WayPointParcel tmp = GpsCache.Instance().get(filename);

				if (tmp != null) {
					// mCX is passed as the longitude and mCY as the latitude. Both are scaled by
					// 100000 and truncated, so 116.401239 becomes 11640123.
					long longtitude = (long) (tmp.mCX * 100000.0);
					long latitude = (long) (tmp.mCY * 100000.0);
					double value = TeltelioTools.getDistance(mStartLati,
							mStartLong, tmp.mCY, tmp.mCX);
					String strDistance = NumAddDistanceUnit((float) value);
					String arr[] = strDistance.split(",");
					// The distance text is only set when the formatted value has two or more
					// parts. A blank unit gets the metre string appended; with fewer parts the
					// text is left as it was.
					if (arr.length >= 2) {
						if (arr[1] == null || arr[1].trim().equals("")) {
							holders.tvDistance.setText((arr[0] + getString(R.string.metre)));// 设置：距离 = arr[0] + "米"
						} else {
							holders.tvDistance.setText((arr[0] + arr[1]));
						}
					}

					String strDirection = TeltelioTools.GetDirAngle(longtitude, // 由当前位置经纬度坐标点，得到图库中相片拍摄方向
							latitude);
					holders.tvDirection.setText(strDirection);

					holders.tvDistance.setVisibility(View.VISIBLE);
					holders.tvDirection.setVisibility(View.VISIBLE);
				} else {
					// 添加距离和角度处理
					ThreadGpsTool.ThreadGpsTask task = new ThreadGpsTool.ThreadGpsTask(
							filename, holders.tvDistance, holders.tvDirection);

					task.setCurrGps(mStartLong, mStartLati);

					ThreadGpsTool.Instance().addTask(task);
				}
			} else {
				// Fling path: the cache is used but nothing is queued. Rows without a cached point
				// hide both fields until the IDLE redraw rebinds them.
				WayPointParcel tmp = GpsCache.Instance().get(filename);
				if (tmp != null) {
					long longtitude = (long) (tmp.mCX * 100000.0);
					long latitude = (long) (tmp.mCY * 100000.0);

					// Here the distance is truncated to a whole number before formatting, for
					// example 1234.9 becomes 1234.
					double value = (int) TeltelioTools.getDistance(mStartLati,
							mStartLong, tmp.mCY, tmp.mCX);

					String strDistance = NumAddDistanceUnit((float) value);
					String arr[] = strDistance.split(",");
					if (arr.length >= 2) {
						if (arr[1] == null || arr[1].trim().equals("")) {
							holders.tvDistance
									.setText((arr[0] + getString(R.string.metre)));
						} else {
							holders.tvDistance.setText((arr[0] + arr[1]));
						}
					} else {
						value = Double.parseDouble(arr[0]);
					}
					String strDirection = TeltelioTools.GetDirAngle(longtitude,
							latitude);
					holders.tvDirection.setText(strDirection);

					holders.tvDistance.setVisibility(View.VISIBLE);
					holders.tvDirection.setVisibility(View.VISIBLE);
				} else {
					holders.tvDistance.setVisibility(View.GONE);
					holders.tvDirection.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * Holds the four child views, looked up once per inflated row.
		 */
		public final class ViewHolders {
			public TextView tvPicName = null;
			public ImageView ivPicture = null;
			public TextView tvDistance = null;
			public TextView tvDirection = null;
		}
	}

	/**
	 * TOUCH_SCROLL and IDLE clear mScroll, and FLING sets it. IDLE also calls invalidateViews so
	 * that rows drawn during the fling are rebound and their loading jobs get queued.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_TOUCH_SCROLL:
				mScroll = false;
				break;
			case SCROLL_STATE_IDLE:// 滚动停止
				mScroll = false;
				mListView.invalidateViews();// 更新界面显示
				break;
			case SCROLL_STATE_FLING:
				mScroll = true;
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	// 查看回调处理
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On REQ_INFO with RESULT_OK and a true "delete" extra, the row chosen in onItemClick is
		// removed through mSelectPos and the list is redrawn.
		switch (requestCode) {
		case REQ_INFO:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					boolean bResult = data.getBooleanExtra("delete",
							false);
					if (bResult == true) {
						mFileList.remove(mSelectPos);
						mListView.invalidateViews();
					}
				}
			}
			break;
		}
	}

	// 文件扫描任务
	public class MyFileTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Scans PATH_GOU plus the picture_from_share folder name. Names are lowercased, so ".JPG"
		 * matches too. Files keep the order listFiles gives and are posted to mHandler rather than
		 * added here. Returns false when listFiles gives null and true otherwise, including when
		 * the directory is missing.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			File filePath = new File(TeltelioConfig.PATH_GOU + File.separator
					+ getString(R.string.picture_from_share));

			if (filePath.isDirectory()) {
				File[] files = filePath.listFiles();
				if (files == null) {
					return false;
				}
				for (File file : files) {
					// onDestroy sets this flag; it is volatile so this background thread sees the
					// change.
					if (mFileStop == true) {
						break;
					}
					String filename = file.getName();
					filename = filename.toLowerCase();
				
					if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")
							|| filename.endsWith(".png")
							|| filename.endsWith(".bmp")) {
						Message msg = mHandler.obtainMessage(DLG_ADD_OBJECT);
						msg.obj = file;
						mHandler.sendMessage(msg);
					}
				}
			}

			return true;
		}

		/**
		 * Runs on the UI thread. It dismisses the progress dialog and marks the scan as stopped.
		 * mListView is null once the activity has been destroyed, and the refresh is skipped then.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (mDialog != null) {
				mDialog.dismiss();
			}
			mDialog = null;
			mFileStop = true;
			// 界面可能已被销毁
			if (mListView != null) {
				mListView.invalidateViews();// 更新图库
			}
		}
	}

	// **************************************************handle*****************************************************//
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// DLG_ADD_OBJECT appends one scanned file and notifies the adapter, so rows appear
			// while the scan is still running. getListAdapter is null after onDestroy.
			switch (msg.what) {
			case DLG_ADD_OBJECT:
				File file = (File) msg.obj;
				synchronized (mFileList) {
					mFileList.add(file);
				}
				if (getListAdapter() != null) {
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
				break;
			}
		}
	};
}
