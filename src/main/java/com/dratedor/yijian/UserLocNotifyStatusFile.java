/*
 * Stores, for each user, the last location used for notifications and a distance value in one
 * SharedPreferences file; every key is the user ID followed by a fixed suffix. SaveUserCurUsedLoc
 * writes the name, address, coordinate type and coordinates, the coordinates scaled to integer
 * millionths of a degree. GetUserLastUsedLoc reads them back and divides by 1e6, and
 * GetUserLastUsedLocDistance reads the distance. ClearUserNotifyRelatedInfo removes one user's
 * keys, while Clear and UpdateGrade wipe the file for every user.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;

public class UserLocNotifyStatusFile {
    //记录用户通知相关的信息
    private static SharedPreferences Open( Context context ){
        SharedPreferences sharedPreferences = context.getSharedPreferences("User_notify_statues", Build.VERSION.SDK_INT > 8 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        return sharedPreferences;
    }
    
    private static SharedPreferences.Editor Editor( SharedPreferences sharedPreferences ){
        if( sharedPreferences == null ){
            return null;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor;
    }

    /**
     * Removes exactly the six keys that SaveUserCurUsedLoc writes for this user and leaves other
     * users' entries alone; commit writes synchronously.
     */
    public static void ClearUserNotifyRelatedInfo(Context context, String userID){
        SharedPreferences sharedPreferences = Open( context );
        SharedPreferences.Editor editor = Editor( sharedPreferences );
        editor.remove( userID + "_LastLocName" );
        editor.remove( userID + "_Loc_coortype" );
        editor.remove( userID + "_LastLocAddr" );
        editor.remove( userID + "_Loc_lat" );
        editor.remove( userID + "_Loc_lon" );
        editor.remove( userID + "_LastLocDis" );
        editor.commit();
    }
    
    public static void SaveUserCurUsedLoc(Context context, MyPoiInfo info, long lDis, String userID){
        SharedPreferences sharedPreferences = Open( context );
        SharedPreferences.Editor editor = Editor( sharedPreferences );
        
        // A null or empty user ID stores nothing, since every key is built from it.
        if( userID == null || userID.isEmpty() ){
            return;
        }
        
        // The distance is stored even when the location is missing, so GetUserLastUsedLocDistance
        // can still return it while GetUserLastUsedLoc returns null.
        editor.putLong(userID + "_LastLocDis", lDis);
        
        // A location without a name or point is saved as empty strings plus the sentinel
        // coordinates, which GetUserLastUsedLoc then checks with MapUtil.isCoordValid.
        if( info == null || info.name == null || info.PoiPt == null ){
            editor.putString( userID + "_LastLocName", "" );
            editor.putInt( userID + "_Loc_coortype", Typedef.CoorType_None );
            editor.putString( userID + "_LastLocAddr", "" );
            // 360000000 marks an invalid coordinate
            editor.putInt( userID + "_Loc_lat", 360000000 );
            editor.putInt( userID + "_Loc_lon", 360000000 );
            editor.commit();
            return;
        }
    
        editor.putString( userID + "_LastLocName", info.name );
        if( info.address == null ){
            editor.putString( userID + "_LastLocAddr", "" );
        }else{
            editor.putString( userID + "_LastLocAddr", info.address );
        }
        editor.putInt( userID + "_Loc_coortype", info.PoiPt.coorType );
        // Degrees are stored as int millionths and truncated toward zero, so 39.9123456 is saved
        // as 39912345 and reads back as 39.912345.
        editor.putInt( userID + "_Loc_lat", (int)(info.PoiPt.dGeoPtLat * 1e6) );
        editor.putInt( userID + "_Loc_lon", (int)(info.PoiPt.dGeoPtLon * 1e6) );
        editor.commit();
    }
    
    public static MyPoiInfo GetUserLastUsedLoc(Context context, String userID){
        SharedPreferences sharedPreferences = Open( context );
        SharedPreferences.Editor editor = Editor( sharedPreferences );
    
        // Missing keys fall back to the same sentinel and empty values that are written for an
        // absent location, so a user who was never saved reads the same as one saved without a
        // location.
        double dLat = sharedPreferences.getInt(userID + "_Loc_lat", 360000000) / 1.e6;
        double dLon = sharedPreferences.getInt(userID + "_Loc_lon", 360000000) / 1.e6;
        int coordType = sharedPreferences.getInt(userID + "_Loc_coortype", Typedef.CoorType_None);
        String addr = sharedPreferences.getString(userID + "_LastLocAddr", "");
        String name = sharedPreferences.getString(userID + "_LastLocName", "");
        MyPoiInfo info;
        
        // Only the coordinates decide whether null is returned; an empty name or address still
        // yields a MyPoiInfo.
        if( !MapUtil.isCoordValid(dLat, dLon) ){
            info = null;
        }else{
            info = new MyPoiInfo();
            info.name = name;
            info.address = addr;
            info.PoiPt = new MyGeoPoint(dLat, dLon, coordType, null);
        }
        
        return info;
    }
    
    public static long GetUserLastUsedLocDistance(Context context, String userID){
        SharedPreferences sharedPreferences = Open( context );
        SharedPreferences.Editor editor = Editor( sharedPreferences );
        // Returns -1 when no distance has been saved for this user.
        return sharedPreferences.getLong(userID + "_LastLocDis", -1);
    }
    
    /**
     * Clears every key in the file, for all users, not just one user's entries.
     */
    public static void Clear( Context context ){
        SharedPreferences sharedPreferences = Open( context );
        SharedPreferences.Editor editor = Editor( sharedPreferences );
        editor.clear();
        editor.commit();
    }
    
    /**
     * Upgrading from any version code below 5 discards all stored notification data; later
     * upgrades keep it.
     */
    public static void UpdateGrade( Context context, int oldVerCode, int newVerCode ){
        if( oldVerCode < 5 ){
            Clear( context );
        }
    }
}
