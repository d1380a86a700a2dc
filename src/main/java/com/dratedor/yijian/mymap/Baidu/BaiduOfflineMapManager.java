/*
 * Adapts the Baidu offline-map SDK to the app's own record types. Queries return new
 * OLSearchRecord or OLUpdateElement objects copied field by field, while download, pause and
 * remove pass straight through by city id. The single MKOfflineMap is initialised in the
 * constructor with a listener that forwards each state event to the OfflineMapListener given
 * there, and Destroy releases it. A null list or element from the SDK is returned as null rather
 * than as an empty result.
 */
package com.dratedor.yijian.mymap.Baidu;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.OLSearchRecord;
import com.dratedor.yijian.mymap.OLUpdateElement;
import com.dratedor.yijian.mymap.OfflineMapManager;

import java.util.ArrayList;

public class BaiduOfflineMapManager 
{
	/**
	 * Owned by this object: created with it, initialised in the constructor and released by
	 * Destroy.
	 */
	MKOfflineMap mkOfflineMap = new MKOfflineMap();
	
	OfflineMapManager.OfflineMapListener mOfflineMapListener = null;
	
	public BaiduOfflineMapManager( OfflineMapManager.OfflineMapListener offlineMapListener )
	{
		mOfflineMapListener = offlineMapListener;
		
		// State events are forwarded with their type and argument unchanged; with a null listener
		// they are dropped.
		mkOfflineMap.init(new MKOfflineMapListener(){

			@Override
			public void onGetOfflineMapState(int type, int arg) 
			{
				if( mOfflineMapListener != null )
				{
					mOfflineMapListener.onGetOfflineMapState(type, arg);
				}
			}});
	}
	
	public void Destroy()
	{
		mkOfflineMap.destroy();
	}

	/**
	 * 获取离线地图管理城市列表
	 * 
	 * @return 离线地图支持城市信息列表
	 */
	public ArrayList<OLSearchRecord> GetOfflineCityList()
	{
		// A null SDK list gives null, an empty one gives an empty list. Each record, together with
		// its child cities, is copied by TransMKOLSearchRecord.
		ArrayList<MKOLSearchRecord> records = mkOfflineMap.getOfflineCityList();
		ArrayList<OLSearchRecord>   olRecords;
		
		if( records != null )
		{
			olRecords = new ArrayList<OLSearchRecord>();
			
			for( MKOLSearchRecord record : records )
			{
				OLSearchRecord olRecord = new OLSearchRecord();
				TransMKOLSearchRecord(record,olRecord);
				olRecords.add(olRecord);
			}
		}
		else
		{
			olRecords = null;
		}
		
		return olRecords;
	}

	/**
	 * 获取热门城市信息
	 * 
	 * @return 热门城市信息列表
	 */
	public ArrayList<OLSearchRecord> GetHotCityList()
	{
		// Same copying as GetOfflineCityList, applied to the SDK's hot-city list.
		ArrayList<MKOLSearchRecord> records = mkOfflineMap.getHotCityList();
		ArrayList<OLSearchRecord>   olRecords;
		
		if( records != null )
		{
			olRecords = new ArrayList<OLSearchRecord>();
			
			for( MKOLSearchRecord record : records )
			{
				OLSearchRecord olRecord = new OLSearchRecord();
				TransMKOLSearchRecord(record,olRecord);
				olRecords.add(olRecord);
			}
		}
		else
		{
			olRecords = null;
		}
		
		return olRecords;
	}

	public ArrayList<OLUpdateElement> GetAllUpdateInfo()
	{
		// Null from the SDK gives null; otherwise each element is copied by TransMKOLUpdateElement
		// into a new list of the same length.
		ArrayList<MKOLUpdateElement> mkolUpdateElements = mkOfflineMap.getAllUpdateInfo();
		ArrayList<OLUpdateElement>   olUpdateElements;
		
		if( mkolUpdateElements != null )
		{
			olUpdateElements = new ArrayList<OLUpdateElement>();
			
			for( MKOLUpdateElement mkolUpdateElement : mkolUpdateElements )
			{
				OLUpdateElement olUpdateElement = new OLUpdateElement();
				TransMKOLUpdateElement(mkolUpdateElement,olUpdateElement);
				olUpdateElements.add(olUpdateElement);
			}
		}
		else
		{
			olUpdateElements = null;
		}
		
		return olUpdateElements;
	}
	public OLUpdateElement GetUpdateInfo( int cityid )
	{
		// The city id goes to the SDK unchanged; when the SDK has no element for it, null is
		// returned.
		MKOLUpdateElement mkolUpdateElement = mkOfflineMap.getUpdateInfo(cityid);
		OLUpdateElement   olUpdateElement;
		
		if( mkolUpdateElement == null )
		{
			olUpdateElement = null;
		}
		else
		{
			olUpdateElement = new OLUpdateElement();
			TransMKOLUpdateElement(mkolUpdateElement,olUpdateElement);
		}
		
		return olUpdateElement;
	}

	/**
	 * 搜索某个城市
	 * 
	 * @param cityName
	 *            搜索的城市名
	 * @return 搜索到的离线地图支持城市信息列表
	 */
	public ArrayList<OLSearchRecord> SearchCity( String cityName )
	{
		// The city name is passed unchanged, and matches are copied the same way as the city
		// lists.
		ArrayList<MKOLSearchRecord> records = mkOfflineMap.searchCity(cityName);
		ArrayList<OLSearchRecord>   olRecords;
		
		if( records != null )
		{
			olRecords = new ArrayList<OLSearchRecord>();
			
			for( MKOLSearchRecord record : records )
			{
				OLSearchRecord olRecord = new OLSearchRecord();
				TransMKOLSearchRecord(record,olRecord);
				olRecords.add(olRecord);
			}
		}
		else
		{
			olRecords = null;
		}
		
		return olRecords;
	}
	
	/**
	 * 删除离线地图数据
	 * 
	 * @param cityid
	 *            城市ID
	 */
	public void Remove( int cityid )
	{
		mkOfflineMap.remove(cityid);
	}
	
	/**
	 * 开始或继续下载离线地图
	 * 
	 * @param cityid
	 *            城市ID
	 * @return 是否成功开始执行
	 */
	public boolean StartDownload( int cityid )
	{		
		return mkOfflineMap.start( cityid );
	}
	
	/**
	 * 暂停离线地图的下载
	 * 
	 * @param cityid
	 *            城市ID
	 */
	public void PauseDownload( int cityid )
	{
		mkOfflineMap.pause(cityid);
	}

	/**
	 * A recursive copy: childCities is rebuilt level by level, so a record with child cities
	 * becomes a tree of new OLSearchRecord objects. A null childCities leaves the target's list as
	 * it was.
	 */
	private void TransMKOLSearchRecord( MKOLSearchRecord mkolSearchRecord , OLSearchRecord olSearchRecord )
	{
		olSearchRecord.cityID   = mkolSearchRecord.cityID;
		olSearchRecord.cityName = mkolSearchRecord.cityName;
		olSearchRecord.cityType = mkolSearchRecord.cityType;
		olSearchRecord.size     = mkolSearchRecord.size;
		if( mkolSearchRecord.childCities != null )
		{
			olSearchRecord.childCities = new ArrayList<OLSearchRecord>();
			
			for( MKOLSearchRecord record : mkolSearchRecord.childCities )
			{
				OLSearchRecord olRecord = new OLSearchRecord();
				TransMKOLSearchRecord(record,olRecord);
				olSearchRecord.childCities.add(olRecord);
			}
		}
	}

	private void TransMKOLUpdateElement( MKOLUpdateElement mkolUpdateElement , OLUpdateElement olUpdateElement )
	{
		olUpdateElement.cityID    = mkolUpdateElement.cityID;
		olUpdateElement.cityName  = mkolUpdateElement.cityName;
		// The SDK point is only tagged BD09, not converted. A null geoPt leaves the target's point
		// unchanged.
		if( mkolUpdateElement.geoPt != null )
		{
			olUpdateElement.geoPt = new MyGeoPoint(mkolUpdateElement.geoPt.latitude,mkolUpdateElement.geoPt.longitude,Typedef.CoorType_BD09);
		}
		olUpdateElement.level     = mkolUpdateElement.level;
		olUpdateElement.ratio     = mkolUpdateElement.ratio;
		olUpdateElement.serversize= mkolUpdateElement.serversize;
		olUpdateElement.size      = mkolUpdateElement.size;
		olUpdateElement.status    = mkolUpdateElement.status;
		olUpdateElement.update    = mkolUpdateElement.update;
	}
}
