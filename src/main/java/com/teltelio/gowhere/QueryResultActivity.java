/*
 * Lists paged search results held by a native query engine and sends a tapped result to the map,
 * the waypoint flow, the home setting or a further search, chosen by the intent's "Query_type"
 * extra. onCreate prepares the native side with SetEnv and CreateQuery, then init builds the
 * header and footer and calls getData, which starts the query that matches the type. Result counts
 * arrive through RefreshSearchRusult as MSG_REFERSH_UI messages on mHandler; the count goes into
 * mMaxCount, which MyAdapter uses as its row count while fetching each row with QueryPOI.
 * Scrolling to the end asks for the next page, and a progress dialog is shown and hidden through
 * handler messages around each query.
 */
package com.teltelio.gowhere;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioPublic;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.HomeConfig;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

/**
 * 一：名称查询，输入字母查询，搜影片街都近，具体搜索内容 二：道路(道路-》交叉路名-》地址) 二：兴趣点分类查询 三：地址查询（省、市、区、乡镇）
 */

public class QueryResultActivity extends ListActivity implements View.OnClickListener, TeltelioDefs,
		AdapterView.OnItemClickListener {

	private static final String TAG = "QueryResultActivity";

	private static final boolean DBG = false;

	private MyAdapter mAdapter = null;

	private ListView mListView = null;

	private static final int MSG_REFERSH_UI = 1;
	/**
	 * DLG_SHOW_PROGRESS serves both as a handler message code and as the managed dialog id passed
	 * to showDialog and onCreateDialog.
	 */
	private static final int DLG_SHOW_PROGRESS = 4;
	private static final int DLG_HIDE_PROGRESS = 5;
	/**
	 * Request code for the filter keyword screen opened by ivInput; onActivityResult matches it.
	 */
	private static final int REQ_CODE_INTEREST = 6;
	private ProgressDialog mDialog = null;
	private String mProgressMsg = null;
	/**
	 * Set when an empty road_addr result falls back to a crossroad query, so that fallback runs at
	 * most once per activity.
	 */
	private boolean mHasSearch = false;// 多次跳转，防止二次查询,10条询都近返回多条道路
	/**
	 * Read from the "from_address" extra in getData; when true, an empty road_addr result shows
	 * the not-found prompt instead of the crossroad fallback.
	 */
	private boolean mFromAddr = false;// 地址查询，返回默认十条，十条返回会有道路数据，切换到交叉路查询
	/**
	 * Flipped by each ivEdit tap on a "name" query, and then passed to queryResult.
	 */
	private boolean mNameFuzzy = false;// 是否模糊搜索
	private RelativeLayout mLayoutMain = null;

	/**
	 * Number of per-character TextViews in a row's name layout; only the first 32 characters of a
	 * highlighted name are drawn.
	 */
	private static final int MAX_TEXTVIEW_COUNT = 32;
	private static final int ID_TEXTVIEW_START = 0x10000;

	/**
	 * Builds the progress dialog from mProgressMsg and keeps it in mDialog so DLG_HIDE_PROGRESS
	 * can dismiss it. Managed dialogs are created once per id, so the message is read only on the
	 * first show.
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
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Returning false leaves every key, including back for cancelling, to the
					// dialog's default handling.
					boolean ret = false;
					return ret;
				}

			});
			dialog = mDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Row count from the latest refresh; it is MyAdapter's count and the bound that onItemClick
	 * checks taps against.
	 */
	private int mMaxCount = 0;

	/**
	 * Created while the activity is constructed, so it runs on the main thread; view changes
	 * caused by query results are made here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DLG_SHOW_PROGRESS:
				// Skips showing the dialog on an activity that is closing. Queued duplicate show
				// requests, which scroll and clicks can post, are dropped first.
				if (!isFinishing()) {
					mHandler.removeMessages(DLG_SHOW_PROGRESS);
					showDialog(DLG_SHOW_PROGRESS);
				}
				break;

			case DLG_HIDE_PROGRESS:
				mHandler.removeMessages(DLG_HIDE_PROGRESS);
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			case MSG_REFERSH_UI: {
				// A count of zero or less means no results. For a road_addr screen not opened from
				// the road list, the first empty result retitles the screen and reruns as a
				// crossroad query on the parcel's road, leaving the progress dialog up for that
				// query.
				mMaxCount = msg.arg1;
				if (mMaxCount <= 0) {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					Intent intent = getIntent();
					String queryType = intent.getStringExtra("Query_type");
					if (!mHasSearch && !mFromAddr
							&& "road_addr".equals(queryType)) {
						mHasSearch = true;
						TextView title = (TextView) findViewById(R.id.tvHeaderTitle);
						title.setText(getString(R.string.go_crossroads_list));
						POIParcel parceable = intent.getParcelableExtra("Parcelable");
						if (parceable != null) {
							queryForCrossRoad(null, parceable.getId(), parceable
									.getName(), TeltelioConfig.getInstance().getCityId());
						}
						break;
					}
					// No fallback applies, so the dialog closes and the list is replaced by the
					// not-found prompt.
					mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);
					ListView list = getListView();
					list.setVisibility(View.INVISIBLE);
					TextView prompt = (TextView) findViewById(R.id.tvPrompt);
					prompt.setText(getString(R.string.not_found_data));
					prompt.setVisibility(View.VISIBLE);
				} else {
					// Results exist: the adapter is notified so getCount returns the new
					// mMaxCount, then the list is shown and the prompt hidden.
					mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);
					getListView().setVisibility(View.GONE);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					ListView list = getListView();
					list.setVisibility(View.VISIBLE);
					getListView().invalidateViews();
					TextView prompt = (TextView) findViewById(R.id.tvPrompt);
					prompt.setVisibility(View.INVISIBLE);
				}
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_activity);
		// Order matters: the native environment and query instance must exist before init, because
		// init ends in getData, which issues a native query.
		TeltelioHwnd.addActivity(this);
		TeltelioConfig.initPreferences(this);
		SetEnv();
		CreateQuery();
		init();

		mListView = getListView();
		// Reuses an adapter kept across a configuration change if one is returned, otherwise
		// creates one. Refreshes arrive as queued messages, so they are handled after mAdapter is
		// set here.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
		}
		mListView.setOnItemClickListener(this);
		getListView().setOnScrollListener(mScrollListener);

		TeltelioTools.setListDivider(this, getListView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the native query, then drops pending messages so no queued refresh touches
		// torn-down views. mHandler becomes null afterwards, which RefreshSearchRusult checks.
		DestoryQuery();
		mHandler.removeMessages(MSG_REFERSH_UI);
		mHandler.removeMessages(DLG_SHOW_PROGRESS);
		mHandler.removeMessages(DLG_HIDE_PROGRESS);
		getListView().setOnScrollListener(null);
		setListAdapter(null);
		if (mLayoutMain != null) {
			mLayoutMain.removeAllViews();
		}
		mLayoutMain = null;
		mScrollListener = null;
		mHandler = null;
		mDialog = null;
		mAdapter = null;
		mProgressMsg = null;
	}

	@Override
	public void onClick(View v) {
		// ivFinish closes the screen; ivInput on an interest search asks for a filter keyword;
		// ivEdit reruns the current query.
		switch (v.getId()) {
		case R.id.ivFinish:
			finish();
			break;
		case R.id.ivInput: {
			Intent intent = getIntent();
			if (intent != null) {
				String queryType = intent.getStringExtra("Query_type");
				if ("interest".equals(queryType)) {
					Intent it = new Intent(this, InputNameActivity.class);
					it.putExtra("Query_type", "interest");
					it.putExtra("title_name", getString(R.string.go_inputname));
					startActivityForResult(it, REQ_CODE_INTEREST);
				}
			}
			break;
		}
		case R.id.ivEdit: {
			Intent intent = getIntent();
			if (intent != null) {
				String queryType = intent.getStringExtra("Query_type");
				boolean scHome = intent.getBooleanExtra("set_home", false);
				boolean bCrossRoad = intent.getBooleanExtra("is_crossroad",
						false);
				String queryKey = intent.getStringExtra("query_key");
				if ("name".equals(queryType)) {
					// 输入文字查询界面—》切换模糊、例如：（模糊搜索）
					mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
					// Toggles fuzzy search: the first tap sends true, the second false, and so on,
					// each time repeating the query with the same key.
					mNameFuzzy = !mNameFuzzy ? true : false;
					queryResult(queryKey, TeltelioConfig.getInstance().getNameProvId(), mNameFuzzy);
				} else if ("quick_input".equals(queryType)) {
					// 快速查询—》点击切换搜索条件
					mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
					fastSpell(queryKey, TeltelioConfig.getInstance().getSpellProvId());
				} else if ("road".equals(queryType)) {

				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_INTEREST:
			if (resultCode == RESULT_OK) {
				// The filter text comes back in the "input" extra and reruns the surrounding-POI
				// search under the parent POI from this screen's own intent.
				String strInput = data.getStringExtra("input");
				if (strInput != null) {
					Intent intent = getIntent();
					POIParcel parceable = intent.getParcelableExtra("Parcelable");
					long subId = parceable.getId();
					mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
					queryForPOI(subId, strInput);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions at or past mMaxCount belong to stale rows, so the tap only redraws the list;
		// otherwise the result is fetched from the native engine by index.
		if (position >= mMaxCount) {
			getListView().invalidateViews();
		} else {
			POIParcel parcel = QueryPOI(position);

			Intent intent = getIntent();
			if (intent != null) {
				boolean scHome = intent.getBooleanExtra("set_home", false);
				boolean bCrossRoad = intent.getBooleanExtra("is_crossroad",
						false);

				String queryType = intent.getStringExtra("Query_type");
				if ("name".equals(queryType) || "quick_input".equals(queryType)) {
					// 地图页面显示所选点的返回（名称查询）
					if (!getWayPoint(parcel)) {// 添加途经点模式下设为途经点并返回
						Intent it = new Intent(this, ExploreMapActivity.class);
						it.putExtra("Parcelable", parcel);
						startActivity(it);
					}

				} else if ("interest".equals(queryType)) {
					// 地图页面显示所选点的返回（兴趣点查询）
					if (!getWayPoint(parcel)) {
						Intent it = new Intent(this, ExploreMapActivity.class);
						it.putExtra("Parcelable", parcel);
						startActivity(it);
					}
				} else if ("province".equals(queryType)) {

				} else if ("road".equals(queryType)) {
					// Setting home from a road leads to the crossroad list for that road; a
					// crossroad search asks for the second road name; otherwise the road's address
					// list opens, with from_address set so its empty result does not fall back.
					if (scHome) {// 设置自宅
						Intent it = new Intent(this, QueryResultActivity.class);
						it.putExtra("set_home", scHome);
						it.putExtra("is_crossroad", bCrossRoad);
						it.putExtra("Query_type", "crossroads");
						it.putExtra("Parcelable", parcel);
						it.putExtra("title_name", getString(R.string.go_crossroads_list));
						startActivity(it);
					} else {
						if (bCrossRoad) {// 交叉路查询：跳转到输入第二条道路名称界面
							Intent it = new Intent(this,
									InputNameActivity.class);
							it.putExtra("Query_type", "crossroads");
							it.putExtra("set_home", scHome);
							it.putExtra("is_crossroad", bCrossRoad);
							it.putExtra("Parcelable", parcel);
							it.putExtra("title_name", getString(R.string.go_input_second_road_name));
							startActivity(it);
						} else {// 跳转到该道路的地址列表
							Intent it = new Intent(this,
									QueryResultActivity.class);
							it.putExtra("set_home", scHome);
							it.putExtra("is_crossroad", bCrossRoad);
							it.putExtra("from_address", true);
							it.putExtra("Query_type", "road_addr");
							it.putExtra("Parcelable", parcel);
							it.putExtra("title_name", getString(R.string.go_address_list));
							startActivity(it);
						}

					}
				} else if ("crossroads".equals(queryType)) {
					if (scHome) {// 设为自宅
						if (!getWayPoint(parcel)) {// 添加途经点模式下设为途经点并返回
							// Pairs with the addActivityHome registration that init makes for
							// set_home screens, before HomeActivity starts.
							TeltelioHwnd.colseAllHomeActivity();
							Intent it = new Intent(this, HomeActivity.class);
							if (parcel != null) {
								// The stored home POI carries the home title as its name instead
								// of the result's own name, and HomeConfig receives it before
								// HomeActivity starts.
								parcel.setName(getString(R.string.go_home_title));
							}
							com.teltelio.settings.configs.HomeConfig.getInstance().setPOI(parcel.getId(),
									parcel.getCityId(), parcel.getChildPoiNum(),
									parcel.getCX(), parcel.getCY(), parcel
											.getName(), parcel.getAddress(),
									parcel.getPhone());
							startActivity(it);
						}
					} else {// 查询类——》地图显示所选的点
						if (!getWayPoint(parcel)) {// 添加途经点模式下设为途经点并返回
							Intent it = new Intent(this, ExploreMapActivity.class);
							it.putExtra("Parcelable", parcel);
							startActivity(it);
						}
					}
				} else if ("road_addr".equals(queryType)) {
					if (!getWayPoint(parcel)) {// 添加途经点模式下设为途经点并返回
						Intent it = new Intent(this, ExploreMapActivity.class);
						it.putExtra("Parcelable", parcel);
						startActivity(it);
					}
				}
			}
		}
	}

	/**
	 * 刷新查询数据（由底层回调）
	 * 
	 * @param count
	 *            查询结果条数
	 */
	private void RefreshSearchRusult(int count) {
		// mHandler is null after onDestroy, so late counts are dropped; the count travels in arg1.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MSG_REFERSH_UI);
			msg.arg1 = count;
			mHandler.sendMessage(msg);
		}
	}

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Fires when scrolling stops with the last row visible, e.g. 20 rows with last
				// visible position 19; the progress dialog shows and nextResult fetches more,
				// whose new total comes back through a refresh. With an empty list both sides are
				// -1, so a stopped scroll also requests a next page.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
					nextResult();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Holds no data of its own: getItem returns null, the id is the position, and getView fetches
	 * each row from the native engine by position.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mMaxCount;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/*
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles row views through ViewHolders, so the name slots of a reused row must be
			// rewritten or cleared every time.
			final POIParcel item = QueryPOI(position);
			ViewHolders holders;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_query, null);
				holders = new ViewHolders();
				holders.llName = (LinearLayout) convertView
						.findViewById(R.id.llName);
				holders.line2 = (TextView) convertView.findViewById(R.id.line2);
				convertView.setTag(holders);
			} else
				holders = (ViewHolders) convertView.getTag();

			// 标红文字相关
			int i = 1;
			// With no match string the whole name goes into one TextView, and i stays 1 so
			// clearing starts at slot 1.
			if (TextUtils.isEmpty(item.getMatch())) {
				final TextView tv = (TextView) holders.llName
						.findViewById(R.id.Title10);
				tv.setText(item.getName());
				tv.setTextColor(Color.BLACK);
			} else {
				i = 0;
				// The match string runs parallel to the name; any character other than "0" paints
				// the name character at that index red. Example: name "ABC", match "010" gives A
				// black, B red, C black, and i ends at 3. The loop stops at the shorter of the two
				// strings.
				for (int k = 0; k < item.getName().length()
						&& k < item.getMatch().length(); k++, i++) {
					int t = Color.BLACK;
					// match为0表示没有匹配
					if (!String.valueOf(item.getMatch().charAt(k)).equals("0")) {
						// 标红
						t = Color.RED;
					}
					// Names longer than 32 characters are cut off. i still counts past 32, which
					// leaves the clearing loop below with nothing to do.
					if (k < MAX_TEXTVIEW_COUNT) {
						// 每个字符对应一个连续id的TextView
						TextView tv = (TextView) holders.llName
								.findViewById(2131493347 + k);
						final String s = String.valueOf(item.getName()
								.charAt(k));
						tv.setText(s);
						tv.setTextColor(t);
					}
				}
			}
			// Blanks the slots after the last written character so a recycled row shows none of a
			// longer previous name.
			for (int k = i; k < MAX_TEXTVIEW_COUNT; k++) {
				TextView tv = (TextView) holders.llName
						.findViewById(2131493347 + k);
				tv.setText("");
			}

			// The second line shows the address, or is removed when there is none.
			if (TextUtils.isEmpty(item.getAddress())) {
				holders.line2.setVisibility(View.GONE);
			} else {
				holders.line2.setText(item.getAddress());
				holders.line2.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Per-row cache of the name container and address line, stored as the view's tag.
	 */
	class ViewHolders {
		public LinearLayout llName;
		public TextView line2;
	}

	/**
	 * 加载其它.so文件
	 */
	static {
		// Runs at class load, so the libraries are in place before any native method of this class
		// is called.
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	};

	/**
	 * 函数功能：设置底层环境。
	 */
	public native void SetEnv();

	/**
	 * 函数功能：创建Query底层接口实例数据。
	 * 
	 */
	public native void CreateQuery();

	/**
	 * 函数功能：销毁Query底层接口实例数据。
	 */
	public native void DestoryQuery();

	/**
	 * 函数功能：取某一条查询结果。
	 * 
	 * @param MaxIndex
	 *            查询结果的序号
	 * @return 函数返回值类型为Java封装的数据结构POIParcel。其中包含POI的各种属性信息
	 */
	public native POIParcel QueryPOI(int MaxIndex);

	/**
	 * 函数功能：获取所有匹配用户输入关键字的查询结果。
	 * 
	 * @param keywords
	 *            用户输入的查询关键字
	 * @param cityid
	 *            城市id
	 * @param fuzzy
	 *            是否模糊搜索
	 */
	public native void queryResult(String keywords, long cityid, boolean fuzzy);

	/**
	 * 函数功能：获取查询结果的下一页
	 */
	public native void nextResult();

	/**
	 * 函数功能：通过输入关键字进行快速查询（拼音或拼音首字母）。
	 * 
	 * @param keywords
	 *            用户输入的查询拼音或拼音首字母检索关键字
	 * @param cityid
	 *            城市id
	 */
	public native void fastSpell(String keywords, long cityid);

	/**
	 * 函数功能：通过道路名称查询道路信息。
	 * 
	 * @param keywords
	 *            输入道路检索关键字
	 * @param cityid
	 *            城市id
	 */
	public native void queryForRoad(String keywords, long cityid);

	/**
	 * 函数功能：获取交叉路信息。
	 * 
	 * @param keywords
	 *            输入交叉路检索关键字
	 * @param poiid
	 *            输入交叉路的父节点poi.id
	 * @param poiname
	 *            输入交叉路的父节点poi.name
	 * @param cityid
	 *            城市id
	 */
	public native void queryForCrossRoad(String keywords, long poiid,
			String poiname, long cityid);

	/**
	 * 函数功能：获取地址。
	 * 
	 * @param cpid
	 *            输入地址检索关键字的上一级id
	 * @param cpname
	 *            输入地址检索关键字的上一级名称
	 * @param cityid
	 *            城市id
	 */
	public native void queryForAddr(long cpid, String cpname, long cityid);

	/**
	 * 函数功能：获取周边信息。
	 * 
	 * @param poiid
	 *            输入查询周边显示的范围内的父节点poi.id
	 * @param key
	 *            输入查询周边检索关键字
	 */
	public native void queryForPOI(long poiid, String key);

	/**
	 * Dispatches the query for the intent's type. mProgressMsg is set before the show message
	 * because onCreateDialog reads it. A type that needs a parent POI finishes the activity when
	 * the "Parcelable" extra is missing.
	 */
	private void getData() {
		Intent intent = getIntent();
		String queryType = intent.getStringExtra("Query_type");
		boolean scHome = intent.getBooleanExtra("set_home", false);
		boolean bCrossRoad = intent.getBooleanExtra("is_crossroad", false);
		String queryKey = intent.getStringExtra("query_key");
		mProgressMsg = this.getString(R.string.data_loading);
		mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
		if ("name".equals(queryType)) {
			queryResult(queryKey, TeltelioConfig.getInstance().getNameProvId(), false);
		} else if ("quick_input".equals(queryType)) {
			fastSpell(queryKey, TeltelioConfig.getInstance().getSpellProvId());
		} else if ("road".equals(queryType)) {
			queryForRoad(queryKey, TeltelioConfig.getInstance().getCityId());
		} else if ("crossroads".equals(queryType)) {
			POIParcel parceable = intent.getParcelableExtra("Parcelable");
			if (parceable != null) {
				// For crossroad mode an empty key is passed as null, e.g. "" becomes null;
				// otherwise the key is passed unchanged.
				if (!bCrossRoad) {
					queryForCrossRoad(queryKey, parceable.getId(), parceable
							.getName(), TeltelioConfig.getInstance().getCityId());
				} else {
					if (TextUtils.isEmpty(queryKey)) {
						queryForCrossRoad(null, parceable.getId(), parceable
								.getName(), TeltelioConfig.getInstance().getCityId());
					} else {
						queryForCrossRoad(queryKey, parceable.getId(),
								parceable.getName(), TeltelioConfig.getInstance().getCityId());
					}
				}
			} else {
				finish();
			}
		} else if ("interest".equals(queryType)) {
			POIParcel parceable = intent.getParcelableExtra("Parcelable");
			if (parceable != null) {
				queryForPOI(parceable.getId(), null);
			} else {
				finish();
			}
		} else if ("road_addr".equals(queryType)) {
			// Set before any result can arrive, so the refresh handler sees it when deciding on
			// the crossroad fallback.
			mFromAddr = intent.getBooleanExtra("from_address", false);
			POIParcel parceable = intent.getParcelableExtra("Parcelable");
			if (parceable != null) {
				queryForAddr(parceable.getId(), parceable.getName(), TeltelioConfig.getInstance().getCityId());
			} else {
				finish();
			}
		}
	}

	/**
	 * 初始化头部控件, 底部控件，展示主界面数据
	 * <p/>
	 * 查询类型，判断title显示的信息
	 */
	private void init() {
		// Adds the inflated header and footer to the main layout and places the list container
		// between them by their ids.
		final LayoutInflater factory = LayoutInflater.from(this);
		mLayoutMain = (RelativeLayout) findViewById(R.id.main);

		final View header = factory.inflate(R.layout.header_title, null);
		final View control = factory.inflate(R.layout.control_down_close_updown, null);
		final LinearLayout layoutHeader = (LinearLayout) header.findViewById(R.id.header_title);
		final LinearLayout layoutControl = (LinearLayout) control.findViewById(R.id.control_down_close_updown);
		/**
		 * 对头部，尾部按钮设置监听器
		 */
		control.findViewById(R.id.ivFinish).setOnClickListener(this);
		control.findViewById(R.id.ivEdit).setOnClickListener(this);
		control.findViewById(R.id.ivInput).setOnClickListener(this);
		control.findViewById(R.id.ivUp).setOnClickListener(this);
		control.findViewById(R.id.ivDown).setOnClickListener(this);
		// ivEdit starts as the fuzzy-search button and ivInput is hidden until an interest search
		// shows it as a filter; up and down are never shown.
		control.findViewById(R.id.ivEdit).setBackgroundResource(R.drawable.button_mohu_search);
		control.findViewById(R.id.ivInput).setVisibility(View.INVISIBLE);
		control.findViewById(R.id.ivUp).setVisibility(View.GONE);
		control.findViewById(R.id.ivDown).setVisibility(View.GONE);

		final RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		final RelativeLayout.LayoutParams downControlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		downControlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		final RelativeLayout.LayoutParams lpListView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lpListView.addRule(RelativeLayout.ABOVE, R.id.control_down_close_updown);
		lpListView.addRule(RelativeLayout.BELOW, R.id.header_title);
		RelativeLayout mainl = (RelativeLayout) findViewById(R.id.rlListView);
		try {
			mLayoutMain.addView(layoutHeader, headerParams);
			mLayoutMain.addView(layoutControl, downControlParams);
			mainl.setLayoutParams(lpListView);
		} catch (IllegalStateException ex) {
			// avoid Duplicate Views crashes
		}

		Intent intent = getIntent();
		if (intent != null) {
			String title = intent.getStringExtra("title_name");
			String queryType = intent.getStringExtra("Query_type");
			String queryKey = intent.getStringExtra("query_key");
			// The title depends on the type: a name search shows its key, quick input shows a
			// fixed title and hides ivEdit, others hide ivEdit and use "title_name" or the
			// default.
			if ("name".equals(queryType) && queryKey != null) {
				TextView tv = (TextView) header.findViewById(R.id.tvHeaderTitle);
				tv.setText(queryKey);
			} else if ("quick_input".equals(queryType)) {
				TextView tv = (TextView) header.findViewById(R.id.tvHeaderTitle);
				tv.setText(getString(R.string.go_queryresult));
				control.findViewById(R.id.ivEdit).setVisibility(View.INVISIBLE);
			} else {
				control.findViewById(R.id.ivEdit).setVisibility(View.INVISIBLE);
				if ("interest".equals(queryType)) {
					ImageView iv = (ImageView) control.findViewById(R.id.ivInput);
					iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_filter));
					control.findViewById(R.id.ivInput).setVisibility(
							View.VISIBLE);
				}
				if (title != null) {
					TextView tv = (TextView) header.findViewById(R.id.tvHeaderTitle);
					tv.setText(title);
				} else {
					TextView tv = (TextView) header.findViewById(R.id.tvHeaderTitle);
					tv.setText(getString(R.string.go_queryresult));
				}
			}
			boolean scHome = intent.getBooleanExtra("set_home", false);
			// Set-home screens register as home activities, which the crossroads branch of
			// onItemClick relies on.
			if (scHome) {
				TeltelioHwnd.addActivityHome(this);
			}
		}

		// Runs last, so the query starts only after the views it updates exist.
		getData();
	}

	/**
	 * In add-waypoint mode, stores the result's name and int-cast coordinates in the application
	 * state, switches to the main activity and returns true so the caller does no navigation of
	 * its own; otherwise returns false and changes nothing.
	 */
	private boolean getWayPoint(POIParcel parcel) {
		TeltelioPublic appState = ((TeltelioPublic) getApplicationContext());
		boolean bWayPoint = false;
		if (appState.GetAddWayPointMode()) {
			bWayPoint = true;
			appState.SetAddedWayPointName(parcel.getName());
			appState.SetAddedWayPointCoorX((int) parcel.getCX());
			appState.SetAddedWayPointCoorY((int) parcel.getCY());
			TeltelioHwnd.switchMainActivity();
		}
		return bWayPoint;
	}
}
