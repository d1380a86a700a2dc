/*
 * Offline-map facade that delegates to BaiduOfflineMapManager only when the used map type is
 * MAP_BAIDU. For any other map type, the list and update queries return null and Remove and
 * PauseDownload do nothing. StartDownload still returns true. The listener is passed to the Baidu
 * manager at construction, so state callbacks can only arrive in the Baidu case.
 */
package com.dratedor.yijian.mymap;

import android.content.Context;

import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.Baidu.BaiduOfflineMapManager;

import java.util.ArrayList;

//离线地图管理
public class OfflineMapManager {

    /**
     * The only backend, and non-null only for MAP_BAIDU. It is never replaced after construction.
     */
    BaiduOfflineMapManager mBaiduOfflineMapManager = null;
    Typedef.MAP_TYPE mMapType;

    public OfflineMapManager(Context context, OfflineMapListener listener)
    {
        mMapType = MyMapManager.getUsedMap(context, false);
        if(mMapType == Typedef.MAP_TYPE.MAP_BAIDU) {
            mBaiduOfflineMapManager = new BaiduOfflineMapManager(listener);
        }
    }

    public void Destroy()
    {
        if (mBaiduOfflineMapManager != null) {
            mBaiduOfflineMapManager.Destroy();
        }
    }

    /**
     * Returns null, not an empty list, when no backend exists, so callers must check for null.
     */
    public ArrayList<OLSearchRecord> GetOfflineCityList()
    {
        if (mBaiduOfflineMapManager != null) {
            return mBaiduOfflineMapManager.GetOfflineCityList();
        }

        return null;
    }

    public ArrayList<OLSearchRecord> GetHotCityList()
    {
        if (mBaiduOfflineMapManager != null) {
            return mBaiduOfflineMapManager.GetHotCityList();
        }
        return null;
    }

    public ArrayList<OLUpdateElement> GetAllUpdateInfo()
    {
        if (mBaiduOfflineMapManager != null) {
            return mBaiduOfflineMapManager.GetAllUpdateInfo();
        }
        return null;
    }

    /**
     * Looks up update details for a single cityID. Returns null when no backend exists.
     */
    public OLUpdateElement GetUpdateInfo(int cityID)
    {
        if (mBaiduOfflineMapManager != null) {
            return mBaiduOfflineMapManager.GetUpdateInfo(cityID);
        }
        return null;
    }

    /**
     * Returns null without a backend, as the other queries do.
     */
    public ArrayList<OLSearchRecord> SearchCity(String name)
    {
        if (mBaiduOfflineMapManager != null) {
            return mBaiduOfflineMapManager.SearchCity(name);
        }

        return null;
    }

    public void Remove(int id)
    {
        if (mBaiduOfflineMapManager != null) {
            mBaiduOfflineMapManager.Remove(id);
        }
    }

    /**
     * Without a backend nothing is started, yet true is returned, the same value a successful
     * Baidu start would give.
     */
    public boolean StartDownload(int cityID)
    {
        if (mBaiduOfflineMapManager != null) {
            return mBaiduOfflineMapManager.StartDownload(cityID);
        }
        return true;
    }


    public void PauseDownload(int cityID)
    {
        if (mBaiduOfflineMapManager != null) {
            mBaiduOfflineMapManager.PauseDownload(cityID);
        }
    }


    // 定义接口(抽象方法)
    public interface OfflineMapListener
    {
        /**
         * Codes for the type argument of onGetOfflineMapState. The values 0, 6 and 4 are not
         * consecutive, so compare against the constants rather than a range.
         */
        int TYPE_DOWNLOAD_UPDATE = 0;
        int TYPE_NEW_OFFLINE = 6;
        int TYPE_VER_UPDATE = 4;

        public void onGetOfflineMapState(int type, int state);
    }


}
