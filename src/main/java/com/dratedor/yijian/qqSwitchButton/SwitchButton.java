package com.dratedor.yijian.qqSwitchButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * On/off switch drawn as a rounded track with a round knob: green with the knob on the right when
 * checked, grey with the knob on the left when not. A tap toggles it like a check box.
 */
public class SwitchButton extends CheckBox {
	private static final int WIDTH_DP = 50;
	private static final int HEIGHT_DP = 28;
	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffd0d0d0;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(null);
		setBackgroundDrawable(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (WIDTH_DP * density), widthMeasureSpec),
				resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		float knobX = isChecked() ? w - r : r;
		canvas.drawCircle(knobX, r, r - 2, mPaint);
	}
}
