package com.dratedor.yijian;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar that shows a text label (the time of the track point) in a bubble above its thumb.
 * setMyPadding keeps room for the label on top of the bar.
 */
public class NumberSeekBar extends SeekBar {
	private String mText = "";
	private Paint mTextPaint;
	private Paint mBubblePaint;
	private int mImagePaddingLeft = 0;
	private int mImagePaddingTop = 0;
	private int mTextPaddingLeft = 0;
	private int mTextPaddingTop = 0;

	public NumberSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(Color.BLACK);
		mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBubblePaint.setColor(0x99000000);
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	public void setTextSize(float size) {
		mTextPaint.setTextSize(size);
		invalidate();
	}

	/**
	 * The top padding is added to the height of the label.
	 */
	public void setMyPadding(int left, int top, int right, int bottom) {
		setPadding(left, top + GetBubbleHeight(), right, bottom);
	}

	/**
	 * Moves the bubble, with its text, from its place above the thumb.
	 */
	public void setImagePadding(int left, int top) {
		mImagePaddingLeft = left;
		mImagePaddingTop = top;
		invalidate();
	}

	/**
	 * Moves the text inside the bubble.
	 */
	public void setTextPadding(int left, int top) {
		mTextPaddingLeft = left;
		mTextPaddingTop = top;
		invalidate();
	}

	public synchronized void setProgress(int progress, String strText) {
		mText = (strText == null) ? "" : strText;
		setProgress(progress);
		invalidate();
	}

	private int GetBubbleHeight() {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent) + 8;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mText.isEmpty() || getThumb() == null) {
			return;
		}
		Rect thumbBounds = getThumb().getBounds();
		float fCenterX = getPaddingLeft() - getThumbOffset() + thumbBounds.centerX() + mImagePaddingLeft;
		float fHalfWidth = mTextPaint.measureText(mText) / 2 + 8;
		float fBottom = getPaddingTop() + mImagePaddingTop;
		float fTop = fBottom - GetBubbleHeight();
		canvas.drawRoundRect(new RectF(fCenterX - fHalfWidth, fTop, fCenterX + fHalfWidth, fBottom), 6, 6, mBubblePaint);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		canvas.drawText(mText, fCenterX + mTextPaddingLeft, fTop + 4 - fm.ascent + mTextPaddingTop, mTextPaint);
	}
}
