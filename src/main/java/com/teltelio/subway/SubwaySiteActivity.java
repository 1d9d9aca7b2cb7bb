/*
 * Lists every subway station of the configured city, each row giving the station name and the
 * lines that serve it, between a header and a bar of finish, browse and page buttons. onCreate
 * builds the layout and an empty adapter, then getData loads the stations. getData does not touch
 * the list itself; it posts messages to mHandler, which handles them in order on the main thread
 * where the activity was created. That queue shows the progress dialog, adds each station row,
 * then refreshes the list and hides the dialog.
 */
package com.teltelio.subway;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示地铁站点的类
 *
 */
public class SubwaySiteActivity extends ListActivity implements View.OnClickListener {

	private static final int MSG_REFERSH_UI = 1;    ///< 刷新界面
	private static final int MSG_ADD_OBJECT = 2;    ///< 添加到查询结果列表
	private static final int DLG_SHOW_PROGRESS = 3; ///< 显示进度条
	private static final int DLG_HIDE_PROGRESS = 4; ///< 隐藏进度条

	private static final int REQ_CODE_INTEREST = 5; ///< 请求兴趣点

	private List<Map<String, Object>> mSearchList = null; ///< 查询结果列表
	private SimpleAdapter mAdapter = null;                ///< simple适配器

	private ProgressDialog mDialog = null;                ///< 进度条对话框
	private String mProgressMsg = null;

	/**
	 * All list changes pass through here, so rows are added and the adapter notified on one
	 * thread, in the order getData posted them.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_ADD_OBJECT:
					Map<String, Object> objet = (Map<String, Object>) msg.obj;
					synchronized (mSearchList) {
						mSearchList.add(objet);
					}
					mAdapter.notifyDataSetChanged();
					break;
				case MSG_REFERSH_UI:
					// Dropping queued duplicates first means a burst of refresh requests redraws
					// once; the hide request is queued behind this message rather than run inline.
					mHandler.removeMessages(MSG_REFERSH_UI);

					mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);

					getListView().invalidateViews();
					break;
				case DLG_SHOW_PROGRESS:
					mHandler.removeMessages(DLG_SHOW_PROGRESS);
					showDialog(DLG_SHOW_PROGRESS);
					break;
				case DLG_HIDE_PROGRESS:

					mHandler.removeMessages(DLG_HIDE_PROGRESS);

					if (mDialog != null) {
						mDialog.dismiss();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 界面加载
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化View
		setContentView(R.layout.list_view_activity);

		init();

		mSearchList = new ArrayList<Map<String, Object>>();

		// SimpleAdapter pairs keys with view ids by position, so only name and address reach line1
		// and line2; id and cityid stay in the row map with no view.
		mAdapter = new SimpleAdapter(this, mSearchList,
			R.layout.list_item, new String[]{"name", "address", "id", "cityid"},
			new int[]{R.id.line1, R.id.line2}
		);

		setListAdapter(mAdapter);

		// The messages posted here are handled only after onCreate returns, because the handler
		// runs on this same thread.
		getData();
	}

	/**
	 * 初始化
	 */
	private void init() {
		LayoutInflater factory = LayoutInflater.from(this);
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.main);
		View viewHeader = factory.inflate(R.layout.header_title, null);
		View viewControl = factory.inflate(R.layout.control_down_close_updown, null);
		LinearLayout layoutHeader = (LinearLayout) viewHeader.findViewById(R.id.header_title);
		LinearLayout layoutControl = (LinearLayout) viewControl.findViewById(R.id.control_down_close_updown);

		// 给布局中初始化button
		viewControl.findViewById(R.id.ivFinish).setOnClickListener(this);
		viewControl.findViewById(R.id.ivEdit).setOnClickListener(this);
		viewControl.findViewById(R.id.ivUp).setOnClickListener(this);
		viewControl.findViewById(R.id.ivDown).setOnClickListener(this);
		viewControl.findViewById(R.id.ivEdit).setBackgroundResource(R.drawable.button_browser);
		viewControl.findViewById(R.id.ivInput).setVisibility(View.INVISIBLE);

		// 设置view布局参数
		RelativeLayout.LayoutParams viewHeaderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		viewHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout.LayoutParams viewControlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		viewControlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams viewListParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// These rules keep the list area between the header and the control bar by referring to
		// their view ids.
		viewListParams.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		viewListParams.addRule(RelativeLayout.BELOW, R.id.header_title);

		RelativeLayout rlListView = (RelativeLayout) findViewById(R.id.rlListView);

		TextView tvHeaderTitle = (TextView) viewHeader.findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(getString(R.string.subway_site));

		// addView throws IllegalStateException when the child already has a parent; the exception
		// is swallowed, so the screen opens without that part.
		try {
			layoutMain.addView(layoutHeader, viewHeaderParams);
			layoutMain.addView(layoutControl, viewControlParams);
			rlListView.setLayoutParams(viewListParams);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * 获得单个结果
	 */
	public void GetSingleSearchResult(long id, long cityid, String name, String address)
	{
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("name", name);
		item.put("address", address);
		item.put("id", id);
		item.put("cityid", cityid);
		// The row is posted rather than added, so this can be called from any thread; it appears
		// when the handler processes MSG_ADD_OBJECT.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_OBJECT, item));
	}

	/**
	 * 刷新结果
	 */
	private void RefreshSearchRusult() {
		mHandler.sendEmptyMessage(MSG_REFERSH_UI);
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// This must be set before the dialog is first created, because onCreateDialog reads it.
		// After that the managed dialog is reused, so later changes would not reach it.
		mProgressMsg = getString(R.string.data_loading);
		mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);

		// 当前城市的站点, 每站一行: 站名和经过的线路
		long cityid = TeltelioConfig.getInstance().getCityId();
		SubwayData data = new SubwayData(this, TeltelioConfig.getInstance().getCityName());
		long id = 0;
		// Row ids count from 0 in the iteration order of mStations; a station served by lines A
		// and B gets the address "A, B".
		for (Map.Entry<String, List<String>> station : data.mStations.entrySet()) {
			GetSingleSearchResult(id++, cityid, station.getKey(), TextUtils.join(", ", station.getValue()));
		}
		RefreshSearchRusult();
	}

	/**
	 * 创建对话框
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
				// Returning false leaves every key to the default handling, so Back still cancels
				// the dialog as setCancelable(true) allows.
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
						return false;
					}
				});

				dialog = mDialog;
				break;
			default:
				dialog = null;
				break;
		}

		return dialog;
	}

	/**
	 * 响应按钮点击
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {
			case R.id.ivFinish:
				finish();
				break;
			case R.id.ivEdit:
				intent.setClass(SubwaySiteActivity.this, StationQueryResults.class);
				startActivity(intent);
				break;
			case R.id.ivUp:
			case R.id.ivDown:
				// Both page buttons share one call; the flag is true for ivUp and false for
				// ivDown.
				TeltelioTools.pageList(getListView(), v.getId() == R.id.ivUp);
				break;
			default:
				break;
		}
	}

	/**
	 * 查询结果
	 */
	public native void QueryResult(long nPtr, int nCityID, int nSearchID);
}
