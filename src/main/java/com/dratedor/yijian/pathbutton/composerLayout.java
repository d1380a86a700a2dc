package com.dratedor.yijian.pathbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratedor.yijian.common.DensityUtil;

import java.util.ArrayList;

/**
 * Fan menu: its buttons (icon over text) rest hidden at the anchor point and expand along a half
 * circle of the given radius (dp) around it, or collapse back, in the given time (ms).
 */
public class composerLayout extends FrameLayout {
	public static final int CENTERBOTTOM = 0;

	private ArrayList<LinearLayout> mButtons = new ArrayList<LinearLayout>();
	private int mRadius = 0;
	private long mDuration = 0;
	private boolean bShow = false;

	public composerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * One button per image and text; align places the anchor (CENTERBOTTOM: middle of the bottom
	 * edge).
	 */
	public void init(int[] imgResIds, int[] textResIds, int align, int radius, int duration) {
		mRadius = DensityUtil.dip2px(getContext(), radius);
		mDuration = duration;
		for (int i = 0; i < imgResIds.length; i++) {
			LinearLayout button = new LinearLayout(getContext());
			button.setOrientation(LinearLayout.VERTICAL);
			button.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageView img = new ImageView(getContext());
			img.setImageResource(imgResIds[i]);
			button.addView(img);
			if (textResIds != null && i < textResIds.length) {
				TextView text = new TextView(getContext());
				text.setText(textResIds[i]);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				button.addView(text);
			}
			button.setVisibility(View.GONE);
			addView(button, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			mButtons.add(button);
		}
	}

	public void SetOnButtonClickListener(ArrayList<View.OnClickListener> listeners) {
		for (int i = 0; i < mButtons.size() && i < listeners.size(); i++) {
			mButtons.get(i).setOnClickListener(listeners.get(i));
		}
	}

	public boolean isShow() {
		return bShow;
	}

	/**
	 * The first button goes to the left end of the half circle, the last to the right end.
	 */
	public void expand() {
		if (bShow) {
			return;
		}
		bShow = true;
		int n = mButtons.size();
		for (int i = 0; i < n; i++) {
			double angle = Math.PI - Math.PI * (i + 0.5) / n;
			LinearLayout button = mButtons.get(i);
			button.setVisibility(View.VISIBLE);
			button.setClickable(true);
			button.animate().translationX((float) (mRadius * Math.cos(angle)))
					.translationY((float) (-mRadius * Math.sin(angle))).alpha(1f)
					.setDuration(mDuration).start();
		}
	}

	public void collapse() {
		if (!bShow) {
			return;
		}
		bShow = false;
		for (final LinearLayout button : mButtons) {
			button.setClickable(false);
			button.animate().translationX(0).translationY(0).alpha(0f).setDuration(mDuration)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							if (!bShow) {
								button.setVisibility(View.GONE);
							}
						}
					}).start();
		}
	}
}
