/*
 * Forwards geocoding, reverse geocoding, keyword suggestions and city POI searches to one
 * provider-specific search helper, picked once in the constructor from the map type that
 * MyMapManager.getUsedMap reports for the context. Each call is tried on the Baidu helper first,
 * then the Google helper, and returns -1 when neither exists. Results come back through the
 * MySearchUtilityListener callbacks. The listener is handed on to whichever helper exists, so it
 * has to be registered after construction.
 */
package com.dratedor.yijian.mymap;

import android.content.Context;

import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.Baidu.BaiduMapSearchUtility;
import com.dratedor.yijian.mymap.Google.GoogleMapSearchUtility;

import java.util.ArrayList;

//地图位置搜索工具
public class MyMapSearchUtility {

    /**
     * At most one of these two helpers is non-null. Both stay null for a null manager, for
     * MAP_GAODE, or for any other map type.
     */
    BaiduMapSearchUtility mBaiduMapSearchUtility;
    GoogleMapSearchUtility mGoogleMapSearchUtility;
    Typedef.MAP_TYPE mMapType;

    public MyMapSearchUtility(MyMapManager myMapManager, Context context)
    {
        // An early return also leaves mMapType null, so every search on this instance returns -1.
        if(myMapManager == null)
            return;

        mMapType = MyMapManager.getUsedMap(context, false);
        // The MAP_GAODE branch creates no helper, so with that map type searches return -1 and the
        // void methods do nothing.
        if(mMapType == Typedef.MAP_TYPE.MAP_BAIDU) {
            mBaiduMapSearchUtility = new BaiduMapSearchUtility(myMapManager);
        }
        else if(mMapType == Typedef.MAP_TYPE.MAP_GAODE){
        }
        else if(mMapType == Typedef.MAP_TYPE.MAP_GOOGLE) {
            mGoogleMapSearchUtility = new GoogleMapSearchUtility(myMapManager);
        }
    }

    /**
     * Null checks make this safe to call when no helper was created. The fields are not cleared
     * afterwards.
     */
    public void destroy()
    {
        if (mBaiduMapSearchUtility != null) {
            mBaiduMapSearchUtility.destroy();
        }
        if(mGoogleMapSearchUtility!=null) {
            mGoogleMapSearchUtility.destroy();
        }
    }

    /**
     * Only the Baidu helper receives poiCitySets. The Google path uses ptDest alone.
     */
    public int reverseGeocode(MyGeoPoint ptDest, ArrayList<String> poiCitySets)
    {
        if(mBaiduMapSearchUtility != null)
            return mBaiduMapSearchUtility.reverseGeocode(ptDest, poiCitySets);
        else if(mGoogleMapSearchUtility!=null)
            return mGoogleMapSearchUtility.reverseGeocode(ptDest);
        else
            return -1;
    }

    public int geocode(String strAdr, String city)
    {
        if(mBaiduMapSearchUtility != null)
            return  mBaiduMapSearchUtility.geocode(strAdr, city);
        else if(mGoogleMapSearchUtility!=null)
            return mGoogleMapSearchUtility.geocode(strAdr, city);
        else
            return -1;
    }

    public int suggestionSearch(String keyword, String city)
    {
        if(mBaiduMapSearchUtility != null)
            return mBaiduMapSearchUtility.suggestionSearch(keyword, city);
        else if(mGoogleMapSearchUtility!=null)
            return mGoogleMapSearchUtility.suggestionSearch(keyword, city);
        else
            return -1;
    }

    /**
     * Does nothing when no helper exists.
     */
    public void ClearReverseGeoTask()
    {
        if(mBaiduMapSearchUtility != null)
            mBaiduMapSearchUtility.ClearReverseGeoTask();
        else if(mGoogleMapSearchUtility!=null)
            mGoogleMapSearchUtility.ClearReverseGeoTask();
    }

    /**
     * 搜索某个城市的某个关键字
     * @param city
     * @param keyword
     * @return 无可用搜索工具时返回-1
     */
    public int poiSearchInCity(String city, String keyword)
    {
        if(mBaiduMapSearchUtility != null)
            return mBaiduMapSearchUtility.poiSearchInCity(city, keyword);
        else if(mGoogleMapSearchUtility!=null)
            return mGoogleMapSearchUtility.poiSearchInCity(city, keyword);
        else
            return -1;
    }

    //注册地址侦听
    public void SetOnMySearchUtilityListener(MySearchUtilityListener listener)
    {
        // The listener is kept only by the active helper. When there is none, the call has no
        // effect and no callbacks will ever arrive.
        if(mBaiduMapSearchUtility != null) {
            mBaiduMapSearchUtility.SetOnMySearchUtilityListener(listener);
        }
        else if(mGoogleMapSearchUtility!=null)
            mGoogleMapSearchUtility.SetOnMySearchUtilityListener(listener);
    }

    //监听接口
    public interface MySearchUtilityListener {

        /**
         * Callback set for MySearchUtilityListener. It has two onReceivePoiResult overloads, one
         * taking the Baidu PoiResult and one taking a MyPoiInfo list with an error code.
         */
        void onReceiveGeocode(MyGeoPoint ptGeo, int nErrCode);

        public void onReceiveReverseGeocode(String strProvince, String strCity, int nErrCode, ArrayList<String> poiCitySets);

        public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> arrSuggestInfo, int nErrCode);
        /**
         * 获取POI搜索结果
         * @param poiResult 返回的POI结果
         */
        public void onReceivePoiResult(PoiResult poiResult);

        public void onReceivePoiResult(ArrayList<MyPoiInfo> arrPoiInfo, int nErrCode);
    };


    //百度Search回调监听
    public interface BaiduSearchUtilityListener {

        /**
         * Same callbacks as MySearchUtilityListener, minus the MyPoiInfo-list overload of
         * onReceivePoiResult.
         */
        void onReceiveGeocode(MyGeoPoint ptGeo, int nErrCode);

        public void onReceiveReverseGeocode(String strProvince, String strCity, int nErrCode, ArrayList<String> poiCitySets);

        public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> arrSuggestInfo, int nErrCode);
        /**
         * 获取POI搜索结果
         * @param poiResult 返回的POI结果
         */
        public void onReceivePoiResult(PoiResult poiResult);
    };

}
