/*
 * Drives the route panel on the map screen. It has a summary bar with origin, destination and
 * travel mode, and a detail card for the selected route with a card on each side for the previous
 * and next alternatives, which the user drags sideways to switch routes. ShowRoute reads the
 * selection from the route cache manager, fills the three cards, sets the side margins, lays the
 * cards out and installs click and touch listeners. During a drag, each move passes its offset to
 * RelayoutRouteDetailMenu; on release the card springs back or, past half its width, the cache
 * selection moves and an animation slides the neighbour in. When that slide ends the three card
 * fields swap roles and the map view layout is asked to show the route again.
 */
package com.dratedor.yijian.mymap;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.dratedor.yijian.R;
import com.dratedor.yijian.TouchableLinearLayout;
import com.dratedor.yijian.common.DensityUtil;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.manager.MapRouteCacheManager.RouteType;
import com.dratedor.yijian.mymap.MyMapViewLayout.MyMapButtonClickListener;

public class RouteInfoLayout {
	private MyMapViewLayout mMapViewLayout;
	
	private LinearLayout mLayoutRouteSumMenu = null;
	/**
	 * The three detail cards, held by role (current, previous, next) rather than as fixed views,
	 * because the end of a switch animation rotates the views among these fields.
	 */
	private TouchableLinearLayout mLayoutRouteDetailMenu = null,
									mLayoutRouteDetailMenuPre = null,
									mLayoutRouteDetailMenuNext = null;
	/**
	 * Screen metrics; widthPixels decides how far the side cards are parked off screen and how far
	 * a switch slides.
	 */
	private DisplayMetrics mDM;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, or -1 while no drag is tracked; the release
	 * handlers reset them, so a second release event does nothing.
	 */
	private float mRawX = -1,mRawY = -1;
	/**
	 * Whether the cache has a previous or next alternative for the selected mode; set by
	 * ShowRoute, they gate dragging, switching and side-card visibility.
	 */
	private boolean mBeHasPreLine = false,mBeHasNextLine = false;
	/**
	 * Extra margin on each side of the current card: 20dp when a neighbour exists on that side,
	 * else 0. Half of it is the width by which that neighbour peeks onto the screen.
	 */
	private int mExtraMarginLeft = 0,mExtraMarginRight = 0;
	MyMapButtonClickListener mMyMapButtonClickListener;
	/**
	 * Kept so the slide-end callbacks can hand the same manager back to the map view layout.
	 */
	private MapRouteCacheManager mRouteCacheMgr;
	/**
	 * Set once a drag strays more than 1dp from the down point and left set until the next
	 * ACTION_DOWN, so a touch that wandered and came back is not taken as a click.
	 */
	private boolean bMove = false;
	/**
	 * Finds the summary bar and the three detail cards inside the given layout, which must already
	 * contain these ids; nothing is shown until ShowRoute runs.
	 */
	public RouteInfoLayout(MyMapViewLayout mapViewLayout)
	{
		mMapViewLayout = mapViewLayout;
		mLayoutRouteSumMenu = (LinearLayout) mapViewLayout.findViewById(R.id.layout_route_sum);
		mLayoutRouteDetailMenu = (TouchableLinearLayout) mapViewLayout.findViewById(R.id.layout_route_detail);
		mLayoutRouteDetailMenuPre = (TouchableLinearLayout) mapViewLayout.findViewById(R.id.layout_route_detail_pre);
		mLayoutRouteDetailMenuNext = (TouchableLinearLayout) mapViewLayout.findViewById(R.id.layout_route_detail_next);
		mDM = mapViewLayout.getResources().getDisplayMetrics();
	}

	public void setOnButtonClickListener(MyMapButtonClickListener onButtonClickListener)
	{
		this.mMyMapButtonClickListener = onButtonClickListener;
	}
	/**
	 * Can be called again after every switch; each call re-derives the neighbour flags, margins
	 * and layout and re-registers the listeners. A null manager returns at once and leaves the
	 * panel as it was.
	 */
	public void ShowRoute(MapRouteCacheManager rcm)
	{
		if (rcm == null) return;
		this.mRouteCacheMgr = rcm;
		RouteType selRouteType = rcm.GetSelectedRouteType();

		// With no selected type all four views are hidden and no listeners are installed.
		if (selRouteType == RouteType.Type_None) {
			mLayoutRouteDetailMenu.setVisibility(View.GONE);
			mLayoutRouteDetailMenuPre.setVisibility(View.GONE);
			mLayoutRouteDetailMenuNext.setVisibility(View.GONE);
			mLayoutRouteSumMenu.setVisibility(View.GONE);
		}
		else {
			mLayoutRouteSumMenu.setVisibility(View.VISIBLE);

			LinearLayout routeCloseBtn = (LinearLayout) mLayoutRouteSumMenu.findViewById(R.id.linear_route_close);
			ImageView imageViewRouteType = (ImageView) mLayoutRouteSumMenu.findViewById(R.id.imageview_route_type);
			TextView textViewFrom = (TextView) mLayoutRouteSumMenu.findViewById(R.id.textview_route_from);
			TextView textViewTo = (TextView) mLayoutRouteSumMenu.findViewById(R.id.textview_route_to);

			TextView textViewDetailTitle = (TextView) mLayoutRouteDetailMenu.findViewById(R.id.textView_content_title);
			TextView textViewDetailTitlePre = (TextView) mLayoutRouteDetailMenuPre.findViewById(R.id.textView_content_title);
			TextView textViewDetailTitleNext = (TextView) mLayoutRouteDetailMenuNext.findViewById(R.id.textView_content_title);
			TextView textViewDetailSum = (TextView) mLayoutRouteDetailMenu.findViewById(R.id.textView_content_sum);
			TextView textViewDetailSumPre = (TextView) mLayoutRouteDetailMenuPre.findViewById(R.id.textView_content_sum);
			TextView textViewDetailSumNext = (TextView) mLayoutRouteDetailMenuNext.findViewById(R.id.textView_content_sum);
			// Titles start hidden; only the transit branch fills and reshows them, so driving and
			// walking cards show only the summary line.
			textViewDetailTitle.setVisibility(View.GONE);
			textViewDetailTitlePre.setVisibility(View.GONE);
			textViewDetailTitleNext.setVisibility(View.GONE);
			ImageView imageViewType = (ImageView) mLayoutRouteDetailMenu.findViewById(R.id.imageview_type);
			ImageView imageViewTypePre = (ImageView) mLayoutRouteDetailMenuPre.findViewById(R.id.imageview_type);
			ImageView imageViewTypeNext = (ImageView) mLayoutRouteDetailMenuNext.findViewById(R.id.imageview_type);
			if (rcm.mFromLoc != null)
				textViewFrom.setText(rcm.mFromLoc.name);
			if (rcm.mToLoc != null)
				textViewTo.setText(rcm.mToLoc.name);
			// Empty defaults leave a side card blank when that neighbour does not exist.
			String strRouteSum = "";
			String strRouteSumPre = "";
			String strRouteSumNext = "";
			String strRouteDetailTitle = "";
			String strRouteDetailTitlePre = "";
			String strRouteDetailTitleNext = "";
			if (selRouteType == RouteType.Type_Transit) {
				TransitRouteLine rl = rcm.BaiduGetSelectedTransitLine();
				TransitRouteLine preRl = rcm.BaiduGetPreTransitLine();
				TransitRouteLine nextRl = rcm.BaiduGetNextTransitLine();
				if (preRl != null)
				{
					// For transit, the card title is the transfer description computed from the
					// line.
					LineInfo li = MapRouteCacheManager.CalculateLineInfo(preRl);
					strRouteDetailTitlePre = li.strTransferInfo;
					// Summary is duration followed by distance in full-width parentheses, e.g.
					// 1500 s and 12345 m format as 25 minutes (12 km).
					strRouteSumPre = FormatTime(preRl.getDuration()) + "（" + FormatDistance(preRl.getDistance()) + "）";
					mBeHasPreLine = true;
				}
				else
					mBeHasPreLine = false;
					
				if (nextRl != null)
				{
					LineInfo li = MapRouteCacheManager.CalculateLineInfo(nextRl);
					strRouteDetailTitleNext = li.strTransferInfo;
					strRouteSumNext = FormatTime(nextRl.getDuration()) + "（" + FormatDistance(nextRl.getDistance()) + "）";
					mBeHasNextLine = true;
				}
				else
					mBeHasNextLine = false;
				
				// The selected line is used without a null check, so the cache must hold a
				// selected line whenever its type is not Type_None.
				LineInfo li = MapRouteCacheManager.CalculateLineInfo(rl);
				strRouteDetailTitle = li.strTransferInfo;
				strRouteSum = FormatTime(rl.getDuration()) + "（" + FormatDistance(rl.getDistance()) + "）";
				textViewDetailTitle.setText(strRouteDetailTitle);
				textViewDetailTitlePre.setText(strRouteDetailTitlePre);
				textViewDetailTitleNext.setText(strRouteDetailTitleNext);
				textViewDetailSum.setText(strRouteSum);
				textViewDetailSumPre.setText(strRouteSumPre);
				textViewDetailSumNext.setText(strRouteSumNext);
				// All four icons, on the bar and on each card, show the same mode icon.
				imageViewType.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.bus_active));
				imageViewTypePre.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.bus_active));
				imageViewTypeNext.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.bus_active));
				imageViewRouteType.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.bus_active));
				textViewDetailTitle.setVisibility(View.VISIBLE);
				textViewDetailTitlePre.setVisibility(View.VISIBLE);
				textViewDetailTitleNext.setVisibility(View.VISIBLE);
			} else if (selRouteType == RouteType.Type_Driving) {
				DrivingRouteLine rl = rcm.BaiduGetSelectedDrivingLine();
				DrivingRouteLine preRl = rcm.BaiduGetPreDrivingLine();
				DrivingRouteLine nextRl = rcm.BaiduGetNextDrivingLine();
				if (preRl != null)
				{
					strRouteSumPre = FormatTime(preRl.getDuration()) + "（" + FormatDistance(preRl.getDistance()) + "）";
					mBeHasPreLine = true;
				}
				else
					mBeHasPreLine = false;
					
				if (nextRl != null)
				{
					strRouteSumNext = FormatTime(nextRl.getDuration()) + "（" + FormatDistance(nextRl.getDistance()) + "）";
					mBeHasNextLine = true;
				}
				else
					mBeHasNextLine = false;
				
				strRouteSum = FormatTime(rl.getDuration()) + "（" + FormatDistance(rl.getDistance()) + "）";
				textViewDetailSum.setText(strRouteSum);
				textViewDetailSumPre.setText(strRouteSumPre);
				textViewDetailSumNext.setText(strRouteSumNext);
				imageViewType.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.car_active));
				imageViewTypePre.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.car_active));
				imageViewTypeNext.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.car_active));
				imageViewRouteType.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.car_active));
			} else if (selRouteType == RouteType.Type_Walking) {
				WalkingRouteLine rl = rcm.BaiduGetSelectedWalkingLine();
				WalkingRouteLine preRl = rcm.BaiduGetPreWalkingLine();
				WalkingRouteLine nextRl = rcm.BaiduGetNextWalkingLine();
				if (preRl != null)
				{
					strRouteSumPre = FormatTime(preRl.getDuration()) + "（" + FormatDistance(preRl.getDistance()) + "）";
					mBeHasPreLine = true;
				}
				else
					mBeHasPreLine = false;
					
				if (nextRl != null)
				{
					strRouteSumNext = FormatTime(nextRl.getDuration()) + "（" + FormatDistance(nextRl.getDistance()) + "）";
					mBeHasNextLine = true;
				}
				else
					mBeHasNextLine = false;
				
				strRouteSum = FormatTime(rl.getDuration()) + "（" + FormatDistance(rl.getDistance()) + "）";
				textViewDetailSum.setText(strRouteSum);
				textViewDetailSumPre.setText(strRouteSumPre);
				textViewDetailSumNext.setText(strRouteSumNext);
				imageViewType.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.walk_active));
				imageViewTypePre.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.walk_active));
				imageViewTypeNext.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.walk_active));
				imageViewRouteType.setImageDrawable(mMapViewLayout.getResources().getDrawable(R.drawable.walk_active));
			}
			
			// Margins are converted from 20dp by DensityUtil so the peek width matches across
			// screen densities.
			if (mBeHasPreLine == true)
				mExtraMarginLeft = DensityUtil.dip2px(mMapViewLayout.getContext(),20);
			else 
				mExtraMarginLeft = 0;
			if (mBeHasNextLine == true)
				mExtraMarginRight = DensityUtil.dip2px(mMapViewLayout.getContext(),20);
			else 
				mExtraMarginRight = 0;
			// Lays the cards out at rest (offset 0) with the new margins and sets side-card
			// visibility.
			RelayoutRouteDetailMenu(0);
			mLayoutRouteSumMenu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mMyMapButtonClickListener != null)
					{
						mMyMapButtonClickListener.onRouteSumClick();
					}
				}
			});
			
			// The close button sits inside the summary bar but has its own listener, so tapping it
			// reports a close rather than a summary click.
			routeCloseBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mMyMapButtonClickListener != null)
					{
						mMyMapButtonClickListener.onRouteClose();
					}
				}
			});
			
			// Only the current card gets this listener; drag offsets are always measured from the
			// ACTION_DOWN point, not from the previous event.
			mLayoutRouteDetailMenu.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                mRawX = motionEvent.getRawX();
						mRawY = motionEvent.getRawY();
						bMove = false;
		                break;
		            // Treated like ACTION_UP without click detection: the card either switches
		            // routes or springs back.
		            case MotionEvent.ACTION_OUTSIDE:
		            {
		                if (mRawX != -1)
		                {
		                	int move_to_x = 0;
		                	move_to_x = (int) (motionEvent.getRawX() - mRawX);
		                	mRawX = -1;
							mRawY = -1;
		                	if (mBeHasPreLine || mBeHasNextLine)
		                	{
		                		// A switch needs the drag to cover at least half the card's width
		                		// and a neighbour on the side being revealed; dragging right
		                		// (positive) reveals the previous line. With a 1000px card, +500
		                		// switches to an existing previous line, while +499, or any drag
		                		// toward a missing neighbour, springs back.
		                		if (Math.abs(move_to_x) * 2 >= mLayoutRouteDetailMenu.getWidth() && (move_to_x > 0 ? mBeHasPreLine : mBeHasNextLine)) //手指滑动距离超过一半，切换至前一条或后一条路线
			                	{
			                		if (move_to_x > 0)//手指从left向right滑动，切换至前一条
			        				{
			        					// The cache selection changes before the animation, so
			        					// when the slide ends and the route is shown again the new
			        					// line is read.
			        					rcm.BaiduSetSelectedPreLine();
			        					// Remaining distance for the previous card to cross the
			        					// screen: with W=1080, L=R=40 and a drag of +600, the
			        					// cards move 1080-40-20-600 = 420px further right.
			        					SlideRouteDetailMenuPre(mDM.widthPixels - mExtraMarginRight - mExtraMarginLeft / 2 - move_to_x);
			        				}
			        				else {
			        					rcm.BaiduSetSelectedNextLine();
			        					// Mirror of the previous case: a drag of -600 with the
			        					// same sizes gives 40-(1080-20)+600 = -420px further left.
			        					SlideRouteDetailMenuNext(mExtraMarginLeft - (mDM.widthPixels - mExtraMarginRight / 2) - move_to_x);
			        				}
			                	}
		                		else
			                	{
		                			// Spring back: translating by the negated drag returns the
		                			// cards from where the last move placed them to rest.
		                			SlideRouteDetailMenu(-move_to_x);
			                	}
		                	}

		                }
		            }
		                break;
					case MotionEvent.ACTION_UP:
		            {
		                if (mRawX != -1)
		                {
		                	int move_to_x = 0;
		                	int move_to_y = 0;
		                	move_to_x = (int) (motionEvent.getRawX() - mRawX);
		                	move_to_y = (int) (motionEvent.getRawY() - mRawY);
		                	mRawX = -1;
							mRawY = -1;
							if (!bMove)//如果滑动距离就只有一点手指抖的距离，就当作发生了点击
							{
								// A click requires both axes within 1dp of the down point at
								// release and no earlier excursion beyond 1dp.
								if (Math.abs(move_to_x) <= DensityUtil.dip2px(mMapViewLayout.getContext(), 1) && Math.abs(move_to_y) <= DensityUtil.dip2px(mMapViewLayout.getContext(), 1))
				                {
				                    mMyMapButtonClickListener.onRouteDetailClick();
				                }
							}

		                	
		                	
		                	// This also runs after a click; a click's offset is at most 1dp, far
		                	// below half the width, so it only triggers a tiny spring back.
		                	if (mBeHasPreLine || mBeHasNextLine)
		                	{
		                		if (Math.abs(move_to_x) * 2 >= mLayoutRouteDetailMenu.getWidth() && (move_to_x > 0 ? mBeHasPreLine : mBeHasNextLine)) //手指滑动距离超过一半，切换至前一条或后一条路线
			                	{
			                		if (move_to_x > 0)//手指从left向right滑动，切换至前一条
			        				{
			        					rcm.BaiduSetSelectedPreLine();
			        					SlideRouteDetailMenuPre(mDM.widthPixels - mExtraMarginRight - mExtraMarginLeft / 2 - move_to_x);
			        				}
			        				else {
			        					rcm.BaiduSetSelectedNextLine();
			        					SlideRouteDetailMenuNext(mExtraMarginLeft - (mDM.widthPixels - mExtraMarginRight / 2) - move_to_x);
			        				}
			                	}
		                		else
			                	{
		                			SlideRouteDetailMenu(-move_to_x);
			                	}
		                	}

		                }
		            }
		                break;
					case MotionEvent.ACTION_MOVE:
					{
						if (mRawX != -1)
	                	{
	                		int move_to_x = 0;
		                	int move_to_y = 0;
		                	move_to_x = (int) (motionEvent.getRawX() - mRawX);
		                	move_to_y = (int) (motionEvent.getRawY() - mRawY);
		                	// Any move beyond 1dp on either axis marks the gesture as a drag for
		                	// the rest of this touch.
		                	if (bMove || Math.abs(move_to_x) > DensityUtil.dip2px(mMapViewLayout.getContext(), 1) || Math.abs(move_to_y) > DensityUtil.dip2px(mMapViewLayout.getContext(), 1))//滑动距离大于一点手指抖的距离，才算作滑动
			                {
			                	bMove = true;
			                }
		                	// With no neighbours the card does not follow the finger.
		                	if (mBeHasPreLine || mBeHasNextLine)
		                		RelayoutRouteDetailMenu(move_to_x);
	                	}
					}
						break;
					default:
						break;
					}
					// Returning false leaves each event unconsumed by the listener, so the view's
					// own touch handling still runs.
					return false;
				}
			});
		}
	
	}
	/**
	 * Offsets all three cards by move_to_x from their rest layout. The current card spans L+x to
	 * W-R+x, the previous card's right edge is at L/2+x, and the next card's left edge is at
	 * W-R/2+x. With W=1080, L=R=40 and x=0, the previous card spans -1020..20, the current card
	 * 40..1040 and the next card 1060..2100, leaving 20px gaps and 20px peeks.
	 */
	private void RelayoutRouteDetailMenu(int move_to_x)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutRouteDetailMenu.getLayoutParams();	
		params.setMargins(mExtraMarginLeft + move_to_x, params.topMargin, mExtraMarginRight - move_to_x, params.bottomMargin);
		mLayoutRouteDetailMenu.setLayoutParams(params);
		
		RelativeLayout.LayoutParams paramsPre = (RelativeLayout.LayoutParams) mLayoutRouteDetailMenuPre.getLayoutParams();	
		paramsPre.setMargins(move_to_x - (mDM.widthPixels - mExtraMarginLeft / 2 - mExtraMarginLeft), paramsPre.topMargin, mDM.widthPixels - mExtraMarginLeft / 2 - move_to_x, paramsPre.bottomMargin);
		mLayoutRouteDetailMenuPre.setLayoutParams(paramsPre);
		
		RelativeLayout.LayoutParams paramsNext = (RelativeLayout.LayoutParams) mLayoutRouteDetailMenuNext.getLayoutParams();	
		paramsNext.setMargins(mDM.widthPixels - mExtraMarginRight / 2 + move_to_x, paramsNext.topMargin, mExtraMarginRight / 2 + mExtraMarginRight - mDM.widthPixels - move_to_x, paramsNext.bottomMargin);
		mLayoutRouteDetailMenuNext.setLayoutParams(paramsNext);
		
		// Visibility is reapplied on every call so a side card without a line stays hidden while
		// dragging.
		mLayoutRouteDetailMenu.setVisibility(View.VISIBLE);
		if (mBeHasPreLine)
			mLayoutRouteDetailMenuPre.setVisibility(View.VISIBLE);
		else
			mLayoutRouteDetailMenuPre.setVisibility(View.GONE);
		if (mBeHasNextLine)
			mLayoutRouteDetailMenuNext.setVisibility(View.VISIBLE);
		else
			mLayoutRouteDetailMenuNext.setVisibility(View.GONE);
	}
	/**
	 * Spring-back animation of 400ms with overshoot on the current card, plus the neighbour the
	 * drag exposed: a negative shift (after a rightward drag) moves the previous card, a positive
	 * shift moves the next card, and zero moves only the current card. Only the current card's
	 * animation has an end callback.
	 */
	private void SlideRouteDetailMenu(int move_to_x)
	{
		TranslateAnimation animation = new TranslateAnimation(0, move_to_x, 0, 0);  
        animation.setInterpolator(new OvershootInterpolator());  
        animation.setDuration(400);  
        animation.setStartOffset(0);  
        animation.setAnimationListener(new AnimationListener() {  
              
            @Override  
            public void onAnimationStart(Animation animation) {  
          
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {  
                  
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {  
            	// The translation is visual only; the layout params still hold the drag offset, so
            	// the rest layout is restored only once the animation ends.
            	mLayoutRouteDetailMenu.clearAnimation();
            	RelayoutRouteDetailMenu(0);
            }  
        });


        TranslateAnimation animationPre = new TranslateAnimation(0, move_to_x, 0, 0);  
        animationPre.setInterpolator(new OvershootInterpolator());  
        animationPre.setDuration(400);  
        animationPre.setStartOffset(0); 
        
        TranslateAnimation animationNext = new TranslateAnimation(0, move_to_x, 0, 0);
        animationNext.setInterpolator(new OvershootInterpolator());  
        animationNext.setDuration(400);  
        animationNext.setStartOffset(0); 
        if (move_to_x < 0)
        	mLayoutRouteDetailMenuPre.startAnimation(animationPre);
        else if (move_to_x > 0)
        	mLayoutRouteDetailMenuNext.startAnimation(animationNext);
        mLayoutRouteDetailMenu.startAnimation(animation);  
	}
	/**
	 * Slides the current and previous cards by the same distance. Both start together with equal
	 * duration, so the previous card's end callback alone completes the switch.
	 */
	private void SlideRouteDetailMenuPre(int move_to_x)
	{
	 //Slide current to right  
        TranslateAnimation animation = new TranslateAnimation(0, move_to_x, 0, 0);  
        animation.setInterpolator(new OvershootInterpolator());  
        animation.setDuration(400);  
        animation.setStartOffset(0);  
          
        TranslateAnimation animationPre = new TranslateAnimation(0, move_to_x, 0, 0);  
        animationPre.setInterpolator(new OvershootInterpolator());  
        animationPre.setDuration(400);  
        animationPre.setStartOffset(0);  
        
        animationPre.setAnimationListener(new AnimationListener() {  
              
            @Override  
            public void onAnimationStart(Animation animation) {  
          
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {  
                  
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {  
                // Rotation: the old previous card becomes current, the old current becomes next,
                // and the old next view is reused as the new previous card. The route is then
                // shown again so all three are refilled from the cache's new selection.
                mLayoutRouteDetailMenuPre.clearAnimation();
                TouchableLinearLayout nextLayout = mLayoutRouteDetailMenuPre;
                mLayoutRouteDetailMenuPre = mLayoutRouteDetailMenuNext;
                mLayoutRouteDetailMenuNext = mLayoutRouteDetailMenu;
                mLayoutRouteDetailMenu = nextLayout;
                mMapViewLayout.ShowRoute(mRouteCacheMgr);
            }  
        });
        mLayoutRouteDetailMenu.startAnimation(animation);  
        mLayoutRouteDetailMenuPre.startAnimation(animationPre);
	}
	/**
	 * Mirror of SlideRouteDetailMenuPre: the current and next cards move together, and the next
	 * card's end callback completes the switch.
	 */
	private void SlideRouteDetailMenuNext(int move_to_x)
	{
		 //Slide current to left  
        TranslateAnimation animation = new TranslateAnimation(0, move_to_x, 0, 0);  
        animation.setInterpolator(new OvershootInterpolator());  
        animation.setDuration(400);  
        animation.setStartOffset(0);  
          
        TranslateAnimation animationNext = new TranslateAnimation(0, move_to_x, 0, 0);  
        animationNext.setInterpolator(new OvershootInterpolator());  
        animationNext.setDuration(400);  
        animationNext.setStartOffset(0);  
        
        animationNext.setAnimationListener(new AnimationListener() {  
              
            @Override  
            public void onAnimationStart(Animation animation) {  
          
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {  
                  
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {  
                mLayoutRouteDetailMenuNext.clearAnimation();
                // Rotation: the old next card becomes current, the old current becomes previous,
                // and the old previous view is reused as the new next card before the route is
                // shown again.
                TouchableLinearLayout nextLayout = mLayoutRouteDetailMenuNext;
                mLayoutRouteDetailMenuNext = mLayoutRouteDetailMenuPre;
                mLayoutRouteDetailMenuPre = mLayoutRouteDetailMenu;
                mLayoutRouteDetailMenu = nextLayout;
                mMapViewLayout.ShowRoute(mRouteCacheMgr);
            }  
        });
        mLayoutRouteDetailMenu.startAnimation(animation);  
        mLayoutRouteDetailMenuNext.startAnimation(animationNext);
	}
	/**
	 * Truncates rather than rounds: 45 gives 45 seconds, 150 gives 2 minutes, and 3725 gives 1
	 * hour plus (3725 % 3600) / 60 = 2 minutes. Negative input falls into the seconds branch.
	 */
	public String FormatTime(int second)
	{
		String s;
		if (second < 60)
			s = second + "秒";
		else if (second < 60 * 60)
			s = second / 60 + "分钟";
		else
			s = second / 60 / 60 + "小时" + (second % 3600) / 60 + "分钟";
		return s;
	}
	/**
	 * Metres below 1000, otherwise whole kilometres truncated, so 999 gives 999 metres and 1999
	 * gives 1 km.
	 */
	public String FormatDistance(int mil)
	{
		String s;
		if (mil < 1000)
			s = mil + "米";
		else
			s = mil / 1000 + "公里";
		return s;
	}
}
