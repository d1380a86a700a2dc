package com.dratedor.yijian.mymap.Baidu;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.dratedor.yijian.Database.LocationDB;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.NumberSeekBar;
import com.dratedor.yijian.R;
import com.dratedor.yijian.StringFormatUtil;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyTrack;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BaiduMapViewLayout extends MyMapViewLayout {
	private MapView mMapView;
    private BaiduMap mMap;
	
	private boolean isHasLocBtn;
	private boolean isHasShowPathBtn;
	private boolean isHasShowAllBtn;
	private boolean isHasChangeViewButton;
	private boolean isInitMapView;
	
	private LinearLayout mLinTrackInfo;
	private Button mRequestLocButton;
	private Button mBtnShowPath;
	private Button mBtnShowAll;
	private Button mBtnChangeView;

    /* 覆盖物集合，可用于清理地图 */
    private List<Polyline> mMyPathLineList;
    private HashMap<String, List<Polyline>> mFriendPathLine;
    
	private int mMyPathColor;
	private int mMyPathWidth;
	private int mFriendPathColor;
	private int mFriendPathWidth;
	private boolean isShowPath = false;
	private boolean isShowRoute = false;

	private MyLocation mMyLocation;

	private synchronized void UpdateMyTrack() {
		// With no current track, every drawn segment is removed and the resume mark is reset, so a
		// later track starts from its own create time. This clearing happens only when a mark
		// exists.
		if (app.mMyTrackManager.mCurMyTrack == null) {
			if (mLatestMyTrackPoint != null) {
				mLatestMyTrackPoint = null;
				for (Polyline line : mMyPathLineList) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				mMyPathLineList.clear();
			}
			return;
		}
		
		List<MyGeoPoint> myGeoPointList = new ArrayList<MyGeoPoint>();

		/* 首先得到起始时间 */
		Date StartTimeOfShowPath = app.mMyTrackManager.mCurMyTrack.createTime;
		MyGeoPoint myLastGeoPoint = null;
		if (mLatestMyTrackPoint != null) {
			StartTimeOfShowPath = mLatestMyTrackPoint.time;
			myLastGeoPoint = mLatestMyTrackPoint;
		}
		
		/* 得到结束时间，可为null */
		Date EndTimeOfShowPath = null;
		if (app.mMyTrackManager.mCurMyTrack.endTime != null) {
			EndTimeOfShowPath = app.mMyTrackManager.mCurMyTrack.endTime;
		}

		app.mLogPrinter.P("test_UpdateMyTrack", "取点开始时间_"+StartTimeOfShowPath+" 取点结束时间_"+EndTimeOfShowPath);
		Log.e("test_UpdateMyTrack", "取点开始时间_"+StartTimeOfShowPath+" 取点结束时间_"+EndTimeOfShowPath);
		
		/* 取到两个时间内的所有点 */
		if (myLocationDB.GetMyGeoPtList(StartTimeOfShowPath, EndTimeOfShowPath, myGeoPointList, 4) == 0) {
			int nPointsNum = myGeoPointList.size();

			Log.e("test_UpdateMyTrack", "取到点数_"+nPointsNum);
			app.mLogPrinter.P("test_UpdateMyTrack", "取到点数_"+nPointsNum);
			
			// The last drawn point is counted so that one new point plus the previous end still
			// makes a two-point segment that joins onto the line already on the map.
			if (myLastGeoPoint != null) {
				nPointsNum++;
			}

			if (nPointsNum > 1) {
				List<LatLng> points = new ArrayList<LatLng>();

				/* 如果有最后一个点，则要把最后一个点添加到最前面 */
				if (myLastGeoPoint != null) {
					LatLng latLng = new LatLng(myLastGeoPoint.dGeoPtLat, myLastGeoPoint.dGeoPtLon);
					points.add(latLng);
				}
				
				/* 剩余的点 */
				for (MyGeoPoint pt : myGeoPointList) {
					LatLng latLng = new LatLng(pt.dGeoPtLat, pt.dGeoPtLon);
	                points.add(latLng);
				}

				/* 画出轨迹 */
				OverlayOptions options = new PolylineOptions().color(mMyPathColor).width(mMyPathWidth).points(points);
				Polyline polyline = (Polyline) mMap.addOverlay(options);
				mMyPathLineList.add(polyline);
				
				// Remembers the last fetched point, not the joined-in previous point, so the next
				// call starts where this segment ended. If fewer than two points are available,
				// the mark is left unchanged and the same range is queried again next time.
				mLatestMyTrackPoint = myGeoPointList.get(myGeoPointList.size()-1);
			}
		}
	}

	private MyTrack mTrack;
	private LatLngBounds mTrackBound;
	private NumberSeekBar mseekbar;
	
	/**
	 * Draws a stored track in one polyline and sets up the seek bar that steps through its points.
	 * The old overlays are expected to be cleared by the caller first.
	 */
	private synchronized void ShowOneTrack() {
		if (mTrack == null) {
			mLinTrackInfo.setVisibility(View.GONE);
			return;
		}
		
		/* 首先得到起始时间 */
		Date StartTimeOfShowPath = mTrack.createTime;
		
		/* 得到结束时间，可为null */
		Date EndTimeOfShowPath = null;
		if (mTrack.endTime != null) {
			EndTimeOfShowPath = mTrack.endTime;
		}

		app.mLogPrinter.P("test_ShowOneTrack", "开始时间_"+mTrack.createTime+"结束时间_"+mTrack.endTime);
		Log.e("test_ShowOneTrack", "开始时间_"+mTrack.createTime+"结束时间_"+mTrack.endTime);
		
		// 限定可视范围
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boolean bHasBound = false;

		/* 取到两个时间内的所有点 */
		List<MyLocation> myLocationList = new ArrayList<MyLocation>();
		if (myLocationDB.GetMyLocationPtListForTrack(
				StartTimeOfShowPath, EndTimeOfShowPath, myLocationList, 4, mTrack.id) == 0) {
			int nPointsNum = myLocationList.size();

			Log.e("test", "取到的点_"+nPointsNum);
			app.mLogPrinter.P("test", "取到的点_"+nPointsNum);

			if (nPointsNum > 1) {
				List<LatLng> points = new ArrayList<LatLng>();

				for (MyLocation pt : myLocationList) {
					LatLng latLng = new LatLng(pt.BDPt.dGeoPtLat, pt.BDPt.dGeoPtLon);
	                points.add(latLng);
	                
					boundsBuilder.include(latLng);
					bHasBound = true;
				}

				/* 画出轨迹 */
				OverlayOptions options = new PolylineOptions().color(mMyPathColor).width(mMyPathWidth).points(points);
				Polyline polyline = (Polyline) mMap.addOverlay(options);
				mMyPathLineList.add(polyline);
				
				// Also sets the mark shared with UpdateMyTrack, so a later incremental update
				// starts after this track's last point.
				mLatestMyTrackPoint = myLocationList.get(myLocationList.size()-1).BDPt;
			}
		}
		
		// The seek bar panel is shown only for more than three points. With two or three points
		// the line is drawn but the panel stays hidden.
		if (myLocationList != null && myLocationList.size() > 3) {
			mLinTrackInfo.setVisibility(View.VISIBLE);
			// Max equals the list size, so the highest progress is one past the last index.
			// onProgressChanged clamps it to size-1. For example, 10 points give progress 0..10,
			// and progress 10 shows point 9.
			mseekbar.setMax(myLocationList.size());
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			// If the time string fails to parse, the label falls back to the current time.
			try {
				date = format.parse(myLocationList.get(0).time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mseekbar.setProgress(0, StringFormatUtil.formatTimeToTime(date));

			ShowHistoryPtDetailPopup(myLocationList.get(0));

			mseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					int ptIdx = progress;
					
					if (progress >= myLocationList.size()) {
						ptIdx = myLocationList.size()-1;
					}
					
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					try {
						date = format.parse(myLocationList.get(ptIdx).time);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					mseekbar.setProgress(progress, StringFormatUtil.formatTimeToTime(date));

					ShowHistoryPtDetailPopup(myLocationList.get(ptIdx));
				}
			});
			
			TextView textStartTime = (TextView)findViewById(R.id.text_start_time);
			TextView textEndTime = (TextView)findViewById(R.id.text_end_time);
			textStartTime.setText(StringFormatUtil.formatTimeToTime(StartTimeOfShowPath));
			// EndTimeOfShowPath may be null for a track that has no end time.
			textEndTime.setText(StringFormatUtil.formatTimeToTime(EndTimeOfShowPath));
		} else {
			mLinTrackInfo.setVisibility(View.GONE);
		}

        // Bounds are built only when points were added. A null mTrackBound tells
        // MoveMyTrackToCenter there is nothing to fit.
        if (bHasBound) {
        	mTrackBound = boundsBuilder.build();
        } else {
        	mTrackBound = null;
        }
        
		MoveMyTrackToCenter();
	}
	
	@Override
	public void ShowMyTrack(MyTrack myTrack)
	{
		mTrack = myTrack;
		// Other path and popup overlays are cleared only when a track is given. A null track just
		// hides the track panel.
		if (mTrack != null) {
			HidePathOverlay();
			HidePopupOverlay();
		}
		ShowOneTrack();
	}
	
	private MyMapViewLayout.MAP_WIDGET_TYPE mCurMapType;

	private Sensor mSensor;
	private Sensor aSensor;
    private SensorManager mSensorMgr;
    private MySensorListener mySensorListener;
	
    private MainApplication app;

	private MyLocationDB myLocationDB;
	private LocationDB mFriendLocDB;
    private List<String> mFriendUserIDlst;
    private HashMap<String, MyGeoPoint> mPathLatestPointMap;
    private MyGeoPoint mLatestMyTrackPoint;
	private ItemsManager mItemsMgr;
	private UserManager mUserMgr;

	/**
	 * Draws this user's own path for the share tied to the first friend in mFriendUserIDlst. The
	 * "myself" key in mPathLatestPointMap holds the resume point, the same way friend IDs do.
	 */
	private synchronized void UpdateMyPathOverlay() {
		Share MyCurrentShare = null;
		/* 首先得到起始时间 */
		Date StartTimeOfShowPath = new Date();

		/* 取得正在共享的 */
		String strUserId = null;
		// Only the first entry is used. With an empty list, strUserId stays null and is passed to
		// GetUserFromID.
		for (String strUserID : mFriendUserIDlst) {
			strUserId = strUserID;
			break;
		}
		User user = mUserMgr.GetUserFromID(strUserId);
	
		if (null == user) {
			return;
		}
		if (user.mRequestID != null) {
			Request request = mItemsMgr.GetRequestFromRequestID(user.mRequestID);
			if (request != null) {
				// The start time defaults to now and moves back only to an earlier request create
				// time.
				if (request.mCreateTime.before(StartTimeOfShowPath)) {
					StartTimeOfShowPath = request.mCreateTime;
				}
				
				String strShareID = mItemsMgr.GetParentShareIDFromRequestID(user.mRequestID);
				if (strShareID != null && !strShareID.isEmpty()) {
					MyCurrentShare = mItemsMgr.GetShareFromShareID(strShareID);
				}
			}
		}
		List<MyGeoPoint> myGeoPointList = new ArrayList<MyGeoPoint>();

		if (MyCurrentShare != null) {
			/* 加上上次画到的点 */
			MyGeoPoint myGeoPoint = null;
			if (mPathLatestPointMap.containsKey("myself")) {
				myGeoPoint = mPathLatestPointMap.get("myself");
				StartTimeOfShowPath = myGeoPoint.time;
			}
	
			/* 得到结束时间，可为null */
			Date EndTimeOfShowPath = null;
			if (MyCurrentShare.mArriveDestTime != null) {
				EndTimeOfShowPath = MyCurrentShare.mArriveDestTime;
			}
			
			/* 取到两个时间内的所有点 */
			if (myLocationDB.GetMyGeoPtList(StartTimeOfShowPath, EndTimeOfShowPath, myGeoPointList, 4) == 0) {
				int nPointsNum = myGeoPointList.size();
				if (myGeoPoint != null) {
					nPointsNum++;
				}
				if (nPointsNum > 1) {
					List<LatLng> points = new ArrayList<LatLng>();

					/* 如果有最后一个点，则要把最后一个点添加到最前面 */
					if (myGeoPoint != null) {
						LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
						points.add(latLng);
					}
					
					/* 剩余的点 */
					for (MyGeoPoint pt : myGeoPointList) {
						LatLng latLng = new LatLng(pt.dGeoPtLat, pt.dGeoPtLon);
		                points.add(latLng);
					}

					/* 画出轨迹 */
					OverlayOptions options = new PolylineOptions().color(mMyPathColor).width(mMyPathWidth).points(points);
					Polyline polyline = (Polyline) mMap.addOverlay(options);
					mMyPathLineList.add(polyline);
					mPathLatestPointMap.put("myself", myGeoPointList.get(myGeoPointList.size()-1));
				}
			}
		} else if (mPathLatestPointMap.containsKey("myself")) {
			mPathLatestPointMap.clear();

			for (Polyline line : mMyPathLineList) {
	            if (line != null) {
	                line.remove();
	            }		
			}
			mMyPathLineList.clear();
		}
	}
	
	/**
	 * Works the same incremental way as UpdateMyTrack, but keeps the lines and resume point per
	 * friend ID.
	 */
	private synchronized void UpdateOneFriendPathOverlay(String strUserID) {
		Request MyCurrentReq = null;
		
		List<Polyline> pathLineList = mFriendPathLine.get(strUserID);
		
		// The list is created and stored before the user lookup, so pathLineList is never null
		// below.
		if (pathLineList == null) {
			pathLineList = new ArrayList<Polyline>();
			mFriendPathLine.put(strUserID, pathLineList);
		}

		User user = mUserMgr.GetUserFromID(strUserID);
		
		// When the user is gone, the lines are removed and the method returns. Because
		// pathLineList is never null, the else branch does not run and the friend's resume point
		// is kept.
		if (user == null) {
			/* 如果已经不正在共享了，则直接去掉，不显示了 */
			if (pathLineList != null) {
				for (Polyline line : pathLineList) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				pathLineList.clear();
				mFriendPathLine.remove(strUserID);
				return;
			} else {
				mPathLatestPointMap.remove(strUserID);
			}
		}
		
		if (user.mShareID != null) {
			String strRequestID = mItemsMgr.GetParentRequestIDFromShareID(user.mShareID);
			if (strRequestID != null && !strRequestID.isEmpty()) {
				MyCurrentReq = mItemsMgr.GetRequestFromRequestID(strRequestID);
			}
		
			List<MyGeoPoint> myFriendGeoPointList = new ArrayList<MyGeoPoint>();

			// The start time stays null when no parent request is found. It is passed as is to the
			// friend location query.
			Date StartTimeOfShowFriendPath = null;
			if (MyCurrentReq != null) {
				StartTimeOfShowFriendPath = MyCurrentReq.mCreateTime;
			}
			
			/* 加上上次画到的点 */
			MyGeoPoint myGeoPoint = null;
			if (mPathLatestPointMap.containsKey(user.mUserID)) {
				myGeoPoint = mPathLatestPointMap.get(user.mUserID);
				StartTimeOfShowFriendPath = myGeoPoint.time;
			}
	
			/* 取到起始时间之后的所有点 */
			if (mFriendLocDB.GetGeoPtListFromUserID(user.mUserID, myFriendGeoPointList, StartTimeOfShowFriendPath, 4) == 0) {
				int nPointsNum = myFriendGeoPointList.size();
				if (myGeoPoint != null) {
					nPointsNum++;
				}
				if (nPointsNum > 1) {
					List<LatLng> points = new ArrayList<LatLng>();

					/* 如果有最后一个点，则要把最后一个点添加到最前面 */
					if (myGeoPoint != null) {
						LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
						points.add(latLng);
					}
					
					/* 剩余的点 */
					for (MyGeoPoint pt : myFriendGeoPointList) {
						LatLng latLng = new LatLng(pt.dGeoPtLat, pt.dGeoPtLon);
		                points.add(latLng);
					}

					/* 画出轨迹 */
					OverlayOptions options = new PolylineOptions().color(mFriendPathColor).width(mFriendPathWidth).points(points);
					Polyline polyline = (Polyline) mMap.addOverlay(options);
					pathLineList.add(polyline);
					mPathLatestPointMap.put(user.mUserID, myFriendGeoPointList.get(myFriendGeoPointList.size()-1));

				}
			}
		} else {
			// A user with no share loses their lines and resume point, so drawing starts afresh if
			// they share again.
			if (pathLineList != null) {
				for (Polyline line : pathLineList) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				pathLineList.clear();
				mFriendPathLine.remove(strUserID);
			}
			
			mPathLatestPointMap.remove(strUserID);
		}
	}

	@Override
	public void ShowPathOverlay() {
		isShowPath = true;

		if (mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION ||
				mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.TRACK) {
			UpdateMyTrack();
		} else {
			UpdateMyOverlay(mMyLocation);
		}
		
		// In every map type, each friend's overlay is refreshed, with -1.0f and null passed
		// through.
		for (String strUserID : mFriendUserIDlst) {
			UpdateOneFriendOverlay(strUserID, -1.0f, null);
		}
		
		mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));
	}

	private void HidePathOverlay() {
		if (mMyPathLineList != null) {
			for (Polyline line : mMyPathLineList) {
	            if (line != null) {
	                line.remove();
	            }		
			}
			mMyPathLineList.clear();
		}

		for (Map.Entry<String, List<Polyline>> entry : mFriendPathLine.entrySet()){   
			List<Polyline> listPolyLine = entry.getValue();
			if (listPolyLine != null) {
				for (Polyline line : listPolyLine) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				listPolyLine.clear();
			}
		}

		// All resume points are cleared together with the lines. Otherwise the next update would
		// start after points whose segments are no longer on the map.
		mFriendPathLine.clear();
		mPathLatestPointMap.clear();
		mLatestMyTrackPoint = null;
	}
	
	private List<LatLng> ConvertMyGeoPointToBDGeoPoint(List<MyGeoPoint> myGeoPointList) {
		List<LatLng> BDGeoPointList = new ArrayList<LatLng>();
		for (MyGeoPoint myGeoPoint : myGeoPointList) {
			/* 如果大于1000000，则这个点有问题 */
			if (myGeoPoint.dGeoPtLat > 1000000) {
				continue;
			}
			
			LatLng geoPoint = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
			BDGeoPointList.add(geoPoint);
		}

		return BDGeoPointList;
	};
	
	private Polyline drawLine(List<LatLng> lstFriendPathGp, boolean bfriend) {
		OverlayOptions ooPolyline;
		if (bfriend) {
	        ooPolyline = new PolylineOptions().width(mFriendPathWidth)
	        		.color(mFriendPathColor).points(lstFriendPathGp);
		} else {
	        ooPolyline = new PolylineOptions().width(mMyPathWidth)
	        		.color(mMyPathColor).points(lstFriendPathGp);
		}
	 
        return (Polyline) mMap.addOverlay(ooPolyline);
	};
	
	@Override
	public void setVisibility(int visibility) {
		if (isHasLocBtn) {
			mRequestLocButton.setVisibility(visibility);
		}
		if (isHasShowPathBtn) {
			mBtnShowPath.setVisibility(visibility);
		}
		if (isHasShowAllBtn) {
			mBtnShowAll.setVisibility(visibility);
		}
		if (isHasChangeViewButton) {
			mBtnChangeView.setVisibility(visibility);
		}
		
		mMapView.setVisibility(visibility);
		super.setVisibility(visibility);
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Sensors are registered only in MY_LOCATION mode, so unregistering is limited to that
		// mode as well.
		if (mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION && mSensorMgr != null) {
			mSensorMgr.unregisterListener(mySensorListener);
		}

		if(mMapView != null) {
			mMapView.onPause();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both sensors must exist, or neither listener is registered.
		if (mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION && (mSensorMgr != null) && (aSensor != null) && (mSensor != null)) {
			mSensorMgr.registerListener(mySensorListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
			mSensorMgr.registerListener(mySensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		if (mMapView != null) {
			mMapView.onResume();
		}
		
		if(isShowRoute) {
			ShowRoute(app.mRouteCacheMgr);
		}
	}

	@Override
	public void onDestroy() {	
		super.onDestroy();
		ReleaseMemory();
		isInitMapView = false;
		// Clears the views inside the bd_map container after ReleaseMemory, and isInitMapView is
		// reset so the map can be set up again.
		RelativeLayout linearLayout=(RelativeLayout) findViewById(R.id.bd_map);
		linearLayout.removeAllViews();
	}
}
