/*
 * Makes a horizontal row that inflates slide_layout into itself, puts caller views into its
 * view_content area and routes delete-button clicks to an OnButtonClickListener. The public click,
 * long-click and context-menu setters only store the caller's listener. Wrapper listeners
 * installed on the view in initView forward events to those stored listeners only while
 * mBActionMove is false. shrink animates the horizontal scroll back to 0 through a Scroller, and
 * computeScroll advances that animation one frame at a time. initView converts mHolderWidth from
 * dip to pixels once.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Scroller;

/** Horizontal row with a content area and a delete button that can be slid in and out */
public class SlideLayout extends LinearLayout {

  /** in LogCat */
  private static final String TAG = "SlideLayout";

  private static final int TAN = 2;

  /**
   * Holds 120 dip until initView converts it to pixels; at a display density of 2.0, for example,
   * it becomes 240 px and stays in pixels afterwards.
   */
  private int mHolderWidth = 120; // dip

  private LinearLayout mViewContent;

  private Context mContext;
  private Scroller mScroller;

  /** slide states */
  public interface OnSlideListener {
    /** slide states */
    public static final int SLIDE_STATUS_OFF = 0;
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    public static final int SLIDE_STATUS_ON = 2;

    /**
     * Receives the view and one of the three SLIDE_STATUS_ values: 0 for off, 1 for scroll
     * started, 2 for on.
     */
    public void onSlide(View view, int status);
  }

  private OnSlideListener mOnSlideListener;

  private int mLastX = 0;
  private int mLastY = 0;

  /** while set, click, long click and context menu events are not forwarded */
  private boolean mBActionMove = false;

  /** begin delete button **/
  public interface OnButtonClickListener {
    public void onButtonClick(View view);
  }

  private OnButtonClickListener mOnButtonClickListener;
  private Button mButton;
  /** end delete button **/

  public SlideLayout(Context context) {
    super(context);
    initView();
  }

  public SlideLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  /**
   * Runs from both constructors after super(), so getContext() is valid; the wrapper listener
   * fields are already set because field initializers run before the constructor body.
   */
  private void initView() {
    mContext = getContext();

    mScroller = new Scroller(mContext);

    setOrientation(HORIZONTAL);

    // Inflating slide_layout into this view has to come before the findViewById calls for
    // view_content and delete, which would otherwise find nothing.
    View.inflate(mContext, R.layout.slide_layout, this);
    mViewContent = (LinearLayout)findViewById(R.id.view_content);

    // dip 包含的px
    mHolderWidth = Math.round(
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHolderWidth, getResources().getDisplayMetrics())
    );

    mButton = (Button)findViewById(R.id.delete);
    mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mOnButtonClickListener != null) {
          mOnButtonClickListener.onButtonClick(v);
        }
      }
    });

    // Goes through super because this class overrides the setters to only store a listener;
    // installing the wrappers this way makes every event pass the mBActionMove check before it
    // reaches the caller's listener.
    super.setOnClickListener(mOnRealClickListener);
    super.setOnLongClickListener(mOnRealLongClickListener);
    super.setOnCreateContextMenuListener(mOnRealCreateContextMenuListener);
  }

  public void setContentView(View view) {
    // Added content fills the row's width and keeps its own height.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    view.setLayoutParams(layoutParams);
    mViewContent.addView(view);
  }

  public void setButtonText(CharSequence text) {
    mButton.setText(text);
  }

  public void setOnButtonClickListener(OnButtonClickListener listener) {
    mOnButtonClickListener = listener;
  }

  public void setOnSlideListener(OnSlideListener listener) {
    mOnSlideListener = listener;
  }

  /**
   * shrink the delete_button.
   */
  public void shrink() {

    // Starts an animation only when the row is not already at scroll position 0.
    if(getScrollX() != 0) {
      this.smoothScrollTo(0, 0);
    }
  }

  /** begin click, longclick, context menu **/
  private View.OnClickListener mOnClickListener;
  /**
   * Forwards a click only while mBActionMove is false and a caller listener has been stored.
   */
  private View.OnClickListener mOnRealClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if(!mBActionMove && mOnClickListener != null) {
        mOnClickListener.onClick(v);
      }
    }
  };

  private View.OnLongClickListener mOnLongClickListener;
  private View.OnLongClickListener mOnRealLongClickListener = new OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      if(!mBActionMove && mOnLongClickListener != null) {
        return mOnLongClickListener.onLongClick(v);
      }
      // Returning false when nothing is forwarded leaves the long press unconsumed.
      return false;
    }
  };

  private View.OnCreateContextMenuListener mOnCreateContextMenuListener;
  private View.OnCreateContextMenuListener mOnRealCreateContextMenuListener = new OnCreateContextMenuListener() {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      if(!mBActionMove && mOnCreateContextMenuListener != null) {
        mOnCreateContextMenuListener.onCreateContextMenu(menu, v, menuInfo);
      }
    }
  };

  @Override
  public void setOnClickListener(OnClickListener onClickListener) {
    // Stores the listener instead of replacing the wrapper, so the mBActionMove gate stays in
    // front of it; the two setters below follow the same rule.
    mOnClickListener = onClickListener;
  }

  @Override
  public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
    mOnLongClickListener = onLongClickListener;
  }

  @Override
  public void setOnCreateContextMenuListener(OnCreateContextMenuListener onCreateContextMenuListener) {
    mOnCreateContextMenuListener = onCreateContextMenuListener;
  }
  /** end click, longclick, context menu **/

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    return super.onTouchEvent(event);
  }

  /** begin slide **/
  private void smoothScrollTo(int destX, int destY) {

    int scrollX = getScrollX();
    // Closing from scrollX 240 gives a delta of -240 and a 720 ms scroll, at three milliseconds
    // per pixel.
    int delta = destX - scrollX;

    // duration grows with the scroll distance
    mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
    invalidate();
  }

  @Override
  public void computeScroll() {

    // The framework calls this while drawing. computeScrollOffset stays true until the Scroller's
    // duration ends, and each pass moves the view to the current offset and requests another
    // frame, which keeps the animation running. Y stays 0 because startScroll gets no vertical
    // distance.
    if(mScroller.computeScrollOffset()) {

      scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
      postInvalidate();
    }
  }

  /** end slide **/
}
