/*
 * Linear layout that tells a listener when the soft keyboard seems to open or close. onMeasure
 * keeps the raw measure specs. On a height-only change, onSizeChanged compares the shrink with a
 * quarter of the screen height, reports true or false to the listener, then measures again from
 * the stored specs.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.LinearLayout;

public class NicknameLayout extends LinearLayout
{
	private int width;
	private int height;
	private boolean bSizeChanged = false;
	private OnSizeChangedListener onSizeChangedListener;
	private int screenHeight;
	
	public NicknameLayout(Context context)
	{
		super(context);
	}
	
	public NicknameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The two-argument constructor needs an Activity context. The one-argument one leaves
		// screenHeight at 0.
		Display localDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
		screenHeight = localDisplay.getHeight();
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		width = widthMeasureSpec;
		height = heightMeasureSpec;
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int olw, int olh)
	{
		// Runs only for height-only changes after the first layout. A width change such as
		// rotation is ignored.
		if (null != onSizeChangedListener && w == olw && h != 0 && olh != 0)
		{
			// 高度明显变小时视为软键盘弹出
			if (h < olh && Math.abs(h - olh) > screenHeight / 4)
			{
				bSizeChanged = true;
			}
			else
			{
				bSizeChanged = false;
			}
			
			onSizeChangedListener.onSizeChanged(bSizeChanged);
			// Measures again from the stored specs, adjusted by the gap between the new size and
			// the current view size.
			measure(width - w + getWidth(), height - h + getHeight());
		}
		
	}
	
	public void SetOnSizeChangedListener(OnSizeChangedListener sizeChangedListener)
	{
		this.onSizeChangedListener = sizeChangedListener; 
	}
	
	public interface OnSizeChangedListener
	{
		public void onSizeChanged(boolean flag);
	}
}
