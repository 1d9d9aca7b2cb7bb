/*
 * Dialog that edits a single name in a text field, with OK and Cancel buttons. Both constructors
 * set the title and then call init, which inflates the layout and wires the buttons. getName and
 * setName only work after that. OK passes the button view to the listener only when the trimmed
 * text is not empty. Cancel and the back key close the dialog.
 */
package com.teltelio.routes;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.teltelio.android.map.R;

public class DialogUpdateName extends Dialog implements View.OnClickListener
{
	private final OnDialogBoxDialogListener mCallback;
	private EditText mEtName = null;
	private Button mOK = null;
	private Button mCancel = null;

	public interface OnDialogBoxDialogListener
	{
		void onClickOk(View view);
	}

	public DialogUpdateName(Context context, OnDialogBoxDialogListener callBack, int theme)
	{
		super(context, theme);
		setTitle(R.string.app_name);
		mCallback = callBack;
		init();
	}

	public DialogUpdateName(Context context, OnDialogBoxDialogListener callBack, int theme, String strTitle)
	{
		super(context, theme);
		setTitle(strTitle);
		mCallback = callBack;
		init();
	}

	/**
	 * Must run before getName or setName, because the field references stay null until
	 * findViewById fills them here.
	 */
	public void init()
	{
		setContentView(R.layout.dlg_route_updatename);
		mEtName = (EditText) findViewById(R.id.name_edit);
		mOK = (Button) findViewById(R.id.ok);
		mCancel = (Button) findViewById(R.id.cancel);
		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	public String getName()
	{
		return mEtName.getText().toString();
	}

	public void setDialogTitle(String strTitle)
	{
		setTitle(strTitle);
	}

	public void setName(String name)
	{
		mEtName.setText(name);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// A back key press dismisses the dialog on both its down and up events and consumes them.
		// Every other key gets the default dispatch.
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_BACK:
			switch (event.getAction())
			{
			case KeyEvent.ACTION_DOWN:
			case KeyEvent.ACTION_UP:
				this.dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void dismiss()
	{
		super.dismiss();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ok:
			// OK does not dismiss the dialog itself. Blank or whitespace-only input such as "  "
			// is ignored, so the listener never sees it.
			if (!getName().trim().equals(""))
			{
				mCallback.onClickOk(v);
			}
			break;
		case R.id.cancel:
			dismiss();
			break;
		}
	}
}
