/*
 * Runs map searches off the calling thread and reports results through a single
 * MySearchUtilityListener. Reverse and forward geocoding go through Android's Geocoder, while
 * suggestion and POI searches call GoogleApis. Each request method starts a new Thread, returns 0
 * at once, and later invokes the listener from that worker thread, so listener code that touches
 * views must move to the UI thread itself. The listener must be set before a result arrives,
 * because a null listener drops it. The Geocoder exists only when the constructor receives a
 * non-null MyMapManager, and both geocoding methods depend on it.
 */
package com.dratedor.yijian.mymap.Google;

import android.location.Address;
import android.location.Geocoder;

import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMapSearchUtility {
    Geocoder mGeocoder;
    MyMapSearchUtility.MySearchUtilityListener mySearchUtilityListener;
    float mRadius;
    public GoogleMapSearchUtility(MyMapManager myMapManager){
        mRadius = 0;
        if(myMapManager != null){
            // Locale.CHINESE asks the Geocoder for Chinese names where available, whatever the
            // device locale.
            mGeocoder = new Geocoder(myMapManager.getContext(), Locale.CHINESE);
        }
    }
    public void destroy(){

    }

    public int reverseGeocode(MyGeoPoint myGeoPoint){
        final MyGeoPoint geoPoint = new MyGeoPoint(Typedef.CoorType_GCJ02);
        // The lookup uses a fresh GCJ02 point filled by CoordTransform.convertGeoPt from the
        // input, not the input's own coordinates.
        CoordTransform.convertGeoPt(myGeoPoint,geoPoint);
        final MyGeoPoint fGeoPoint = geoPoint;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // 在一个子线程中执行业务，具体业务逻辑
                try {
                    // Asks for at most one match; an empty list or an IOException ends the thread
                    // without calling the listener, so callers never get a failure callback.
                    List<Address> addresses = mGeocoder.getFromLocation(fGeoPoint.dGeoPtLat, fGeoPoint.dGeoPtLon,1);
                    if(addresses != null && addresses.size() != 0){
                        Address address = addresses.get(0);
                        if(address != null){
                            String strAddress = "";
                            int iMax = address.getMaxAddressLineIndex();
                            // Address lines are concatenated with no separator, so lines "Street
                            // 5" and "District" become "Street 5District"; when
                            // getMaxAddressLineIndex returns -1 the loop is skipped and strAddress
                            // stays empty.
                            for(int i = 0;i <= iMax;i++){
                                strAddress += address.getAddressLine(i);
                            }
                            // getAdminArea can return null, and that null is passed on as the
                            // city.
                            String strCity = address.getAdminArea();
                            if(mySearchUtilityListener != null){
                                mySearchUtilityListener.onReceiveReverseGeocode(strAddress,strCity,0,null);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start(); // 开启子线程
        // A result of 0 only means the thread was started, not that a result will follow.
        return 0;
    }
    /**
     * 调用此方法来请求地理编码
     *
     * @param strAddr
     *            地址信息
     * @return 是否成功
     */
    public int geocode(String strAddr, String strCity) {
        // City and address are joined with no separator, so "Beijing" and "Xidan" become
        // "BeijingXidan", and a null strCity adds the text "null".
        final String address = strCity + strAddr;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try {
                    List<Address> addresses = mGeocoder.getFromLocationName(address, 1);
                    if(addresses != null && addresses.size() != 0){
                        // This Address local shadows the captured query string named address for
                        // the rest of the block.
                        Address address = addresses.get(0);
                        if(address != null){
                            MyGeoPoint guidePoint = new MyGeoPoint(address.getLatitude(),address.getLongitude(),Typedef.CoorType_WGS84, null);//注意：到手的坐标是84，不是bd09ll
                            if(mySearchUtilityListener != null){
                                mySearchUtilityListener.onReceiveGeocode(guidePoint,0);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start(); // 开启子线程
        return 0;
    }
    /**
     * 关键词联想搜索，请求参数为：关键字、区域名称
     */
    public int suggestionSearch(String strKey, String strCity){
        // Joined the same way as in geocode; this method takes the key before the city, while
        // poiSearchInCity takes the city first.
        final String strKeyTemp = strCity + strKey;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                ArrayList<MySuggestionInfo> mySuggestionInfos = new ArrayList<MySuggestionInfo>();
                // The status code is dropped, so after a network or parse error the listener still
                // gets code 0 with an empty or partly filled list.
                GoogleApis.PlaceQueryAutoComplete("YOUR_GOOGLE_API_KEY", strKeyTemp,GoogleApis.LANGUAGE_ZH_CN,mySuggestionInfos);
                if(mySearchUtilityListener != null){
                    mySearchUtilityListener.onReceiveSuggestionResult(mySuggestionInfos,0);
                }
            }
        };
        thread.start(); // 开启子线程
        return 0;
    }
    /**
     *   POI关键字，区域名称
     * @param strKey
     *            POI关键字
     * @param strCity
     *            区域名称
     * @return 是否成功
     */
    public int poiSearchInCity(String strCity, String strKey){
        final String strKeyTemp = strCity + strKey;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // 在一个子线程中执行业务，具体业务逻辑
                ArrayList<MyPoiInfo> myPoiInfos = new ArrayList<MyPoiInfo>();
                // As in suggestionSearch, the return code of PlaceTextSearch is ignored and the
                // listener always receives 0.
                GoogleApis.PlaceTextSearch("YOUR_GOOGLE_API_KEY", strKeyTemp,GoogleApis.LANGUAGE_ZH_CN,myPoiInfos);
                if(mySearchUtilityListener != null){
                    mySearchUtilityListener.onReceivePoiResult(myPoiInfos,0);
                }
            }
        };
        thread.start(); // 开启子线程
        return 0;
    }

    /**
     * 停止地址反解析搜索
     */
    public void ClearReverseGeoTask() {

    }

    public void SetOnMySearchUtilityListener(MyMapSearchUtility.MySearchUtilityListener myGoogleSearchUtilityListener){
        // Worker threads read this field only when they finish, so a listener replaced during a
        // request receives that request's result.
        this.mySearchUtilityListener = myGoogleSearchUtilityListener;
    }
}
