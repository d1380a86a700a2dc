package com.dratedor.yijian.mymap.Baidu;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.dratedor.yijian.BaseActivity;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.StringFormatUtil;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyTrack;
import com.dratedor.yijian.mymap.RouteInfoLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaiduMapViewLayout extends MyMapViewLayout
{	
    private MainApplication app;
    private MyMapSearchUtility mMapSearchUtility;
    private MapView mMapView;
    private BaiduMap mMap; 
    private MyLocation mMyLocation;
    
    private Marker myOverlayItem;
    private Marker myDestOverlayItem;
    private HashMap<String, Marker> mFriendOverlayMap;
    private HashMap<String, Marker> mFriendDestOverlayMap;
    private BitmapDescriptor mChosenPoiBD;
    private BitmapDescriptor mGreenFlagBD;
    
    private Button mBtnShowPath;
    private Button mBtnShowAll;
    private Button mBtnRecordTrack;
    private Button mBtnStopRecord;     
    
    private Context mContext;
    

	private boolean isShowPath;
	private boolean isShowRoute;
  
	private MyMapViewLayout.MAP_WIDGET_TYPE mCurMapType;
    
    private MySensorListener mySensorListener;
	private SensorManager mSensorMgr;

    private MyLocator myLocator;
    
    private float mCurSpeed;
    private float mDownX;
	private float mCurrentX;    

    private boolean isInitMapView;

    private LinearLayout mMyInfoView;
    
    private MyMapViewLayout.MyLocationFragmentCallback mMyFragmentListener;
     
    private Map<Long, Float> mMySpeeds;
      
	// For my route information
	private LinearLayout mLayoutItemDetailMenu;
    private RouteInfoLayout mRouteInfoLayout;    
   
    private List<String> mFriendUserIDlst;
	
	DrivingRouteOverlay mDrivingRouteOverlay;
	TransitRouteOverlay mTransitRouteOverlay;
	WalkingRouteOverlay mWalkingRouteOverlay;

	private MyTrack mTrack;
	private LatLngBounds mTrackBound;
	

	private void ReleaseMemory()
    {
        if(mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION)
        {
            if(mSensorMgr != null)
            {
                mSensorMgr.unregisterListener(mySensorListener);
            }
        }
        
        if(mMapSearchUtility != null)
        {
            mMapSearchUtility.destroy();
        }

        if(myOverlayItem != null)
        {
        	// The marker is removed from the map before its icon is recycled, so the map no longer
        	// draws a recycled bitmap.
        	myOverlayItem.remove(); 

            BitmapDescriptor bimap = myOverlayItem.getIcon();
            bimap.recycle();
            myOverlayItem = null;
        }

        if(myDestOverlayItem != null)
        {
        	myDestOverlayItem.remove(); 

            BitmapDescriptor bimap = myDestOverlayItem.getIcon();
            bimap.recycle();
            myDestOverlayItem = null;
        }
        
        HidePopupOverlay();        
        ClearAllMarkedPtOverlay();
        ClearPoiResult();
        HideChosenPoiOverlay();
        HidePathOverlay();  
        HideStaticLocDetailPopup();
        ClearFriendDesOverlay();
        ClearFriendOverlay();
        

		// Clears anything left on the map after the individual overlays have been released above.
		if(mMap != null)
		{
			mMap.clear();
		}       
        
        if(mMapView != null)
        {
            mMapView.removeAllViews();
            // The map view's own onDestroy releases its native resources; the field is then nulled
            // so it is not destroyed twice.
            mMapView.onDestroy();
            mMapView = null;
        }
        
        if(mChosenPoiBD != null)
        {
            mChosenPoiBD.recycle();
            mChosenPoiBD = null;
        }
        
        if(mGreenFlagBD != null)
        {
            mGreenFlagBD.recycle();
            mGreenFlagBD = null;
        }

        if(mContext != null)
        {
            ((BaseActivity)mContext).finish();
            mContext = null;
        }        

        if(myLocator != null)
        {
            myLocator = null;
        }
    }       

	private void ClearFriendDesOverlay()
	{
		if( mFriendDestOverlayMap != null )
		{        
    		for(Marker marker : mFriendDestOverlayMap.values()) 
    		{  
				if( marker != null )
				{
	    	        marker.remove(); 

	                BitmapDescriptor bimap = marker.getIcon();
	                bimap.recycle();
				}
    		}   				 
    		
    		// Entries are dropped after their markers are removed so later updates re-create them
    		// instead of reusing removed markers.
    		mFriendDestOverlayMap.clear();
		}
    	
	}

	private void ClearFriendOverlay()
	{
		if( mFriendOverlayMap != null )
		{
    		for(Marker marker : mFriendOverlayMap.values()) 
    		{  		 
				if( marker != null )
				{
	    	        marker.remove(); 

	                BitmapDescriptor bimap = marker.getIcon();
	                bimap.recycle();
				}
    		}   				 
    		
    		mFriendOverlayMap.clear();
		}
    	
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
	}    
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {    	
    	super.onRestoreInstanceState(savedInstanceState);
    }
	

    @Override
	public void ShowTrackButton(boolean bShow)
    {

    	if(bShow)
    	{
    		mBtnShowPath.setVisibility(VISIBLE);
	        isShowPath = true;
			mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));  
			
			// In MY_LOCATION mode the recorded track is redrawn; otherwise my marker and every
			// listed friend's marker are refreshed.
			if(mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION)
			{
				UpdateMyTrack();
			}
			else
			{
                UpdateMyOverlay(mMyLocation);				
				
				for(String strUserID : mFriendUserIDlst)
				{
					Marker marker = mFriendOverlayMap.get(strUserID);
					
					// -1 and null are passed for the friend's extra values; the marker fetched
					// above is not used.
					UpdateOneFriendOverlay(strUserID, -1, null);
				} 

					
			}
    	}
    	else
    	{
			mBtnShowPath.setVisibility(GONE);
    		mBtnShowPath.setTextColor(getResources().getColor(R.color.white));  
            HidePathOverlay();            
            isShowPath = false;
    	}

    }
    

    private void MoveMyTrackToCenter()
    {
    	// Only moves when both a track and its bounds exist.
    	if(mTrackBound != null && mTrack != null)
    	{
			animateTo(mTrackBound);
    	}
    }

    @Override
	public void ShowRoute(MapRouteCacheManager mapRouteCacheManager)
    {
    	// Route overlays exist only after the map view is initialised, so nothing is drawn before
    	// that.
    	if(!isInitMapView)
    	{
    		return;
    	}

		if(mapRouteCacheManager != null)
		{
			
		    MapRouteCacheManager.RouteType selectedRouteType = mapRouteCacheManager.GetSelectedRouteType();			

			// Type_None removes every route overlay and brings back the personal info panel.
			if(selectedRouteType == MapRouteCacheManager.RouteType.Type_None)
			{
				
	            mDrivingRouteOverlay.removeFromMap();
	            mTransitRouteOverlay.removeFromMap();
	            mWalkingRouteOverlay.removeFromMap();
				isShowRoute = false;				
				
				mRouteInfoLayout.ShowRoute(mapRouteCacheManager);								
				mMyInfoView.setVisibility(View.VISIBLE);	
				ShowMyInfo(null);
					 
			}
			else
			{
				isShowRoute = true;
				mMyInfoView.setVisibility(View.GONE);	
				// Called with null so it rereads the cached destination rather than showing an
				// address.
				ShowMyInfo(null); // This will handle the destination related information 
				HidePopupOverlay();
				if(mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION)
				{
					HideChosenPoiOverlay();
				}
				mLayoutItemDetailMenu.setVisibility(View.GONE);	
				
				mRouteInfoLayout.ShowRoute(mapRouteCacheManager);
				if(selectedRouteType == MapRouteCacheManager.RouteType.Type_Driving)
				{
					DrivingRouteLine drivingResult = mapRouteCacheManager.BaiduGetSelectedDrivingLine();
					ShowDrivingRouteLine(drivingResult);					
				}
				else if(selectedRouteType == MapRouteCacheManager.RouteType.Type_Transit)
				{
					TransitRouteLine transitResult = mapRouteCacheManager.BaiduGetSelectedTransitLine();
					ShowTransitRouteLine(transitResult);					
				}
				else if(selectedRouteType == MapRouteCacheManager.RouteType.Type_Walking)
				{
					WalkingRouteLine walkingResult = mapRouteCacheManager.BaiduGetSelectedWalkingLine();
					ShowWalkingRouteLine(walkingResult);					
				}
			}
			
		}
		

    }
           

	private void ShowDrivingRouteLine(DrivingRouteLine drivingRouteLine)
	{
		if(mMap != null && isInitMapView)
		{
           // All three route overlays are removed first so only the selected route type is ever on
           // the map.
           mDrivingRouteOverlay.removeFromMap();
            mTransitRouteOverlay.removeFromMap();
            mWalkingRouteOverlay.removeFromMap();
		
		    mDrivingRouteOverlay.setData(drivingRouteLine); 
		    mDrivingRouteOverlay.addToMap();

			// Zooms so the whole route fits on screen.
			mDrivingRouteOverlay.zoomToSpan();
		}
	}
	

	private void ShowTransitRouteLine(TransitRouteLine transitRouteLine)
	{
		if(mMap != null && isInitMapView)
		{
            mDrivingRouteOverlay.removeFromMap();
            mTransitRouteOverlay.removeFromMap();
            mWalkingRouteOverlay.removeFromMap();

			mTransitRouteOverlay.setData(transitRouteLine);		
			mTransitRouteOverlay.addToMap();

			mTransitRouteOverlay.zoomToSpan();
			
		}
	}
	
	private void ShowWalkingRouteLine(WalkingRouteLine walkingRouteLine)
	{
		if(mMap != null && isInitMapView)
		{
            mDrivingRouteOverlay.removeFromMap();
            mTransitRouteOverlay.removeFromMap();
            mWalkingRouteOverlay.removeFromMap();

			mWalkingRouteOverlay.setData(walkingRouteLine);
			mWalkingRouteOverlay.addToMap();

			mWalkingRouteOverlay.zoomToSpan();
		}
	}
    

    @Override
	public void ShowMyInfo(String strAddr)
    {

		LinearLayout linDes = (LinearLayout)findViewById(R.id.lin_des);
		TextView txtDes = (TextView)findViewById(R.id.txt_des_name);
		ImageView view1 = (ImageView)findViewById(R.id.image_des);
		final TextView txtDel = (TextView)findViewById(R.id.txt_delete);		
		txtDel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				CacheFile.SetMyCurSelectedDes(mContext, null, null);
				txtDel.setVisibility(View.GONE);

				ShowMyInfo(null);
			}
		});
		
		TextView txtDistance = (TextView)findViewById(R.id.txt_distance);
		TextView txtSpeed = (TextView)findViewById(R.id.txt_speed);
		TextView txtTime_Hour = (TextView)findViewById(R.id.txt_time_hour);
		TextView txtTime_Min = (TextView)findViewById(R.id.txt_time_min);
		TextView txtDistance_Unit = (TextView)findViewById(R.id.txt_distance_unit);
		TextView txtSpeed_Unit = (TextView)findViewById(R.id.txt_speed_unit);
		TextView txtTime_Hour_Unit = (TextView)findViewById(R.id.txt_time_hour_unit);
		TextView txtTime_Min_Unit = (TextView)findViewById(R.id.txt_time_min_unit);	
		
		float flSpeed = getSpeed();
		// The text is built from mCurSpeed while the arrival time uses the 10-minute average from
		// getSpeed(), so the two can differ.
		String strSpeed = ChangeSpeedToString(mCurSpeed);	
		if(strSpeed != null)
		{
			txtSpeed.setText(strSpeed);
			txtSpeed_Unit.setText(getResources().getString(R.string.speed_unit));
			txtSpeed.setVisibility(View.VISIBLE);
			txtSpeed_Unit.setVisibility(View.VISIBLE);
		}
		else
		{
			txtSpeed.setVisibility(View.GONE);
			txtSpeed_Unit.setVisibility(View.GONE);
		}		
	
		
		Typedef.HistoryDestination lastDes = CacheFile.GetMyLastSelectedDes(mContext);
		// A missing or empty destination name counts as no destination: its marker is removed and
		// a tap on the row opens destination selection.
		if(lastDes == null || lastDes.strDesName == null || lastDes.strDesName.isEmpty())
		{
			RemoveMyDestinationOverlay();
			
			txtDes.setText(mContext.getString(R.string.select_destination));			
			mBtnShowAll.setVisibility(View.GONE);

		    Resources resource = mContext.getResources();				    
            ColorStateList csl = (ColorStateList)resource.getColorStateList(R.color.light_green);
			if(csl !=null)
				txtDes.setTextColor(csl);   
			
			// The swipe listener from the destination state is removed so a plain click handler
			// applies here.
			linDes.setOnTouchListener(null);
			linDes.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) 
				{
					if(mMyFragmentListener != null)
					{
						mMyFragmentListener.onSelectMyDestination();
					}
				}
			});
		

			txtDistance.setVisibility(View.GONE);
			txtDistance_Unit.setVisibility(View.GONE);
			txtTime_Hour.setVisibility(View.GONE);
			txtTime_Hour_Unit.setVisibility(View.GONE);
			txtTime_Min.setVisibility(View.GONE);
			txtTime_Min_Unit.setVisibility(View.GONE);		
			
		}
		else
		{
			
			txtDes.setText(lastDes.strDesName);
			mBtnShowAll.setVisibility(View.VISIBLE);
			
			ShowMyDestination();			
				

		    Resources resource = mContext.getResources();				    
            ColorStateList csl = (ColorStateList)resource.getColorStateList(R.color.white);
			if(csl !=null)
				txtDes.setTextColor(csl); 
			linDes.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch (event.getAction()) 
					{
						case MotionEvent.ACTION_DOWN:
							mDownX = event.getX();
							mCurrentX =mDownX;
							break;

						case MotionEvent.ACTION_UP:
							mCurrentX = event.getX();
							// Movement of 10 pixels or less between down and up is treated as a
							// tap and opens destination selection; larger moves count as a swipe.
							if(Math.abs(mCurrentX - mDownX) <= 10) // If just click 
							{
								if(mMyFragmentListener != null)
								{
									mMyFragmentListener.onSelectMyDestination();
								}
							}
							break;
							
						case MotionEvent.ACTION_MOVE:
							mCurrentX = event.getX();
							float dis = mDownX - mCurrentX;
							// A swipe to the left shows the delete button for 30 seconds
							if(dis >= 20 && mDownX > 0)
							{	

								Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.in_from_right);
								txtDel.startAnimation(anim);
							    txtDel.setVisibility(View.VISIBLE);	
								Handler handler = txtDel.getHandler();
								// Each qualifying move event posts another hide task, so one long
								// swipe can queue several; each hides the button 30000 ms after
								// its own post.
								handler.postDelayed(new Runnable()
									{
										@Override
										public void run() 
										{
											Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.out_to_right);
											txtDel.startAnimation(anim);	
											txtDel.setVisibility(View.GONE);
										}
									}, 30000);
									
							}
							break;
					}
					// Returning false leaves the event unconsumed so the layout's normal handling
					// still runs.
					return false;
				}
			});
			// With a destination set, taps are handled inside the touch listener, so the click
			// listener is cleared.
			linDes.setOnClickListener(null);
					

			// A negative distance is treated as unknown and hides every distance and time field
			// before returning early.
			long lDistance = MapUtil.getDistance(app.mMyLocation.WGSPt, lastDes.geoPoint);		
		
			if(lDistance < 0)
				{
					txtDistance.setVisibility(View.GONE);
					txtDistance_Unit.setVisibility(View.GONE);
					txtTime_Hour.setVisibility(View.GONE);
					txtTime_Hour_Unit.setVisibility(View.GONE);
					txtTime_Min.setVisibility(View.GONE);
					txtTime_Min_Unit.setVisibility(View.GONE);

					return;
				}
			
			String[] strArrDistance = StringFormatUtil.ConvertDistanceToStringArray(mContext, lDistance);
			// The formatter must return at least a value and a unit; anything shorter hides the
			// distance and time fields.
			if(strArrDistance == null || strArrDistance.length < 2)
			{
				txtDistance.setVisibility(View.GONE);
				txtDistance_Unit.setVisibility(View.GONE);
				txtTime_Hour.setVisibility(View.GONE);
				txtTime_Hour_Unit.setVisibility(View.GONE);
				txtTime_Min.setVisibility(View.GONE);
				txtTime_Min_Unit.setVisibility(View.GONE);
			}
			else
			{
				txtDistance.setVisibility(View.VISIBLE);				
				txtDistance.setText(strArrDistance[0]);
				txtDistance_Unit.setVisibility(View.VISIBLE);
				txtDistance_Unit.setText(strArrDistance[1]);
				
				// A zero average speed means no recent samples, so no arrival time is shown rather
				// than dividing by zero.
				if(flSpeed > 0)
				{
					// Distance is in metres and speed in km/h, so metres * 3.6 / (km/h) gives
					// seconds; e.g. 1800 m at 36 km/h gives 1800 * 3.6 / 36 = 180 s.
					long lTime = (long)(lDistance * 3.6 / flSpeed);
					String[] strArrForLocTime = StringFormatUtil.formatTime(lTime, mContext);

					txtTime_Hour.setText(strArrForLocTime[0]);
					txtTime_Hour_Unit.setText(strArrForLocTime[1]);
					txtTime_Min.setText(strArrForLocTime[2]);
					txtTime_Min_Unit.setText(strArrForLocTime[3]);

					txtTime_Hour.setVisibility(View.VISIBLE);
					txtTime_Hour_Unit.setVisibility(View.VISIBLE);
					txtTime_Min.setVisibility(View.VISIBLE);
					txtTime_Min_Unit.setVisibility(View.VISIBLE);
				}
				else
				{
					txtTime_Hour.setVisibility(View.GONE);
					txtTime_Hour_Unit.setVisibility(View.GONE);
					txtTime_Min.setVisibility(View.GONE);
					txtTime_Min_Unit.setVisibility(View.GONE);
				}
			}
		}
    }
    
    // Average of the speeds recorded in the last 10 minutes; older entries are dropped
    private float getSpeed()
    {
    	float flSpeed = 0;
		if(mMySpeeds.size() == 0)
		{
		    flSpeed = 0;
		}
		else
		{
			flSpeed = 0;
			List<Long> overSpeedTimesLst = new ArrayList<Long>();
			long lCurTime = System.currentTimeMillis();
			int iTotalNo = 0;
			for(Long lTime : mMySpeeds.keySet())
			{
				// Samples older than 10 minutes (600000 ms) are collected here and removed after
				// the loop, because removing from the map while iterating its key set would throw.
				if(lCurTime - lTime > 10*60*1000)
				{
					overSpeedTimesLst.add(lTime);
				}
				else
				{    				    
					flSpeed += mMySpeeds.get(lTime);
                    iTotalNo++;
				}
			}
			for(int i =0; i < overSpeedTimesLst.size(); i++)
			{
				mMySpeeds.remove(overSpeedTimesLst.get(i));
			}
		    
			// A zero sum can also mean every recent sample was zero; returning 0 either way also
			// avoids dividing by a zero count when all entries were expired.
			if(flSpeed == 0)
			{
			    flSpeed = 0;
			}
            else
            {
	            flSpeed = flSpeed/iTotalNo;
            }
		}   
		return flSpeed;
		
    }

    private String ChangeSpeedToString(float speed)
    {
	    // A negative speed hides the speed fields; zero is shown as "0" and other values with one
	    // decimal, e.g. 12.345 becomes "12.3".
	    if(speed < 0)
        {
            return null;
        }
        
		if(speed == 0)
		{
			return "0";
		}
		
	    
		return String.format("%1.1f", speed);
    }
       
    @Override
    public void setMyFragmentListener(MyMapViewLayout.MyLocationFragmentCallback aMyFragmentListener) 
    {
    	mMyFragmentListener = aMyFragmentListener;
    }

    @Override
	public void StartRecord()
	{
		mBtnRecordTrack.setVisibility(View.GONE);
		mBtnStopRecord.setVisibility(View.VISIBLE);
		StartTimerForStopRecordBtn();
	}
 
    @Override
	public void StopRecord()
	{
		mBtnRecordTrack.setVisibility(View.VISIBLE);
		mBtnStopRecord.setVisibility(View.GONE);
		StopTimerForStopRecordBtn();
	}
	
    private Timer mTimerForStopRecordBtn;
	private TimerTask mTimerTaskForStopRecordBTn;
	private void StartTimerForStopRecordBtn()
    {   
        // Guards against scheduling twice: a TimerTask can be scheduled only once, and a second
        // schedule call throws.
        if(mTimerForStopRecordBtn != null)
        {
            return;
        }
		if(mTimerForStopRecordBtn == null)
		{
    		// A daemon timer so it never keeps the process alive on its own.
    		mTimerForStopRecordBtn = new Timer(true);
		}
		if(mTimerTaskForStopRecordBTn == null)
		{
			mTimerTaskForStopRecordBTn = new TimerTask()
			{
				boolean bShowBg2 = true;
				public void run()
				{
					// TimerTask runs on the timer thread, so the background change is posted to
					// the UI thread through the button's handler.
					mBtnRecordTrack.getHandler().post(new Runnable()
					{
						public void run() 
						{
							if(bShowBg2)
							{
								mBtnStopRecord.setBackgroundResource(R.drawable.stop_record2);
								
							}
							else
							{
								mBtnStopRecord.setBackgroundResource(R.drawable.stop_record1);
							}
							// Toggles between the two stop-record drawables every 1000 ms after an
							// initial 1000 ms delay, giving a blinking effect.
							bShowBg2 = !bShowBg2;
						}
					});

				}
			};
		}
		 
		mTimerForStopRecordBtn.schedule(mTimerTaskForStopRecordBTn, 1000, 1000);
    }

    private void StopTimerForStopRecordBtn()
    {
        if(mTimerForStopRecordBtn != null)
        {
            mTimerForStopRecordBtn.cancel();
        }
        // Both fields are cleared so the next StartTimerForStopRecordBtn builds a new Timer and
        // TimerTask; a cancelled Timer cannot be reused.
        mTimerForStopRecordBtn = null;
        mTimerTaskForStopRecordBTn = null;
    }
    
}
