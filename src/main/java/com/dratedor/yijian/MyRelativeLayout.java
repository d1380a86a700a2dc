/*
 * Relative layout whose height is logged while it is measured. onMeasure logs a stack trace and
 * the height spec's size and mode. It then measures the children and takes the measured width and
 * height from the two specs, except that an unspecified height falls back to the content's height.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout
{
	public MyRelativeLayout(Context context)
	{
		super(context);
	}
	
	public MyRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Log.d("MyView", "------", new Throwable());
		int speSize = MeasureSpec.getSize(heightMeasureSpec);
		int speMode = MeasureSpec.getMode(heightMeasureSpec);
		
		Log.d("MyView", "---speSize = " + speSize);
		Log.d("MyView", "---speMode = " + speMode);
		
		if(speMode == MeasureSpec.AT_MOST)
		{
			Log.d("MyView", "---AT_MOST---");
		}
		
		if(speMode == MeasureSpec.EXACTLY)
		{
			Log.d("MyView", "---EXACTLY---");
		}
		
		if(speMode == MeasureSpec.UNSPECIFIED)
		{
			Log.d("MyView", "---UNSPECIFIED---");
		}
		
		// super.onMeasure measures the children; the dimensions are then set from the specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				speMode == MeasureSpec.UNSPECIFIED ? getMeasuredHeight() : speSize);
	}
}
