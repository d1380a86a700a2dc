/*
 * Wraps the Baidu search services (POI search in a city, input suggestions, geocoding and reverse
 * geocoding) in one object. Results are converted to the app's own types and delivered to a single
 * MySearchUtilityListener. Reverse geocoding runs one request at a time: the request in flight is
 * mCurRevGeoTask, later requests wait in lstRevGeoTask, and each request sent gets a 10-second
 * timer that reports -1 if no matching result arrives. The result callback and the timer both end
 * the current task and call reverseGeoFromTaskList to send the next one, always under this
 * object's monitor. The SDK objects exist only when a MyMapManager is passed to the constructor,
 * and destroy releases them and drops every queued task.
 */
package com.dratedor.yijian.mymap.Baidu;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMapSearchUtility {

	/**
	 * Delay in milliseconds for each per-task timeout scheduled in createReverseGeoTimerTask.
	 */
	private final int RECV_REV_GEO_TIMEOUT = 10000;  // 等待时间 10秒
	/**
	 * Daemon timer for the current task's timeout. A cancelled Timer cannot schedule again, so
	 * every cancel here is followed by setting it to null, and createReverseGeoTimerTask builds a
	 * new one when it finds null.
	 */
	Timer mRevGeoSearchTimer = null;

	/**
	 * One reverse-geocode request: the caller's point, a parameter list handed back to the
	 * listener with the outcome, and the BD09 point, which is filled in only when the request is
	 * actually sent.
	 */
	public class ReverseGeoCodeTask
	{
		public MyGeoPoint      myGeoPoint;
		public ArrayList<String> parameter;
		public LatLng          location;   // the Baidu point the request was sent with
	}

	/**
	 * Requests waiting in arrival order; index 0 is sent next. The copy-on-write list is also only
	 * touched under the monitor.
	 */
	List<ReverseGeoCodeTask> lstRevGeoTask = new CopyOnWriteArrayList<ReverseGeoCodeTask>();
	/**
	 * The single request awaiting a result or timeout, or null when nothing is in flight.
	 */
	ReverseGeoCodeTask       mCurRevGeoTask = null;

	MyMapSearchUtility.MySearchUtilityListener mySearchUtilityListener = null;
	float mRadius = 0;

	private PoiSearch mPoiSearch = null;
	private GeoCoder mGeocoder = null;
	private SuggestionSearch mSuggestionSearch = null;

	/**
	 * Only a non-null manager creates the three SDK search objects, each with its own listener
	 * that forwards to mySearchUtilityListener; the manager itself is not stored.
	 */
	public BaiduMapSearchUtility( MyMapManager myMapManager )
	{
		if( myMapManager != null )
		{
			mPoiSearch = PoiSearch.newInstance();
			mPoiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener());

			mGeocoder = GeoCoder.newInstance();
			mGeocoder.setOnGetGeoCodeResultListener(new GeoCoderListener());

			mSuggestionSearch = SuggestionSearch.newInstance();
			mSuggestionSearch.setOnGetSuggestionResultListener(new SuggestionListener());
		}
	}

	/**
	 * SDK objects are released first. Then, under the monitor, the pending timeout is cancelled
	 * and the queue emptied, so a result arriving later finds no current task and is dropped.
	 */
	public void destroy()
	{
		if( mGeocoder != null )
		{
			mGeocoder.destroy();
		}

		if( mPoiSearch != null )
		{
			mPoiSearch.destroy();
		}

		if( mSuggestionSearch != null )
		{
			mSuggestionSearch.destroy();
		}

		synchronized( this )
		{
			if( mRevGeoSearchTimer != null )
			{
				mRevGeoSearchTimer.cancel();
				mRevGeoSearchTimer = null;
			}
			ClearReverseGeoTask();
		}
	}

	/**
	 * Drops the queued and in-flight tasks without reporting them. A timeout still pending then
	 * sees a different current task and returns without doing anything.
	 */
	public synchronized void ClearReverseGeoTask()
	{
		lstRevGeoTask.clear();
		mCurRevGeoTask = null;
	}

	/******************************************************************************
	 * Function: reverseGeocode
	 * Description: 地理坐标反向编码
	 *
	 * Input:  myGeoPoint - 地理坐标点
	 *
	 * Output: 错误码 -  0 - 成功
	 *                -1 - 经纬度为空
	 ******************************************************************************/
	public synchronized int reverseGeocode( MyGeoPoint myGeoPoint,ArrayList<String> parameter )
	{
		// A null point is the only case that returns -1. Every other call returns 0, whether it
		// was sent now or queued, so the real outcome arrives only through the listener.
		if( myGeoPoint == null )
		{
			return -1;
		}

		ReverseGeoCodeTask reverseGeoCodeTask = this.new ReverseGeoCodeTask();
		reverseGeoCodeTask.myGeoPoint = myGeoPoint;
		reverseGeoCodeTask.parameter  = parameter;
		
		// Sends at once only when idle. For example, three quick calls send the first and leave
		// two in the list, to be sent one by one as each finishes.
		if( lstRevGeoTask.size() == 0 && mCurRevGeoTask == null )
		{
			mCurRevGeoTask = reverseGeoCodeTask;
			
			if( mRevGeoSearchTimer != null )
			{
				mRevGeoSearchTimer.cancel();
				mRevGeoSearchTimer = null;
			}
			// The timeout captures mCurRevGeoTask as its owner, so the current task must be set
			// before this call.
			createReverseGeoTimerTask();
			
			// The point is converted to BD09 for the SDK, and the converted LatLng is kept on the
			// task so the result callback can match the answer to this request.
			MyGeoPoint GpBd = new MyGeoPoint(Typedef.CoorType_BD09);
			CoordTransform.convertGeoPt(myGeoPoint, GpBd); // 转换为百度坐标
			
			ReverseGeoCodeOption option = new ReverseGeoCodeOption();
			reverseGeoCodeTask.location = new LatLng(GpBd.dGeoPtLat, GpBd.dGeoPtLon);
			option.location(reverseGeoCodeTask.location);
			mGeocoder.reverseGeoCode(option);
		}
		else
		{
			lstRevGeoTask.add(reverseGeoCodeTask);
		}
		
		return 0;
	}
	/**
	 * Needs the monitor held and mCurRevGeoTask set to the task being sent. After the delay the
	 * timer task reports -1 with that task's parameters only if the task is still current, then
	 * clears it and sends the next queued task.
	 */
	private void createReverseGeoTimerTask()
	{
		final ReverseGeoCodeTask owner = mCurRevGeoTask;
		TimerTask task = new TimerTask() 
		{
			public void run() 
			{
				synchronized( BaiduMapSearchUtility.this )
				{
					// A task that ended through a result or a clear has been replaced or set to
					// null, so its late timeout does nothing.
					if( mCurRevGeoTask != owner )
					{
						return;
					}
					
					if( mySearchUtilityListener != null && mCurRevGeoTask != null )
					{
						mySearchUtilityListener.onReceiveReverseGeocode(null,null,-1,mCurRevGeoTask.parameter);
					}
					
					mCurRevGeoTask = null;
					
					reverseGeoFromTaskList();
				}
			}
		};
		
		// The field is null after any cancel, so a new daemon timer is made here rather than
		// scheduling on a cancelled one.
		if( mRevGeoSearchTimer == null )
		{
			mRevGeoSearchTimer = new Timer(true);
		}
		mRevGeoSearchTimer.schedule(task, RECV_REV_GEO_TIMEOUT);
	}
	
	/******************************************************************************
	 * Function: geocode
	 * Description: 地理编码
	 *
	 * Input:  strAddr - 地址
	 *         strCity - 城市
	 *
	 * Output: 错误码 -  0 - 成功
	 *                -1 - 失败
	 ******************************************************************************/
	public int geocode(String strAddr, String strCity ) 
	{
		// The return value only tells whether the SDK accepted the request.
		GeoCodeOption option = new GeoCodeOption();
		option.address(strAddr);
		option.city(strCity);
		
		if( mGeocoder.geocode(option) )
		{
			return 0;
		}
		
		return -1;
	}

	/******************************************************************************
	 * Function: suggestionSearch
	 * Description: 输入提示
	 *
	 * Input:  key  - 关键词
	 *         city - 城市
	 *
	 * Output: 错误码 -  0 - 成功
	 *                -1 - 失败
	 ******************************************************************************/
	public int suggestionSearch( String key , String city )
	{
		int eRet = -1;
		
		// A null key or city returns -1 without calling the SDK.
		if( key != null && city != null )
		{
			SuggestionSearchOption option = new SuggestionSearchOption();
			option.city(city);
			option.keyword(key);
			
			if( mSuggestionSearch.requestSuggestion(option) )
			{
				eRet = 0;
			}
		}
		
		return eRet;
	}

	/******************************************************************************
	 * Function: poiSearchInCity
     * Description: 在某个具体的城市搜索
     *
     * Input:  city - 城市
	 *         key  - 关键词
	 *
	 * Output: 错误码 -  0 - 成功
	 *                -1 - 失败
	 ******************************************************************************/
	public int poiSearchInCity( String city , String key )
	{
		/********************* 城市搜索 **********************/
		PoiCitySearchOption option = new PoiCitySearchOption();
		option.keyword(key);      // 关键字
		option.city(city);        // 城市
		
		// The option is built first but sent only when both city and key are non-null.
		if( city != null && key != null )
		{
			if( mPoiSearch.searchInCity(option) )
			{
				return 0;
			}
		}
		
		return -1;
	}

	/**
	 * One listener for every kind of result. A new call replaces the old listener, and with null
	 * no callback reports anything.
	 */
	public void SetOnMySearchUtilityListener( MyMapSearchUtility.MySearchUtilityListener mySearchUtilityListener )
	{
		this.mySearchUtilityListener = mySearchUtilityListener;
	}

	/**
	 * Takes the oldest queued task, if there is one, makes it current, arms its timeout and sends
	 * its converted point. With an empty queue it leaves mCurRevGeoTask as its callers set it,
	 * which is null.
	 */
	public synchronized void reverseGeoFromTaskList()
	{
		ReverseGeoCodeTask reverseGeoCodeTask = null;

		if( lstRevGeoTask.size() != 0 )
		{
			reverseGeoCodeTask = lstRevGeoTask.get(0);

			lstRevGeoTask.remove(0);
		}

		if( reverseGeoCodeTask != null )
		{
			mCurRevGeoTask = reverseGeoCodeTask;
			
			// The previous task's timeout has fired or was cancelled with its result, so only
			// this task's timeout is pending.
			createReverseGeoTimerTask();
			
			MyGeoPoint GpBd = new MyGeoPoint(Typedef.CoorType_BD09);
			CoordTransform.convertGeoPt(reverseGeoCodeTask.myGeoPoint, GpBd); // 转换为百度坐标

			ReverseGeoCodeOption option = new ReverseGeoCodeOption();
			reverseGeoCodeTask.location = new LatLng(GpBd.dGeoPtLat, GpBd.dGeoPtLon);
			option.location(reverseGeoCodeTask.location);

			mGeocoder.reverseGeoCode(option);
		}
	}

	/**
	 * Copies city, key and district of each suggestion into a new MySuggestionInfo and reports the
	 * list with code 0. A null suggestion list reports nothing.
	 */
	class SuggestionListener implements OnGetSuggestionResultListener
	{

		@Override
		public void onGetSuggestionResult(
				SuggestionResult suggestionResult) 
		{
			if( mySearchUtilityListener != null )
			{
				List<SuggestionResult.SuggestionInfo> suggestionInfos = suggestionResult.getAllSuggestions();
				
				if( suggestionInfos != null )
				{
					ArrayList<MySuggestionInfo> mySuggestionInfos = new ArrayList<MySuggestionInfo>();	

					for( SuggestionResult.SuggestionInfo info : suggestionInfos )
					{
						MySuggestionInfo suggestionInfo = new MySuggestionInfo();
						
						suggestionInfo.city     = info.city;
						suggestionInfo.key      = info.key;
						suggestionInfo.district = info.district;
						
						mySuggestionInfos.add(suggestionInfo);
					}
					
					mySearchUtilityListener.onReceiveSuggestionResult(mySuggestionInfos, 0);
				}
			}
		}
		
	}

	class GeoCoderListener implements OnGetGeoCoderResultListener
	{
		// 地理编码查询结果回调函数
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) 
		{

		}

		// 反地理编码查询结果回调函数
		@Override
		public void onGetReverseGeoCodeResult(
				ReverseGeoCodeResult reverseGeoCodeResult) 
		{
			// A result that names a point is taken only for the point the current task was sent
			// with (within about 1 m). A result arriving after its task timed out finds nothing in
			// flight or the next task's point, and is dropped without reporting or advancing the
			// queue.
			synchronized( BaiduMapSearchUtility.this )
			{
			LatLng location = reverseGeoCodeResult == null ? null : reverseGeoCodeResult.getLocation();
			// A result whose location is null skips the point check and is accepted for the
			// current task.
			if( mySearchUtilityListener != null && mCurRevGeoTask != null && reverseGeoCodeResult != null
					&& (location == null || Math.abs(location.latitude - mCurRevGeoTask.location.latitude) < 1e-5
							&& Math.abs(location.longitude - mCurRevGeoTask.location.longitude) < 1e-5) )
			{
		    	String strAddr = reverseGeoCodeResult.getAddress();
		    	String strCity = null;
		    	// The city is the text between "省" and the first "市", or everything before "市"
		    	// when there is no "省" before it. With no "市" the city stays null.
		    	if( strAddr != null && strAddr.contains("市") )
		    	{
		    		// For example, "广东省深圳市南山区" yields "深圳", and "北京市海淀区", having no "省", yields
		    		// "北京".
		    		if( strAddr.contains("省") && strAddr.indexOf("省") < strAddr.indexOf("市") )
		    		{
		    			strCity = strAddr.substring(strAddr.indexOf("省")+1, strAddr.indexOf("市"));
		    		}
		    		else
		    		{
		    			strCity = strAddr.substring(0, strAddr.indexOf("市"));
		    		}
		    	}
				// With a null address the listener gets a -1 result, and the task still ends and the
				// queue advances.
				if( strAddr != null )
				{
					mySearchUtilityListener.onReceiveReverseGeocode(strAddr, strCity, 0,mCurRevGeoTask.parameter);
				}
				else
				{
					mySearchUtilityListener.onReceiveReverseGeocode(null, null, -1,mCurRevGeoTask.parameter);
				}
			    
			    // The finished task's timeout is cancelled, so it cannot end the next task.
			    mRevGeoSearchTimer.cancel();
			    mRevGeoSearchTimer = null;
			    mCurRevGeoTask = null;
			    
			    reverseGeoFromTaskList();
			}
			}
		}
	}

	/**
	 * Converts each POI's BD09 location to WGS84 and copies its descriptive fields into MyPoiInfo.
	 * A non-null result is reported twice: first as the converted list (null when the result holds
	 * no POI list), then as the raw PoiResult. A null result gives only a null list. The code
	 * passed is 0 in every case.
	 */
	class PoiSearchListener implements OnGetPoiSearchResultListener
	{
		@Override
		public void onGetPoiResult(PoiResult poiResult) 
		{
			if( mySearchUtilityListener != null )
			{
				if( poiResult != null )
				{
					List<PoiInfo> poiInfos = poiResult.getAllPoi();
					
					if( poiInfos != null )
					{
						ArrayList<MyPoiInfo> myPoiInfos = new ArrayList<MyPoiInfo>();
						
						for( PoiInfo info : poiInfos )
						{
							MyPoiInfo poiInfo = new MyPoiInfo();
							MyGeoPoint pt = new MyGeoPoint(info.location.latitude, info.location.longitude, Typedef.CoorType_BD09, null);
							
							// The target's WGS84 type decides what convertGeoPt produces from the
							// BD09 source point.
							poiInfo.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
							CoordTransform.convertGeoPt(pt, poiInfo.PoiPt);  // 从百度坐标转换
							poiInfo.address       = info.address;
							poiInfo.city          = info.city;
							poiInfo.ePoiType      = info.type.getInt();
							poiInfo.hasCaterDetails = info.hasCaterDetails;
							poiInfo.name          = info.name;
							poiInfo.phoneNum      = info.phoneNum;
							poiInfo.postCode      = info.postCode;
							poiInfo.uid           = info.uid;
							
							myPoiInfos.add(poiInfo);
						}
						
						mySearchUtilityListener.onReceivePoiResult(myPoiInfos, 0);
					}
					else
					{
						mySearchUtilityListener.onReceivePoiResult(null, 0);
					}
					
					mySearchUtilityListener.onReceivePoiResult(poiResult);
				}
				else
				{
					mySearchUtilityListener.onReceivePoiResult(null, 0);
				}
			}
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) 
		{

		}
		
	}
}
