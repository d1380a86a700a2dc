/*
 * Exposes a shared Typeface that callers may assign; GetTypeface returns it unchanged, so it is
 * null until set.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

/**
 * 字体管理器
 *
 */
public class MyFontManager
{
	public static Typeface font = null;

	public static Typeface GetTypeface(Context context)
	{
		if (10 <= Build.VERSION.SDK_INT)
		{
		}
		return font;
	}
}
