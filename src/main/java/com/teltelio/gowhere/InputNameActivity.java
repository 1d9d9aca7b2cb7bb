/*
 * Collects a short text from the user through its own on-screen panels for handwriting, pinyin
 * letters, English letters, digits and symbols, then returns that text to the calling activity or
 * starts a search with it. onCreate reads intent extras that pick the caller mode and any preset
 * text, and Init inflates the panel chosen by inputChoice, while SetClickListener wires that
 * panel's keys back to onClick. onClick refreshes the cursor state and, through ButtonInput,
 * routes each key to a per-panel handler that builds the new string and passes it to
 * setInputContent. setInputContent is the one place that applies the length limit, writes the
 * EditText and places the caret. mInputStringContent, iCursorPosition, bDeleteFlag and bTouchFlag
 * are shared by all of these handlers and must be kept consistent.
 */
package com.teltelio.gowhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;
import com.teltelio.settings.configs.TeltelioHwnd;

import java.io.File;

/**
 * The activity is its own click, touch and long-click listener, so every wired view is told apart
 * by its id inside those callbacks.
 */
public class InputNameActivity extends Activity implements View.OnClickListener, View.OnTouchListener, TeltelioDefs, View.OnLongClickListener {
	/**
	 * Request code for the province picker started from btnSwitchCity; onActivityResult only acts
	 * on this code.
	 */
	private static final int REQ_CODE_CITY = 0;
	/**
	 * Message sent by onResume to apply the current text to the EditText again after a short
	 * delay.
	 */
	private final int MSG_UPDATE = 1;

	static {
		// Loaded once, when the class is first initialised and before any native method below can
		// be called; if a library is missing, class loading fails with an error.
		System.loadLibrary("hwrecong");
		System.loadLibrary("minisun");
		System.loadLibrary("Navi");
		System.loadLibrary("sde");
	}

	/**
	 * Values of inputChoice. Init, ButtonInput and SetClickListener switch on them, but only Init
	 * has a case for INPUT_QUICK_SPELL, so keys on that panel get no listener and no handler.
	 */
	private final int INPUT_QUICK_SPELL = 0;
	private final int INPUT_HANDLE = 1;
	private final int INPUT_SPELL = 2;
	private final int INPUT_ENGLISH = 3;
	private final int INPUT_DIGIT = 4;
	private final int INPUT_SYMBOL = 5;

	/**
	 * Character limit for every mode except track and route renaming, which use IsOutMaxCount.
	 * getCursorPosition also clamps the cursor to this value.
	 */
	private static final int INPUT_MAX_SIZE = 32;
	private static final int INPUT_MAX_SHOW = 11;

	/**
	 * Number of pinyin candidates shown on one page of the candidate row; both the arrow paging
	 * and the first page use it.
	 */
	private static final int SPELL_MAX_SHOW = 6;

	/**
	 * onResume calls this only when the dictionary file exists and is longer than one byte, but
	 * onPause calls HandWriteUninit on every pause.
	 */
	public native boolean HandWriteInit();

	public native boolean HandWriteUninit();

	/**
	 * Decides whether a track or route name is too long; setInputContent, getCursorPosition and
	 * goSearch use it in place of INPUT_MAX_SIZE for that case.
	 */
	public native boolean IsOutMaxCount(String strName);

	/**
	 * Every caller clears mSpellValue right before calling this, so candidates from an earlier
	 * letter sequence never mix with the new ones.
	 */
	public native void Pinyin(String strSpell);

	private View viewSingleInputPanel = null;

	/**
	 * Added by btnFastspell and removed together with the current panel when a mode is picked, so
	 * at most one chooser is expected to be attached.
	 */
	private View viewInputChange = null;// 切换界面；

	private LayoutInflater factory = null;
	private EditText inputContent;

	private RelativeLayout layoutMain = null;
	private HandWriteView handWriteView = null;

	/**
	 * These two always change together in Init; inputChoice decides the layout, the button label,
	 * the listener set and the key handler.
	 */
	private int inputChoice = INPUT_HANDLE;
	private int inputPanelID = R.layout.input_name_handle;

	private Context mContext = null;

	/**
	 * Must match the number of candidate buttons in the handwriting layout and the length of the
	 * int array given to SetButtonText.
	 */
	private final int buttonCount = 9;

	/**
	 * Filled only when Init runs in handwriting mode; the loops that clear candidates assume these
	 * nine buttons are set.
	 */
	private Button[] buttonList = new Button[buttonCount];

	/**
	 * Text model for all handlers; every edit builds a new string from it and writes it back
	 * through setInputContent, which may shorten it.
	 */
	private String mInputStringContent = "";

	/**
	 * Set after a delete that leaves text behind. The next setInputContent then puts the caret at
	 * iCursorPosition instead of at the end, and clears the flag.
	 */
	private boolean bDeleteFlag = false;
	/**
	 * Set by getCursorPosition on every click. While it is set, handlers insert at
	 * iCursorPosition, and setInputContent moves the caret one place to the right of it.
	 */
	private boolean bTouchFlag = false;
	/**
	 * Insertion point in mInputStringContent, read from the EditText selection, clamped by
	 * getCursorPosition and moved by deletes and inserts.
	 */
	private int iCursorPosition = 0;

	/**
	 * Holds pinyin candidates one char each; the candidate row and the arrow paging read it by
	 * index.
	 */
	private StringBuffer mSpellValue = new StringBuffer();

	/**
	 * True while the mode chooser overlay is shown; ibGo deletes and panel keys are ignored until
	 * a mode is picked.
	 */
	public boolean bInputPanleOpen = false;

	/**
	 * Caller mode flags, set once from intent extras in onCreate. The ivOK branch tests them in a
	 * fixed order and the first true one decides which result key is sent back.
	 */
	private boolean bUsedForChangeName = false;
	private boolean mWaypointName = false;
	private boolean mbFavorityEditName = false;
	private String prompt = "";
	private String mWaypointPrompt = "";

	private boolean mCallRegiste = false;
	private boolean mFavorite = false;
	private String mExisting = "";
	private boolean mAltometer = false;
	private boolean mClubMessage = false;
	private boolean mNumber = false;
	private boolean bCompNavi = false;
	private boolean bCompNaviSelect = false;
	private boolean bBaiduMapSearch = false;
	private boolean bAddFriend =false;
	private boolean bSearchUser = false;
	private boolean bPictureNavi = false;
	private boolean bExportWayPoint = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputname_activity);
		findViewById(R.id.ivFinish).setOnClickListener(this);
		findViewById(R.id.ivOK).setOnClickListener(this);
		findViewById(R.id.ibGo).setOnClickListener(this);
		findViewById(R.id.ibGo).setOnLongClickListener(this);
		findViewById(R.id.btnSwitchCity).setOnClickListener(this);
		findViewById(R.id.btnFastspell).setOnClickListener(this);
		findViewById(R.id.ibGo).setOnTouchListener(this);
		// Must be set before any setInputContent call below, because that method writes to this
		// EditText.
		inputContent = (EditText) this.findViewById(R.id.etInputName);
		TeltelioHwnd.addActivity(this);
		TeltelioHwnd.setProvWnd(true);
		mInputStringContent = "";
		Intent intent = getIntent();
		if (intent != null) {
			// The route extra is read first, and the track extra is used only when the route extra
			// is missing or empty; both lead to renaming mode.
			prompt = intent.getStringExtra("route_edit_name_mark");
			if (prompt == null || prompt.length() <= 0) {
				prompt = intent.getStringExtra("track_edit_name_mark");
			}
			mWaypointPrompt = intent.getStringExtra("WaypointName");
			mExisting = intent.getStringExtra("Existing");
			mbFavorityEditName = intent.getBooleanExtra("Favority_EditName", false);
			mCallRegiste = intent.getBooleanExtra("CallRegiste", false);
			mFavorite = intent.getBooleanExtra("Favorite", false);
			mAltometer = intent.getBooleanExtra("altometer", false);
			mClubMessage = intent.getBooleanExtra("messages", false);
			mNumber = intent.getBooleanExtra("Number", false);
			bCompNavi = intent.getBooleanExtra("compass_navigate", false);
			bCompNaviSelect = intent.getBooleanExtra("compass_navigate_select", false);
			bBaiduMapSearch = intent.getBooleanExtra("baidumap_search", false);
			bAddFriend = intent.getBooleanExtra("is_add_friend", false);
			bSearchUser = intent.getBooleanExtra("search_user_activity", false);
			bPictureNavi = intent.getBooleanExtra("picture_info_activity", false);
			bExportWayPoint = intent.getBooleanExtra("way_point_export", false);
			// Only the first matching source of preset text is used, in this order: rename prompt,
			// waypoint name, favorite title, existing text, then a hint with no text. mContext is
			// still null here, so a text that is cut to the limit shows no toast.
			if (prompt != null && prompt.length() > 0) {
				setInputContent(prompt);
				// 用于更改名称；
				bUsedForChangeName = true;
			} else if (mWaypointPrompt != null && mWaypointPrompt.length() > 0) {
				setInputContent(mWaypointPrompt);
				mWaypointName = true;
			} else if (mbFavorityEditName) {
				prompt = intent.getStringExtra("title_name");
				setInputContent(prompt);
			} else if (mExisting != null && mExisting.length() > 0) {
				// Number input starts on the digit panel, and the mode button is made unclickable
				// so the chooser cannot open.
				if (mNumber) {
					inputChoice = INPUT_DIGIT;
					((Button) findViewById(R.id.btnFastspell)).setClickable(false);
				}
				setInputContent(mExisting);
			} else {
				// With no preset text, the title becomes a hint only and nothing is put into
				// mInputStringContent.
				prompt = intent.getStringExtra("title_name");
				((EditText) findViewById(R.id.etInputName)).setHint(prompt);
				bUsedForChangeName = false;
				mWaypointName = false;
				if (mNumber) {
					inputChoice = INPUT_DIGIT;
					((Button) findViewById(R.id.btnFastspell)).setClickable(false);
				}
				if (bCompNavi) {
					inputChoice = INPUT_DIGIT;
					((Button) findViewById(R.id.btnFastspell)).setClickable(false);
				}
				// Verification text from the caller is preloaded only in the add-friend case; a
				// missing extra leaves the box empty.
				if (bAddFriend) {
					CharSequence verification = intent.getCharSequenceExtra("verification_information");
					if (verification != null) {
						setInputContent(verification.toString());
					}
				}
			}
			boolean bSetHome = intent.getBooleanExtra("set_home", false);
			if (bSetHome) {
				TeltelioHwnd.addActivityHome(this);
			}
			// The city switch row stays visible only for name queries while the nation map is not
			// loaded, and then shows the saved province name.
			String type = intent.getStringExtra("Query_type");
			if ("name".equals(type)) {
				if (TeltelioTools.IsNationMapLoad()) {
					findViewById(R.id.lySwitchCity).setVisibility(View.GONE);
				} else {
					String provName = TeltelioConfig.getInstance().getNameProvName();
					((Button) findViewById(R.id.btnSwitchCity)).setText(provName);
				}
			} else {
				findViewById(R.id.lySwitchCity).setVisibility(View.GONE);
			}
		}
		// Runs after the extras have been read, because they may have changed inputChoice.
		Init();
	}

	@Override
	protected void onResume() {
		// Setting the flag before super.onResume lets the window lay out past the screen
		// decorations.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		super.onResume();
		// The handwriting engine is started only when its dictionary file is present and
		// non-trivial; otherwise a toast reports that handwriting is unavailable.
		File file = new File(TeltelioConfig.PATH_GOU + "/jhwrdic.dat");
		if (file.isFile() && file.length() > 1) {
			HandWriteInit();
		} else {
			Toast.makeText(this, getString(R.string.go_no_handwrite), Toast.LENGTH_LONG).show();
		}
		mContext = getApplicationContext();
		inputContent = (EditText) this.findViewById(R.id.etInputName);
		// The text is applied now and again 300 ms later through MSG_UPDATE; mContext is set
		// first, so a text over the limit now shows the toast.
		setInputContent(mInputStringContent);
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 300);
		// Cursor state is reset so that input after resuming appends at the end until the next
		// click reads the caret again.
		bDeleteFlag = false;
		bTouchFlag = false;
		iCursorPosition = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the HandWriteInit call in onResume.
		HandWriteUninit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view exists only if handwriting mode was inflated at some point.
		if (handWriteView != null) {
			handWriteView.destroyBitmap();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_CITY:
			if (resultCode == RESULT_OK && data != null) {
				// When is_zhixia_city is false, the part of the name before the first dash is
				// dropped; for example "AAA-BBB" becomes "BBB". A dash at index 0 is not treated
				// as a separator.
				boolean bZhiXiaCity = data.getBooleanExtra("is_zhixia_city", false);
				POIParcel poi = data.getParcelableExtra("Parcelable");
				if (poi != null) {
					String name = poi.getName();
					if (!bZhiXiaCity) {
						int position = name.indexOf("-");
						if (position > 0) {
							name = name.substring(position + 1, name.length());
						}
					}
					// Any remaining dashes and spaces are removed before the name is stored as the
					// province used for name searches and shown on the switch button.
					name = name.replaceAll("-", "").replaceAll(" ", "");
					TeltelioConfig.getInstance().setNameProvId(poi.getId());
					TeltelioConfig.getInstance().setNameProvName(name);
					((TextView) findViewById(R.id.btnSwitchCity)).setText(name);
				}
			}
			break;
		}
	}

	/**
	 * Receives nine candidate codes, where -1 marks an empty slot that is disabled and left blank.
	 * It then inserts the first candidate into the text as a provisional character at the cursor,
	 * or appends it; ButtonInputHandle later replaces that character when a candidate button is
	 * pressed.
	 */
	public void SetButtonText(int[] text) {
		for (int i = 0; i < buttonCount; i++) {
			buttonList[i].setEnabled(text[i] == -1 ? false : true);
			String chSqec = "" + (text[i] == -1 ? "" : (char) text[i]);
			buttonList[i].setText(chSqec);
		}

		// Refreshes iCursorPosition and sets bTouchFlag before the insert position is chosen.
		getCursorPosition();
		String input = "";
		// Inserts only when the cursor lies inside the text. For example, with "abcd" and the
		// cursor at 2, the result is "ab" + candidate + "cd"; with the cursor at 4 the candidate
		// is appended.
		if ((bDeleteFlag || bTouchFlag) && mInputStringContent.length() > 0
				&& mInputStringContent.length() - 1 >= iCursorPosition) {
			input = mInputStringContent.substring(0, iCursorPosition) + (char) text[0] + mInputStringContent.substring(iCursorPosition);
		} else {
			input = mInputStringContent + (char) text[0];
		}
		setInputContent(input);
		// When the text was cut to the length limit, no provisional character is left for a
		// candidate to replace, so the candidates are cleared.
		if (!input.equals(mInputStringContent)) {
			for (int i = 0; i < buttonCount; i++) {
				buttonList[i].setEnabled(false);
				buttonList[i].setText("");
			}
		}
	}

	/**
	 * Applies the length limit, shows the text and places the caret. An empty value skips both the
	 * limit and the caret step, and the cursor flags are left unchanged.
	 */
	private void setInputContent(String value) {
		mInputStringContent = value;
		int length = mInputStringContent.length();
		if (length <= 0) {
			inputContent.setText(mInputStringContent);
		} else {
			Intent intent = getIntent();
			// 如果是要修改航迹或尺规名称
			if ((intent != null && intent.getStringExtra("track_edit_name_mark") != null)
					|| (intent != null && intent.getStringExtra("route_edit_name_mark") != null)) {
				// 文本字数判断；
				boolean bOutMaxCount = IsOutMaxCount(mInputStringContent);
				if (bOutMaxCount) {
					if (mContext != null) {
						Toast.makeText(mContext, mContext.getString(R.string.go_name_exceed_max_char), Toast.LENGTH_SHORT).show();
					}
					mInputStringContent = mInputStringContent.substring(0, mInputStringContent.length() - 1); 
				}
			} else {
				// Other modes keep the first 32 chars. For example, a 35-char paste becomes the
				// first 32 chars and shows a toast.
				if (mInputStringContent.length() > INPUT_MAX_SIZE) {//不是修改航迹和尺规名称 ,超过32个字符弹toast；
					if (mContext != null) {
						Toast.makeText(mContext, mContext.getString(R.string.go_name_exceed_max_char), Toast.LENGTH_SHORT).show();
					}
					mInputStringContent = mInputStringContent.substring(0, INPUT_MAX_SIZE);
				}
			}
			inputContent.setText(mInputStringContent);

			Editable etext = inputContent.getEditableText();
			int position = etext.length();
			// After a delete, the caret goes to iCursorPosition, capped at the text length, and
			// the flag is cleared, so only the next insert after a delete uses it.
			if (bDeleteFlag) {
				bDeleteFlag = false;
				if (iCursorPosition <= position) {
					position = iCursorPosition;
				}
				Selection.setSelection(etext, position);
			} else if (bTouchFlag) {
				iCursorPosition += 1;
				if (iCursorPosition <= position) {
					position = iCursorPosition;
				}
				Selection.setSelection(etext, position);
			} else {
				Selection.setSelection(etext, position);
			}
		}
	}

	/**
	 * Builds the panel for inputChoice and attaches it between the city row and the bottom control
	 * bar. The caller must remove the previous panel first, or two panels are stacked; onClick
	 * does this before each mode switch.
	 */
	private void Init() {

		factory = LayoutInflater.from(this);
		layoutMain = (RelativeLayout) this.findViewById(R.id.input_name_main);
		switch (inputChoice) {
		case INPUT_QUICK_SPELL:
			inputPanelID = R.layout.input_name_quick_spell;
			((Button) findViewById(R.id.btnFastspell)).setText(R.string.input_quick_spell);
			break;
		case INPUT_HANDLE:
			inputPanelID = R.layout.input_name_handle;
			((Button) findViewById(R.id.btnFastspell)).setText(R.string.input_handle);
			break;
		case INPUT_SPELL:
			inputPanelID = R.layout.input_name_spell;
			((Button) findViewById(R.id.btnFastspell)).setText(R.string.input_spell);
			break;
		case INPUT_ENGLISH:
			inputPanelID = R.layout.input_name_english;
			((Button) findViewById(R.id.btnFastspell)).setText(R.string.input_english);
			break;
		case INPUT_DIGIT:
			inputPanelID = R.layout.input_name_digit;
			((Button) findViewById(R.id.btnFastspell)).setText(R.string.input_digit);
			break;
		case INPUT_SYMBOL:
			inputPanelID = R.layout.input_name_symbol;
			((Button) findViewById(R.id.btnFastspell)).setText(R.string.input_symbol);
			break;
		// An unknown choice falls back to handwriting and rewrites inputChoice, so the later
		// switches agree with the panel that was inflated.
		default:
			inputChoice = INPUT_HANDLE;
			inputPanelID = R.layout.input_name_handle;
			((Button) findViewById(R.id.btnFastspell)).setText(R.string.input_handle);
		}
		viewSingleInputPanel = factory.inflate(inputPanelID, null);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.BELOW, R.id.lySwitchCity);
		rllp.addRule(RelativeLayout.ABOVE, R.id.control_down_close_define);
		layoutMain.addView(viewSingleInputPanel, rllp);

		// The I, U and V letter keys start disabled in pinyin mode, and every reset of the letter
		// keys below disables them again.
		if (inputChoice == INPUT_SPELL) {
			findViewById(R.id.input_name_spell_btn_I).setEnabled(false);
			findViewById(R.id.input_name_spell_btn_U).setEnabled(false);
			findViewById(R.id.input_name_spell_btn_V).setEnabled(false);
		} else if (inputChoice == INPUT_HANDLE) {
			// The handwriting view is handed this activity, and the nine candidate buttons are
			// collected in display order, so buttonList[i] shows text[i] in SetButtonText.
			handWriteView = (HandWriteView) findViewById(R.id.input_name_handle_imageView);
			handWriteView.setInputNameActivity(this);
			handWriteView.setFocusable(true);
			handWriteView.invalidate();

			buttonList[0] = (Button) findViewById(R.id.input_name_handle_btn_01);
			buttonList[1] = (Button) findViewById(R.id.input_name_handle_btn_02);
			buttonList[2] = (Button) findViewById(R.id.input_name_handle_btn_03);
			buttonList[3] = (Button) findViewById(R.id.input_name_handle_btn_04);
			buttonList[4] = (Button) findViewById(R.id.input_name_handle_btn_05);
			buttonList[5] = (Button) findViewById(R.id.input_name_handle_btn_06);
			buttonList[6] = (Button) findViewById(R.id.input_name_handle_btn_07);
			buttonList[7] = (Button) findViewById(R.id.input_name_handle_btn_08);
			buttonList[8] = (Button) findViewById(R.id.input_name_handle_btn_09);
		}

		inputContent = (EditText) this.findViewById(R.id.etInputName);
		// TYPE_NULL keeps the system keyboard from showing, and long click is off, so text only
		// enters through these panels.
		inputContent.setInputType(InputType.TYPE_NULL);
		inputContent.setLongClickable(false);

		SetClickListener();
		bInputPanleOpen = false;
	}

	/**
	 * Returns false if the name holds any of the nine chars : ? " / \ * < > |, and true otherwise,
	 * including for an empty name. Several symbol keys produce these chars, so such names are
	 * refused at OK in the renaming modes.
	 */
	private boolean CheckName(String strName) {
		int nLen = strName.length();
		for (int i = 0; i < nLen; ++i) {
			char c = strName.charAt(i);
			switch (c) {
			case ':':
			case '?':
			case '\"':
			case '/':
			case '\\':
			case '*':
			case '<':
			case '>':
			case '|':
				return false;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Every click first refreshes the cursor from the EditText selection, which also sets
	 * bTouchFlag, so all later inserts are cursor-aware.
	 */
	public void onClick(View v) {

		getCursorPosition();

		switch (v.getId()) {
		case R.id.ivFinish:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btnFastspell: {
			// The chooser is laid over the bottom of the screen; its five mode buttons reuse this
			// listener and are handled by the input_change_ cases below.
			viewInputChange = factory.inflate(R.layout.input_change, null);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutMain.addView(viewInputChange, rllp);
			findViewById(R.id.input_change_handle).setOnClickListener(this);
			findViewById(R.id.input_change_spell).setOnClickListener(this);
			findViewById(R.id.input_change_english).setOnClickListener(this);
			findViewById(R.id.input_change_digit).setOnClickListener(this);
			findViewById(R.id.input_change_symbol).setOnClickListener(this);
			bInputPanleOpen = true;
		}
			break;

		case R.id.ivOK:
			// In waypoint mode an empty name opens a tip dialog and finishes without setting a
			// result, so the caller receives the default cancelled result.
			if (mWaypointName) {
				Intent intent = new Intent();
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					intent.putExtra("WaypointName", mInputStringContent);
					setResult(RESULT_OK, intent);
				} else {
					intent.setClass(this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.OPERATION, 7);
					intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.waypoint_edit_prompt));
					startActivity(intent);
				}
				finish();
			} else if (bUsedForChangeName) {
				// 如果是编辑名称或者是编辑航迹的名称
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					Intent intent = new Intent();
					// An illegal char shows a centered toast and ends the switch, which keeps the
					// activity open for editing.
					if (!CheckName(mInputStringContent)) {
						Toast toast = Toast.makeText(this, getString(R.string.illegal_character), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setDuration(1000);
						toast.show();
						break;
					}
					if (mInputStringContent != null && mInputStringContent.length() > 0) {
						intent.putExtra("title_name_new", mInputStringContent);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					Toast.makeText(this, getString(R.string.go_name_empty), Toast.LENGTH_SHORT).show();
				}
			} else if (mbFavorityEditName) {
				Intent intent = new Intent();
				// In favorite editing, unlike renaming, an empty name still finishes the activity,
				// but with no result set.
				if (!CheckName(mInputStringContent)) {
					Toast toast = Toast.makeText(this, getString(R.string.illegal_character), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(1000);
					toast.show();
					break;
				}
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					intent.putExtra("title_name_new", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				finish();
			} else if (mCallRegiste) {
				Intent intent = new Intent();
				// Callsign registration and favorites both return the text under the
				// InputCallRegiste key, and only when it is not empty.
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					intent.putExtra("InputCallRegiste", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				mNumber = false;
				mCallRegiste = false;
				finish();
			} else if(mFavorite){
				Intent intent = new Intent();
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					intent.putExtra("InputCallRegiste", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				mFavorite = false;
				finish();
			} else if (bCompNavi) {
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("compass_navigate", mInputStringContent);
					intent.putExtra("compass_navigate_select", bCompNaviSelect);
					setResult(RESULT_OK, intent);
				}
				bCompNavi = false;
				finish();
			} else if(mAltometer){
				Intent intent = new Intent();
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					intent.putExtra("name", mInputStringContent);
					setResult(RESULT_OK, intent);
				} else {
					intent.setClass(this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.OPERATION, 7);
					intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.waypoint_edit_prompt));
					startActivity(intent);
				}
				mAltometer = false;
				finish();
			} else if (bBaiduMapSearch) {
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("baidumap_search", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				bBaiduMapSearch = false;
				finish();
			} else if (bAddFriend) {
				Intent intent = new Intent();
				if (!TextUtils.isEmpty(mInputStringContent)) {
					intent.putExtra("verification_information", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				bAddFriend = false;
				finish();
			} else if(mClubMessage){
				Intent intent = new Intent();
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					intent.putExtra("input", mInputStringContent);
					setResult(RESULT_OK, intent);
				} else {
					intent.setClass(this, DlgOperationTip.class);
					intent.putExtra(DlgOperationTip.OPERATION, 7);
					intent.putExtra(DlgOperationTip.MESSAGE, getString(R.string.myclub_message_cannot));
					startActivity(intent);
				}
				mAltometer = false;
				finish();
			} else if (bSearchUser) {
				Intent intent = new Intent();
				// These last three modes return the text even when it is empty; only null is
				// skipped.
				if (mInputStringContent != null) {
					intent.putExtra("input_search_user", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				mNumber = false;
				bSearchUser = false;
				finish();
			} else if(bPictureNavi) {
				Intent intent = new Intent();
				if (mInputStringContent != null) {
					intent.putExtra("input", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				bPictureNavi = false;
				finish();
			}
			else if(bExportWayPoint) {
				Intent intent = new Intent();
				if (mInputStringContent != null) {
					intent.putExtra("input", mInputStringContent);
					setResult(RESULT_OK, intent);
				}
				bExportWayPoint = false;
				finish();
			} else {
				// With no mode flag set, the text is treated as a search query.
				goSearch();
			}
			break;
		case R.id.ibGo:
			// Delete key. It does nothing while the mode chooser is open.
			if (!bInputPanleOpen) {
				switch (inputChoice) {
				case INPUT_SPELL:
					// 拼音删除是删除拼音字符串而不是输入的字符串
					Button btnSpell = (Button) findViewById(R.id.input_name_spell_btn_spell);
					// In pinyin mode the key first deletes from the pending letter sequence, and
					// only deletes from the text once that sequence is empty.
					String input = btnSpell.getText().toString();
					if (input.length() <= 0) {

						if (mInputStringContent.length() <= 0) {
							bDeleteFlag = false;
							break;
						}

						// Deletes the char before the caret. For example, "abcd" with the caret at
						// 3 becomes "abd" with iCursorPosition 2, and bDeleteFlag makes
						// setInputContent put the caret back at 2.
						int index = inputContent.getSelectionStart();
						Editable mEditable = inputContent.getEditableText();

						if (index >= 1) {
							mEditable.delete(index - 1, index);
							iCursorPosition = index - 1;
						}

						if (mEditable.length() > 0)
							bDeleteFlag = true;

						input = mEditable.toString();
						setInputContent(input);
						// The loop relies on the resource ids for the A to Z keys being
						// consecutive.
						for (int i = 0; i < 26; i++) {
							findViewById(R.id.input_name_spell_btn_A + i).setEnabled(true);
						}
						findViewById(R.id.input_name_spell_btn_I).setEnabled(false);
						findViewById(R.id.input_name_spell_btn_U).setEnabled(false);
						findViewById(R.id.input_name_spell_btn_V).setEnabled(false);

					} else {
						input = input.substring(0, input.length() - 1);

						// 没有拼音后清空图标的显示
						btnSpell.setText(input);

						// When the last pending letter is removed, the candidate row is cleared
						// and all keys except I, U and V are enabled again, without a new Pinyin
						// call.
						if (input.length() <= 0) {
							mSpellCenter.removeAllViews();
							for (int i = 0; i < 26; i++) {
								findViewById(R.id.input_name_spell_btn_A + i).setEnabled(true);
							}
							findViewById(R.id.input_name_spell_btn_I).setEnabled(false);
							findViewById(R.id.input_name_spell_btn_U).setEnabled(false);
							findViewById(R.id.input_name_spell_btn_V).setEnabled(false);
							break;
						}
						// 清空Mspellvalue中原有的拼音
						mSpellValue.delete(0, mSpellValue.length());
						// A shortened letter sequence is looked up again, so the candidates and
						// the enabled keys match the remaining letters.
						Pinyin(input);
					}
					break;
				default:
					if (mInputStringContent.length() <= 0) {
						bDeleteFlag = false;
						break;
					}
					// In handwriting mode the provisional candidates are discarded so that a later
					// candidate press cannot replace a char the user meant to keep.
					if (inputChoice == INPUT_HANDLE) {// 当手写键盘删除后，候选界面消失；
						for (int i = 0; i < buttonCount; i++) {
							buttonList[i].setEnabled(false);
							buttonList[i].setText("");
						}
					}
					int index = inputContent.getSelectionStart();
					Editable mEditable = inputContent.getEditableText();

					if (index >= 1) {
						mEditable.delete(index - 1, index);
						iCursorPosition = index - 1;
					}

					if (mEditable.length() > 0) {
						bDeleteFlag = true;
					}

					String input2 = mEditable.toString();
					setInputContent(input2);
				}
			}
			break;
		case R.id.btnSwitchCity:
			// The picker opens only when TeltelioHwnd reports both the province and city windows
			// as destroyed, which keeps a second picker from opening.
			if (TeltelioHwnd.isProvWndDestory() && TeltelioHwnd.isCityWndDestory()) {
				Intent intent = new Intent(this, ProvinceListActivity.class);
				intent.putExtra("Query_type", 5);
				startActivityForResult(intent, REQ_CODE_CITY);
			}
			break;
		case R.id.input_change_handle: {
			// Each mode switch closes the chooser, removes both the chooser and the old panel,
			// then rebuilds through Init; the text and cursor state are kept.
			bInputPanleOpen = false;

			inputChoice = INPUT_HANDLE;
			layoutMain.removeView(viewInputChange);
			layoutMain.removeView(viewSingleInputPanel);

			Init();

		}
			break;
		case R.id.input_change_spell: {
			bInputPanleOpen = false;

			inputChoice = INPUT_SPELL;
			layoutMain.removeView(viewInputChange);
			layoutMain.removeView(viewSingleInputPanel);
			Init();
		}
			break;
		case R.id.input_change_english: {
			bInputPanleOpen = false;

			inputChoice = INPUT_ENGLISH;
			layoutMain.removeView(viewInputChange);
			layoutMain.removeView(viewSingleInputPanel);

			Init();
		}
			break;
		case R.id.input_change_digit: {
			bInputPanleOpen = false;

			inputChoice = INPUT_DIGIT;
			layoutMain.removeView(viewInputChange);
			layoutMain.removeView(viewSingleInputPanel);

			Init();

		}
			break;
		case R.id.input_change_symbol: {
			bInputPanleOpen = false;
			inputChoice = INPUT_SYMBOL;
			layoutMain.removeView(viewInputChange);
			layoutMain.removeView(viewSingleInputPanel);
			Init();

		}
			break;
		default:
			// Any other id is a panel key, which is ignored while the chooser is open.
			if (!bInputPanleOpen) {
				ButtonInput(v.getId());
			}
			break;
		}
	}

	/**
	 * Reads the caret into iCursorPosition and sets bTouchFlag. When renaming a track or route
	 * whose name is already over the native limit, the cursor is moved to the end; otherwise it is
	 * capped at 32.
	 */
	private void getCursorPosition() {
		Intent intent = getIntent();
		if ((intent != null && intent.getStringExtra("track_edit_name_mark") != null)
				|| (intent != null && intent.getStringExtra("route_edit_name_mark") != null)) {
			String name = inputContent.getEditableText().toString();
			boolean bOutMaxCount = IsOutMaxCount(name);
			iCursorPosition = inputContent.getSelectionStart();
			bTouchFlag = true;
			if (bOutMaxCount) {
				iCursorPosition = name.length();
			}
		} else {
			iCursorPosition = inputContent.getSelectionStart();
			bTouchFlag = true;
			iCursorPosition = iCursorPosition <= INPUT_MAX_SIZE ? iCursorPosition : INPUT_MAX_SIZE;
		}
	}

	/**
	 * A long press on the delete key removes everything before the caret and leaves what follows
	 * it. For example, "abcd" with the caret at 2 becomes "cd" with the cursor at 0. In pinyin
	 * mode it also clears the letter sequence and the candidate row.
	 */
	public boolean onLongClick(View arg0) {
		Button btnSpell = null;
		int index = 0;
		Editable mEditable = null;
		switch (arg0.getId()) {
		case R.id.ibGo:
			if (!bInputPanleOpen) {
				if (inputChoice == INPUT_SPELL) {
					btnSpell = (Button) findViewById(R.id.input_name_spell_btn_spell);
					btnSpell.setText("");
					// mSpellCenter is set only after the first pinyin lookup, so it is looked up
					// here if needed.
					if (mSpellCenter == null) {
						mSpellCenter = (LinearLayout) findViewById(R.id.input_name_spell_arrow_center);
					}
					mSpellCenter.removeAllViews();
					for (int i = 0; i < 26; i++) {
						findViewById(R.id.input_name_spell_btn_A + i).setEnabled(true);
					}
					findViewById(R.id.input_name_spell_btn_I).setEnabled(false);
					findViewById(R.id.input_name_spell_btn_U).setEnabled(false);
					findViewById(R.id.input_name_spell_btn_V).setEnabled(false);
				}
				index = inputContent.getSelectionStart();
				mEditable = inputContent.getEditableText();
				if (index >= 1) {
					mEditable.delete(0, index);
					iCursorPosition = 0;
					if (mEditable.length() > 0) {
						bDeleteFlag = true;
					}
					String input = mEditable.toString();
					setInputContent(input);
				}
			}
			break;
		default:
			break;
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * Swaps the delete key image between pressed and normal; returning false lets the click and
	 * long-click handling still run.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.ibGo:
				((ImageButton) findViewById(R.id.ibGo)).setImageResource(R.drawable.go_d);
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.ibGo:
				((ImageButton) findViewById(R.id.ibGo)).setImageResource(R.drawable.go);
				break;
			}
		}
		return false;
	}

	/**
	 * Checks the length again, then routes by the Query_type extra. City and road queries need
	 * non-empty text, a crossroads query passes the caller's parcel along with no empty check, an
	 * interest query returns the text to the caller, and every other type falls through to a name
	 * query.
	 */
	private void goSearch() {
		Intent data = getIntent();

		if (data != null) {
			String type = data.getStringExtra("Query_type");
			boolean bSetHome = data.getBooleanExtra("set_home", false);
			boolean bCrossroad = data.getBooleanExtra("is_crossroad", false);
			// A text over the limit is refused with a toast and no search is started.
			if ((data.getStringExtra("track_edit_name_mark") != null) || (data.getStringExtra("route_edit_name_mark") != null)) {
				//判断文本的字数；
				if (IsOutMaxCount(mInputStringContent)) {
					Toast.makeText(this, getString(R.string.go_name_exceed_max_char), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				if (mInputStringContent != null && mInputStringContent.length() > INPUT_MAX_SIZE) {
					Toast.makeText(this, getString(R.string.go_name_exceed_max_char), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			if ("city".equals(type)) {
				// For city queries, text made only of spaces counts as empty, which the other
				// types do not check.
				if (mInputStringContent != null && !mInputStringContent.trim().equals("")) {
					// 按市级查询
					Intent intent = new Intent(this, DiffCityActivity.class);
					intent.putExtra("Query_type", 2);
					intent.putExtra("set_home", bSetHome);
					intent.putExtra("is_crossroad", bCrossroad);
					intent.putExtra("query_key", mInputStringContent);
					startActivity(intent);
				} else {
					Toast.makeText(this, getString(R.string.go_name_empty_city), Toast.LENGTH_SHORT).show();
				}
				return;
			} else if ("road".equals(type)) {
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					// 查道路
					Intent intent = new Intent(this, QueryResultRoadActivity.class);
					intent.putExtra("title_name", getString(R.string.go_road_list));
					intent.putExtra("Query_type", "road");
					intent.putExtra("set_home", bSetHome);
					intent.putExtra("is_crossroad", bCrossroad);
					intent.putExtra("query_key", mInputStringContent);
					startActivity(intent);
				} else {
					Toast.makeText(this, getString(R.string.go_name_empty_road), Toast.LENGTH_SHORT).show();
				}
				return;
			} else if ("crossroads".equals(type)) {
				// 查询交叉道路
				Intent intent = new Intent(this, QueryResultActivity.class);
				intent.putExtra("title_name", getString(R.string.go_crossroads_list));
				intent.putExtra("Query_type", "crossroads");
				intent.putExtra("set_home", bSetHome);
				intent.putExtra("is_crossroad", bCrossroad);
				intent.putExtra("query_key", mInputStringContent);
				intent.putExtra("Parcelable", (Parcelable) data.getParcelableExtra("Parcelable"));
				startActivity(intent);
				return;
			} else if ("interest".equals(type)) {
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("input", mInputStringContent);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(this, getString(R.string.go_name_empty), Toast.LENGTH_SHORT).show();
				}
				return;
			} else {
				if (mInputStringContent != null && mInputStringContent.length() > 0) {
				} else {
					Toast.makeText(this, getString(R.string.go_name_empty), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} else {
			if (mInputStringContent != null && mInputStringContent.length() > 0) {
			} else {
				Toast.makeText(this, getString(R.string.go_name_empty), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Reached for the name type, other unlisted types, or a missing intent, and only with
		// non-empty text; this activity stays open underneath.
		Intent intent = new Intent(this, QueryResultActivity.class);
		intent.putExtra("Query_type", "name");
		intent.putExtra("query_key", mInputStringContent);
		startActivity(intent);
	}

	/**
	 * A candidate press replaces the provisional char that SetButtonText inserted just before the
	 * caret. For example, "abX" with the caret at 3 has X removed, giving "ab" with cursor 2, and
	 * then the candidate is appended because 2 is past the last index. The blank key inserts a
	 * space without replacing anything.
	 */
	private void ButtonInputHandle(int inputId) {

		String str = "";
		switch (inputId) {
		case R.id.input_name_handle_btn_01:
			str = buttonList[0].getText().toString();
			break;
		case R.id.input_name_handle_btn_02:
			str = buttonList[1].getText().toString();
			break;
		case R.id.input_name_handle_btn_03:
			str = buttonList[2].getText().toString();
			break;
		case R.id.input_name_handle_btn_04:
			str = buttonList[3].getText().toString();
			break;
		case R.id.input_name_handle_btn_05:
			str = buttonList[4].getText().toString();
			break;
		case R.id.input_name_handle_btn_06:
			str = buttonList[5].getText().toString();
			break;
		case R.id.input_name_handle_btn_07:
			str = buttonList[6].getText().toString();
			break;
		case R.id.input_name_handle_btn_08:
			str = buttonList[7].getText().toString();
			break;
		case R.id.input_name_handle_btn_09:
			str = buttonList[8].getText().toString();
			break;
		case R.id.input_name_handle_btn_blank:
			str = " ";
			break;
		default:
			break;
		}
		String input = "";
		if (str.compareTo("") != 0) {
			if (str.compareTo(" ") != 0) {
				int length = 0;
				// With empty text there is no provisional char to replace, so a candidate press
				// changes nothing.
				if (mInputStringContent.length() > 0) {
					if ((bDeleteFlag || bTouchFlag) && mInputStringContent.length() > 0) {

						Editable mEditable = inputContent.getEditableText();

						if (iCursorPosition >= 1) {
							mEditable.delete(iCursorPosition - 1, iCursorPosition);
							iCursorPosition = iCursorPosition - 1;
							input = mEditable.toString();
							mInputStringContent = input;
						}

						if (mInputStringContent.length() > 0 && mInputStringContent.length() - 1 >= iCursorPosition) {
							input = mInputStringContent.substring(0, iCursorPosition) + str + mInputStringContent.substring(iCursorPosition);
						} else {
							input = mInputStringContent + str;
						}
					} else {
						// Without cursor flags, the last char is taken as the provisional one and
						// replaced.
						length = mInputStringContent.length() - 1;
						input = mInputStringContent.substring(0, length) + str;
					}
					setInputContent(input);
				}
			} else {
				if ((bDeleteFlag || bTouchFlag) && mInputStringContent.length() > 0) {

					if (mInputStringContent.length() > 0 && mInputStringContent.length() - 1 >= iCursorPosition) {
						input = mInputStringContent.substring(0, iCursorPosition) + str + mInputStringContent.substring(iCursorPosition);
					} else {
						input = mInputStringContent + str;
					}
				} else {
					input = mInputStringContent + str;
				}

				setInputContent(input);
			}
		}
		// Candidates are cleared after every press on this panel, including the blank key and
		// unknown ids.
		for (int i = 0; i < buttonCount; i++) {
			buttonList[i].setEnabled(false);
			buttonList[i].setText("");
		}
	}

	/**
	 * Letters are added to the pending sequence shown on the spell button and looked up again.
	 * Blank, or any unmatched id, which leaves the default space, inserts a space into the text
	 * directly.
	 */
	private void ButtonInputSpell(int inputId) {
		char text = ' ';
		// Clearing this flag enables the arrow paging again for the new candidates.
		mIsOnClick = false;
		switch (inputId) {
		case R.id.input_name_spell_btn_A:
			text = 'A';
			break;
		case R.id.input_name_spell_btn_B:
			text = 'B';
			break;
		case R.id.input_name_spell_btn_C:
			text = 'C';
			break;
		case R.id.input_name_spell_btn_D:
			text = 'D';
			break;
		case R.id.input_name_spell_btn_E:
			text = 'E';
			break;
		case R.id.input_name_spell_btn_F:
			text = 'F';
			break;
		case R.id.input_name_spell_btn_G:
			text = 'G';
			break;
		case R.id.input_name_spell_btn_H:
			text = 'H';
			break;
		case R.id.input_name_spell_btn_I:
			text = 'I';
			break;
		case R.id.input_name_spell_btn_J:
			text = 'J';
			break;
		case R.id.input_name_spell_btn_K:
			text = 'K';
			break;
		case R.id.input_name_spell_btn_L:
			text = 'L';
			break;
		case R.id.input_name_spell_btn_M:
			text = 'M';
			break;
		case R.id.input_name_spell_btn_N:
			text = 'N';
			break;
		case R.id.input_name_spell_btn_O:
			text = 'O';
			break;
		case R.id.input_name_spell_btn_P:
			text = 'P';
			break;
		case R.id.input_name_spell_btn_Q:
			text = 'Q';
			break;
		case R.id.input_name_spell_btn_R:
			text = 'R';
			break;
		case R.id.input_name_spell_btn_S:
			text = 'S';
			break;
		case R.id.input_name_spell_btn_T:
			text = 'T';
			break;
		case R.id.input_name_spell_btn_U:
			text = 'U';
			break;
		case R.id.input_name_spell_btn_V:
			text = 'V';
			break;
		case R.id.input_name_spell_btn_W:
			text = 'W';
			break;
		case R.id.input_name_spell_btn_X:
			text = 'X';
			break;
		case R.id.input_name_spell_btn_Y:
			text = 'Y';
			break;
		case R.id.input_name_spell_btn_Z:
			text = 'Z';
			break;
		case R.id.input_name_spell_btn_blank:
			text = ' ';
			break;
		default:
			break;
		}
		String inputBox = "";
		Button btnSpell = (Button) findViewById(R.id.input_name_spell_btn_spell);
		String input = btnSpell.getText().toString();
		if (TextUtils.isEmpty(String.valueOf(text).trim())) {

			// The shared insert rule: append when there is no delete or touch flag, or when the
			// cursor is past the last char; otherwise insert at the cursor. For example, with
			// "abc" the cursor at 1 gives "a?bc", and the cursor at 3 appends.
			if (!bDeleteFlag && (!bTouchFlag || mInputStringContent.length() - 1 < iCursorPosition)) {
				// 当光标在编辑框最后,接收字符操作；
				inputBox = mInputStringContent + text;
			} else {
				// 当光标不在编辑框最后,接收字符;
				if (mInputStringContent.length() > 0 && mInputStringContent.length() - 1 >= iCursorPosition) {
					inputBox = mInputStringContent.substring(0, iCursorPosition) + text + mInputStringContent.substring(iCursorPosition);
				} else {
					inputBox = mInputStringContent + text;
				}
			}
			setInputContent(inputBox);
		} else {
			input = input + text;
			btnSpell.setText(input);
			// 清空Mspellvalue中原有的拼音
			mSpellValue.delete(0, mSpellValue.length());
			Pinyin(input);
		}
	}

	/**
	 * Relabels the 26 letter keys in the given case, and sets the toggle key to show the other
	 * case; the toggle label is what ButtonInputEnglish reads the current case from.
	 */
	private void ButtonInputEnglishChgLetter(boolean bUppercase) {

		((Button) findViewById(R.id.input_name_english_btn_A)).setText("" + (bUppercase ? 'A' : 'a'));
		((Button) findViewById(R.id.input_name_english_btn_B)).setText("" + (bUppercase ? 'B' : 'b'));
		((Button) findViewById(R.id.input_name_english_btn_C)).setText("" + (bUppercase ? 'C' : 'c'));
		((Button) findViewById(R.id.input_name_english_btn_D)).setText("" + (bUppercase ? 'D' : 'd'));
		((Button) findViewById(R.id.input_name_english_btn_E)).setText("" + (bUppercase ? 'E' : 'e'));
		((Button) findViewById(R.id.input_name_english_btn_F)).setText("" + (bUppercase ? 'F' : 'f'));
		((Button) findViewById(R.id.input_name_english_btn_G)).setText("" + (bUppercase ? 'G' : 'g'));
		((Button) findViewById(R.id.input_name_english_btn_H)).setText("" + (bUppercase ? 'H' : 'h'));
		((Button) findViewById(R.id.input_name_english_btn_I)).setText("" + (bUppercase ? 'I' : 'i'));
		((Button) findViewById(R.id.input_name_english_btn_J)).setText("" + (bUppercase ? 'J' : 'j'));
		((Button) findViewById(R.id.input_name_english_btn_K)).setText("" + (bUppercase ? 'K' : 'k'));
		((Button) findViewById(R.id.input_name_english_btn_L)).setText("" + (bUppercase ? 'L' : 'l'));
		((Button) findViewById(R.id.input_name_english_btn_M)).setText("" + (bUppercase ? 'M' : 'm'));
		((Button) findViewById(R.id.input_name_english_btn_N)).setText("" + (bUppercase ? 'N' : 'n'));
		((Button) findViewById(R.id.input_name_english_btn_O)).setText("" + (bUppercase ? 'O' : 'o'));
		((Button) findViewById(R.id.input_name_english_btn_P)).setText("" + (bUppercase ? 'P' : 'p'));
		((Button) findViewById(R.id.input_name_english_btn_Q)).setText("" + (bUppercase ? 'Q' : 'q'));
		((Button) findViewById(R.id.input_name_english_btn_R)).setText("" + (bUppercase ? 'R' : 'r'));
		((Button) findViewById(R.id.input_name_english_btn_S)).setText("" + (bUppercase ? 'S' : 's'));
		((Button) findViewById(R.id.input_name_english_btn_T)).setText("" + (bUppercase ? 'T' : 't'));
		((Button) findViewById(R.id.input_name_english_btn_U)).setText("" + (bUppercase ? 'U' : 'u'));
		((Button) findViewById(R.id.input_name_english_btn_V)).setText("" + (bUppercase ? 'V' : 'v'));
		((Button) findViewById(R.id.input_name_english_btn_W)).setText("" + (bUppercase ? 'W' : 'w'));
		((Button) findViewById(R.id.input_name_english_btn_X)).setText("" + (bUppercase ? 'X' : 'x'));
		((Button) findViewById(R.id.input_name_english_btn_Y)).setText("" + (bUppercase ? 'Y' : 'y'));
		((Button) findViewById(R.id.input_name_english_btn_Z)).setText("" + (bUppercase ? 'Z' : 'z'));

		((Button) findViewById(R.id.input_name_english_btn_abc)).setText(bUppercase ? "abc" : "ABC");

	}

	private void ButtonInputEnglish(int inputId) {
		char text = ' ';

		// A toggle label of "abc" means the keys currently show upper case.
		boolean bUppercase = ((Button) findViewById(R.id.input_name_english_btn_abc)).getText().equals("abc");
		switch (inputId) {
		case R.id.input_name_english_btn_A:
			text = 'A';
			break;
		case R.id.input_name_english_btn_B:
			text = 'B';
			break;
		case R.id.input_name_english_btn_C:
			text = 'C';
			break;
		case R.id.input_name_english_btn_D:
			text = 'D';
			break;
		case R.id.input_name_english_btn_E:
			text = 'E';
			break;
		case R.id.input_name_english_btn_F:
			text = 'F';
			break;
		case R.id.input_name_english_btn_G:
			text = 'G';
			break;
		case R.id.input_name_english_btn_H:
			text = 'H';
			break;
		case R.id.input_name_english_btn_I:
			text = 'I';
			break;
		case R.id.input_name_english_btn_J:
			text = 'J';
			break;
		case R.id.input_name_english_btn_K:
			text = 'K';
			break;
		case R.id.input_name_english_btn_L:
			text = 'L';
			break;
		case R.id.input_name_english_btn_M:
			text = 'M';
			break;
		case R.id.input_name_english_btn_N:
			text = 'N';
			break;
		case R.id.input_name_english_btn_O:
			text = 'O';
			break;
		case R.id.input_name_english_btn_P:
			text = 'P';
			break;
		case R.id.input_name_english_btn_Q:
			text = 'Q';
			break;
		case R.id.input_name_english_btn_R:
			text = 'R';
			break;
		case R.id.input_name_english_btn_S:
			text = 'S';
			break;
		case R.id.input_name_english_btn_T:
			text = 'T';
			break;
		case R.id.input_name_english_btn_U:
			text = 'U';
			break;
		case R.id.input_name_english_btn_V:
			text = 'V';
			break;
		case R.id.input_name_english_btn_W:
			text = 'W';
			break;
		case R.id.input_name_english_btn_X:
			text = 'X';
			break;
		case R.id.input_name_english_btn_Y:
			text = 'Y';
			break;
		case R.id.input_name_english_btn_Z:
			text = 'Z';
			break;
		// The toggle only flips the key labels and returns before any text is changed.
		case R.id.input_name_english_btn_abc: {
			// 切换大小写
			ButtonInputEnglishChgLetter(!bUppercase);
		}
			break;
		case R.id.input_name_english_btn_blank:
			text = ' ';
			break;
		default:
			break;
		}

		if (inputId == R.id.input_name_english_btn_abc) {
			return;
		} else {
			// Lower case is made by adding 'a' - 'A', which is 32; for example 'Q' (81) becomes
			// 'q' (113). The space from the blank key is left as it is.
			if (inputId != R.id.input_name_english_btn_blank && !bUppercase)
				text = (char) (text + 'a' - 'A');
		}

		String input = "";

		if (!bDeleteFlag && (!bTouchFlag || mInputStringContent.length() - 1 < iCursorPosition)) {
			// 当光标在编辑框最后,接收字符操作；
			input = mInputStringContent + text;
		} else {
			// 当光标不在编辑框最后,接收字符;
			if (mInputStringContent.length() > 0 && mInputStringContent.length() - 1 >= iCursorPosition) {
				input = mInputStringContent.substring(0, iCursorPosition) + text + mInputStringContent.substring(iCursorPosition);
			} else {
				input = mInputStringContent + text;
			}
		}
		setInputContent(input);
	}

	/**
	 * Maps each digit key, the point key and the space key to one char, then inserts it by the
	 * shared cursor rule; an unmatched id inserts a space.
	 */
	private void ButtonInputDigit(int inputId) {
		char text = ' ';
		switch (inputId) {
		case R.id.input_name_digit_btn_one:
			text = '1';
			break;
		case R.id.input_name_digit_btn_two:
			text = '2';
			break;
		case R.id.input_name_digit_btn_three:
			text = '3';
			break;
		case R.id.input_name_digit_btn_four:
			text = '4';
			break;
		case R.id.input_name_digit_btn_five:
			text = '5';
			break;
		case R.id.input_name_digit_btn_six:
			text = '6';
			break;
		case R.id.input_name_digit_btn_seven:
			text = '7';
			break;
		case R.id.input_name_digit_btn_eight:
			text = '8';
			break;
		case R.id.input_name_digit_btn_nine:
			text = '9';
			break;
		case R.id.input_name_digit_btn_point:
			text = '.';
			break;
		case R.id.input_name_digit_btn_zero:
			text = '0';
			break;
		case R.id.input_name_digit_btn_space:
			text = ' ';
			break;
		default:
			break;
		}
		String input = "";

		if (!bDeleteFlag && (!bTouchFlag || mInputStringContent.length() - 1 < iCursorPosition)) {
			// 当光标在编辑框最后,接收字符操作；
			input = mInputStringContent + text;
		} else {
			// 当光标不在编辑框最后,接收字符;
			if (mInputStringContent.length() > 0 && mInputStringContent.length() - 1 >= iCursorPosition) {
				input = mInputStringContent.substring(0, iCursorPosition) + text + mInputStringContent.substring(iCursorPosition);
			} else {
				input = mInputStringContent + text;
			}
		}
		setInputContent(input);
	}

	/**
	 * Maps the 24 symbol keys to punctuation, with key X giving a space, then inserts by the
	 * shared cursor rule.
	 */
	private void ButtonInputSymbol(int inputId) {
		char text = ' ';
		switch (inputId) {
		case R.id.input_name_symbol_btn_A:
			text = '!';
			break;
		case R.id.input_name_symbol_btn_B:
			text = '\"';
			break;
		case R.id.input_name_symbol_btn_C:
			text = '#';
			break;
		case R.id.input_name_symbol_btn_D:
			text = '$';
			break;
		case R.id.input_name_symbol_btn_E:
			text = '%';
			break;
		case R.id.input_name_symbol_btn_F:
			text = '&';
			break;
		case R.id.input_name_symbol_btn_G:
			text = '\'';
			break;
		case R.id.input_name_symbol_btn_H:
			text = '(';
			break;
		case R.id.input_name_symbol_btn_I:
			text = ')';
			break;
		case R.id.input_name_symbol_btn_J:
			text = '*';
			break;
		case R.id.input_name_symbol_btn_K:
			text = '+';
			break;
		case R.id.input_name_symbol_btn_L:
			text = ',';
			break;
		case R.id.input_name_symbol_btn_M:
			text = '-';
			break;
		case R.id.input_name_symbol_btn_N:
			text = '.';
			break;
		case R.id.input_name_symbol_btn_O:
			text = '/';
			break;
		case R.id.input_name_symbol_btn_P:
			text = '\\';
			break;
		case R.id.input_name_symbol_btn_Q:
			text = ':';
			break;
		case R.id.input_name_symbol_btn_R:
			text = ';';
			break;
		case R.id.input_name_symbol_btn_S:
			text = '=';
			break;
		case R.id.input_name_symbol_btn_T:
			text = '@';
			break;
		case R.id.input_name_symbol_btn_U:
			text = '_';
			break;
		case R.id.input_name_symbol_btn_V:
			text = '?';
			break;
		case R.id.input_name_symbol_btn_W:
			text = '~';
			break;
		case R.id.input_name_symbol_btn_X:
			text = ' ';
			break;
		default:
			break;
		}
		String input = "";

		if (!bDeleteFlag && (!bTouchFlag || mInputStringContent.length() - 1 < iCursorPosition)) {
			// 当光标在编辑框最后,接收字符操作；
			input = mInputStringContent + text;
		} else {
			// 当光标不在编辑框最后,接收字符;
			if (mInputStringContent.length() > 0 && mInputStringContent.length() - 1 >= iCursorPosition) {
				input = mInputStringContent.substring(0, iCursorPosition) + text + mInputStringContent.substring(iCursorPosition);
			} else {
				input = mInputStringContent + text;
			}
		}
		setInputContent(input);
	}

	/**
	 * Sends a key id to the handler for the current mode; in quick-spell mode the id is dropped.
	 */
	private void ButtonInput(int inputId) {
		switch (inputChoice) {
		case INPUT_HANDLE:

			ButtonInputHandle(inputId);

			break;

		case INPUT_SPELL:

			ButtonInputSpell(inputId);

			break;

		case INPUT_ENGLISH:

			ButtonInputEnglish(inputId);

			break;

		case INPUT_DIGIT:

			ButtonInputDigit(inputId);

			break;

		case INPUT_SYMBOL:

			ButtonInputSymbol(inputId);

			break;
		}
	}

	/**
	 * Each id must exist in the layout that Init inflated for this mode, or the lookup returns
	 * null and the call fails.
	 */
	private void InitButtonHandle() {
		((Button) findViewById(R.id.input_name_handle_btn_01)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_02)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_03)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_04)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_05)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_06)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_07)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_08)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_09)).setOnClickListener(this);
		((Button) findViewById(R.id.input_name_handle_btn_blank)).setOnClickListener(this);
	}

	private void InitButtonSpell() {
		findViewById(R.id.input_name_spell_btn_A).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_B).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_C).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_D).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_E).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_F).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_G).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_H).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_I).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_J).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_K).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_L).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_M).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_N).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_O).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_P).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_Q).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_R).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_S).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_T).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_U).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_V).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_W).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_X).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_Y).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_Z).setOnClickListener(this);
		findViewById(R.id.input_name_spell_btn_blank).setOnClickListener(this);
	}

	private void InitButtonEnglish() {
		findViewById(R.id.input_name_english_btn_A).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_B).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_C).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_D).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_E).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_F).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_G).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_H).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_I).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_J).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_K).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_L).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_M).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_N).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_O).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_P).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_Q).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_R).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_S).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_T).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_U).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_V).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_W).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_X).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_Y).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_Z).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_abc).setOnClickListener(this);
		findViewById(R.id.input_name_english_btn_blank).setOnClickListener(this);
	}

	private void InitButtonDigit() {
		findViewById(R.id.input_name_digit_btn_one).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_two).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_three).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_four).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_five).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_six).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_seven).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_eight).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_nine).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_point).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_zero).setOnClickListener(this);
		findViewById(R.id.input_name_digit_btn_space).setOnClickListener(this);
	}

	private void InitButtonsymbol() {
		findViewById(R.id.input_name_symbol_btn_A).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_B).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_C).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_D).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_E).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_F).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_G).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_H).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_I).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_J).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_K).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_L).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_M).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_N).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_O).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_P).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_Q).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_R).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_S).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_T).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_U).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_V).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_W).setOnClickListener(this);
		findViewById(R.id.input_name_symbol_btn_X).setOnClickListener(this);
	}

	/**
	 * Must run after Init has added the panel, because the listeners are bound to views found in
	 * it.
	 */
	private void SetClickListener() {

		switch (inputChoice) {
		case INPUT_HANDLE:

			InitButtonHandle();

			break;

		case INPUT_SPELL:

			InitButtonSpell();

			break;

		case INPUT_ENGLISH:

			InitButtonEnglish();

			break;

		case INPUT_DIGIT:

			InitButtonDigit();

			break;

		case INPUT_SYMBOL:

			InitButtonsymbol();

			break;
		}

	}

	/**
	 * State for the pinyin candidate row. mSpellPos is the index in mSpellValue of the first
	 * candidate shown; mIsOnClick becomes true once a candidate is picked and stays true until the
	 * next letter press.
	 */
	private TextView mSpellCenterView;
	private LinearLayout mSpellCenter;
	private boolean mIsOnClick;
	private int mSpellPos;
	private LinearLayout.LayoutParams mParams;
	/**
	 * Pages through mSpellValue by SPELL_MAX_SHOW. With 14 candidates the pages start at 0, 6 and
	 * 12, and right paging stops at 12 because 12 + 6 is not less than 14.
	 */
	View.OnClickListener spellbtn = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.input_name_spell_arrow_left:
				// Left paging only ever returns to an earlier full page, so all six indices exist
				// without a length check.
				if (!mIsOnClick && mSpellPos > 0) {
					mSpellCenter.removeAllViews();
					mSpellPos -= SPELL_MAX_SHOW;
					for (int i = mSpellPos; i < mSpellPos + SPELL_MAX_SHOW; i++) {
						mSpellCenterView = getTextView(mSpellValue.charAt(i) + "");
						if (i == mSpellPos) {
							// The first view of a page gets no left margin, and the rest use the
							// 4-pixel margin held in mParams.
							LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							p0.setMargins(0, 0, 0, 0);
							mSpellCenter.addView(mSpellCenterView, p0);
						} else {
							mSpellCenter.addView(mSpellCenterView, mParams);
						}
						// Each new view must get its click listener right after it is made,
						// because GetSpellArrowCenter uses mSpellCenterView.
						GetSpellArrowCenter();
					}
				}
				break;

			case R.id.input_name_spell_arrow_right:
				if (!mIsOnClick && (mSpellPos + SPELL_MAX_SHOW < mSpellValue.length())) {
					mSpellCenter.removeAllViews();
					mSpellPos += SPELL_MAX_SHOW;
					for (int i = mSpellPos; i < mSpellPos + SPELL_MAX_SHOW && i < mSpellValue.length(); i++) {
						mSpellCenterView = getTextView(mSpellValue.charAt(i) + "");
						if (i == mSpellPos) {
							LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							p0.setMargins(0, 0, 0, 0);
							mSpellCenter.addView(mSpellCenterView, p0);
						} else {
							mSpellCenter.addView(mSpellCenterView, mParams);
						}
						GetSpellArrowCenter();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	// 最上面拼音的字符展示给点击添加点击事件; 功能:选中的字符添加到编辑框中；
	private void GetSpellArrowCenter() {
		// With a pending letter sequence, the picked char is inserted at the cursor or appended,
		// and the sequence is cleared. With no sequence, it replaces the last char unless a delete
		// happened or the cursor lies inside the text, in which case it is inserted at the cursor.
		mSpellCenterView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String input = "";
				Button btnSpell = (Button) findViewById(R.id.input_name_spell_btn_spell);
				String inputSPell = btnSpell.getText().toString();
				if (inputSPell.length() > 0) {
					if (bDeleteFlag || bTouchFlag) {
						if (mInputStringContent.length() > 0 && mInputStringContent.length() - 1 >= iCursorPosition) {
							input = mInputStringContent.substring(0, iCursorPosition) + ((TextView) v).getText().toString()
									+ mInputStringContent.substring(iCursorPosition);
						} else {
							input = mInputStringContent + ((TextView) v).getText().toString();
						}
					} else {
						input = mInputStringContent + ((TextView) v).getText().toString();
					}
					setInputContent(input);
					btnSpell.setText("");
				} else {
					if (mInputStringContent.length() > 0) {
						if (bDeleteFlag || (bTouchFlag && mInputStringContent.length() - 1 >= iCursorPosition)) {
							// 当光标不在编辑框最后,接收字符;
							input = mInputStringContent.substring(0, iCursorPosition) + ((TextView) v).getText().toString()
									+ mInputStringContent.substring(iCursorPosition);
						} else {
							// 用选中的字符替换最后一个字符;
							input = mInputStringContent.substring(0, mInputStringContent.length() - 1) + ((TextView) v).getText().toString();
						}
						setInputContent(input);
					}
				}
				// After a pick, arrow paging stops and the letter keys reset to all enabled except
				// I, U and V; mSpellValue itself is not cleared here.
				mIsOnClick = true;
				mSpellCenter.removeAllViews();
				for (int i = 0; i < 26; i++) {
					findViewById(R.id.input_name_spell_btn_A + i).setEnabled(true);
				}
				findViewById(R.id.input_name_spell_btn_I).setEnabled(false);
				findViewById(R.id.input_name_spell_btn_U).setEnabled(false);
				findViewById(R.id.input_name_spell_btn_V).setEnabled(false);
			}
		});
	}

	// 单个拼音获取时的代理函数
	public void GetSingleSearchResult(String inputSingleResult) {
		// Adds a result to the candidate buffer that the spell handlers cleared before their
		// Pinyin call.
		mSpellValue.append(inputSingleResult);
	}

	// 刷新最终拼音的搜索结果;
	public void RefreshSearchRusult(String validSpellString) {
		// Disables every letter key, then enables only those whose letters appear in the argument,
		// matched without case. For example, "bd" gives offsets 1 and 3 from the A key id,
		// enabling B and D.
		for (int i = 0; i < 26; i++) {
			findViewById(R.id.input_name_spell_btn_A + i).setEnabled(false);
		}
		if (validSpellString != null && validSpellString.length() > 0) {
			String lowerCaseString = validSpellString.toLowerCase();
			int length = lowerCaseString.length();
			for (int j = 0; j < length; j++) {
				char chr = lowerCaseString.charAt(j);
				int nStep = chr - 0x61;
				findViewById(R.id.input_name_spell_btn_A + nStep).setEnabled(true);
			}
		}
		// The row, margins and arrow listeners are set up on every refresh, and the first page of
		// up to six candidates is shown from index 0.
		mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mParams.setMargins(4, 0, 0, 0);
		mSpellCenter = (LinearLayout) findViewById(R.id.input_name_spell_arrow_center);
		findViewById(R.id.input_name_spell_arrow_left).setOnClickListener(spellbtn);
		findViewById(R.id.input_name_spell_arrow_right).setOnClickListener(spellbtn);
		mSpellCenter.removeAllViews();
		mSpellPos = 0;
		// 第一拼音候选字显示;
		for (int i = mSpellPos; i < mSpellPos + SPELL_MAX_SHOW && i < mSpellValue.length(); i++) {
			mSpellCenterView = getTextView(mSpellValue.charAt(i) + "");
			mSpellCenter.addView(mSpellCenterView, mParams);
			GetSpellArrowCenter();
		}
	}

	/**
	 * Builds one candidate view: 28 units of text size in opaque white.
	 */
	public TextView getTextView(String sChar) {
		TextView sInputStateButton = new TextView(this);
		sInputStateButton.setTextSize(28);
		sInputStateButton.setTextColor(0xFFFFFFFF);
		sInputStateButton.setText(sChar);
		return sInputStateButton;
	}

	/**
	 * Created with the activity, so messages are handled on the thread that created it; MSG_UPDATE
	 * applies mInputStringContent again through setInputContent.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE:
				setInputContent(mInputStringContent);
				break;
			}
		}
	};
}
