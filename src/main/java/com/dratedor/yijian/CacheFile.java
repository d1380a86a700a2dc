/*
 * Keeps the app's small persistent state in one SharedPreferences file named cache_file, which
 * Open fetches afresh on every call, so each static getter or setter is a self-contained read or
 * an editor write finished with apply. Lists are flattened into a count stored under a bare prefix
 * key plus numbered keys such as prefix plus index. Every writer that rebuilds a list first calls
 * its Remove or Clear helper, whose apply lands before the writer's own apply. The stored data are
 * recent and selected contacts per share or request, per-item recipient snapshots with
 * reference-counted app icon files, pending URL and location ids, and time-ordered destination and
 * search histories capped at ten. Most writers are static synchronized, so their read-modify-write
 * sequences do not interleave within one process.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dratedor.yijian.manager.CacheImgManager;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.sendUtility.Contact;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CacheFile {
    /**
     * Number of recent-contact slots per share or request list. GetRecentContacts and
     * RemoveRecentContacts walk indexes 0 to 4, and SaveRecentContacts stops filling slots once it
     * reaches this count.
     */
    private static final int iRecentContacts = 5;

    /**
     * Opens the single cache_file store. Above API level 8 it passes MODE_MULTI_PROCESS, which
     * makes the platform reload the file on open when another process has changed it, so values
     * written by another process of the app are seen on the next call. Older levels fall back to
     * MODE_PRIVATE.
     */
    private static SharedPreferences Open(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences("cache_file",
                Build.VERSION.SDK_INT > 8 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        return sharedPreference;
    }

    /**
     * Returns null only for a null preferences object. Most callers use the result without
     * checking; only the main-service status setter and the display-info setter test it.
     */
    private static SharedPreferences.Editor Editor(SharedPreferences sharedPreference) {
        return sharedPreference == null ? null : sharedPreference.edit();
    }


    /**
     * Defaults to true, so statistics count as pending until SetUploadedStatistics writes false.
     * Only Clear, which drops the key, brings back the true default.
     */
    public static boolean GetIfUploadStatistics(Context context) {
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getBoolean("if_upload_statistics", true);
    }
    /**
     * One-way switch: it writes false, and nothing here writes true again.
     */
    public static void SetUploadedStatistics(Context context) {
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putBoolean("if_upload_statistics",false);
        editor.apply();
    }

    /**
     * Defaults to 0 when never written. Clear keeps this value while it wipes every other key.
     */
    public static int GetActivitiesNo(Context context) {
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getInt("Activities_No", 0);
    }
    /**
     * Overwrites the stored count; any increment or decrement is done by the caller.
     */
    public static void SetActivitiesNo(Context context, int iActivitiesNo) {
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putInt("Activities_No",iActivitiesNo);
        editor.apply();
    }

    /**
     * Default base address, returned only when the yijian.service system property is absent.
     */
    private static final String ServiceAdress = "http://service.example:8000";

    /**
     * Returned unchanged by GetWebClientAddress; no property can override it.
     */
    private static final String WebClientAddress = "http://share-link.example";

    /**
     * A JVM system property named yijian.service replaces the built-in address when set; otherwise
     * the constant is returned.
     */
    public static String GetServiceAdress(){
        return System.getProperty("yijian.service", ServiceAdress);
    }

    public static String GetWebClientAddress(){
        return WebClientAddress;
    }

    /**
     * Replaces the whole stored clipboard URL list. The helper's removal is applied before this
     * editor's apply, so the new count and the slots from urlsFromClipboard_0 onward survive it.
     * Duplicates in the list are stored in separate slots but collapse when
     * GetLastProcessedUrlFromClipboard reads them into a set.
     */
    public static synchronized void SetLastProcessedUrlFromClipboard(Context context,List<String>urlsSet) {
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        CacheFile.PrintLog(context, "SetLastProcessedUrlFromClipboard");
        CacheFile.RemoveLastProcessedUrlFromClipboard(context);
        editor.putInt("urlsFromClipboard", urlsSet.size());
        for (int i = 0; i < urlsSet.size(); i++){
            editor.putString("urlsFromClipboard" + "_" + i, urlsSet.get(i));
        }
        editor.apply();
    }

    /**
     * Stores the version code the user chose to skip; GetIgnoredVersion returns 0 until this runs.
     */
    public static synchronized void SetIgnoredVersion(Context context,long iVersionCode){
        CacheFile.PrintLog(context, "SetIgnoredVersion");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putLong("app_ignored_version", iVersionCode);
        editor.apply();
    }

    /**
     * Stored as given; GetIfForceUpdate reads it back and defaults to false.
     */
    public static void SetIfForceUpdate(Context context,boolean bForceUpdate){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putBoolean("ForceUpdate", bForceUpdate);
        editor.apply();
    }
    /**
     * Returns false when nothing was stored, so no forced update is reported by default.
     */
    public static boolean GetIfForceUpdate(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getBoolean("ForceUpdate", false);
    }
    /**
     * Returns 0 when no version has been marked as ignored.
     */
    public static long GetIgnoredVersion(Context context){
        CacheFile.PrintLog(context, "GetIgnoredVersion");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getLong("app_ignored_version", 0L);
    }

    /**
     * The body is empty, so the tag strings passed in across this class produce no output and cost
     * only the call itself.
     */
    private static void PrintLog(Context context, String info) {
    }

    /**
     * Stores the coordinate type as given; GetMapCoorType falls back to Typedef.CoorType_None when
     * it was never written.
     */
    public static synchronized void SetMapCoorType(Context context,int coorType){
        CacheFile.PrintLog(context, "SetMapCoorType");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putInt("map_coor_type", coorType);
        editor.apply();
    }

    public static int GetMapCoorType(Context context){
        CacheFile.PrintLog(context, "GetMapCoorType");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getInt("map_coor_type", Typedef.CoorType_None);
    }

    /**
     * Stores the given time plus one day, 24 * 3600 * 1000 = 86,400,000 ms, so GetUpdateTime
     * returns a moment a day after the value passed here. E.g. passing 1,000 stores 86,401,000.
     * The int product stays far below Integer.MAX_VALUE before it is widened by the addition to
     * the long.
     */
    public static synchronized void SetUpdateTime(Context context,long time){
        CacheFile.PrintLog(context, "SetUpdateTime");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putLong("update_time", (time + 24 * 3600 * 1000));
        editor.apply();
    }

    /**
     * Returns 0 when never set; any other value already includes the one-day offset added by
     * SetUpdateTime.
     */
    public static long GetUpdateTime(Context context){
        CacheFile.PrintLog(context, "GetUpdateTime");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getLong("update_time", 0);
    }

    /**
     * Stores MAP_GOOGLE as 1 and MAP_BAIDU as 2. Any other type leaves the previous value in
     * place, though apply still runs with no pending change.
     */
    public static synchronized void SetMapType(Context context,Typedef.MAP_TYPE type){
        CacheFile.PrintLog(context, "SetMapType");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        switch(type){
            case MAP_BAIDU:
                editor.putInt("map_type", 2);
                break;
            case MAP_GOOGLE:
                editor.putInt("map_type",1);
                break;
            default:
                break;
        }
        editor.apply();
    }

    /**
     * A missing key defaults to 2, and any stored value other than 1 also maps to MAP_BAIDU, so
     * only an explicit 1 yields MAP_GOOGLE.
     */
    public static Typedef.MAP_TYPE GetMapType(Context context){
        CacheFile.PrintLog(context, "GetMapType");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        int type = sharedPreference.getInt("map_type", 2);

        Typedef.MAP_TYPE mapType;
        switch (type){
            case 1:
               mapType = Typedef.MAP_TYPE.MAP_GOOGLE;
                break;
            case 2:
               mapType = Typedef.MAP_TYPE.MAP_BAIDU;
               break;
            default:
                mapType = Typedef.MAP_TYPE.MAP_BAIDU;
                break;
        }
        return mapType;

    }

    /**
     * Reads the count before removing anything, so every slot from urlsFromClipboard_0 up to count
     * - 1 is deleted together with the count key.
     */
    private static synchronized void RemoveLastProcessedUrlFromClipboard(Context context) {
        CacheFile.PrintLog(context, "RemoveLastProcessedUrlFromClipboard");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
         int iNo = sharedPreference.getInt("urlsFromClipboard", 0);
        editor.remove("urlsFromClipboard");
        for (int i = 0; i < iNo; i++){
            editor.remove("urlsFromClipboard" + "_" +i);
        }
        editor.apply();
    }

    /**
     * Missing slots read as the empty string, so a count larger than the slots present adds one
     * empty entry; equal URLs collapse because the result is a HashSet.
     */
    public static synchronized Set<String> GetLastProcessedUrlFromClipboard(Context context){
        CacheFile.PrintLog(context, "GetLastProcessedUrlFromClipboard");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        Set<String> processedUrls = new HashSet<String>();
        int iNO = sharedPreference.getInt("urlsFromClipboard", 0);
        for (int i = 0; i < iNO ; i++) {
            processedUrls.add(sharedPreference.getString("urlsFromClipboard" + "_" +i, ""));
        }
        return processedUrls;
    }

    /**
     * Skips the write entirely when no editor could be obtained.
     */
    public static synchronized void SetMainServiceStatus(Context context,int status){
        CacheFile.PrintLog(context, "SetMainServiceStatus");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        if (editor != null) {
            editor.putInt("MainServiceStatus", status);
            editor.apply();
        }
    }

    /**
     * Returns 0 when the key is missing but 2 when the preferences object is null, so the two
     * fallbacks differ.
     */
    public static int GetMainServiceStatus(Context context){
        CacheFile.PrintLog(context, "GetMainServiceStatus");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference != null ? sharedPreference.getInt("MainServiceStatus", 0) : 2;
    }

    /**
     * Caches the screen metrics so later code can read them through the getters below without a
     * display object; all four read as 0 until this runs.
     */
    public static synchronized void SaveDeviceDisplayInfo(Context context,int width,int height,float density,int densityDpi){
        CacheFile.PrintLog(context, "SaveDeviceDisplayInfo");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        if (editor != null) {
            editor.putInt("width", width);
            editor.putInt("height",height);
            editor.putFloat("density",density);
            editor.putInt("densityDpi",densityDpi);
            editor.apply();
        }
    }

    /**
     * Returns 0 when the preferences object is null or the width was never saved.
     */
    public static int GetScreenWidthWithPixels(Context context){
        CacheFile.PrintLog(context, "GetScreenWidthWithPixels");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference != null ? sharedPreference.getInt("width", 0) : 0;
    }

    public static int GetScreenHeightWithPixels(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference != null ? sharedPreference.getInt("height", 0) : 0;
    }

    public static float GetScreenDensity(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference != null ? sharedPreference.getFloat("density", 0) : 0;
    }

    public static int GetScreenDensityDpi(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference != null ? sharedPreference.getInt("densityDpi", 0) : 0;
    }

    /**
     * Rebuilds up to five recent contacts from keys formed by Share_Recent_ or Request_Recent_, a
     * field name and the slot index. An empty type marks an unused slot. App entries are dropped
     * when their package is not installed, except one fixed package name that is always kept. User
     * entries are kept only when userManager resolves the id, and all of them are dropped when
     * userManager is null. The list can therefore be shorter than the filled slots; its order
     * follows slot order.
     */
    public static List<Contact> GetRecentContacts(Context context,boolean bShare, UserManager userManager){
        CacheFile.PrintLog(context, "GetRecentContacts");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String strContactOwner;
        if (bShare){
            strContactOwner = "Share_Recent_";
        }else{
            strContactOwner = "Request_Recent_";
        }
        List<Contact> recenContactInfos = new ArrayList<Contact>();
        for (int i = 0; i < CacheFile.iRecentContacts; i++){
            String strType = sharedPreference.getString(strContactOwner + "Type" + i, "");
            if (!strType.equals("")){
                if (strType.equals("App")){
                    String packageName = sharedPreference.getString(strContactOwner + "AppPakgeName" + i, "");
                    // IsAvilible queries the full installed-package list, so each App slot costs
                    // one such query.
                    if (!CacheFile.IsAvilible(context, packageName) && !packageName.equals("com.dratedor.clipboard")){
                        continue;
                    }
                    Contact.AppInfo appInfo = new Contact.AppInfo();
                    appInfo.setAppPkgName(packageName);
                    appInfo.setAppLauncherClassName(sharedPreference.getString(strContactOwner + "AppClassName" + i, ""));
                    Contact recentContact = new Contact(Contact.ContactType.APP, appInfo);
                    recenContactInfos.add(recentContact);
                }else if (strType.equals("Phone")){
                    Contact.ContactInfo contactInfo = new  Contact.ContactInfo();
                    // Missing fields read as empty strings, which the duplicate test in
                    // SaveRecentContacts treats as an absent data id.
                    contactInfo.StrDataID = sharedPreference.getString(strContactOwner + "DataID" + i, "");
                    contactInfo.strDataType = sharedPreference.getString(strContactOwner + "DataType" + i, "");
                    contactInfo.StrDisplayName = sharedPreference.getString(strContactOwner + "DisplayName" + i, "");
                    contactInfo.StrNumber = sharedPreference.getString(strContactOwner + "Number" + i, "");
                    contactInfo.StrEmail = sharedPreference.getString(strContactOwner + "Email" + i, "");

                    Contact recentContact = new Contact(Contact.ContactType.PHONE, contactInfo);
                    recenContactInfos.add(recentContact);
                }else if (strType.equals("Zhiwei")){
                    // The looked-up user serves only as an existence check; the contact holds the
                    // id string, not the user object.
                    String strUserId = sharedPreference.getString(strContactOwner + "UserID" + i, "");

                    if (userManager != null) {
                        User user = userManager.GetUserFromID(strUserId);
                        if (user != null) {
                            Contact recentContact = new Contact(Contact.ContactType.USER, strUserId);
                            recenContactInfos.add(recentContact);
                        }
                    }else{
                        Log.i("CacheFile", "GetRecentContacts--Usermanager = null");
                    }
                }
            }
        }
        return recenContactInfos;
    }

    /**
     * Merges urlMap into the stored id-to-URL map, new values replacing stored ones for the same
     * id, then rewrites the whole merged map. Slot unproUrls_ plus index holds an id, the URL
     * lives under unproUrls_ plus id plus _url, and the count sits under the bare prefix. A null
     * or empty map writes nothing.
     */
    public static synchronized void SetUnprocessedUrls(Context context,Map<String, String> urlMap) {
        CacheFile.PrintLog(context, "SetUnprocessedUrls");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        if (urlMap != null && urlMap.size() != 0){
            // Reading with URL_ALL returns only ids whose first letter is s, r or u, so stored ids
            // of any other form are not carried into the rewrite.
            Map<String,String> urlMapTmp = CacheFile.GetUnprocessedUrls(context,Typedef.URL_TYPE.URL_ALL);
            Iterator<Map.Entry<String, String>> entries = urlMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> item = entries.next();
                urlMapTmp.put(item.getKey(),item.getValue());
            }


            String strHead = "unproUrls_";
            int iNo = 0;
            // Slot order follows HashMap iteration, so an id's slot can change on every rewrite;
            // only the id-to-URL mapping stays fixed.
            Iterator<Map.Entry<String, String>> entries1 = urlMapTmp.entrySet().iterator();
            while (entries1.hasNext()) {
                Map.Entry<String, String> item = entries1.next();

                editor.putString(strHead + Integer.toString(iNo), item.getKey());
                editor.putString(strHead + item.getKey() + "_url", item.getValue());
                iNo++;

            }
            // When the merge dropped ids, slots beyond this count keep old values, but readers
            // loop only up to the count and never see them.
            editor.putInt(strHead,iNo);
            editor.apply();
        }
    }

    /**
     * Returns id-to-URL pairs filtered by the first character of the id: s for URL_SHARE, r for
     * URL_REQUEST, u for URL_USER, and URL_ALL accepts all three. E.g. stored ids s12 and u7
     * queried with URL_SHARE yield only s12.
     */
    public static Map<String,String> GetUnprocessedUrls(Context context,Typedef.URL_TYPE urlType){
        CacheFile.PrintLog(context, "GetUnprocessedUrls");
        SharedPreferences sharedPreference = CacheFile.Open(context);

        String strHead = "unproUrls_";
        Map<String,String> urls = new HashMap<String,String>();
        int iNo = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iNo; i++){
            String strId = sharedPreference.getString(strHead + Integer.toString(i), "");
            // Ids shorter than two characters are skipped, which also covers missing slots that
            // read as the empty string.
            if (strId == "" || strId.length() < 2) continue;
            Typedef.URL_TYPE type;
            String strType = strId.substring(0,1);
            if (strType.equals("s"))
                type = Typedef.URL_TYPE.URL_SHARE;
            else if (strType.equals("r"))
                type = Typedef.URL_TYPE.URL_REQUEST;
            else if (strType.equals("u"))
                type = Typedef.URL_TYPE.URL_USER;
            else
                continue;

            if (urlType == Typedef.URL_TYPE.URL_ALL || urlType == type){
                String url = sharedPreference.getString(strHead + strId + "_url", "");
                urls.put(strId,url);
            }
        }
        return urls;
    }

    /**
     * Removes the slot whose stored id equals the argument, along with any empty slots, and shifts
     * later ids down so they stay contiguous from slot 0. The argument is compared with the stored
     * ids, not with the URL values. iIndex stays null until the first removal and then marks the
     * next free slot. Trace with slots a, b, c removing b: a stays at 0, b is removed and iIndex
     * becomes 1, c is copied to slot 1, and the count becomes 3 - 1 = 2.
     */
    public static synchronized void RemoveOneUrl(Context context,String url){
        CacheFile.PrintLog(context, "RemoveOneUrl");
        if (url == null || url.isEmpty()) return;
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        String strHead = "unproUrls_";
        int iNo = sharedPreference.getInt(strHead, 0);
        // Nothing is stored, so there is nothing to remove or shift.
        if (iNo == 0) return;
        Integer iIndex = null;
        int iRemovedNo = 0;
        for (int i = 0; i < iNo; i++){
            String strurl = sharedPreference.getString(strHead + Integer.toString(i), "");
            // The URL is keyed by id rather than by slot, so rewriting it during a shift keeps
            // both its key and its value.
            String urlTmp = sharedPreference.getString(strHead + strurl + "_url", "");
            if (iIndex != null){
                if (url.equals(strurl)){
                    editor.remove(strHead + Integer.toString(i));
                    editor.remove(strHead + strurl + "_url");
                    iRemovedNo++;
                }else if (strurl.isEmpty()){
                    editor.remove(strHead + Integer.toString(i));
                    editor.remove(strHead + strurl + "_url");
                    iRemovedNo++;
                }else {
                    // If this slot was removed earlier in the loop, this later put on the same
                    // editor wins, so the shifted id is kept. The old copy left at the highest
                    // slot lies beyond the reduced count and is never read.
                    editor.putString(strHead + Integer.toString(iIndex), strurl);
                    editor.putString(strHead + strurl + "_url", urlTmp);
                    iIndex++;
                }
            }else{
                if (url.equals(strurl)){
                    editor.remove(strHead + Integer.toString(i));
                    editor.remove(strHead + strurl + "_url");
                    iRemovedNo++;
                    iIndex = i;
                }else if (strurl.isEmpty()){
                    editor.remove(strHead + Integer.toString(i));
                    editor.remove(strHead + strurl + "_url");
                    iRemovedNo++;
                    iIndex = i;
                }
            }
        }
        // The count drops by every removed slot, matched ids and empty slots alike.
        editor.putInt(strHead, iNo - iRemovedNo);
        editor.apply();
    }

    /**
     * Rewrites the five recent-contact slots for a share or request list. The new app comes first,
     * then the selected phone contacts, then the selected friend ids, until five slots are used.
     * Remaining slots are filled from the previous recents in their old order, skipping entries
     * that match a new selection.
     */
    public static synchronized void SaveRecentContacts(Context context,ArrayList<String>zhiweiFriends, List<Contact.ContactInfo> lstSelContactInfos, Contact.AppInfo SelAppInfo,boolean bShare, UserManager userManager){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "SaveRecentContacts");
        // The nested ifs return only when the phone list is empty, the app is null and the friend
        // list is empty all at once; any one non-empty input goes on.
        if (lstSelContactInfos == null || lstSelContactInfos.size() == 0)
            if (SelAppInfo == null)
                if (zhiweiFriends == null || zhiweiFriends.size() == 0)
                    return;
        String strContactOwner;
        if (bShare){
            strContactOwner = "Share_Recent_";
        }else{
            strContactOwner = "Request_Recent_";
        }
        // The previous recents must be read before RemoveRecentContacts deletes the slots.
        // GetRecentContacts has already dropped uninstalled apps and unresolved users, so those do
        // not come back.
        List<Contact> recentContacts = CacheFile.GetRecentContacts(context,bShare,userManager);
        // This removal is applied at once, before the writes collected in editor are applied at
        // the end, so it does not delete the new slots.
        CacheFile.RemoveRecentContacts(context,bShare);
        int j = 0;

        // A newly selected app always takes slot 0.
        if (SelAppInfo != null){
            editor.putString(strContactOwner + "Type" + j, "App");
            editor.putString(strContactOwner + "AppPakgeName" + j, SelAppInfo.getAppPkgName());
            editor.putString(strContactOwner + "AppClassName" + j, SelAppInfo.getAppLauncherClassName());
            j++;
        }

        if (lstSelContactInfos != null){
            for (int i = 0; i < lstSelContactInfos.size(); i++){
                // The check comes before each write, so no more than five slots are filled even
                // when the app already took slot 0.
                if (j >= CacheFile.iRecentContacts)
                    break;
                Contact.ContactInfo contactInfo = lstSelContactInfos.get(i);
                editor.putString(strContactOwner + "Type" + j, "Phone");
                editor.putString(strContactOwner + "DataID" + j, contactInfo.StrDataID);
                editor.putString(strContactOwner + "DataType" + j, contactInfo.strDataType);
                editor.putString(strContactOwner + "DisplayName" + j, contactInfo.StrDisplayName);
                editor.putString(strContactOwner + "Number" + j, contactInfo.StrNumber);
                editor.putString(strContactOwner + "Email" + j, contactInfo.StrEmail);
                j++;
            }
        }

        // Friend ids only get the slots left after phone contacts; five phone contacts leave no
        // room for any.
        if (zhiweiFriends != null){
            for (int i = 0; i < zhiweiFriends.size(); i++){
                String key = zhiweiFriends.get(i);
                if (j >= CacheFile.iRecentContacts)
                    break;
                editor.putString(strContactOwner + "Type" + j, "Zhiwei");
                editor.putString(strContactOwner + "UserID" + j, key);
                j++;
            }
        }

        // E.g. one new app and two new phone contacts fill slots 0 to 2, leaving two slots for
        // older recents that are not duplicates.
        if (j < CacheFile.iRecentContacts){
            for (int i = 0; i < recentContacts.size() && j < CacheFile.iRecentContacts; i++){
                Contact contact = recentContacts.get(i);
                if (contact.GetType() == Contact.ContactType.APP){
                    Contact.AppInfo appInfo = (Contact.AppInfo)contact.getObject();
                    if (SelAppInfo == null){
                        editor.putString(strContactOwner + "Type" + j, "App");
                        editor.putString(strContactOwner + "AppPakgeName" + j, appInfo.getAppPkgName());
                        editor.putString(strContactOwner + "AppClassName" + j, appInfo.getAppLauncherClassName());
                        j++;
                    }else{
                        // An older app is kept unless its launcher class name equals the newly
                        // selected app's.
                        if (!appInfo.getAppLauncherClassName().equals(SelAppInfo.getAppLauncherClassName())){
                            editor.putString(strContactOwner + "Type" + j, "App");
                            editor.putString(strContactOwner + "AppPakgeName" + j, appInfo.getAppPkgName());
                            editor.putString(strContactOwner + "AppClassName" + j, appInfo.getAppLauncherClassName());
                            j++;
                        }
                    }
                }else if (contact.GetType() == Contact.ContactType.PHONE){
                    Contact.ContactInfo contactInfo = (Contact.ContactInfo)contact.getObject();
                    // Phone duplicate test against the selections: equal non-empty data ids match.
                    // Equal data ids that are both empty match when the raw numbers are equal.
                    // When only one data id is empty, the numbers are compared after
                    // PhoneNumberUtils.stripSeparators removes separators such as spaces and
                    // dashes, so 138-0000 and 1380000 match. Different non-empty ids never match.
                    boolean bHas = false;
                    if (lstSelContactInfos != null){
                        for (int idx = 0; idx < lstSelContactInfos.size(); idx++){
                            // Only the first five selections are compared, the same as the number
                            // of slots.
                            if (idx  >= 5) break;
                            Contact.ContactInfo info = lstSelContactInfos.get(idx);
                            if (contactInfo.StrDataID.equals(info.StrDataID)){
                                if (!contactInfo.StrDataID.isEmpty()){
                                    bHas = true;
                                    break;
                                }
                                if (contactInfo.StrNumber.equals(info.StrNumber)){
                                    bHas = true;
                                    break;
                                }
                            }else if (contactInfo.StrDataID.isEmpty() || info.StrDataID.isEmpty()){
                                String no1 = PhoneNumberUtils.stripSeparators(contactInfo.StrNumber);
                                String no2 = PhoneNumberUtils.stripSeparators(info.StrNumber);
                                if (no1.equals(no2)){
                                    bHas = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!bHas){
                        editor.putString(strContactOwner + "Type" + j, "Phone");
                        editor.putString(strContactOwner + "DataID" + j, contactInfo.StrDataID);
                        editor.putString(strContactOwner + "DataType" + j, contactInfo.strDataType);
                        editor.putString(strContactOwner + "DisplayName" + j, contactInfo.StrDisplayName);
                        editor.putString(strContactOwner + "Number" + j, contactInfo.StrNumber);
                        editor.putString(strContactOwner + "Email" + j, contactInfo.StrEmail);
                        j++;
                    }
                }else if (contact.GetType() == Contact.ContactType.USER){
                    String userId = (String)contact.getObject();
                    boolean bHas = false;
                    // An older friend id is skipped when it appears among the first five selected
                    // ids.
                    if (zhiweiFriends != null){
                        for (int k = 0; k < zhiweiFriends.size(); k++){
                            String key = zhiweiFriends.get(k);
                            if (k >= CacheFile.iRecentContacts)
                                break;
                            if (userId.equals(key)){
                                bHas = true;
                                break;
                            }
                        }
                    }
                    if (!bHas){
                        editor.putString(strContactOwner + "Type" + j, "Zhiwei");
                        editor.putString(strContactOwner + "UserID" + j, userId);
                        j++;
                    }
                }
            }
        }

        // Slots the loops did not reach stay removed, so GetRecentContacts reads empty types
        // there.
        editor.apply();
    }

    /**
     * Clears the five slots of one list. The type key is always removed, then the fields that
     * belong to the stored type, so App, Phone and Zhiwei slots each lose their own keys. A
     * non-empty type outside those three loses only its type key.
     */
    public static synchronized void RemoveRecentContacts(Context context, boolean bShare){
        CacheFile.PrintLog(context, "RemoveRecentContacts");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strContactOwner;
        if (bShare){
            strContactOwner = "Share_Recent_";
        }else{
            strContactOwner = "Request_Recent_";
        }
        for (int i = 0; i < CacheFile.iRecentContacts; i++){
            String strType =  sharedPreference.getString(strContactOwner + "Type" + i, "");
            editor.remove(strContactOwner + "Type" + i);
            if (!strType.equals("")){
                if (strType.equals("App")){
                    editor.remove(strContactOwner + "AppClassName" + i);
                    editor.remove(strContactOwner + "AppPakgeName" + i);
                }else if (strType.equals("Phone")){
                    editor.remove(strContactOwner + "DataID" + i);
                    editor.remove(strContactOwner + "DataType" + i);
                    editor.remove(strContactOwner + "DisplayName"  + i);
                    editor.remove(strContactOwner + "Number" + i);
                    editor.remove(strContactOwner + "Email" + i);
                }else if (strType.equals("Zhiwei")){
                    editor.remove(strContactOwner + "UserID" + i);
                }
            }
        }
        editor.apply();
    }

    /**
     * Stores the time as a yyyy-MM-dd HH:mm:ss string under a key taken from a string resource; a
     * null date writes nothing.
     */
    public static synchronized void SaveCleanReqTaskTime(Date datetime,Context context){
        CacheFile.PrintLog(context, "SaveCleanReqTaskTime");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        if (datetime != null ){
            SimpleDateFormat simpleDateFormat   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strTime = simpleDateFormat.format(datetime);
            editor.putString(context.getString(R.string.last_clean_req_time), strTime);
            editor.apply();
        }

    }
    /**
     * Falls back to the default-time string resource when nothing is stored. Returns null when the
     * stored or default string does not parse in the same pattern SaveCleanReqTaskTime writes.
     */
    public static Date GetCleanReqTaskTime(Context context){
        CacheFile.PrintLog(context, "GetCleanReqTaskTime");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String strDefaultTime = context.getString(R.string.default_clean_req_time);
        String time = sharedPreference.getString(context.getString(R.string.last_clean_req_time), strDefaultTime);

        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        Date lastCleanTime = null;
        try {
            lastCleanTime = simpleDateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lastCleanTime;
    }

    /**
     * Snapshots the recipients of one share or request under share_friend_ or request_friend_ plus
     * the item id. Phone contacts are saved as a count with indexed data id, name, number and
     * email; the app as a flag with name, package and class; friend ids as a count with indexed
     * slots. GetItemContact reads these keys back and DeleteItemContact removes them. The totals
     * at the end dereference both the contact and friend lists, so both must be non-null.
     */
    public static synchronized void SaveItemContact(Share share, Request request,Context context, boolean bShare){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "SaveItemContact");
        // When the item for the selected kind is missing, nothing is written.
        if (share == null && bShare) return;
        if (request == null && !bShare) return;
        List<Contact.ContactInfo>listContacts = null;
        String itemId = "";
        String strHead;
        Contact.AppInfo appInfo = null;
        List<String> zhiweiFriends = null;
        if (bShare){
            listContacts = share.mContacts;
            itemId = share.mShareID;
            strHead = "share_friend_" + itemId;
            appInfo = share.mAppInfo;
            zhiweiFriends = share.mZhiweiFriends;
        }else{
            listContacts = request.mContacts;
            itemId = request.mRequestID;
            strHead = "request_friend_" + itemId;
            appInfo = request.mAppInfo;
            zhiweiFriends = request.mZhiweiFriends;
        }

        if (listContacts != null && listContacts.size() > 0){
            // Only data id, name, number and email are kept per contact; strDataType is not part
            // of the snapshot.
            editor.putInt(strHead + "_hasPhoneContact", listContacts.size());
            for (int i = 0; i < listContacts.size(); i++){
                Contact.ContactInfo contact = listContacts.get(i);
                editor.putString(strHead + "_strDataId" + i, contact.StrDataID);
                editor.putString(strHead + "_name_" + i, contact.StrDisplayName);
                editor.putString(strHead + "_number_" + i, contact.StrNumber);
                editor.putString(strHead + "_email_" + i, contact.StrEmail);
            }
        }
        if (appInfo != null){
            editor.putBoolean(strHead + "_hasAppContact", true);
            editor.putString(strHead + "_appName", appInfo.getAppName());
            editor.putString(strHead + "_appPkgName", appInfo.getAppPkgName());
            editor.putString(strHead + "_className", appInfo.getAppLauncherClassName());
            // The launcher class name doubles as a reference-count key. The PNG icon is written
            // only when the count is 0, and every saved item adds one. E.g. two shares with the
            // same app write the file once and leave the count at 2; DeleteItemContact counts back
            // down and deletes the file when the last item goes.
            String className = appInfo.getAppLauncherClassName();
            // A missing count reads as 0, the value that triggers writing the icon file.
            int iTimes = sharedPreference.getInt(className, 0);
            if (iTimes == 0){
                String strIconPath = context.getFilesDir().getAbsolutePath();
                // The class name and .png are appended straight to the files-directory path, and
                // GetItemContact and DeleteItemContact build the same string, so all three refer
                // to one file.
                strIconPath = strIconPath + className + ".png";
                SaveImage(strIconPath, appInfo.getAppIcon());
            }
            ++iTimes;
            SaveThirdAppIndex(editor,className,iTimes);
        }
        // A count of 0 is still written, so every saved item carries a friend-count key.
        editor.putInt(strHead + "_hasZhiweiContact", zhiweiFriends.size());
        for (int i = 0; i < zhiweiFriends.size(); i++){
            String userid = zhiweiFriends.get(i);
            editor.putString(strHead + "_zhiweiContactId" + i, userid);
        }
        // Total for the log line: friends plus phone contacts plus one for an app.
        int iTotal = zhiweiFriends.size() + listContacts.size();
        if (appInfo != null) iTotal++;
        // The application context must be MainApplication; the line is logged only for shares and
        // only when a log printer is set.
        MainApplication app = (MainApplication)context.getApplicationContext();
        if (app.mLogPrinter != null) {
            if (bShare){
                app.mLogPrinter.P("CJC_cachefile","保存share好友"+", ID:" + itemId + "_____个数___" + iTotal);
            }
        }
        editor.apply();
    }
    /**
     * Writes the bitmap as a PNG at the path, replacing any existing file. A failure to create or
     * open the file returns without writing. The quality argument 100 has no effect for PNG, which
     * is lossless.
     */
    private static synchronized void SaveImage(String strIconPath, Bitmap bmIcon){
        if (strIconPath == null || strIconPath.equals("") || bmIcon == null)
            return;

        File imgFile = new File(strIconPath);
        if (imgFile.exists()){
            imgFile.delete();
        }
        try {
            imgFile.createNewFile();
        } catch( IOException e) {  e.printStackTrace();  return;  }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imgFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        bmIcon.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores an item's recipients from the snapshot written by SaveItemContact, dropping its app
     * and refilling its contact and friend lists, and returns a summary. The summary starts with
     * the creation time and continues with the to_share resource formatted with up to two
     * recipient names and the total count. Phone contacts are read first, then the app, then
     * friends, which decides which two names appear.
     */
    public static String GetItemContact(Share share, Request request, Context context, UserManager userManager, Date CreateTime, boolean bShare, boolean bShowLog){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        if ((share == null && bShare) || (request == null && !bShare)) return "";

        String friends = "";
        String strHead = "";
        // A time in the current year shows month, day, hour and minute; any other year also shows
        // the year. A null time leaves the prefix empty.
        if (CreateTime != null) {
            SimpleDateFormat year = new SimpleDateFormat("yyyy");
            String strYear = year.format(new Date());
            if (strYear.equals(year.format(CreateTime))) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
                strHead = simpleDateFormat.format(CreateTime);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
                strHead = simpleDateFormat.format(CreateTime);
            }
        }

        String itemId;
        String strKey;
        if (bShare) {
            itemId = share.mShareID;
            // The lists are cleared in place, so they must be non-null, and their entries are lost
            // even when no snapshot exists for the id.
            share.mAppInfo = null;
            share.mContacts.clear();
            share.mZhiweiFriends.clear();
            strKey = "share_friend_" + itemId;
        } else {
            itemId = request.mRequestID;
            request.mAppInfo = null;
            request.mContacts.clear();
            request.mZhiweiFriends.clear();
            strKey = "request_friend_" + itemId;
        }

        int iContactSize = sharedPreference.getInt(strKey + "_hasPhoneContact", 0);
        boolean bHasApp = sharedPreference.getBoolean(strKey + "_hasAppContact", false);
        // iAppNo is 0 or 1; the total used below is phone contacts plus app plus friends.
        int iAppNo = 0;
        if (bHasApp)
            iAppNo++;
        int iZhiweiFriendsNo = sharedPreference.getInt(strKey + "_hasZhiweiContact", 0);

        int iReadNo = 0;
        for (int i = 0; i < iContactSize; i++) {
            Contact.ContactInfo contact = new Contact.ContactInfo();
            contact.StrDataID = sharedPreference.getString(strKey + "_strDataId" + i, "");
            contact.StrDisplayName = sharedPreference.getString(strKey + "_name_" + i, "");
            contact.StrNumber = sharedPreference.getString(strKey + "_number_" + i, "");
            contact.StrEmail = sharedPreference.getString(strKey + "_email_" + i, "");
            if (bShare)
                share.mContacts.add(contact);
            else
                request.mContacts.add(contact);
            iReadNo++;
            // Name joining: the first name gets a trailing comma unless it is the only recipient,
            // the second is appended bare, and later names are skipped. E.g. recipients A, B and C
            // give A,B; a lone A gives A. A phone contact shows its number when its data id is
            // empty and its display name otherwise.
            if (iReadNo < 2 && iReadNo != (iContactSize + iZhiweiFriendsNo + iAppNo)) {
                if (contact.StrDataID.equals("")) {
                    friends = friends + contact.StrNumber + ',';
                } else {
                    friends = friends + contact.StrDisplayName + ',';
                }
            } else if (iReadNo == 2) {
                if (contact.StrDataID.equals("")) {
                    friends = friends + contact.StrNumber;
                } else {
                    friends = friends + contact.StrDisplayName;
                }
            } else if (iReadNo < 2 && iReadNo == (iContactSize + iZhiweiFriendsNo + iAppNo)){
                if (contact.StrDataID.equals("")) {
                    friends = friends + contact.StrNumber;
                } else {
                    friends = friends + contact.StrDisplayName;
                }
            }
        }

            // The icon is looked up at the same files-directory path SaveItemContact wrote; a
            // missing or undecodable file leaves the app without an icon.
            if (bHasApp){
            if (bShare) {
                if (share.mAppInfo == null)
                    share.mAppInfo = new Contact.AppInfo();
                share.mAppInfo.setAppName(sharedPreference.getString(strKey + "_appName", ""));
                String className = sharedPreference.getString(strKey + "_className", "");
                share.mAppInfo.setAppLauncherClassName(className);
                share.mAppInfo.setAppPkgName(sharedPreference.getString(strKey + "_appPkgName", ""));


                String strIconPath = context.getFilesDir().getAbsolutePath();
                strIconPath = strIconPath + className + ".png";
                if (GetImage(strIconPath) != null)
                    share.mAppInfo.setAppIconFromDrawable(GetImage(strIconPath));
            }else{
                if (request.mAppInfo == null)
                    request.mAppInfo = new Contact.AppInfo();
                request.mAppInfo.setAppName(sharedPreference.getString(strKey + "_appName", ""));
                String className = sharedPreference.getString(strKey + "_className", "");
                request.mAppInfo.setAppLauncherClassName(className);
                request.mAppInfo.setAppPkgName(sharedPreference.getString(strKey + "_appPkgName", ""));

                String strIconPath = context.getFilesDir().getAbsolutePath();
                Drawable img = GetImage(strIconPath + className + ".png");
                if (img != null)
                    request.mAppInfo.setAppIconFromDrawable(img);
            }

            String appName = sharedPreference.getString(strKey + "_appName", "");
            // The app shares the counter with phone contacts, so it becomes the first name, the
            // second name or neither depending on how many contacts came before it.
            iReadNo++;
            if (iReadNo < 2 && iReadNo != (iContactSize + iZhiweiFriendsNo + iAppNo)) {
                friends = friends + appName + ',';
            } else if (iReadNo == 2) {
                friends = friends + appName;
            } else if (iReadNo < 2 && iReadNo == (iContactSize + iZhiweiFriendsNo + iAppNo)){
                friends = friends + appName;
            }
        }


        // A friend shows as the id followed by (ID) when userManager is null, the user is unknown
        // or its nickname is empty.
        for (int i = 0; i < iZhiweiFriendsNo; i++){
            String userId = sharedPreference.getString(strKey + "_zhiweiContactId" + i, "");

            if (bShare)
                share.mZhiweiFriends.add(userId);
            else
                request.mZhiweiFriends.add(userId);
            String name = "";
            User user = null;
            if (userManager != null)
                user = userManager.GetUserFromID(userId);

            if (user != null && user.mUserNickName != null && !user.mUserNickName.isEmpty()) {
                name = user.mUserNickName;
            }else{
                name = userId + "(ID)";
            }
            iReadNo++;
            if (iReadNo < 2 && iReadNo != (iContactSize + iZhiweiFriendsNo + iAppNo)) {
                friends = friends + name + ',';
            } else if (iReadNo == 2) {
                friends = friends + name;
            } else if (iReadNo < 2 && iReadNo == (iContactSize + iZhiweiFriendsNo + iAppNo)){
                friends = friends + name;
            }
        }


        // This reads app.mLogPrinter without a null test, so callers that pass bShowLog for a
        // share rely on a printer being set.
        if (bShare && bShowLog) {
            MainApplication app = (MainApplication)context.getApplicationContext();
            app.mLogPrinter.P("CJC_CacheFile_read","读Share ID_" + itemId + "好友个数_" + (iAppNo + iContactSize + iZhiweiFriendsNo));
        }

        // The format receives the joined names and the full count, so the count can exceed the two
        // names shown.
        friends = String.format(context.getResources().getString(R.string.to_share), friends ,iAppNo + iContactSize + iZhiweiFriendsNo);
        return strHead + friends;
    }

    /**
     * Returns null for an empty path, a missing file or a file BitmapFactory cannot decode.
     */
    private static Drawable GetImage(String imgPath){
        if (imgPath == null || imgPath.equals("")) return null;
        BitmapDrawable drawable = null;
        File fImg = new File(imgPath);
        if (fImg.exists()){
            Bitmap img = BitmapFactory.decodeFile(imgPath);
            if (img != null)
                drawable = new BitmapDrawable(img);
        }

        return drawable;
    }

    /**
     * Removes the snapshot written by SaveItemContact, reading each count before deleting so the
     * indexed keys can be found. The app icon's reference count under its class name drops by one;
     * at 1 or less, the PNG file and the count key are deleted instead. E.g. a count of 2 becomes
     * 1 and the file stays; deleting the next item with that app removes both.
     */
    public static synchronized void DeleteItemContact(String itemId, Context context, boolean bShare){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "DeleteItemContact");
        // A null id returns before logging or any removal.
        if (itemId == null)
            return;
        MainApplication app = (MainApplication)context.getApplicationContext();
        if (app.mLogPrinter != null && bShare) {
            app.mLogPrinter.P("CJC_CacheFile", " 删除share好友,ShareId:" + itemId);
        }

        String strHead;
        if (bShare)
            strHead = "share_friend_" + itemId;
        else
            strHead = "request_friend_" + itemId;

        int iContactSize = sharedPreference.getInt(strHead + "_hasPhoneContact", 0);
        editor.remove(strHead + "_hasPhoneContact");
        for (int i = 0; i < iContactSize; i++){
            editor.remove(strHead + "_strDataId" + i);
            editor.remove(strHead + "_name_" + i);
            editor.remove(strHead + "_number_" + i);
            editor.remove(strHead + "_email_" + i);
        }

        // App keys are handled only when the flag is set. The class name is read before its key is
        // removed so it can still locate the count and the file.
        if (sharedPreference.getBoolean(strHead + "_hasAppContact", false)){
            editor.remove(strHead + "_hasAppContact");
            editor.remove(strHead + "_appName");
            editor.remove(strHead + "_appPkgName");
            String className = sharedPreference.getString(strHead + "_className", "");
            int iTimes = sharedPreference.getInt(className, 0);
            editor.remove(strHead + "_className");
            if (iTimes <= 1){
                String strIconPath = context.getFilesDir().getAbsolutePath();
                DeleteImage(strIconPath + className + ".png");
                editor.remove(className);
            }else{
                iTimes--;
                SaveThirdAppIndex(editor,className,iTimes);
            }
        }

        // The friend count is read first so each indexed id from 0 to count - 1 is removed.
        int iZhiweiFriendNo = sharedPreference.getInt(strHead + "_hasZhiweiContact", 0);
        editor.remove(strHead + "_hasZhiweiContact");
        for (int i = 0; i < iZhiweiFriendNo; i++){
            editor.remove(strHead + "_zhiweiContactId" + i);
        }
        editor.remove(strHead + "_friends");
        editor.apply();
    }

    /**
     * Writes only into the caller's editor; the value takes effect when the caller applies it.
     */
    private static synchronized void SaveThirdAppIndex(SharedPreferences.Editor editor,String key, int iValue){
        editor.putInt(key, iValue);
    }

    /**
     * A missing file is ignored, and the result of delete is not checked.
     */
    private static synchronized void DeleteImage(String strIconPath){
        if (strIconPath == null || strIconPath.equals("")) return;
        File imgFile = new File(strIconPath);
        if (imgFile.exists()){
            imgFile.delete();
        }
    }
    /**
     * Replaces the share selection with one friend id. The previous selection is removed and
     * applied first. The friend is stored only when userManager resolves the id, otherwise the
     * count is written as 0. With a null userManager nothing is written after the removal, so the
     * share selection is left empty.
     */
    public static synchronized void SetShareCurSelectedFriends(Context context,String userId, UserManager userManager){
        CacheFile.PrintLog(context, "SetShareCurSelectedFriends");
        CacheFile.RemoveLastSelectedFriends(true,context);
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        if (userManager != null) {
            User user = userManager.GetUserFromID(userId);
            if (user == null) {
                editor.putInt("Share_Zhiwei_contact_selected", 0);
            } else {
                editor.putInt("Share_Zhiwei_contact_selected", 1);
                editor.putString("Share_selected_zhiwei" + 0, userId);
            }
            editor.apply();
        }else{
            Log.i("CacheFile", "SetShareCurSelectedFriends--Usermanager = null");
        }
    }
    /**
     * Replaces the share or request selection with the given friends, app and phone contacts under
     * Share_ or Request_ keys, after RemoveLastSelectedFriends has applied its deletions. Null or
     * empty inputs write no keys for their kind, so readers see a count of 0 or the app flag
     * false.
     */
    public static synchronized void SetCurSelectedFriends(Context context,List<String> mZhiweiFriends, List<Contact.ContactInfo> mContacts, Contact.AppInfo mAppInfo,boolean bShare){
        CacheFile.RemoveLastSelectedFriends(bShare,context);
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "SetCurSelectedFriends");
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strHead;
        if (bShare)
            strHead = "Share_";
        else
            strHead = "Request_";

        if (mZhiweiFriends != null && mZhiweiFriends.size() > 0){
            editor.putInt(strHead + "Zhiwei_contact_selected", mZhiweiFriends.size());
            for (int i = 0; i < mZhiweiFriends.size(); i++){
                String key = mZhiweiFriends.get(i);
                editor.putString(strHead + "selected_zhiwei" + Integer.toString(i), key);
            }
        }

        if (mAppInfo != null){
            editor.putBoolean(strHead + "App_contact_selected", true);
            editor.putString(strHead + "selected_app_class_name" , mAppInfo.getAppLauncherClassName());
            editor.putString(strHead + "selected_app_pkg_name", mAppInfo.getAppPkgName());
            editor.putString(strHead + "selected_app_name", mAppInfo.getAppName());
            // The icon goes to CacheImgManager under the prefix plus the launcher class name, the
            // same key that RemoveLastSelectedFriends deletes and GetLastSelectedApp reads.
            CacheImgManager.SaveCacheImgBitmap(context,strHead + mAppInfo.getAppLauncherClassName(), mAppInfo.getAppIcon(), false);
        }

        if (mContacts != null && mContacts.size() > 0){
            editor.putInt(strHead + "Phone_contact_selected", mContacts.size());
            for (int j = 0; j < mContacts.size(); j++){
                Contact.ContactInfo contactInfo = mContacts.get(j);
                editor.putString(strHead + "selected_phone_contactDataID" + j, contactInfo.StrDataID);
                editor.putString(strHead + "selected_phone_contactDataType" + j, contactInfo.strDataType);
                editor.putString(strHead + "selected_phone_contactDisplayName" + j, contactInfo.StrDisplayName);
                editor.putString(strHead + "selected_phone_contactNumber" + j, contactInfo.StrNumber);
                editor.putString(strHead + "selected_phone_contactEmail" + j, contactInfo.StrEmail);
            }
        }
        editor.apply();
    }

    /**
     * Reads each stored count before deleting so the indexed keys are found, and removes the
     * cached app icon through CacheImgManager under the stored class name.
     */
    public static synchronized void RemoveLastSelectedFriends(boolean bShare,Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "RemoveLastSelectedFriends");
        String strHead;
        if (bShare)
            strHead = "Share_";
        else
            strHead = "Request_";

        int iZhiweiFriendsNo = sharedPreference.getInt(strHead + "Zhiwei_contact_selected", 0);
        editor.remove(strHead + "Zhiwei_contact_selected");
        if (iZhiweiFriendsNo > 0)
            for (int i = 0; i < iZhiweiFriendsNo; i++){
                editor.remove(strHead + "selected_zhiwei" + Integer.toString(i));
            }


        if (sharedPreference.getBoolean(strHead + "App_contact_selected", false)){
            editor.remove(strHead + "App_contact_selected");
            String className = sharedPreference.getString(strHead + "selected_app_class_name", "");
            CacheImgManager.DeleteCacheImg(context, strHead + className);
            editor.remove(strHead + "selected_app_class_name");
            editor.remove(strHead + "selected_app_pkg_name");
            editor.remove(strHead + "selected_app_name");
        }

        // The phone count key is removed only when positive; a stored 0 stays but reads the same
        // as a missing key.
        int iPhoneContacts = sharedPreference.getInt(strHead + "Phone_contact_selected", 0);
        if (iPhoneContacts > 0){
            editor.remove(strHead+ "Phone_contact_selected");
            for (int j = 0; j < iPhoneContacts; j++){
                editor.remove(strHead + "selected_phone_contactDataID" + j);
                editor.remove(strHead + "selected_phone_contactDataType" + j);
                editor.remove(strHead + "selected_phone_contactDisplayName" + j);
                editor.remove(strHead + "selected_phone_contactNumber" + j);
                editor.remove(strHead + "selected_phone_contactEmail" + j);
            }
        }

        editor.apply();
    }

    /**
     * Adds or refreshes one destination in a history kept in time order and capped at ten. Entries
     * are read into a TreeMap keyed by their saved time. One whose coordinates equal the POI's to
     * six decimals, or whose name and address both equal the POI's, moves to the current time with
     * the new message. If none matches, the POI is added at the current time. The history is then
     * cleared and rewritten oldest first, keeping the newest ten.
     */
    public static synchronized void SaveHistoryDestination(Context context,MyPoiInfo poiInfo,String msg){
        CacheFile.PrintLog(context, "SaveHistoryDestination");
        if (poiInfo == null) return;
        if (msg == null)
            msg = "";
        String strDes = poiInfo.name;
        if (strDes == null || strDes.isEmpty()) return;
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        // A null address is replaced on the caller's object itself, not only in the stored copy.
        if (poiInfo.address == null)
            poiInfo.address ="";
        String strHead = "Des_History_";
        long curTime = System.currentTimeMillis();
        Map<Long,Typedef.HistoryDestination> hisDes = new TreeMap<Long, Typedef.HistoryDestination>();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        boolean bExist = false;
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            int coorType = sharedPreference.getInt(strHead + "CoorType_" + index, Typedef.CoorType_None);
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
            des.msg = sharedPreference.getString(strHead + "Msg_" + index, "");
            des.strAddr = sharedPreference.getString(strHead + "Addr_" + index, "");
            // Coordinates are stored as integer millionths of a degree. The default 360000000
            // reads back as 360.0, the same value the clear branches of the selection setters
            // write.
            des.geoPoint.dGeoPtLat = sharedPreference.getInt(strHead + "Lat_" + index, 360000000) /1E6;
            des.geoPoint.dGeoPtLon = sharedPreference.getInt(strHead + "Lon_" + index, 360000000) /1E6;
            long time = sharedPreference.getLong(strHead + "Time_" + index, 0L);
            des.strDesName = sharedPreference.getString(strHead + "Des_" + index, "");
            // The POI coordinate is truncated the same way storage does before the comparison.
            // E.g. 39.12345678 becomes 39123456 and then 39.123456, so a point saved earlier
            // compares equal to itself.
            if (des.geoPoint.dGeoPtLon == (int)(poiInfo.PoiPt.dGeoPtLon * 1E6) /1E6 && des.geoPoint.dGeoPtLat == (int)(poiInfo.PoiPt.dGeoPtLat * 1E6) /1E6){
                des.msg = msg;
                // Several matches all land on the same curTime key, so only the last one survives,
                // which also merges duplicate entries into one.
                hisDes.put(curTime ,des);
                bExist = true;
            }else if (des.strDesName.equals(poiInfo.name) && des.strAddr.equals(poiInfo.address)){
                des.geoPoint = poiInfo.PoiPt;
                des.msg = msg;
                hisDes.put(curTime ,des);
                bExist = true;
            }else
                hisDes.put(time,des);
        }

        if (!bExist){
            // A new entry takes its coordinate type and point from the POI itself.
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(poiInfo.PoiPt.coorType);
            des.geoPoint = poiInfo.PoiPt;
            des.strDesName = strDes;
            des.strAddr = poiInfo.address;
            des.msg = msg;
            hisDes.put(curTime ,des);
        }

        // The clear is applied before this editor's puts, which are applied at the end, so the
        // rewritten slots are kept.
        CacheFile.ClearHistoryDestination(context);
        int iStartSaveNo;
        // E.g. 11 entries give a start of 1: the oldest is skipped and the other ten go to slots 0
        // to 9.
        if (hisDes.size() <= 10)
            iStartSaveNo = 0;
        else
            iStartSaveNo = hisDes.size() - 10;
        Iterator<Long> iter = hisDes.keySet().iterator();
        int i = 0;
        while( iter.hasNext() ){
            long time=iter.next();
            if (i >= iStartSaveNo){
                String index = Integer.toString(i - iStartSaveNo);
                Typedef.HistoryDestination des = hisDes.get(time);
                editor.putInt(strHead + "CoorType_" + index, des.geoPoint.coorType);
                editor.putInt(strHead + "Lat_" + index, (int)(des.geoPoint.dGeoPtLat * 1E6));
                editor.putInt(strHead + "Lon_" + index, (int)(des.geoPoint.dGeoPtLon * 1E6));
                editor.putLong(strHead + "Time_" + index,time);
                editor.putString(strHead + "Des_" + index, des.strDesName);
                editor.putString(strHead + "Addr_" + index, des.strAddr);
                editor.putString(strHead + "Msg_" + index, des.msg);

            }
            ++i;
        }
        // The count written is the number of entries kept, at most ten.
        editor.putInt(strHead,hisDes.size() - iStartSaveNo);

        editor.apply();
    }

    /**
     * Returns the values newest first: a TreeMap iterates by ascending time, and each value is
     * inserted at the front of the list.
     */
    private static synchronized List<Typedef.HistoryDestination> TransferMapToList(Map<Long,Typedef.HistoryDestination> hisDes ){
        if (hisDes == null) return null;
        List<Typedef.HistoryDestination> destinations = new ArrayList<Typedef.HistoryDestination>();
        Collection<Typedef.HistoryDestination> hisDesValue = hisDes.values();
        for (Typedef.HistoryDestination des : hisDesValue)
            destinations.add(0, des);
        return destinations;
    }

    /**
     * Entries with an empty name are left out, and entries sharing one saved time collapse to one.
     */
    public static synchronized List<Typedef.HistoryDestination> GetHistoryDestinations(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetHistoryDestinations");
        String strHead = "Des_History_";
        Map<Long,Typedef.HistoryDestination> hisDes = new TreeMap<Long, Typedef.HistoryDestination>();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            int coorType = sharedPreference.getInt(strHead + "CoorType_" + index, Typedef.CoorType_None);
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
            des.strAddr = sharedPreference.getString(strHead + "Addr_" +index, "");
            des.geoPoint.dGeoPtLat = sharedPreference.getInt(strHead + "Lat_" + index, 360000000) /1E6;
            des.geoPoint.dGeoPtLon = sharedPreference.getInt(strHead + "Lon_" + index, 360000000) /1E6;
            long time = sharedPreference.getLong(strHead + "Time_" + index, 0L);
            des.strDesName = sharedPreference.getString(strHead + "Des_" + index, "");
            des.msg = sharedPreference.getString(strHead + "Msg_" + index, "");
            if (!des.strDesName.isEmpty())
                hisDes.put(time,des);
        }
        return TransferMapToList(hisDes);
    }

    /**
     * Reads the count first so every indexed field from 0 to count - 1 is removed, then removes
     * the count key itself.
     */
    public static synchronized void ClearHistoryDestination(Context context){
        CacheFile.PrintLog(context, "ClearHistoryDestination");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strHead = "Des_History_";
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            editor.remove(strHead + "CoorType_" + index);
            editor.remove(strHead + "Lat_" + index);
            editor.remove(strHead + "Addr_" + index);
            editor.remove(strHead + "Lon_" + index);
            editor.remove(strHead + "Time_" + index);
            editor.remove(strHead + "Des_" + index);
            editor.remove(strHead + "Msg_" + index);
        }
        editor.remove(strHead);
        editor.apply();
    }

    /**
     * Same scheme as the destination history with only the keyword: an equal keyword moves to the
     * current time, a new one is added, and only the newest ten are rewritten. Null or empty
     * keywords are ignored.
     */
    public static synchronized void SaveSearchHistory(Context context,String keyword){
        CacheFile.PrintLog(context, "SaveSearchHistory");
        if (keyword == null || keyword.length() == 0) return;
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        String strHead = "Search_History_";
        long curTime = System.currentTimeMillis();
        Map<Long,String> hisDes = new TreeMap<Long, String >();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        boolean bExist = false;
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            String strAddr = sharedPreference.getString(strHead + "Addr_" + index, "");
            long time = sharedPreference.getLong(strHead + "Time_" + index, 0L);
            // The comparison is exact and case-sensitive, so keywords differing only in case are
            // kept as separate entries.
            if (strAddr.equals(keyword)){
                hisDes.put(curTime ,strAddr);
                bExist = true;
            }
            else
                hisDes.put(time,strAddr);
        }
        if (!bExist){
            hisDes.put(curTime, keyword);
        }

        CacheFile.ClearSearchHistory(context);
        int iStartSaveNo;
        if (hisDes.size() <= 10)
            iStartSaveNo = 0;
        else
            iStartSaveNo = hisDes.size() - 10;
        Iterator<Long> iter = hisDes.keySet().iterator();
        int i = 0;
        while( iter.hasNext() ){
            long time=iter.next();
            if (i >= iStartSaveNo){
                String index = Integer.toString(i - iStartSaveNo);
                String strAddr = hisDes.get(time);
                editor.putLong(strHead + "Time_" + index,time);
                editor.putString(strHead + "Addr_" + index, strAddr);
            }
            ++i;
        }
        editor.putInt(strHead,hisDes.size() - iStartSaveNo);

        editor.apply();
    }

    public static synchronized void ClearSearchHistory(Context context){
        CacheFile.PrintLog(context, "ClearSearchHistory");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strHead = "Search_History_";
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            editor.remove(strHead + "Addr_" + index);
            editor.remove(strHead + "Time_" + index);
        }
        editor.remove(strHead);
        editor.apply();
    }

    /**
     * Slots are stored oldest first, so inserting each at index 0 returns the newest keyword
     * first.
     */
    public static synchronized List<String> GetSearchHistory(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetSearchHistory");
        String strHead = "Search_History_";
        List<String> hisDes = new ArrayList< String >();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            String strAddr = sharedPreference.getString(strHead + "Addr_" + index, "");
            hisDes.add(0, strAddr);

        }

        return hisDes;
    }

    /**
     * Stores the share's selected destination under Share_selected_ keys for
     * GetShareLastSelectedDes.
     */
    public static synchronized void SetShareCurSelectedDes(Context context,MyPoiInfo poiInfo,String msg){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "SetShareCurSelectedDes");
        if (msg == null)
            msg = "";

        // A missing POI, name or point writes empty strings, CoorType_None and 360000000 for both
        // coordinates, which GetShareLastSelectedDes reads back the same way as a never-set
        // selection.
        if (poiInfo == null || poiInfo.name == null || poiInfo.PoiPt == null) {
            editor.putString("Share_selected_destination", "");
            editor.putInt("Share_selected_des_coortype", Typedef.CoorType_None);
            editor.putString("Share_selected_destination_adr",  "");
            editor.putString("Share_selected_des_msg", "");
            editor.putInt("Share_selected_des_lat", 360000000);
            editor.putInt("Share_selected_des_lon", 360000000);
            editor.apply();
            return;
        }
        editor.putString("Share_selected_destination", poiInfo.name);
        if (poiInfo.address == null)
            editor.putString("Share_selected_destination_adr", "");
        else
            editor.putString("Share_selected_destination_adr", poiInfo.address);
        editor.putInt("Share_selected_des_coortype", poiInfo.PoiPt.coorType);
        // Stored as integer millionths of a degree, truncated toward zero, e.g. 116.3912345
        // becomes 116391234.
        editor.putInt("Share_selected_des_lat", (int)(poiInfo.PoiPt.dGeoPtLat * 1E6));
        editor.putInt("Share_selected_des_lon", (int)(poiInfo.PoiPt.dGeoPtLon * 1E6));
        editor.putString("Share_selected_des_msg", msg);
        editor.apply();

    }

    /**
     * Writes the expiry time, the update-location flag and the message together;
     * GetShareLastSelectedExprieTime and GetShareLastSelectedMsg read the first and last back.
     */
    public static synchronized void SetShareCurOtherSelectedInfo(Context context,int iExprietime, boolean bUpdateLoc, String strMsg){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "SetShareCurOtherSelectedInfo");
        editor.putInt("Share_selected_expire_time", iExprietime);
        editor.putBoolean("Share_selected_updateloc", bUpdateLoc);
        editor.putString("Share_selected_message", strMsg);
        editor.apply();
    }

    public static synchronized void SetShareCurSelectedExpireTime(Context context,int iExpiretime){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "SetShareCurSelectedExpireTime");
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putInt("Share_selected_expire_time", iExpiretime);
        editor.apply();
    }

    /**
     * A null message removes the key, so GetShareLastSelectedMsg then returns the empty string.
     */
    public static synchronized void SetShareLastSelectedMsg(Context context,String msg){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "SetShareLastSelectedMsg");
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        if (msg == null){
            editor.remove("Share_selected_message");
            editor.apply();
        }else{
            editor.putString("Share_selected_message", msg);
            editor.apply();
        }
    }


    /**
     * Returns the empty string when no token is stored.
     */
    public static  String GetAccessTokenFrom(Context context){
        CacheFile.PrintLog(context, "GetAccessTokenFrom");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String accesstoken = sharedPreference.getString("access_token_from", "");
        return accesstoken;
    }
    /**
     * A null token is ignored rather than clearing the stored one; RemoveAccessTokenFrom does the
     * removal.
     */
    public static synchronized void SetAccessTokenFrom(Context context,String accesstoken){
        CacheFile.PrintLog(context, "SetAccessTokenFrom");
        if (accesstoken == null)
            return;
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putString("access_token_from", accesstoken);
        editor.apply();
    }
    public static synchronized void RemoveAccessTokenFrom(Context context){
        CacheFile.PrintLog(context, "RemoveAccessTokenFrom");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.remove("access_token_from");
        editor.apply();
    }

    /**
     * Builds a semicolon-terminated list of the share selection's names. First come friends with a
     * non-empty nickname, then the app when its package is installed or is the always-kept
     * package, then each phone contact by display name or, when that is empty, by number. E.g. one
     * named friend and one unnamed contact give Nick;12345;. Friends without a resolvable nickname
     * are left out.
     */
    public static String GetShareCurSelectedFriends(Context context, UserManager userManager){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetShareCurSelectedFriends");
        String friends = "";
        String strHead = "Share_";
        int iZhiweiFriendsNo = sharedPreference.getInt( strHead + "Zhiwei_contact_selected", 0);
        if (iZhiweiFriendsNo > 0)
            for (int i = 0; i < iZhiweiFriendsNo; i++) {
                String userId = sharedPreference.getString(strHead + "selected_zhiwei" + i, "");
                if (userManager != null) {
                    User user =   userManager.GetUserFromID(userId);
                    if (user != null && user.mUserNickName != null  && !user.mUserNickName.isEmpty()) {
                        friends = friends + user.mUserNickName + ";";
                    }
                }else{
                    Log.i("CacheFile", "GetShareCurSelectedFriends--Usermanager = null");
                }
            }


        if (sharedPreference.getBoolean(strHead + "App_contact_selected", false)){
            String appName = sharedPreference.getString(strHead  + "selected_app_name", "");
            String packageName = sharedPreference.getString(strHead  +"selected_app_pkg_name", "");
            // The empty branch leaves out an app whose package is neither installed nor the
            // always-kept one; the else branch adds its name.
            if (!CacheFile.IsAvilible(context,packageName) && !packageName.equals("com.dratedor.clipboard")){
            }else{
                friends = friends + appName + ";";
            }
        }

        int iPhoneContacts = sharedPreference.getInt(strHead + "Phone_contact_selected", 0);
        if (iPhoneContacts > 0){
            for (int j = 0; j < iPhoneContacts; j++){
                String name = sharedPreference.getString(strHead + "selected_phone_contactDisplayName" + j, "");
                if (name.isEmpty())
                    name = sharedPreference.getString(strHead  + "selected_phone_contactNumber" + j, "");

                friends = friends + name + ";";
            }
        }

        return friends;
    }

    /**
     * Collects every installed package name from PackageManager and checks membership, so each
     * call costs one full package-list query and a linear search.
     */
    public static boolean IsAvilible(Context context, String packageName) {
        CacheFile.PrintLog(context, "IsAvilible");
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);

            }
        }
        return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    /**
     * Rebuilds the share's last destination from the Share_selected_ keys, with coordinates
     * decoded from millionths of a degree.
     */
    public static Typedef.HistoryDestination GetShareLastSelectedDes(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetShareLastSelectedDes");
        double dLat = sharedPreference.getInt("Share_selected_des_lat", 360000000) /1E6;
        double dLon = sharedPreference.getInt("Share_selected_des_lon", 360000000) /1E6;
        int coorType = sharedPreference.getInt("Share_selected_des_coortype", Typedef.CoorType_None);
        String addr = sharedPreference.getString("Share_selected_destination_adr", "");
        String name = sharedPreference.getString("Share_selected_destination", "");
        String msg = sharedPreference.getString("Share_selected_des_msg", "");
        // Returns null whenever MapUtil.isCoordValid rejects the decoded coordinates; the
        // never-set and cleared states both decode to 360.0 for each.
        if (!MapUtil.isCoordValid(dLat, dLon)) return null;

        Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
        des.strDesName = name;
        des.strAddr = addr;
        des.geoPoint = new MyGeoPoint(dLat,dLon, coorType, null);
        des.msg = msg;

        return des;
    }

    public static String GetShareLastSelectedMsg(Context context){
        CacheFile.PrintLog(context, "GetShareLastSelectedMsg");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String des = sharedPreference.getString("Share_selected_message", "");

        return des;
    }

    /**
     * Defaults to 60 when no expiry time has been stored.
     */
    public static int GetShareLastSelectedExprieTime(Context context){
        CacheFile.PrintLog(context, "GetShareLastSelectedExprieTime");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getInt("Share_selected_expire_time", 60);
    }

    /**
     * Returns null when no friend ids are stored, not an empty list. Otherwise an id is kept only
     * when userManager resolves it, and a null userManager yields an empty list.
     */
    public static ArrayList<String> GetLastSelectedZhiweiFriends(Context context,boolean bShare, UserManager userManager){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetLastSelectedZhiweiFriends");
        String strHead;
        if (bShare)
            strHead = "Share_";
        else
            strHead = "Request_";
        int iZhiweiFriendsNo = sharedPreference.getInt(strHead + "Zhiwei_contact_selected", 0);
        ArrayList<String> list = null;
        if (iZhiweiFriendsNo > 0){
            list = new ArrayList<String>();
            for (int i = 0; i < iZhiweiFriendsNo; i++){
                String userId = sharedPreference.getString(strHead + "selected_zhiwei" + i, "");
                if (userManager != null) {
                    User user = userManager.GetUserFromID(userId);
                    if (user != null) {
                        list.add(userId);
                    }
                }else{
                    Log.i("CacheFile", "GetLastSelectedZhiweiFriends--Usermanager = null");
                }
            }
        }
        return list;
    }

    /**
     * Returns null when no app is selected or its package is neither installed nor the always-kept
     * package.
     */
    public static Contact.AppInfo GetLastSelectedApp(Context context,boolean bShare){
        Contact.AppInfo appInfo = null;
        CacheFile.PrintLog(context, "GetLastSelectedApp");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String strHead;
        if (bShare)
            strHead = "Share_";
        else
            strHead = "Request_";
        if (sharedPreference.getBoolean(strHead + "App_contact_selected",false)){
            String packageName = sharedPreference.getString(strHead  + "selected_app_pkg_name", "");
            if (!CacheFile.IsAvilible(context,packageName) && !packageName.equals("com.dratedor.clipboard")){
            }else{
                appInfo = new Contact.AppInfo();
                String classname = sharedPreference.getString(strHead + "selected_app_class_name", "");
                appInfo.setAppLauncherClassName(classname);
                appInfo.setAppPkgName(sharedPreference.getString(strHead  + "selected_app_pkg_name", ""));
                appInfo.setAppName(sharedPreference.getString(strHead  + "selected_app_name", ""));
                // The icon comes from CacheImgManager under the prefix plus class name that
                // SetCurSelectedFriends saved.
                appInfo.setAppIconFromBitmap(CacheImgManager.GetImgBitmap(context, strHead + classname));
            }
        }
        return appInfo;
    }

    /**
     * Replaces the request selection with one friend id and also stores a display string: the
     * user's nickname, or the id followed by (ID) when userManager does not know it.
     */
    public static synchronized void SetReqCurSelectedFriends(Context context,String userId, UserManager userManager){
        CacheFile.PrintLog(context, "SetReqCurSelectedFriends");
        CacheFile.RemoveLastSelectedFriends(false, context);

        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putInt("Request_Zhiwei_contact_selected", 1);
        editor.putString("Request_selected_zhiwei" + 0, userId);

        // userManager is used without a null test here, so callers must pass one.
        User user = userManager.GetUserFromID(userId);
        if (user == null)
            editor.putString("Request_selected_friends", userId + "(ID)");
        else
            editor.putString("Request_selected_friends", user.mUserNickName);
        editor.apply();
    }

    /**
     * Returns null when no phone contacts are stored; otherwise one ContactInfo per slot, missing
     * fields reading as empty strings.
     */
    public static List<Contact.ContactInfo> GetLastSelectedPhoneContacts(Context context,boolean bShare){
        CacheFile.PrintLog(context, "GetLastSelectedPhoneContacts");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String strHead;
        if (bShare)
            strHead = "Share_";
        else
            strHead = "Request_";
        int iPhoneContacts = sharedPreference.getInt(strHead + "Phone_contact_selected", 0);
        List<Contact.ContactInfo> list = null;
        if (iPhoneContacts > 0){
            list = new ArrayList<Contact.ContactInfo>();
            for (int j = 0; j < iPhoneContacts; j++){
                Contact.ContactInfo contactInfo = new Contact.ContactInfo();
                contactInfo.StrDataID =  sharedPreference.getString(strHead + "selected_phone_contactDataID" + j, "");
                contactInfo.strDataType = sharedPreference.getString(strHead + "selected_phone_contactDataType" + j, "");
                contactInfo.StrDisplayName = sharedPreference.getString(strHead + "selected_phone_contactDisplayName" + j, "");
                contactInfo.StrNumber = sharedPreference.getString(strHead + "selected_phone_contactNumber" + j, "");
                contactInfo.StrEmail = sharedPreference.getString(strHead + "selected_phone_contactEmail" + j, "");
                list.add(contactInfo);
            }
        }

        return list;
    }

    /**
     * Appends ids after the stored ones, skipping empty strings and closing the gaps they leave.
     * E.g. with 3 stored ids and input x, empty, y: x goes to slot 3, the empty one raises iWroNo
     * to 1, y goes to slot 3 + 2 - 1 = 4, and the count becomes 3 + 3 - 1 = 5. Duplicates are not
     * filtered.
     */
    public static synchronized void SetUnprocessedStaticLocationIds(Context context,List<String>strIds){
        CacheFile.PrintLog(context, "SetUnprocessedStaticLocationIds");
        if (strIds == null || strIds.size() == 0) return;

        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strHead = "unproStaticLocId_";
        int iNo = sharedPreference.getInt(strHead, 0);
        int iWroNo = 0;
        for (int i = 0; i < strIds.size(); i++){
            if (!"".equals(strIds.get(i)))
                editor.putString(strHead + Integer.toString(i + iNo - iWroNo), strIds.get(i));
            else
                iWroNo++;
        }
        editor.putInt(strHead,strIds.size() + iNo - iWroNo);
        editor.apply();
    }

    /**
     * Empty slots are skipped, so the list can be shorter than the stored count.
     */
    public static List<String> GetUnprocessedStaticLocationIds(Context context){
        CacheFile.PrintLog(context, "GetUnprocessedStaticLocationIds");
        SharedPreferences sharedPreference = CacheFile.Open(context);

        String strHead = "unproStaticLocId_";
        List<String> urls = new ArrayList<String>();
        int iNo = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iNo; i++){
            String url = sharedPreference.getString(strHead + Integer.toString(i), "");
            if (!"".equals(url)){
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Same compaction as RemoveOneUrl without the URL keys: matching and empty slots are removed,
     * later ids shift down starting at the first freed slot, and the count drops by the number
     * removed.
     */
    public static synchronized void RemoveOneStaticLocationId(Context context,String id){
        CacheFile.PrintLog(context, "RemoveOneStaticLocationId");
        if (id == null || id.isEmpty()) return;
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        String strHead = "unproStaticLocId_";
        int iNo = sharedPreference.getInt(strHead, 0);
        if (iNo == 0) return;
        Integer iIndex = null;
        int iRemovedNo = 0;
        for (int i = 0; i < iNo; i++){
            String strurl = sharedPreference.getString(strHead + Integer.toString(i), "");
            if (iIndex != null){
                if (id.equals(strurl)){
                    editor.remove(strHead + Integer.toString(i));
                    iRemovedNo++;
                }else if (strurl.isEmpty()){
                    editor.remove(strHead + Integer.toString(i));
                    iRemovedNo++;
                }else {
                    // If this slot was removed earlier in the loop, this later put on the same
                    // editor wins, so the shifted id is kept.
                    editor.putString(strHead + Integer.toString(iIndex), strurl);
                    iIndex++;
                }
            }else{
                if (id.equals(strurl)){
                    editor.remove(strHead + Integer.toString(i));
                    iRemovedNo++;
                    iIndex = i;
                }else if (strurl.isEmpty()){
                    editor.remove(strHead + Integer.toString(i));
                    iRemovedNo++;
                    iIndex = i;
                }
            }
        }
        editor.putInt(strHead, iNo - iRemovedNo);
        editor.apply();
    }
    /**
     * Same layout as SetShareCurSelectedDes under the Static_loc_selected_ prefix.
     */
    public static synchronized void SetCurSelectedStaticLoc(Context context,MyPoiInfo poiInfo,String msg){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "SetCurSelectedStaticLoc");
        if (msg == null)
            msg = "";
        String strHead;
        strHead = "Static_loc_selected_";
        // A missing POI, name or point writes the cleared values, 360000000 for both coordinates.
        if (poiInfo == null || poiInfo.name == null || poiInfo.PoiPt == null) {
            editor.putString(strHead + "destination", "");
            editor.putInt(strHead + "des_coortype", Typedef.CoorType_None);
            editor.putString(strHead + "destination_adr",  "");
            editor.putString(strHead + "des_msg", "");
            editor.putInt(strHead + "des_lat", 360000000);
            editor.putInt(strHead + "des_lon", 360000000);
            editor.apply();
            return;
        }
        editor.putString(strHead + "destination", poiInfo.name);
        if (poiInfo.address == null)
            editor.putString(strHead + "destination_adr", "");
        else
            editor.putString(strHead + "destination_adr", poiInfo.address);
        editor.putInt(strHead + "des_coortype", poiInfo.PoiPt.coorType);
        editor.putInt(strHead + "des_lat", (int)(poiInfo.PoiPt.dGeoPtLat * 1E6));
        editor.putInt(strHead + "des_lon", (int)(poiInfo.PoiPt.dGeoPtLon * 1E6));
        editor.putString(strHead + "des_msg", msg);
        editor.apply();

    }

    /**
     * Returns null when MapUtil.isCoordValid rejects the decoded coordinates; otherwise the name,
     * address and message default to empty strings.
     */
    public static Typedef.HistoryDestination GetLastSelectedStaticLoc(Context context){
        CacheFile.PrintLog(context, "GetLastSelectedStaticLoc");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String strHead = "Static_loc_selected_";
        double dLat = sharedPreference.getInt(strHead + "des_lat", 360000000) /1E6;
        double dLon = sharedPreference.getInt(strHead + "des_lon", 360000000) /1E6;
        int coorType = sharedPreference.getInt(strHead + "des_coortype", Typedef.CoorType_None);
        String addr = sharedPreference.getString(strHead + "destination_adr", "");
        String name = sharedPreference.getString(strHead + "destination", "");
        String msg = sharedPreference.getString(strHead + "des_msg", "");
        if (!MapUtil.isCoordValid(dLat, dLon)) return null;

        Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
        des.strDesName = name;
        des.strAddr = addr;
        des.geoPoint = new MyGeoPoint(dLat,dLon, coorType, null);
        des.msg = msg;

        return des;
    }

    /**
     * Removes every key in the file, including counts and selections, though icon files on disk
     * are not deleted. The number of shown screens is kept: it tells the screens' state, not the
     * account's, and IsBackground reads it.
     */
    public static void Clear(Context context){
        CacheFile.PrintLog(context, "删除cache_file");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.clear();
        // The clear on an editor is applied before its puts whatever the call order, and
        // GetActivitiesNo still reads the old value because nothing has been applied yet, so the
        // count survives the wipe.
        editor.putInt("Activities_No", GetActivitiesNo(context));
        editor.apply();
    }

    /**
     * Caches written by versions before 5 are wiped entirely, apart from the count Clear keeps;
     * the new version code does not affect the outcome.
     */
    public static void UpdateGrade(Context context,int oldVerCode, int newVerCode){
        CacheFile.PrintLog(context, "UpdateGrade");
        if (oldVerCode < 5){
            CacheFile.Clear(context);
        }
    }

    /**
     * Route destination history, read like GetHistoryDestinations but without a message field;
     * newest first, with empty names dropped.
     */
    public static synchronized List<Typedef.HistoryDestination> GetRouteHistoryDestinations(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetRouteHistoryDestinations");
        String strHead = "Route_Des_History_";
        Map<Long,Typedef.HistoryDestination> hisDes = new TreeMap<Long, Typedef.HistoryDestination>();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            int coorType = sharedPreference.getInt(strHead + "CoorType_" + index, Typedef.CoorType_None);
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
            des.strAddr = sharedPreference.getString(strHead + "Addr_" +index, "");
            des.geoPoint.dGeoPtLat = sharedPreference.getInt(strHead + "Lat_" + index, 360000000) /1E6;
            des.geoPoint.dGeoPtLon = sharedPreference.getInt(strHead + "Lon_" + index, 360000000) /1E6;
            long time = sharedPreference.getLong(strHead + "Time_" + index, 0L);
            des.strDesName = sharedPreference.getString(strHead + "Des_" + index, "");
            if (!des.strDesName.isEmpty())
                hisDes.put(time,des);
        }
        return TransferMapToList(hisDes);
    }

    /**
     * Reads the count first so each indexed field is removed, then removes the count key; there is
     * no message field in this history.
     */
    public static synchronized void ClearRouteHistoryDestination(Context context){
        CacheFile.PrintLog(context, "ClearRouteHistoryDestination");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strHead = "Route_Des_History_";
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            editor.remove(strHead + "CoorType_" + index);
            editor.remove(strHead + "Lat_" + index);
            editor.remove(strHead + "Addr_" + index);
            editor.remove(strHead + "Lon_" + index);
            editor.remove(strHead + "Time_" + index);
            editor.remove(strHead + "Des_" + index);
        }
        editor.remove(strHead);
        editor.apply();
    }

    /**
     * Same time-ordered, ten-entry update as SaveHistoryDestination, without a message. A POI
     * named like the my_location string resource is not recorded.
     */
    public static synchronized void SaveRouteHistoryDestination(Context context,MyPoiInfo poiInfo){
        CacheFile.PrintLog(context, "SaveRouteHistoryDestination");
        // poiInfo.name is dereferenced for the my_location test before the later null check, so it
        // must be non-null.
        if (poiInfo == null || poiInfo.name.equals(context.getString(R.string.my_location))) return;
        String strDes = poiInfo.name;
        if (strDes == null || strDes.isEmpty()) return;
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        if (poiInfo.address == null)
            poiInfo.address ="";
        String strHead = "Route_Des_History_";
        long curTime = System.currentTimeMillis();
        Map<Long,Typedef.HistoryDestination> hisDes = new TreeMap<Long, Typedef.HistoryDestination>();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        boolean bExist = false;
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            int coorType = sharedPreference.getInt(strHead + "CoorType_" + index, Typedef.CoorType_None);
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
            des.strAddr = sharedPreference.getString(strHead + "Addr_" + index, "");
            des.geoPoint.dGeoPtLat = sharedPreference.getInt(strHead + "Lat_" + index, 360000000) /1E6;
            des.geoPoint.dGeoPtLon = sharedPreference.getInt(strHead + "Lon_" + index, 360000000) /1E6;
            long time = sharedPreference.getLong(strHead + "Time_" + index, 0L);
            des.strDesName = sharedPreference.getString(strHead + "Des_" + index, "");
            if (des.geoPoint.dGeoPtLon == (int)(poiInfo.PoiPt.dGeoPtLon * 1E6) /1E6 && des.geoPoint.dGeoPtLat == (int)(poiInfo.PoiPt.dGeoPtLat * 1E6) /1E6){
                hisDes.put(curTime ,des);
                bExist = true;
            }else if (des.strDesName.equals(poiInfo.name) && des.strAddr.equals(poiInfo.address)){
                des.geoPoint = poiInfo.PoiPt;
                hisDes.put(curTime ,des);
                bExist = true;
            }else
                hisDes.put(time,des);
        }

        // A new entry takes its coordinate type and point from the POI itself.
        if (!bExist){
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(poiInfo.PoiPt.coorType);
            des.geoPoint = poiInfo.PoiPt;
            des.strDesName = strDes;
            des.strAddr = poiInfo.address;
            hisDes.put(curTime ,des);
        }

        // The clear is applied before this editor's puts, which are applied at the end, so the
        // rewritten slots are kept.
        CacheFile.ClearRouteHistoryDestination(context);
        int iStartSaveNo;
        if (hisDes.size() <= 10)
            iStartSaveNo = 0;
        else
            iStartSaveNo = hisDes.size() - 10;
        Iterator<Long> iter = hisDes.keySet().iterator();
        int i = 0;
        while( iter.hasNext() ){
            long time=iter.next();
            if (i >= iStartSaveNo){
                String index = Integer.toString(i - iStartSaveNo);
                Typedef.HistoryDestination des = hisDes.get(time);
                editor.putInt(strHead + "CoorType_" + index, des.geoPoint.coorType);
                editor.putInt(strHead + "Lat_" + index, (int)(des.geoPoint.dGeoPtLat * 1E6));
                editor.putInt(strHead + "Lon_" + index, (int)(des.geoPoint.dGeoPtLon * 1E6));
                editor.putLong(strHead + "Time_" + index,time);
                editor.putString(strHead + "Des_" + index, des.strDesName);
                editor.putString(strHead + "Addr_" + index, des.strAddr);

            }
            ++i;
        }
        editor.putInt(strHead,hisDes.size() - iStartSaveNo);
        editor.apply();

    }

    /**
     * Start-position history stored under Route_StartPos_History_, read the same way as the route
     * destinations: newest first, empty names dropped.
     */
    public static synchronized List<Typedef.HistoryDestination> GetRouteHistoryStartPos(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetRouteHistoryStartPos");
        String strHead = "Route_StartPos_History_";
        Map<Long,Typedef.HistoryDestination> hisDes = new TreeMap<Long, Typedef.HistoryDestination>();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            int coorType = sharedPreference.getInt(strHead + "CoorType_" + index, Typedef.CoorType_None);
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
            des.strAddr = sharedPreference.getString(strHead + "Addr_" +index, "");
            des.geoPoint.dGeoPtLat = sharedPreference.getInt(strHead + "Lat_" + index, 360000000) /1E6;
            des.geoPoint.dGeoPtLon = sharedPreference.getInt(strHead + "Lon_" + index, 360000000) /1E6;
            long time = sharedPreference.getLong(strHead + "Time_" + index, 0L);
            des.strDesName = sharedPreference.getString(strHead + "Des_" + index, "");
            if (!des.strDesName.isEmpty())
                hisDes.put(time,des);
        }
        return TransferMapToList(hisDes);
    }

    public static synchronized void ClearRouteHistoryStartPos(Context context){
        CacheFile.PrintLog(context, "ClearRouteHistoryStartPos");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strHead = "Route_StartPos_History_";
        int iHisSize = sharedPreference.getInt(strHead, 0);
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            editor.remove(strHead + "CoorType_" + index);
            editor.remove(strHead + "Lat_" + index);
            editor.remove(strHead + "Addr_" + index);
            editor.remove(strHead + "Lon_" + index);
            editor.remove(strHead + "Time_" + index);
            editor.remove(strHead + "Des_" + index);
        }
        editor.remove(strHead);
        editor.apply();
    }

    /**
     * Start-position counterpart of SaveRouteHistoryDestination, with identical matching, the cap
     * of ten and the my_location exclusion.
     */
    public static synchronized void SaveRouteHistoryStartPos(Context context,MyPoiInfo poiInfo){
        CacheFile.PrintLog(context, "SaveRouteHistoryStartPos");
        // poiInfo.name is dereferenced for the my_location test before the later null check, so it
        // must be non-null.
        if (poiInfo == null || poiInfo.name.equals(context.getString(R.string.my_location))) return;
        String strDes = poiInfo.name;
        if (strDes == null || strDes.isEmpty()) return;
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);

        if (poiInfo.address == null)
            poiInfo.address ="";
        String strHead = "Route_StartPos_History_";
        long curTime = System.currentTimeMillis();
        Map<Long,Typedef.HistoryDestination> hisDes = new TreeMap<Long, Typedef.HistoryDestination>();
        int iHisSize = sharedPreference.getInt(strHead, 0);
        boolean bExist = false;
        for (int i = 0; i < iHisSize; i++){
            String index = Integer.toString(i);
            int coorType = sharedPreference.getInt(strHead + "CoorType_" + index, Typedef.CoorType_None);
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
            des.strAddr = sharedPreference.getString(strHead + "Addr_" + index, "");
            des.geoPoint.dGeoPtLat = sharedPreference.getInt(strHead + "Lat_" + index, 360000000) /1E6;
            des.geoPoint.dGeoPtLon = sharedPreference.getInt(strHead + "Lon_" + index, 360000000) /1E6;
            long time = sharedPreference.getLong(strHead + "Time_" + index, 0L);
            des.strDesName = sharedPreference.getString(strHead + "Des_" + index, "");
            if (des.geoPoint.dGeoPtLon == (int)(poiInfo.PoiPt.dGeoPtLon * 1E6) /1E6 && des.geoPoint.dGeoPtLat == (int)(poiInfo.PoiPt.dGeoPtLat * 1E6) /1E6){
                hisDes.put(curTime ,des);
                bExist = true;
            }else if (des.strDesName.equals(poiInfo.name) && des.strAddr.equals(poiInfo.address)){
                des.geoPoint = poiInfo.PoiPt;
                hisDes.put(curTime ,des);
                bExist = true;
            }else
                hisDes.put(time,des);
        }

        if (!bExist){
            Typedef.HistoryDestination des = new Typedef.HistoryDestination(poiInfo.PoiPt.coorType);
            des.geoPoint = poiInfo.PoiPt;
            des.strDesName = strDes;
            des.strAddr = poiInfo.address;
            hisDes.put(curTime ,des);
        }

        // The clear is applied at once, before this editor's rewritten slots are applied at the
        // end.
        CacheFile.ClearRouteHistoryStartPos(context);
        int iStartSaveNo;
        if (hisDes.size() <= 10)
            iStartSaveNo = 0;
        else
            iStartSaveNo = hisDes.size() - 10;
        Iterator<Long> iter = hisDes.keySet().iterator();
        int i = 0;
        while( iter.hasNext() ){
            long time=iter.next();
            if (i >= iStartSaveNo){
                String index = Integer.toString(i - iStartSaveNo);
                Typedef.HistoryDestination des = hisDes.get(time);
                editor.putInt(strHead + "CoorType_" + index, des.geoPoint.coorType);
                editor.putInt(strHead + "Lat_" + index, (int)(des.geoPoint.dGeoPtLat * 1E6));
                editor.putInt(strHead + "Lon_" + index, (int)(des.geoPoint.dGeoPtLon * 1E6));
                editor.putLong(strHead + "Time_" + index,time);
                editor.putString(strHead + "Des_" + index, des.strDesName);
                editor.putString(strHead + "Addr_" + index, des.strAddr);

            }
            ++i;
        }
        editor.putInt(strHead,hisDes.size() - iStartSaveNo);
        editor.apply();

    }

    /**
     * Stores Driving as 1, Transit as 2, Walking as 3, and any other type as 0, which
     * GetLastSelectedRouteType maps back to Type_None.
     */
    public static void SetLastSelectedRouteType(Context context, MapRouteCacheManager.RouteType type){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        int iType = 0;
        switch (type){
            case Type_Driving:
                iType =  1;
                break;
            case Type_Transit:
                iType =  2;
                break;
            case Type_Walking:
                iType =  3;
                break;
            default:
                break;
        }
        editor.putInt("route_lastselected_type", iType);
        editor.apply();
    }

    /**
     * A missing or unknown value maps to Type_None.
     */
    public static MapRouteCacheManager.RouteType GetLastSelectedRouteType(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);

        int iType = sharedPreference.getInt("route_lastselected_type", 0);

        MapRouteCacheManager.RouteType type;
        switch (iType){
            case 3:
                type = MapRouteCacheManager.RouteType.Type_Walking;
                break;
            case 2:
                type= MapRouteCacheManager.RouteType.Type_Transit;
                break;
            case 1:
                type = MapRouteCacheManager.RouteType.Type_Driving;
                break;
            default:
                type = MapRouteCacheManager.RouteType.Type_None;
                break;
        }
        return type;
    }

    /**
     * Stored as given; GetTipInfoLastShowTime returns 0 until this runs.
     */
    public static void SetTipInfoLastShowTime(Context context,long time){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "SetTipInfoLastShowTime");
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        editor.putLong("tip_last_showtime", time);
        editor.apply();
    }
    public static long GetTipInfoLastShowTime(Context context){
        CacheFile.PrintLog(context, "GetTipInfoLastShowTime");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        return sharedPreference.getLong("tip_last_showtime", 0L);
    }

    /**
     * Replaces the add-friends selection under Add_friends_ keys after the previous one has been
     * removed and applied. Unlike SetCurSelectedFriends it keeps no friend ids, only an app and
     * phone contacts.
     */
    public static synchronized void SetSelectedContactsForAddFriends(Context context, List<Contact.ContactInfo> mContacts, Contact.AppInfo mAppInfo){
        CacheFile.RemoveLastSelectedContactsForAddFriends(context);
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "SetSelectedContactsForAddFriends");
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        String strHead = "Add_friends_";

        if (mAppInfo != null){
            editor.putBoolean(strHead + "App_contact_selected", true);
            editor.putString(strHead + "selected_app_class_name" , mAppInfo.getAppLauncherClassName());
            editor.putString(strHead + "selected_app_pkg_name", mAppInfo.getAppPkgName());
            editor.putString(strHead + "selected_app_name", mAppInfo.getAppName());
            // The icon is cached under Add_friends_ plus the class name, the key
            // GetSelectedAppForAddFriend reads and RemoveLastSelectedContactsForAddFriends
            // deletes.
            CacheImgManager.SaveCacheImgBitmap(context, strHead + mAppInfo.getAppLauncherClassName(), mAppInfo.getAppIcon(), false);
        }

        if (mContacts != null && mContacts.size() > 0){
            editor.putInt(strHead + "Phone_contact_selected", mContacts.size());
            for (int j = 0; j < mContacts.size(); j++){
                Contact.ContactInfo contactInfo = mContacts.get(j);
                editor.putString(strHead + "selected_phone_contactDataID" + j, contactInfo.StrDataID);
                editor.putString(strHead + "selected_phone_contactDataType" + j, contactInfo.strDataType);
                editor.putString(strHead + "selected_phone_contactDisplayName" + j, contactInfo.StrDisplayName);
                editor.putString(strHead + "selected_phone_contactNumber" + j, contactInfo.StrNumber);
                editor.putString(strHead + "selected_phone_contactEmail" + j, contactInfo.StrEmail);
            }
        }
        editor.apply();
    }

    /**
     * Removes the add-friends app keys with its cached icon, and the phone slots up to the stored
     * count.
     */
    public static synchronized void RemoveLastSelectedContactsForAddFriends(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "RemoveLastSelectedContactsForAddFriends");
        String strHead = "Add_friends_";


        if (sharedPreference.getBoolean(strHead + "App_contact_selected", false)){
            editor.remove(strHead + "App_contact_selected");
            String className = sharedPreference.getString(strHead + "selected_app_class_name", "");
            CacheImgManager.DeleteCacheImg(context, strHead + className);
            editor.remove(strHead + "selected_app_class_name");
            editor.remove(strHead + "selected_app_pkg_name");
            editor.remove(strHead + "selected_app_name");
        }

        int iPhoneContacts = sharedPreference.getInt(strHead + "Phone_contact_selected", 0);
        if (iPhoneContacts > 0){
            editor.remove(strHead+ "Phone_contact_selected");
            for (int j = 0; j < iPhoneContacts; j++){
                editor.remove(strHead + "selected_phone_contactDataID" + j);
                editor.remove(strHead + "selected_phone_contactDataType" + j);
                editor.remove(strHead + "selected_phone_contactDisplayName" + j);
                editor.remove(strHead + "selected_phone_contactNumber" + j);
                editor.remove(strHead + "selected_phone_contactEmail" + j);
            }
        }

        editor.apply();
    }

    /**
     * Returns null when no phone contacts are stored for adding friends; otherwise one ContactInfo
     * per slot.
     */
    public static List<Contact.ContactInfo> GetSelectedPhoneContactsForAddFriend(Context context){
        CacheFile.PrintLog(context, "GetSelectedPhoneContactsForAddFriend");
        SharedPreferences sharedPreference = CacheFile.Open(context);

        String strHead = "Add_friends_";
        int iPhoneContacts = sharedPreference.getInt(strHead + "Phone_contact_selected", 0);
        List<Contact.ContactInfo> list = null;
        if (iPhoneContacts > 0){
            list = new ArrayList<Contact.ContactInfo>();
            for (int j = 0; j < iPhoneContacts; j++){
                Contact.ContactInfo contactInfo = new Contact.ContactInfo();
                contactInfo.StrDataID =  sharedPreference.getString(strHead + "selected_phone_contactDataID" + j, "");
                contactInfo.strDataType = sharedPreference.getString(strHead + "selected_phone_contactDataType" + j, "");
                contactInfo.StrDisplayName = sharedPreference.getString(strHead + "selected_phone_contactDisplayName" + j, "");
                contactInfo.StrNumber = sharedPreference.getString(strHead + "selected_phone_contactNumber" + j, "");
                contactInfo.StrEmail = sharedPreference.getString(strHead + "selected_phone_contactEmail" + j, "");
                list.add(contactInfo);
            }
        }
        return list;
    }

    /**
     * Returns null unless an app is selected and its package is installed or is the always-kept
     * package; the icon is read from CacheImgManager under Add_friends_ plus the class name.
     */
    public static Contact.AppInfo GetSelectedAppForAddFriend(Context context){
        Contact.AppInfo appInfo = null;
        CacheFile.PrintLog(context, "GetSelectedAppForAddFriend");
        SharedPreferences sharedPreference = CacheFile.Open(context);
        String strHead;
        strHead = "Add_friends_";
        if (sharedPreference.getBoolean(strHead + "App_contact_selected",false)){
            String packageName = sharedPreference.getString(strHead + "selected_app_pkg_name", "");
            if (!CacheFile.IsAvilible(context,packageName) && !packageName.equals("com.dratedor.clipboard")){
            }else{
                appInfo = new Contact.AppInfo();
                String classname = sharedPreference.getString(strHead + "selected_app_class_name", "");
                appInfo.setAppLauncherClassName(classname);
                appInfo.setAppPkgName(sharedPreference.getString(strHead + "selected_app_pkg_name", ""));
                appInfo.setAppName(sharedPreference.getString(strHead  + "selected_app_name", ""));
                appInfo.setAppIconFromBitmap(CacheImgManager.GetImgBitmap(context, strHead + classname));
            }
        }
        return appInfo;
    }

    /**
     * Same layout as SetShareCurSelectedDes under my_selected_ keys, with the same cleared values
     * for a missing POI, name or point.
     */
    public static synchronized void SetMyCurSelectedDes(Context context,MyPoiInfo poiInfo,String msg){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        SharedPreferences.Editor editor = CacheFile.Editor(sharedPreference);
        CacheFile.PrintLog(context, "SetMyCurSelectedDes");
        if (msg == null)
            msg = "";

        if (poiInfo == null || poiInfo.name == null || poiInfo.PoiPt == null) {
            editor.putString("my_selected_destination", "");
            editor.putInt("my_selected_des_coortype", Typedef.CoorType_None);
            editor.putString("my_selected_destination_adr",  "");
            editor.putString("my_selected_des_msg", "");
            editor.putInt("my_selected_des_lat", 360000000);
            editor.putInt("my_selected_des_lon", 360000000);
            editor.apply();
            return;
        }
        editor.putString("my_selected_destination", poiInfo.name);
        if (poiInfo.address == null)
            editor.putString("my_selected_destination_adr", "");
        else
            editor.putString("my_selected_destination_adr", poiInfo.address);
        editor.putInt("my_selected_des_coortype", poiInfo.PoiPt.coorType);
        editor.putInt("my_selected_des_lat", (int)(poiInfo.PoiPt.dGeoPtLat * 1E6));
        editor.putInt("my_selected_des_lon", (int)(poiInfo.PoiPt.dGeoPtLon * 1E6));
        editor.putString("my_selected_des_msg", msg);
        editor.apply();
    }

    /**
     * Counterpart of GetShareLastSelectedDes for the my_selected_ keys; returns null when the
     * decoded coordinates fail MapUtil.isCoordValid.
     */
    public static Typedef.HistoryDestination GetMyLastSelectedDes(Context context){
        SharedPreferences sharedPreference = CacheFile.Open(context);
        CacheFile.PrintLog(context, "GetMyLastSelectedDes");
        double dLat = sharedPreference.getInt("my_selected_des_lat", 360000000) /1E6;
        double dLon = sharedPreference.getInt("my_selected_des_lon", 360000000) /1E6;
        int coorType = sharedPreference.getInt("my_selected_des_coortype", Typedef.CoorType_None);
        String addr = sharedPreference.getString("my_selected_destination_adr", "");
        String name = sharedPreference.getString("my_selected_destination", "");
        String msg = sharedPreference.getString("my_selected_des_msg", "");
        if (!MapUtil.isCoordValid(dLat, dLon)) return null;

        Typedef.HistoryDestination des = new Typedef.HistoryDestination(coorType);
        des.strDesName = name;
        des.strAddr = addr;
        des.geoPoint = new MyGeoPoint(dLat,dLon, coorType, null);
        des.msg = msg;

        return des;
    }


}
