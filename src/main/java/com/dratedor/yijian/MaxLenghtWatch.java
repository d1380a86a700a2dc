/*
 * A TextWatcher that shows an error view while the watched EditText holds more than a maximum
 * number of characters, and hides it again otherwise. It only toggles visibility and never trims
 * the text.
 */
package com.dratedor.yijian;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class MaxLenghtWatch implements TextWatcher {
	private int maxLen = 0;
	private EditText mEditText = null;
	private TextView mTextErrNote = null;
	private int hiddenVisibility = View.INVISIBLE;  
	
	public MaxLenghtWatch(EditText editText, TextView err, int iMaxLen, int hiddenVisibility) {
		this.mEditText = editText;
		this.mTextErrNote = err;
		this.maxLen = iMaxLen;
		// A max of zero or less falls back to 20.
		if (maxLen <= 0) {
			maxLen = 20;
		}
		// Only GONE or INVISIBLE are taken as the hidden state; any other value, such as VISIBLE,
		// keeps the INVISIBLE default.
		if (hiddenVisibility == View.GONE) this.hiddenVisibility = View.GONE;
		if (hiddenVisibility == View.INVISIBLE) this.hiddenVisibility = View.INVISIBLE;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the length from the EditText itself rather than from the callback's text.
		Editable editable = mEditText.getText();
		int len = editable.length();

		// Hitting the limit exactly is allowed: with max 20, 20 characters hide the note and 21
		// show it.
		if (len > maxLen) {
			mTextErrNote.setVisibility(View.VISIBLE);
		} else {
			mTextErrNote.setVisibility(hiddenVisibility);
		}
	}

}
