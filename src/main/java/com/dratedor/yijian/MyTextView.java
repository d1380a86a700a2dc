package com.dratedor.yijian;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dratedor.yijian.manager.MyFontManager;

/**
 * Text view in the app's font from MyFontManager; the system font stays when none is set.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Typeface typeface = MyFontManager.GetTypeface(context);
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
}
