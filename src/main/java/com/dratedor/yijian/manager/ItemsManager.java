package com.dratedor.yijian.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.ChatMessage;
import com.dratedor.yijian.Database.ItemsDB;
import com.dratedor.yijian.Database.LocationDB;
import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.DeleteItemTask;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyItem;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;
import com.dratedor.yijian.service.IMyLocation;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemsManager {
    private static final String TAG = "ItemsMgr";
    /**
     * Used for resource strings in every notice and passed to CacheFile for the contact cache
     * files.
     */
    private Context mCtx = null;
    private ItemsDB mItemsDB = null;
    /**
     * Set only by init, never by the constructor, so it stays null until init runs; every path
     * that checks or updates contacts goes through it.
     */
    private UserManager mUserMgr = null;
    /**
     * Receives every system notice written by this class through AddOneMessageToDB.
     */
    private ChattingManager mChatMgr = null;
    private LocationDB mLocationDB = null;
    /**
     * Read once at construction; every ShareAPI, RequestAPI and UserAPI built later in this class
     * uses this value.
     */
    private String mStrSvrAddress = null;
    /**
     * May be null after construction; the first HandleXxxThreadState call then creates it on its
     * own HandlerThread and all three queues share it from then on.
     */
    private Handler mHandler = null;
    /**
     * Supplies the signed-in account (user ID and access token), the time offset with the server,
     * the log printer, the notify-points manager and the coordinate type used for stored points.
     */
    private MainApplication mApp = null;
    // 异步从服务器删除Item任务
    private ConcurrentHashMap<String, DeleteItemTask> mDelTaskMap = null;
    // 异步更新ShareToServer
    private ConcurrentHashMap<String, Share> mUpdateShareTaskMap = null;
    /**
     * Holds the caller's listener for each queued share update under the same share ID as
     * mUpdateShareTaskMap; an entry exists only when a listener was passed, and the update
     * runnable removes it after reporting.
     */
    private ConcurrentHashMap<String, UpdateOneShareOfServerListener> mUpdateShareListenerMap = null;
    // 异步获得用户的头像
    private ConcurrentHashMap<String , String> mGetUserPhotoFromSvrMap = null;
    // 存储激活的ShareID对应的依附于该Share的RequestID
    private ConcurrentHashMap<String , Map<String , String>> mActivatedShareMap = null;

    /**
     * Both database helpers are built on the same resolver. A null handler is accepted here; the
     * background queues then create their own thread the first time a task is posted. UserManager
     * is not a constructor argument, so init has to follow before contact-related methods are
     * used.
     */
    public ItemsManager(Context ctx, MyContentResolver resolver, ChattingManager chatMgr, Handler handler) {
        mCtx = ctx;
        mHandler = handler;
        mItemsDB = new ItemsDB(resolver);
        mLocationDB = new LocationDB(resolver);
        mApp = (MainApplication) ctx.getApplicationContext();
        // A missing handler is only logged, not rejected; the lazy creation in the
        // Handle...ThreadState methods covers it.
        if (handler == null) {
            mApp.mLogPrinter.P("ItemsManager", "实例化handler为空");
        }
        mChatMgr = chatMgr;
        mStrSvrAddress = CacheFile.GetServiceAdress();
        // The queue maps are concurrent because callers add entries while the runnables posted to
        // the handler remove them, and the handler may run on a thread other than the caller's.
        mDelTaskMap = new ConcurrentHashMap<String, DeleteItemTask>();
        mUpdateShareTaskMap = new ConcurrentHashMap<String, Share>();
        mUpdateShareListenerMap = new ConcurrentHashMap<String, UpdateOneShareOfServerListener>();
        mGetUserPhotoFromSvrMap = new ConcurrentHashMap<String , String>() ;
        mActivatedShareMap = new ConcurrentHashMap<String , Map<String , String>>() ;
    }

    /**
     * Stores the UserManager and rebuilds the activated-share map from the database. Calling it
     * again is harmless for the map because InitActivatedShareMap clears it before refilling.
     */
    public void init(UserManager userMgr){
        mUserMgr = userMgr ;
        InitActivatedShareMap();
    }
    // 初始化ShareMap
    public void InitActivatedShareMap(){
        // The map ends up holding only activated shares whose creator is the signed-in account,
        // each mapped to a set of its request IDs (key and value are the same ID). Example: my
        // activated share s1 with stored requests r1 and r2, plus a friend's activated share s2,
        // gives {s1: {r1, r2}}, and s2 is left out.
        if(mActivatedShareMap != null) {
            mActivatedShareMap.clear();
            // Shares only, activated only; the requests attached to each kept share are filled in
            // by the second loop from the database, not from these items.
            ArrayList<MyItem> items = GetAllItems(true, false, GET_ITEMS_TYPE.GET_ACTIVATED);
            if (items != null) {// 这里只对Share添加
                for (int i = 0; i < items.size(); i++) {
                    MyItem myItem = items.get(i);
                    if (myItem.bShare) {
                        Share share = (Share) myItem.mObject;
                        // 仅在我是share发起者时添加
                        if (share.mUser.mUserID.equals(mApp.mAccount.mUserID)) {
                            // Each kept share starts with an empty request set, so a share of mine
                            // without requests still counts toward GET_ALL.
                            Map<String, String> mapReq = new HashMap<>() ;
                            mActivatedShareMap.put(share.mShareID, mapReq);
                        }
                    }
                }
                items.clear();
            }
            // Second pass looks up the stored requests of every kept share. When GetRequestMap
            // returns null the set stays empty, so that share counts for GET_ALL but not for
            // GET_SHARE_WITH_REQ in GetCountOfActivatedShares.
            for (Map.Entry<String, Map<String, String>> entry : mActivatedShareMap.entrySet()) {
                String shareId = entry.getKey();
                Map<String, String> mapReq = entry.getValue();
                HashMap<String, Request> requestMap = mItemsDB.GetRequestMap(shareId);
                if (requestMap != null) {
                    for (String strReqID : requestMap.keySet()) {
                        mapReq.put(strReqID, strReqID);
                    }
                    requestMap.clear();
                }
            }
        }
    }
    // 获取所有激活的Items
    public ArrayList<MyItem> GetAllActivatedItems(boolean bGetShare, boolean bGetRequest) {
        // Same query as GetAllItems with GET_ACTIVATED fixed; the two booleans choose whether
        // shares, requests or both are returned.
        ArrayList<MyItem> lstItems = mItemsDB.GetAllItems(bGetShare, bGetRequest, GET_ITEMS_TYPE.GET_ACTIVATED);
        return lstItems;
    }

    /**
     * Row filter passed down to the ItemsDB queries; within this class only GET_ACTIVATED and
     * GET_HISTORY are used.
     */
    public enum GET_ITEMS_TYPE {
        GET_ALL,//获取所有
        GET_ACTIVATED,//获取激活的
        GET_HISTORY//获取历史
    }

    // 获取ItemList
    // bGetShare, 是否获取Share
    // bGetRequest, 是否获取Request
    public ArrayList<MyItem> GetAllItems(boolean bGetShare, boolean bGetRequest, GET_ITEMS_TYPE getItemsType) {
        return mItemsDB.GetAllItems(bGetShare, bGetRequest, getItemsType);
    }

    // 设置这些items和某些联系人有关, 并获取出这些联系人
    public void GetAllItemsContact(ArrayList<MyItem> items) {
        // Fills each item's mStrFriends in place and returns nothing; a null list is ignored.
        // Shares and requests reach CacheFile.GetItemContact with different flag values (true,true
        // versus false,false) plus their own creation time. mObject must match bShare, and
        // mUserMgr must already be set by init.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MyItem item = items.get(i);

                if (item.bShare) {
                    Share share = (Share) item.mObject;
                    item.mStrFriends = CacheFile.GetItemContact(share, null, mCtx, mUserMgr, share.mCreateTime, true, true);
                } else {
                    Request request = (Request) item.mObject;
                    item.mStrFriends = CacheFile.GetItemContact(null, request, mCtx, mUserMgr, request.mCreateTime, false, false);
                }
            }
        }
    }

    // 根据share id 获取Share
    public Share GetShareFromShareID(String strShareID) {
        // ItemsDB returns 0 on success; any other code turns the result into null. On success the
        // contact list is resolved and each attached request's mUser is replaced by whatever
        // UserManager returns for that ID, so the returned share carries full contact records
        // rather than the stored copies.
        Share share = new Share();
        if (mItemsDB.GetShareFromShareID(strShareID, share) == 0) {
            // 设置该Item和哪些联系人有关, 并获取出这些联系人

            CacheFile.GetItemContact(share, null, mCtx, mUserMgr, share.mCreateTime, true, false);

            if (share.mRequestMap.size() != 0) {
                for (Request request : share.mRequestMap.values()) {
                    request.mUser = mUserMgr.GetUserFromID(request.mUser.mUserID);
                }
            }
        } else {
            share = null;
        }
        return share;
    }

    /**
     * Request counterpart of GetShareFromShareID: nonzero database codes give null, contacts are
     * resolved through the application's UserManager, and each attached share keeps its own User
     * object with only the nickname refreshed from UserManager.
     */
    public Request GetRequestFromRequestID(String strRequestID) {
        Request request = new Request();
        if (mItemsDB.GetRequestFromRequestID(strRequestID, request) == 0) {
            // 设置该Item和哪些联系人有关, 并获取出这些联系人

            CacheFile.GetItemContact(null, request, mCtx, mApp.mUserMgr, request.mCreateTime, false, false);

            if (request.mShareMap.size() != 0) {
                for (Share share : request.mShareMap.values()) {
                    share.mUser.mUserNickName = mUserMgr.GetUserNickName(share.mUser.mUserID);
                }
            }
        } else {
            request = null;
        }
        return request;
    }

    // 根据share id 获取Request Map
    public HashMap<String, Request> GetRequestMap(String strShareID) {
        return mItemsDB.GetRequestMap(strShareID);
    }

    // 根据requestID Id 获取Share Map
    public HashMap<String, Share> GetShareMap(String strRequestID) {
        return mItemsDB.GetShareMap(strRequestID);
    }

    // 获取我朋友的share
    public List<Share> GetMyFriendsShare(GET_ITEMS_TYPE getItemsType) {
        // Three outcomes for callers to handle: a filled list, an empty list when nothing matches,
        // and null when ItemsDB reports a nonzero code.
        List<Share> lstShare = new ArrayList<Share>();
        if (mItemsDB.GetMyFriendsShare(lstShare, getItemsType) != 0) {
            lstShare = null;
        }
        return lstShare;
    }


    // 根据userId ID 获取该用户的Share，
    // getItemsType有三种模式：
    // 1、GET_ACTIVATED，获取激活的Share
    // 2、GET_HISTORY，获取历史的Share
    // 3、GET_ALL，获取激活的和历史的Share
    public List<Share> GetShareFromUserID(String strUserID, GET_ITEMS_TYPE getItemsType) {
        // A null or empty user ID returns null without any query, the same value a database error
        // produces, so callers cannot tell the two apart from the result alone.
        ArrayList<Share> lstShare = null;
        if (strUserID != null && !strUserID.isEmpty()) {
            lstShare = new ArrayList<Share>();
            if (mItemsDB.GetShareFromUserID(strUserID, lstShare, getItemsType) != 0) {
                lstShare = null;
            }
        }
        return lstShare;
    }


    // 根据userId ID 获取该用户的Request，
    // getItemsType有两种模式：
    // 1、GET_ACTIVATED，获取激活的Request
    // 2、GET_HISTORY，获取历史的Request
    public List<Request> GetRequestFromUserID(String strUserID, GET_ITEMS_TYPE getItemsType) {
        // Same contract as GetShareFromUserID: null for a missing ID or a nonzero database code,
        // otherwise a list that may be empty.
        ArrayList<Request> lstRequest = null;
        if (strUserID != null && !strUserID.isEmpty()) {
            lstRequest = new ArrayList<Request>();
            if (mItemsDB.GetRequestFromUserID(strUserID, lstRequest, getItemsType) != 0) {
                lstRequest = null;
            }
        }
        return lstRequest;
    }

    // 根据 requestID 获得requestMap中的shareID
    public String GetParentShareIDFromRequestID(String strRequestID) {
        // Returns the parent share ID the database stores for this request; the delete and update
        // paths below treat null as having no parent and do nothing.
        return mItemsDB.GetParentShareIDFromRequestID(strRequestID);
    }

    // 根据 shareID 获得shareMap中的requestID
    public String GetParentRequestIDFromShareID(String strShareID) {
        return mItemsDB.GetParentRequestIDFromShareID(strShareID);
    }

    //删除一条历史Item(只是历史数据，不从服务器删除)
    public boolean RemoveOneHistoryItem(MyItem item) {
        // Dispatches on bShare and casts mObject, so mObject must hold a Share when bShare is true
        // and a Request otherwise. Both branches replace the initial true with the callee's
        // result.
        boolean bRet = true;
        if (item.bShare) {
            Share share = (Share) item.mObject;
            bRet = RemoveOneHistoryShare(share);
        } else {
            Request request = (Request) item.mObject;
            bRet = RemoveOneHistoryRequest(request);
        }
        return bRet;
    }

    // 删除没有联系人关联的非激活Request
    public boolean CleanOldRequestInDB() {
        // Deletes inactive requests that no contact still references as its request-for-create.
        // Candidate IDs are collected first and deleted only after the cursor is closed, so rows
        // are not removed while the cursor is still reading them. Example: three inactive requests
        // with create counts 0, 2 and 0 lead to the first and third being deleted. Returns false
        // when the cursor is null.
        Cursor curRequest = mItemsDB.GetAllUnActivatedRequestForCleanTask();
        if (curRequest != null) {
            List<String> lstDelRequest = new ArrayList<String>();
            while (curRequest.moveToNext()) {
                Request request = new Request();
                // One unreadable row aborts the whole pass after closing the cursor: nothing is
                // deleted and the clean time is not saved.
                if (mItemsDB.GetRequestFromCursor(curRequest, request) != 0) {
                    curRequest.close();
                    return false;
                }
                if (mUserMgr.GetUserCountFromRequestIDForCreate(
                        request.mRequestID) == 0) {
                    lstDelRequest.add(request.mRequestID);
                }
            }
            curRequest.close();
            if (lstDelRequest.size() != 0) {
                for (String strRequestID : lstDelRequest) {
                    DeleteOneRequestInDB(strRequestID);
                }
            }
            // The clean timestamp is stored after every full pass, even when no request matched.
            Date currentTime = new Date();
            CacheFile.SaveCleanReqTaskTime(currentTime, mCtx);
            return true;
        }
        return false;
    }

    //删除一条历史Item(只是历史数据，不从服务器删除)
    public boolean RemoveOneHistoryShare(Share share) {
        // A history share that some contact still names as its share-for-create is only hidden
        // (bShow false), so that link keeps resolving; with a count of 0 its track points and row
        // are deleted. Null returns false, and the hide path returns false when the update fails.
        // The delete branch returns true without checking DeleteOneShareInDB's result.
        boolean bRet = false;

        if (share != null) {
            if (mUserMgr.GetUserCountFromShareIDForCreate(share.mShareID) == 0) {
                mLocationDB.DeletePointsFromShareID(share.mShareID);
                DeleteOneShareInDB(share.mShareID);
                bRet = true;
            } else {
                share.bShow = false;
                if (mItemsDB.UpdateOneShare(share) == 0) {
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Used by the history cap in RemoveOneActivatedShare; returns false when ItemsDB has no oldest
     * history share to hand back.
     */
    public boolean RemoveOldestHistoryShare() {
        boolean bRet = false;

        Share share = mItemsDB.GetOldestHistoryShare();
        if (share != null) {
            bRet = RemoveOneHistoryShare(share);
        }
        return bRet;
    }

    //删除一条历史Item(只是历史数据，不从服务器删除)
    public boolean RemoveOneHistoryRequest(Request request) {
        // Same rule as RemoveOneHistoryShare, using the request-for-create count: delete when no
        // contact references the request, otherwise hide it. No location points are removed on
        // this path.
        boolean bRet = false;

        if (request != null) {
            if (mUserMgr.GetUserCountFromRequestIDForCreate(request.mRequestID) == 0) {
                DeleteOneRequestInDB(request.mRequestID);
                bRet = true;
            } else {
                request.bShow = false;
                if (mItemsDB.UpdateOneRequest(request) == 0) {
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Turns every activated share and request into history one at a time with no chat target, so
     * each call still writes its per-contact stop notices and, for shares, applies the history
     * cap.
     */
    public void RemoveAllActivatedItems(){
        ArrayList<MyItem> items = GetAllItems(true,true,GET_ITEMS_TYPE.GET_ACTIVATED) ;
        if(items != null){
            for(int i = 0; i < items.size();i++){
                MyItem item = items.get(i) ;
                RemoveOneActivatedItem(item,null) ;
            }
            items.clear();
        }
    }

    // 删除一条激活状态的Item(将其变为历史数据)
    public boolean RemoveOneActivatedItem(MyItem item,ChatMessage chatMsg) {
        // The in-memory bHistory flag is checked first: an item already marked history is skipped
        // and false is returned, while the callee checks the stored row once more before acting.
        boolean bRet = false;
        if (item != null) {
            if (item.bShare) {
                Share share = (Share) item.mObject;
                if (!share.bHistory) {
                    bRet = RemoveOneActivatedShare(share,chatMsg);
                }
            } else {
                Request request = (Request) item.mObject;
                if (!request.bHistory) {
                    bRet = RemoveOneActivatedRequest(request,chatMsg);
                }
            }
        }
        return bRet;
    }

    // 删除一条激活状态的Share
    // 1、首先更新监控本Share的所有Request对应的联系人
    // 2、将该Share变为历史的数据
    public boolean RemoveOneActivatedShare(Share share,ChatMessage chatMsg) {
        // Order: reread the stored share and stop early if it is already history, notify and
        // detach every requesting contact, mark the share history, trim the history list, then
        // drop the share from the activated map. A stored share that is already history returns
        // true after only the map cleanup. A null share returns false.
        boolean bRet = false;
        if (share == null) {
            return false;
        } else {
            // GetShareFromShareID returns null when the row is missing; that case runs the full
            // path, and the write further down then inserts the share directly as history.
            Share shareInDB = GetShareFromShareID(share.mShareID);
            if (shareInDB != null && shareInDB.bHistory) {
               if(mActivatedShareMap.containsKey(share.mShareID)){
                   mActivatedShareMap.remove(share.mShareID);
               }
                return true;
            }
        }
        // The caller's request map is replaced by the stored one, so notices reach the contacts
        // the database knows about rather than whatever the caller attached.
        share.mRequestMap = GetRequestMap(share.mShareID);
        if (share.mRequestMap.size() != 0) {
            for (Request request : share.mRequestMap.values()) {
                // Requesters unknown to UserManager are skipped. A requester that exists but
                // cannot be loaded ends the method with false before the share is marked history.
                if (mUserMgr.isUserExist(request.mUser.mUserID)) {
                    User user = mUserMgr.GetUserFromID(request.mUser.mUserID);
                    if (user == null) return false;

                    // The contact becomes history only when it has no share of its own left; its
                    // request link is cleared either way. Example: a contact still holding share
                    // s9 keeps mIsHistory false but loses mRequestID and gets the current time as
                    // lastRequestEndTime.
                    if (user.mShareID == null) {
                        user.mIsHistory = true;
                    }
                    user.mRequestID = null;
                    user.lastRequestEndTime = new Date();
                    mUserMgr.UpdateOneUser(user, false);
                    mApp.mNotifyPtsMgr.DeletePointsFromUserID(user.mUserID);
                    String strSysMsg = null;
                    // When the nickname is missing, the userId label string followed by the raw ID
                    // takes its place in the notice; every notice in this class follows the same
                    // rule.
                    if (user.mUserNickName != null) {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_share), user.mUserNickName);
                    } else {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                    }
                    long time = System.currentTimeMillis();
                    // Notices about my own action pass false,false as the last two flags; notices
                    // about a friend's action pass true,true, and notices for my newly added share
                    // or request pass false,true.
                    mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, false, false);
                    //提醒聊天界面有新信息
                    if (chatMsg != null) {
                        // With several requesters the caller's ChatMessage is overwritten in each
                        // pass, so it ends holding only the last notice written.
                        chatMsg.content = strSysMsg ;
                        chatMsg.owner = ChatMessage.OWNER_SYS;
                        chatMsg.userID = user.mUserID ;
                        chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                        chatMsg.time = time ;
                    }
                }
            }
        }

        //假性删除(share变为历史的)
        share.bHistory = true;
        // Update first and fall back to an insert when the update returns nonzero, so a share
        // absent from the database is stored directly with bHistory true.
        if (mItemsDB.UpdateOneShare(share) != 0) {
            mItemsDB.AddOneShare(share, null);
        }

        //检查历史数据是否太多,若太多,则开始删除较老的历史数据
        ArrayList<MyItem> items = mItemsDB.GetAllItems(true, false, GET_ITEMS_TYPE.GET_HISTORY);
        // History shares are capped at ten: each pass removes the oldest one and queries again.
        // Example: with 12 history shares the loop runs twice and stops at 10. History requests
        // are not counted here.
        while (items != null && items.size() > 10) {
            RemoveOldestHistoryShare();
            items.clear();
            items = mItemsDB.GetAllItems(true, false, GET_ITEMS_TYPE.GET_HISTORY);
        }
        if (items != null) {
            items.clear();
        }

        // Runs on the full path even when the share had no requests, so the activated-share counts
        // drop as soon as the share turns into history.
        if(mActivatedShareMap.containsKey(share.mShareID)) mActivatedShareMap.remove(share.mShareID);
        bRet = true;
        return bRet;
    }

    // 删除一条激活状态的Request
    // 1、首先更新Request监控的所有Share对应的联系人
    // 2、将Request变为历史的
    public boolean RemoveOneActivatedRequest(Request request,ChatMessage chatMsg) {
        // Same sequence as RemoveOneActivatedShare for a request: stop early when the stored row
        // is already history, detach each attached sharer with an i_stop_accept notice, then mark
        // the request history. There is no history cap and no change to the activated-share map.
        boolean bRet = false;

        if (request == null) {
            return false;
        } else {
            Request requestInDB = GetRequestFromRequestID(request.mRequestID);
            if (requestInDB != null && requestInDB.bHistory) {
                return true;
            }
        }

        request.mShareMap = GetShareMap(request.mRequestID);
        if (request.mShareMap.size() != 0) {
            for (Share share : request.mShareMap.values()) {
                // A share's track points are deleted even when its sharer is not a known contact.
                mLocationDB.DeletePointsFromShareID(share.mShareID);
                if (mUserMgr.isUserExist(share.mUser.mUserID)) {
                    User user = mUserMgr.GetUserFromID(share.mUser.mUserID);
                    if (user == null) return false;

                    // Mirror of the share case: the contact becomes history only when it no longer
                    // holds a request, and its share link is cleared in any case with
                    // lastShareEndTime set to now.
                    if (user.mRequestID == null) {
                        user.mIsHistory = true;
                    }
                    user.mShareID = null;
                    user.lastShareEndTime = new Date();
                    mUserMgr.UpdateOneUser(user, false);
                    // This path clears the points set by me for the contact, while the share path
                    // calls DeletePointsFromUserID instead.
                    mApp.mNotifyPtsMgr.DeletePointsSetByMeFromUserID(user.mUserID);
                    String strSysMsg = null;
                    if (user.mUserNickName != null) {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_accept), user.mUserNickName);
                    } else {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                    }
                    long time = System.currentTimeMillis();
                    mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, false, false);
                    //提醒聊天界面有新信息
                    if (chatMsg != null){
                        chatMsg.content = strSysMsg ;
                        chatMsg.owner = ChatMessage.OWNER_SYS;
                        chatMsg.userID = user.mUserID ;
                        chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                        chatMsg.time = time ;
                    }
                }
            }
        }

        //假性删除(Request变为历史的)
        request.bHistory = true;
        // Same update-then-insert fallback as for shares, so a missing request is stored directly
        // as history.
        if (mItemsDB.UpdateOneRequest(request) != 0) {
            mItemsDB.AddOneRequest(request, null);
        }

        bRet = true;
        return bRet;
    }


    // 在Request中添加一个Share
    public boolean AddOneShareInRequest(Share share, String strRequestID,ChatMessage chatMsg) {
        // Attaches a friend's share to one of my requests. If the request is not stored locally,
        // its details are fetched from the server and stored through AddOneRequest, and the given
        // share is not used directly. Otherwise a share already in the request returns false; a
        // new one is saved into the request, its first point is stored, the sharer's contact is
        // created or updated, and a friend_start_share notice is written.
        Request request = new Request();
        if (mItemsDB.GetRequestFromRequestID(strRequestID, request) != 0) { // 数据库中找不到该Request

            // 向服务器请求指定ID的Request的详细信息
            Request requestFromSvr = new Request();
            RequestAPI requestAPI = new RequestAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
            // Blocking server call on the calling thread with the account's access token; any code
            // other than mOK returns false and nothing is stored.
            int errcode = requestAPI.Detail(strRequestID, ((MainApplication) (mCtx.getApplicationContext())).mAccount.mAccessToken, requestFromSvr);

            if (errcode == ServerApiError.mOK) {
                if (requestFromSvr != null) {
                    if (AddOneRequest(requestFromSvr,chatMsg)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // A share ID already present in the request is rejected before any write, so receiving the
        // same share twice adds no second notice.
        if (request.mShareMap.containsKey(share.mShareID)) {
            return false;
        } else {
            request.mShareMap.put(share.mShareID, share);
        }

        //更新请求(把新加的share添加进去)
        if (mItemsDB.UpdateOneRequest(request) != 0) {//执行更新操作成功返回0
            return false;
        }

        // isShareGeoPointExist limits this to one seed point per share, saved with the share's
        // creation time and tagged WGS84 together with the app's coordinate type. A latitude of
        // exactly 0 passes the validity check and is stored; it is only logged.
        if (share.mCurLocPt.isValid() && !mLocationDB.isShareGeoPointExist(share.mShareID)) {
            if(share.mCurLocPt.dGeoPtLat == 0){
                mApp.mLogPrinter.P(TAG,"receive 0 point in share " + share.mShareID + ", when add one share in request");
            }
            MyGeoPoint myPt = new MyGeoPoint(share.mCurLocPt.dGeoPtLat, share.mCurLocPt.dGeoPtLon, Typedef.CoorType_WGS84, null);
            mLocationDB.AddNewPoint(share.mShareID, share.mUser.mUserID, share.mCurLocId, myPt, share.mCreateTime, mApp.mCoordinateType);
        }

        User user = null;
        // 更新联系人信息
        if (mUserMgr.isUserExist(share.mUser.mUserID)) { // 联系人已经存在，则更新该联系人的数据
            user = mUserMgr.GetUserFromID(share.mUser.mUserID);
            if (user == null){
                return false;
            }
            user.mIsHistory = false;
            // Each contact holds one share at a time: an older share of the same contact is
            // deleted together with its track points before the new ID is stored. Example: a
            // contact with s1 receiving s2 loses s1 and its points, and mShareID becomes s2.
            if (user.mShareID != null && !user.mShareID.equals(share.mShareID)) {
                mLocationDB.DeletePointsFromShareID(user.mShareID);
                DeleteOneShareInDB(user.mShareID);
            }
            user.mUserType = share.mUser.mUserType;
            user.mShareID = share.mShareID;
            user.mIsOffline = share.mUser.mIsOffline;
            user.mUserNickName = share.mUser.mUserNickName;
            // 处理联系人的新分享和原来创建单关联的次数
            if (user.mRequestIDForCreate != null) {
                // Only when the contact already has a request-for-create; the helper may move that
                // link to this request and delete the old request if nothing else needs it. The
                // contact is saved on the next line, after the helper has changed it.
                HandlerOldRequestForCreate(user, request);
            }
            mUserMgr.UpdateOneUser(user, false);
            // Queues a photo download when the share carries a profile path different from the one
            // stored for the contact.
            AdjustUserPhotoFromItem(user, share.mUser);
        } else { // 联系人不存在，则添加到数据库中
            // A new contact records this request as its request-for-create, the link that
            // CleanOldRequestInDB and RemoveOneHistoryRequest count before deleting a request, and
            // a photo download is queued from the share's profile path.
            user = new User();
            user.mUserID = share.mUser.mUserID;
            user.mUserType = share.mUser.mUserType;
            user.mIsOffline = share.mUser.mIsOffline;
            user.mUserNickName = share.mUser.mUserNickName;
            user.mShareID = share.mShareID;
            user.mRequestIDForCreate = request.mRequestID;
            user.mIsHistory = false;
            mUserMgr.AddOneUser(user, null);
            AddGetUserPhotoFromSvrTask(share.mUser.mUserID, share.mUser.mProfileImagePath);
        }

        //离线消息
        String strSysMsg = null;
        if (user.mUserNickName != null) {
            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_share), user.mUserNickName);
        } else {
            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
        }
        long time = System.currentTimeMillis();
        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
        //提醒聊天界面有新信息
        if (chatMsg != null){
            chatMsg.content = strSysMsg ;
            chatMsg.owner = ChatMessage.OWNER_SYS;
            chatMsg.userID = user.mUserID ;
            chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
            chatMsg.time = time ;
        }
        return true;
    }

    // 在share下添加一个请求方
    public boolean AddOneRequestInShare(Request request, String strShareID,ChatMessage chatMsg) {
        // Mirror of AddOneShareInRequest for a friend's request on one of my shares: a share
        // missing locally is fetched through ShareAPI and stored through AddOneShare, a request
        // already attached returns false, otherwise the request is saved into the share, the
        // requester's contact is created or updated, a friend_start_accept notice is written and
        // the request joins the activated-share set. No location points are involved.
        Share share = new Share();
        if (mItemsDB.GetShareFromShareID(strShareID, share) != 0) { // 数据库中找不到该Share
            // 向服务器请求指定ID的Share的详细信息
            Share shareFromSvr = new Share();
            ShareAPI shareAPI = new ShareAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
            // Blocking network call on the calling thread; on success the whole share from the
            // server goes through AddOneShare, and the request passed in is only present if the
            // server copy already lists it.
            int errcode = shareAPI.Detail(strShareID, ((MainApplication) (mCtx.getApplicationContext())).mAccount.mAccessToken, shareFromSvr);
            if (errcode == ServerApiError.mOK) {
                if (shareFromSvr != null) {
                    if (AddOneShare(shareFromSvr,chatMsg)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Duplicate request IDs are rejected before anything is written.
        if (share.mRequestMap.containsKey(request.mRequestID)) {
            return false;
        } else {
            share.mRequestMap.put(request.mRequestID, request);
        }

        if (mItemsDB.UpdateOneShare(share) != 0) {
            return false;
        }
        User user = null;
        // 更新联系人信息
        if (mUserMgr.isUserExist(request.mUser.mUserID)) { // 联系人已经存在，则更新该联系人的数据
            user = mUserMgr.GetUserFromID(request.mUser.mUserID);
            if (user == null){
                return false;
            }
            user.mIsHistory = false;

            // An older request held by the same contact is deleted so that each contact links to a
            // single request.
            if (user.mRequestID != null && !user.mRequestID.equals(request.mRequestID)) {
                DeleteOneRequestInDB(user.mRequestID);
            }
            user.mUserType = request.mUser.mUserType;
            user.mRequestID = request.mRequestID;
            user.mIsOffline = request.mUser.mIsOffline;
            user.mUserNickName = request.mUser.mUserNickName;

            // 处理联系人以前的新单中和原账单关联的次数
            if (user.mShareIDForCreate != null) {
                HandlerOldShareForCreate(user, share);
            }
            mUserMgr.UpdateOneUser(user, false);
            AdjustUserPhotoFromItem(user, request.mUser);

        } else { // 联系人不存在，则添加到数据库中
            user = new User();
            user.mUserID = request.mUser.mUserID;
            user.mUserType = request.mUser.mUserType;
            user.mIsOffline = request.mUser.mIsOffline;
            user.mUserNickName = request.mUser.mUserNickName;
            user.mRequestID = request.mRequestID;
            user.mShareIDForCreate = share.mShareID;
            user.mIsHistory = false;

            mUserMgr.AddOneUser(user, null);
            AddGetUserPhotoFromSvrTask(request.mUser.mUserID, request.mUser.mProfileImagePath);
        }

        //提示用户有请求方添加进来
        String strSysMsg = null;
        if (user.mUserNickName != null) {
            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_accept), user.mUserNickName);
        } else {
            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
        }

        long time = System.currentTimeMillis();
        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
        //提醒聊天界面有新信息
        if (chatMsg != null){
            chatMsg.content = strSysMsg ;
            chatMsg.owner = ChatMessage.OWNER_SYS;
            chatMsg.userID = user.mUserID ;
            chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
            chatMsg.time = time ;
        }
        // 激活的Share若还没有请求表，则新建一个
        if(mActivatedShareMap.containsKey(strShareID)){
            Map<String , String> reqMap = mActivatedShareMap.get(strShareID) ;
            if(reqMap == null){
                reqMap = new HashMap<>() ;
                mActivatedShareMap.put(strShareID,reqMap) ;
            }
            // The ID is recorded only when the share is already in the map, which holds only my
            // own activated shares; a share missing from the map is never added here.
            reqMap.put(request.mRequestID,request.mRequestID) ;
        }
        return true;
    }

    // 请求方的聊天离线消息
    public boolean DeleteOneShareInRequest(String strShareID, String strRequestID, int delReason,ChatMessage chatMsg) {
        // Acts only when the stored parent of the share is exactly the given request; a missing or
        // different parent returns false with no change. Order: unlink the share from the request
        // row, delete its track points and my notify points for the sharer, detach the contact and
        // write a notice chosen by delReason, then delete the share row and its contact cache,
        // whose result is returned.
        String strParentRequestID = mItemsDB.GetParentRequestIDFromShareID(strShareID);
        if (strParentRequestID != null && strParentRequestID.equals(strRequestID)) {

            Share share = new Share();
            if (mItemsDB.GetShareFromShareID(strShareID, share) != 0) {
                return false;
            }
            Request ParentReq = new Request();
            if (mItemsDB.GetRequestFromRequestID(strRequestID, ParentReq) != 0) {
                return false;
            }

            // If the request no longer lists the share, its update is skipped and the rest of the
            // cleanup still runs.
            if (ParentReq.mShareMap.containsKey(share.mShareID)) {
                ParentReq.mShareMap.remove(share.mShareID);
                if (mItemsDB.UpdateOneRequest(ParentReq) != 0) {
                    return false;
                }
            }

            // 删除该Share历史的所有点
            mLocationDB.DeletePointsFromShareID(share.mShareID);

            // The notify points are cleared even when the sharer is not a known contact.
            mApp.mNotifyPtsMgr.DeletePointsSetByMeFromUserID(share.mUser.mUserID);
            if (mUserMgr.isUserExist(share.mUser.mUserID)) {
                User user = mUserMgr.GetUserFromID(share.mUser.mUserID);
                if (user != null) {
                    if (user.mRequestID == null) {
                        user.mIsHistory = true;
                    }
                    user.mShareID = null;
                    user.lastShareEndTime = new Date();
                    mUserMgr.UpdateOneUser(user, false);
                    String strUserNickName = user.mUserNickName;
                    if (strUserNickName == null) strUserNickName = mCtx.getResources().getString(R.string.userId) + user.mUserID;
                    String strSysMsg = null;
                    // delReason 2 selects friend_share_arrive_destination, 1 selects
                    // friend_share_timeup, and any other value friend_stop_share.
                    if (delReason == 2) {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_share_arrive_destination), strUserNickName);
                    } else if (delReason == 1) {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_share_timeup), strUserNickName);
                    } else {    //其他原因
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_share), strUserNickName);
                    }

                    long time = System.currentTimeMillis();
                    mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                    //提醒聊天界面有新信息
                    if (chatMsg != null) {
                        chatMsg.content = strSysMsg;
                        chatMsg.owner = ChatMessage.OWNER_SYS;
                        chatMsg.userID = user.mUserID;
                        chatMsg.msgType = ChatMessage.MSG_TYPE_INFO;
                        chatMsg.time = time;
                    }
                }
            }

            return DeleteOneShareInDB(strShareID);
        }
        return false;
    }

    // 响应方的聊天离线消息
    // 取消请求窗口
    public boolean DeleteOneRequestInShare(String strRequestID, String strShareID, ChatMessage chatMsg) {
        // Request counterpart of DeleteOneShareInRequest: same parent check, unlink the request
        // from the share row, detach the requester (history only when it holds no share), write
        // friend_stop_accept, drop the ID from the activated-share set, then delete the request
        // row and return that result. The share row and its points are kept.
        String strParentShareID = mItemsDB.GetParentShareIDFromRequestID(strRequestID);
        if (strParentShareID != null && strParentShareID.equals(strShareID)) {
            Request request = new Request();
            if (mItemsDB.GetRequestFromRequestID(strRequestID, request) != 0) {
                return false;
            }
            Share ParentShare = new Share();
            if (mItemsDB.GetShareFromShareID(strShareID, ParentShare) != 0) {
                return false;
            }
            // A share that no longer lists the request skips its update; the contact and map
            // cleanup still run.
            if (ParentShare.mRequestMap.containsKey(strRequestID)) {
                ParentShare.mRequestMap.remove(strRequestID);
                if (mItemsDB.UpdateOneShare(ParentShare) != 0) {
                    return false;
                }
            }

            // Unknown requesters get no contact update and no notice, yet the request row is still
            // deleted below.
            if (mUserMgr.isUserExist(request.mUser.mUserID)) {
                User user = mUserMgr.GetUserFromID(request.mUser.mUserID);
                if (user != null) {
                    if (user.mShareID == null) {
                        user.mIsHistory = true;
                    }
                    user.mRequestID = null;
                    user.lastRequestEndTime = new Date();
                    mUserMgr.UpdateOneUser(user, false);
                    mApp.mNotifyPtsMgr.DeletePointsFromUserID(user.mUserID);

                    String strSysMsg = null;
                    if (user.mUserNickName != null) {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), user.mUserNickName);
                    } else {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                    }
                    long time = System.currentTimeMillis();
                    mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                    if (chatMsg != null) {
                        chatMsg.content = strSysMsg;
                        chatMsg.owner = ChatMessage.OWNER_SYS;
                        chatMsg.userID = user.mUserID;
                        chatMsg.msgType = ChatMessage.MSG_TYPE_INFO;
                        chatMsg.time = time;
                    }
                }
            }
            // 从激活Share的请求表中移除该Request
            if(mActivatedShareMap.containsKey(strShareID)) {
                Map<String , String> reqMap = mActivatedShareMap.get(strShareID);
                if (reqMap != null) {
                    reqMap = mActivatedShareMap.get(strShareID);
                    reqMap.remove(strRequestID);
                    mActivatedShareMap.put(strShareID,reqMap) ;
                }
            }
            return DeleteOneRequestInDB(strRequestID);
        }
        return false;
    }

    /**
     * Applies a changed version of a share already attached to my request. After the parent check
     * and reloading both rows, the share row is overwritten with the new data. An unchanged sharer
     * only gets a friend_modify_share notice; when the share now belongs to another user, the
     * previous sharer is detached with friend_stop_share and the new one attached as in
     * AddOneShareInRequest with friend_start_share.
     */
    public boolean UpdateOneShareInRequest(Share share, String strRequestID, ChatMessage chatMsg) {
        String strParentRequestID = mItemsDB.GetParentRequestIDFromShareID(share.mShareID);
        if (strParentRequestID != null && strParentRequestID.equals(strRequestID)) {
            Request request = new Request();
            if (mItemsDB.GetRequestFromRequestID(strRequestID, request) != 0) {
                return false;
            }

            Share shareInDB = new Share();
            // The stored copy provides the previous owner for the comparison below, so it must be
            // read before the update overwrites the row.
            if (mItemsDB.GetShareFromShareID(share.mShareID, shareInDB) != 0) {
                return false;
            }
            // share 终点变更
            if (!shareInDB.mDestPt.equals(share.mDestPt)) {
            }
            // Written before any contact change; a failed write returns false and leaves every
            // contact untouched.
            if (mItemsDB.UpdateOneShare(share) != 0) {
                return false;
            }

            // With the same owner, contact fields are not refreshed here; only the modify notice
            // is added.
            if (share.mUser.mUserID.equals(shareInDB.mUser.mUserID)) {
                Log.i(TAG, "share user id = share in db user id");
                if (mUserMgr.isUserExist(share.mUser.mUserID)) {
                    // 联系人已经存在，更新数据库中该联系人的数据
                    User user = mUserMgr.GetUserFromID(share.mUser.mUserID);
                    if (user != null) {
                        //离线消息
                        String strSysMsg = null;
                        if (user.mUserNickName != null) {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_modify_share), user.mUserNickName);
                        } else {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_modify_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                        }
                        long time = System.currentTimeMillis();
                        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                        //提醒聊天界面有新信息
                        if (chatMsg != null){
                            chatMsg.content = strSysMsg ;
                            chatMsg.owner = ChatMessage.OWNER_SYS;
                            chatMsg.userID = user.mUserID ;
                            chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                            chatMsg.time = time ;
                        }
                    }
                }
            } else {
                Log.i(TAG, "share user id != share in db user id");
                User user;
                // The previous owner is handled first so that the notices appear with the stop
                // before the start.
                if (mUserMgr.isUserExist(shareInDB.mUser.mUserID)) {
                    // 联系人已经存在，更新数据库中该联系人的数据
                    Log.i(TAG, "web user exist id:" + shareInDB.mUser.mUserID);
                    user = mUserMgr.GetUserFromID(shareInDB.mUser.mUserID);
                    if (user != null) {
                        // The previous owner keeps non-history status only while it still holds a
                        // request; its share link is cleared either way.
                        if (user.mRequestID != null) {
                            user.mShareID = null;
                            mUserMgr.UpdateOneUser(user, false);
                        } else { // 移入历史
                            user.mIsHistory = true;
                            user.mShareID = null;
                            mUserMgr.UpdateOneUser(user, false);
                        }

                        //离线消息
                        String strSysMsg = null;
                        if (user.mUserNickName != null) {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_share), user.mUserNickName);
                        } else {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                        }
                        long time = System.currentTimeMillis();
                        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                        //提醒聊天界面有新信息
                        if (chatMsg != null){
                            chatMsg.content = strSysMsg ;
                            chatMsg.owner = ChatMessage.OWNER_SYS;
                            chatMsg.userID = user.mUserID ;
                            chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                            chatMsg.time = time ;
                        }
                    }
                }

                // Attaching the new owner follows the same rules as AddOneShareInRequest: an older
                // share of that contact is deleted with its points, and a new contact is linked to
                // this request as its request-for-create.
                if (mUserMgr.isUserExist(share.mUser.mUserID)) {
                    // 联系人已经存在，更新数据库中该联系人的数据
                    Log.i(TAG, "app user exist id:" + share.mUser.mUserID);
                    user = mUserMgr.GetUserFromID(share.mUser.mUserID);
                    if (user == null){
                        return false;
                    }
                    user.mIsHistory = false;
                    if (user.mShareID != null && !user.mShareID.equals(share.mShareID)) {
                        mLocationDB.DeletePointsFromShareID(user.mShareID);
                        DeleteOneShareInDB(user.mShareID);
                    }
                    user.mUserType = share.mUser.mUserType;
                    user.mShareID = share.mShareID;
                    user.mIsOffline = share.mUser.mIsOffline;
                    user.mUserNickName = share.mUser.mUserNickName;
                    if (user.mRequestIDForCreate != null) {
                        HandlerOldRequestForCreate(user, request);
                    }
                    mUserMgr.UpdateOneUser(user, false);
                    AdjustUserPhotoFromItem(user, share.mUser);
                } else { // 联系人不存在，则添加到数据库中
                    Log.i(TAG, "app user not exist, id:" + share.mUser.mUserID);
                    user = new User();
                    user.mUserID = share.mUser.mUserID;
                    user.mUserType = share.mUser.mUserType;
                    user.mIsOffline = share.mUser.mIsOffline;
                    user.mUserNickName = share.mUser.mUserNickName;
                    // set share id
                    user.mShareID = share.mShareID;
                    user.mRequestIDForCreate = request.mRequestID;
                    user.mIsHistory = false;
                    mUserMgr.AddOneUser(user, null);
                    AddGetUserPhotoFromSvrTask(share.mUser.mUserID, share.mUser.mProfileImagePath);
                }

                //离线消息
                String strSysMsg = null;
                if (user.mUserNickName != null) {
                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_share), user.mUserNickName);
                } else {
                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                }
                long time = System.currentTimeMillis();
                mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                //提醒聊天界面有新信息
                if (chatMsg != null){
                    chatMsg.content = strSysMsg ;
                    chatMsg.owner = ChatMessage.OWNER_SYS;
                    chatMsg.userID = user.mUserID ;
                    chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                    chatMsg.time = time ;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Request counterpart of UpdateOneShareInRequest: after the parent check the request row is
     * overwritten. An unchanged requester returns true with no notice. A changed requester
     * detaches the old one (history only without a share, notify points cleared,
     * friend_stop_accept) and attaches the new one (older request deleted, friend_start_accept).
     * The activated-share set is not touched on this path.
     */
    public boolean UpdateOneRequestInShare(Request request, String strShareID, ChatMessage chatMsg) {
        String strParentShareID = mItemsDB.GetParentShareIDFromRequestID(request.mRequestID);
        if (strParentShareID != null && strParentShareID.equals(strShareID)) {
            Share share = new Share();
            if (mItemsDB.GetShareFromShareID(strShareID, share) != 0) {
                return false;
            }

            Request requestInDB = new Request();
            if (mItemsDB.GetRequestFromRequestID(request.mRequestID, requestInDB) != 0) {
                return false;
            }
            if (mItemsDB.UpdateOneRequest(request) != 0) {
                return false;
            }
            // Only the user IDs are compared; any other change in the request produces no notice.
            if (request.mUser.mUserID.equals(requestInDB.mUser.mUserID)) {
                Log.i(TAG, "request user id = request in db user id");
                return true;
            } else {
                Log.i(TAG, "request user id != request in db user id");
                User user;
                // The previous requester is found through the stored copy read before the update.
                if (mUserMgr.isUserExist(requestInDB.mUser.mUserID)) {
                    // 联系人已经存在，更新数据库中该联系人的数据
                    Log.i(TAG, "web user exist id:" + requestInDB.mUser.mUserID);
                    user = mUserMgr.GetUserFromID(requestInDB.mUser.mUserID);
                    if (user != null) {
                        if (user.mShareID != null) {
                            user.mRequestID = null;
                            mUserMgr.UpdateOneUser(user, false);
                        } else {
                            user.mIsHistory = true;
                            user.mRequestID = null;
                            mUserMgr.UpdateOneUser(user, false);
                        }
                        mApp.mNotifyPtsMgr.DeletePointsFromUserID(user.mUserID);

                        String strSysMsg = null;
                        if (user.mUserNickName != null) {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), user.mUserNickName);
                        } else {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                        }

                        long time = System.currentTimeMillis();
                        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                        //提醒聊天界面有新信息
                        if (chatMsg != null){
                            chatMsg.content = strSysMsg ;
                            chatMsg.owner = ChatMessage.OWNER_SYS;
                            chatMsg.userID = user.mUserID ;
                            chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                            chatMsg.time = time ;
                        }
                    }
                }

                if (mUserMgr.isUserExist(request.mUser.mUserID)) {
                    // 联系人已经存在，更新数据库中该联系人的数据
                    Log.i(TAG, "app user exist id:" + request.mUser.mUserID);
                    user = mUserMgr.GetUserFromID(request.mUser.mUserID);
                    if (user == null){
                        return false;
                    }
                    user.mIsHistory = false;
                    // Keeps one request per contact, as in AddOneRequestInShare.
                    if (user.mRequestID != null && !user.mRequestID.equals(request.mRequestID)) {
                        DeleteOneRequestInDB(user.mRequestID);
                    }
                    user.mUserType = request.mUser.mUserType;
                    user.mRequestID = request.mRequestID;
                    user.mIsOffline = request.mUser.mIsOffline;
                    user.mUserNickName = request.mUser.mUserNickName;
                    if (user.mShareIDForCreate != null) {
                        HandlerOldShareForCreate(user, share);
                    }
                    mUserMgr.UpdateOneUser(user, false);
                    AdjustUserPhotoFromItem(user, request.mUser);
                } else { // 联系人不存在，则添加到数据库中
                    Log.i(TAG, "app user not exist, id:" + request.mUser.mUserID);
                    user = new User();
                    user.mUserID = request.mUser.mUserID;
                    user.mUserType = request.mUser.mUserType;
                    user.mIsOffline = request.mUser.mIsOffline;
                    user.mUserNickName = request.mUser.mUserNickName;
                    // set request id
                    user.mRequestID = request.mRequestID;
                    user.mShareIDForCreate = share.mShareID;
                    user.mIsHistory = false;
                    mUserMgr.AddOneUser(user, null);
                    AddGetUserPhotoFromSvrTask(request.mUser.mUserID, request.mUser.mProfileImagePath);
                }
                String strSysMsg = null;
                if (user.mUserNickName != null) {
                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_accept), user.mUserNickName);
                } else {
                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                }

                long time = System.currentTimeMillis();
                mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                //提醒聊天界面有新信息
                if (chatMsg != null){
                    chatMsg.content = strSysMsg ;
                    chatMsg.owner = ChatMessage.OWNER_SYS;
                    chatMsg.userID = user.mUserID ;
                    chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                    chatMsg.time = time ;
                }
            }
            return true;
        }

        return false;
    }

    // 联系人有了新的Share时,处理该联系人以前创建单关联的Share
    private void HandlerOldShareForCreate(User user, Share NewShare) {

        // Moves a contact's create link to a newer share and deletes the old share when nothing
        // else needs it. Callers check mShareIDForCreate for null first, since equals is called on
        // it. Nothing changes when the IDs match, or when the new share's mZhiweiFriends, filled
        // by GetItemContact, already lists the contact. The caller saves the changed contact
        // afterwards.
        String strOldShareID = user.mShareIDForCreate;
        if (!strOldShareID.equals(NewShare.mShareID)) {
            // 设置该Item和哪些联系人有关, 并获取出这些联系人
            CacheFile.GetItemContact(NewShare, null, mCtx, mUserMgr, NewShare.mCreateTime, true, false);
            // Example: contact c linked to s1, new share s2 whose friend list does not include c,
            // s1 stored hidden with a create count of 1, results in c's link becoming s2 and s1
            // being deleted with its points.
            if (!NewShare.mZhiweiFriends.contains(user.mUserID)) {
                user.mShareIDForCreate = NewShare.mShareID;
                Share shareForCreate = new Share();
                // The count is read before the caller saves the contact, so this contact still
                // counts toward the old share; a count of 1 therefore means no other contact uses
                // it. Visible shares (bShow true) are never deleted here.
                if (mItemsDB.GetShareFromShareID(strOldShareID, shareForCreate) == 0 && shareForCreate != null && !shareForCreate.bShow &&
                        mUserMgr.GetUserCountFromShareIDForCreate(strOldShareID) == 1) {
                    mLocationDB.DeletePointsFromShareID(strOldShareID);
                    DeleteOneShareInDB(strOldShareID);
                }
            }
        }
    }

    // 联系人有了新的Request时,处理该联系人以前创建单关联的Request
    private void HandlerOldRequestForCreate(User user, Request NewRequest) {
        // Request version of HandlerOldShareForCreate with the same rules: move the link unless
        // the new request's friend list includes the contact, then delete the old request only if
        // it is hidden and this contact is its single create reference. No location points are
        // involved, and callers check mRequestIDForCreate for null first.
        String strOldRequestID = user.mRequestIDForCreate;
        if (!strOldRequestID.equals(NewRequest.mRequestID)) {
            // 设置该Item和哪些联系人有关, 并获取出这些联系人
            CacheFile.GetItemContact(null, NewRequest, mCtx, mApp.mUserMgr, NewRequest.mCreateTime, false, false);
            if (!NewRequest.mZhiweiFriends.contains(user.mUserID)) {
                user.mRequestIDForCreate = NewRequest.mRequestID;
                Request requestForCreate = new Request();
                if (mItemsDB.GetRequestFromRequestID(strOldRequestID, requestForCreate) == 0 && requestForCreate != null && !requestForCreate.bShow &&
                        mUserMgr.GetUserCountFromRequestIDForCreate(strOldRequestID) == 1) {
                    DeleteOneRequestInDB(strOldRequestID);
                }
            }
        }
    }

    // 更新已存在的Request, 数据库中没有则添加
    public boolean UpdateOneRequest(Request NewRequest, Boolean bHasNewShare, int shareDelReason, ChatMessage chatMsg) {
        // Merges a server copy of one of my requests with the stored one. Duplicate shares per
        // user are collapsed first; the row is inserted when the read returns 5 and updated
        // otherwise. Each share in the new map then attaches or refreshes its sharer, and each
        // share in the old map whose user is missing from the new map is detached with a stop
        // notice.
        if (bHasNewShare == null) {
            bHasNewShare = new Boolean(false);
        }
        ReArrangeRequest(NewRequest);
        Request OldRequest = new Request();
        // This read fills OldRequest before the write below, so OldRequest keeps the previous
        // share map that the second half compares against.
        if (mItemsDB.GetRequestFromRequestID(NewRequest.mRequestID, OldRequest) == 5) {
            mItemsDB.AddOneRequest(NewRequest, null);
        } else {
            mItemsDB.UpdateOneRequest(NewRequest);
        }

        // Each incoming share gets one seed point, as in AddOneShareInRequest, and then its
        // sharer's contact is brought up to date.
        if (NewRequest.mShareMap.size() != 0) {
            for (Share NewShare : NewRequest.mShareMap.values()) {
                // A zero latitude is stored like any other valid point and only logged.
                if (NewShare.mCurLocPt.isValid() && !mLocationDB.isShareGeoPointExist(NewShare.mShareID)) {
                    if(NewShare.mCurLocPt.dGeoPtLat == 0){
                        mApp.mLogPrinter.P(TAG,"receive 0 point in share " + NewShare.mShareID + ", when update one request");
                    }
                    MyGeoPoint myPt = new MyGeoPoint(NewShare.mCurLocPt.dGeoPtLat, NewShare.mCurLocPt.dGeoPtLon, Typedef.CoorType_WGS84, null);
                    mLocationDB.AddNewPoint(NewShare.mShareID, NewShare.mUser.mUserID, NewShare.mCurLocId, myPt, NewShare.mCreateTime, mApp.mCoordinateType);
                }

                User user = null;
                // A start notice is written unless the contact already held this exact share.
                // Example: a contact with s1 receiving s1 gets no notice; receiving s2 deletes s1
                // with its points and writes the notice.
                boolean bCurUserHasNewShare = true;
                if (mUserMgr.isUserExist(NewShare.mUser.mUserID)) { // 联系人已经存在，则更新该联系人的数据
                    user = mUserMgr.GetUserFromID(NewShare.mUser.mUserID);
                    if (user != null) {
                        user.mIsHistory = false;
                        if (user.mShareID != null) {
                            if (!user.mShareID.equals(NewShare.mShareID)) {
                                mLocationDB.DeletePointsFromShareID(user.mShareID);
                                DeleteOneShareInDB(user.mShareID);
                            } else {
                                bCurUserHasNewShare = false;
                            }
                        }

                        user.mUserType = NewShare.mUser.mUserType;
                        user.mShareID = NewShare.mShareID;
                        user.mIsOffline = NewShare.mUser.mIsOffline;
                        user.mUserNickName = NewShare.mUser.mUserNickName;
                        // 处理该联系人以前的请求次数
                        if (user.mRequestIDForCreate != null) {
                            HandlerOldRequestForCreate(user, NewRequest);
                        }
                        // The contact is saved only when the incoming nickname is non-null;
                        // otherwise its in-memory changes are not written.
                        if (user.mUserNickName != null) {
                            mUserMgr.UpdateOneUser(user, false);
                        }
                        AdjustUserPhotoFromItem(user, NewShare.mUser);
                    }
                } else { // 联系人不存在，则添加到数据库中
                    user = new User();
                    user.mUserID = NewShare.mUser.mUserID;
                    user.mUserType = NewShare.mUser.mUserType;
                    user.mIsOffline = NewShare.mUser.mIsOffline;
                    user.mUserNickName = NewShare.mUser.mUserNickName;
                    // set share id
                    user.mShareID = NewShare.mShareID;
                    user.mRequestIDForCreate = NewRequest.mRequestID;
                    user.mIsHistory = false;
                    mUserMgr.AddOneUser(user, null);
                    AddGetUserPhotoFromSvrTask(NewShare.mUser.mUserID, NewShare.mUser.mProfileImagePath);
                    bCurUserHasNewShare = true;
                }
                // A contact that exists but cannot be loaded leaves user null, so its share is
                // stored without any contact change or notice.
                if (bCurUserHasNewShare && user != null) {
                    //离线消息
                    String strSysMsg = null;
                    if (user.mUserNickName != null) {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_share), user.mUserNickName);
                    } else {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                    }
                    long time = System.currentTimeMillis();
                    mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                    //提醒聊天界面有新信息
                    if (chatMsg != null){
                        chatMsg.content = strSysMsg ;
                        chatMsg.owner = ChatMessage.OWNER_SYS;
                        chatMsg.userID = user.mUserID ;
                        chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                        chatMsg.time = time ;
                    }
                }
            }
        }

        // Second half walks the previous shares. Old and new shares are matched by user ID rather
        // than share ID, since ReArrangeRequest keeps one share per user.
        if (OldRequest.mShareMap.size() != 0) {
            for (Share OldShare : OldRequest.mShareMap.values()) {

                if (NewRequest.mShareMap.size() != 0) {
                    boolean bExist = false;
                    for (Share NewShare : NewRequest.mShareMap.values()) {
                        // A matched user whose destination changed gets friend_modify_share; a
                        // changed share ID for the same user was already handled in the first
                        // half.
                        if (NewShare.mUser.mUserID.equals(OldShare.mUser.mUserID)) {

                            if (!NewShare.mDestPt.equals(OldShare.mDestPt)) {
                                String strUserNickName = mUserMgr.GetUserNickName(OldShare.mUser.mUserID);
                                String strSysMsg = null;
                                if (strUserNickName != null) {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_modify_share), strUserNickName);
                                } else {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_modify_share), mCtx.getResources().getString(R.string.userId) + OldShare.mUser.mUserID);
                                }
                                //离线消息
                                String strUserID = OldShare.mUser.mUserID;
                                long time = System.currentTimeMillis();
                                mChatMgr.AddOneMessageToDB(mApp.mUserMgr, strUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                                //提醒聊天界面有新信息
                                if (chatMsg != null){
                                    chatMsg.content = strSysMsg ;
                                    chatMsg.owner = ChatMessage.OWNER_SYS;
                                    chatMsg.userID = strUserID ;
                                    chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                                    chatMsg.time = time ;
                                }
                            }
                            bExist = true;
                            break;
                        }
                    }
                    // A user missing from the new map has stopped sharing: the share's track
                    // points and my notify points for that user go, the contact loses its share
                    // link (history only without a request), and shareDelReason 1 picks
                    // friend_share_timeup while any other value picks friend_stop_share. The old
                    // share row itself is not deleted here.
                    if (!bExist) {
                        mLocationDB.DeletePointsFromShareID(OldShare.mShareID);
                        if (mUserMgr.isUserExist(OldShare.mUser.mUserID)) {
                            User user = mUserMgr.GetUserFromID(OldShare.mUser.mUserID);
                            if (user != null) {
                                if (user.mRequestID != null) {
                                    user.mShareID = null;
                                    mUserMgr.UpdateOneUser(user, false);
                                } else { // 移入历史
                                    user.mIsHistory = true;
                                    user.mShareID = null;
                                    mUserMgr.UpdateOneUser(user, false);
                                }
                                mApp.mNotifyPtsMgr.DeletePointsSetByMeFromUserID(user.mUserID);
                                // 判断分享结束的原因并提示
                                String strSysMsg = null;
                                if (user.mUserNickName != null) {
                                    if (shareDelReason == 1) {
                                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_share_timeup), user.mUserNickName);
                                    } else {
                                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_share), user.mUserNickName);
                                    }
                                } else {
                                    if (shareDelReason == 1) {
                                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_share_timeup), mCtx.getResources().getString(R.string.userId) + OldShare.mUser.mUserID);
                                    } else {
                                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_share), mCtx.getResources().getString(R.string.userId) + OldShare.mUser.mUserID);
                                    }
                                }
                                long time = System.currentTimeMillis();
                                mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                                //提醒聊天界面有新信息
                                if (chatMsg != null){
                                    chatMsg.content = strSysMsg ;
                                    chatMsg.owner = ChatMessage.OWNER_SYS;
                                    chatMsg.userID = user.mUserID ;
                                    chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                                    chatMsg.time = time ;
                                }
                            }
                        }
                    }
                } else {
                    //没有子分享
                    mLocationDB.DeletePointsFromShareID(OldShare.mShareID);
                    // Same handling as an unmatched user, applied to every previous share because
                    // the new request carries none.
                    if (mUserMgr.isUserExist(OldShare.mUser.mUserID)) {
                        User user = mUserMgr.GetUserFromID(OldShare.mUser.mUserID);
                        if (user != null) {
                            if (user.mRequestID != null) {
                                user.mShareID = null;
                                mUserMgr.UpdateOneUser(user, false);
                            } else { // 移入历史
                                user.mIsHistory = true;
                                user.mShareID = null;
                                mUserMgr.UpdateOneUser(user, false);
                            }
                            mApp.mNotifyPtsMgr.DeletePointsSetByMeFromUserID(user.mUserID);
                            String strSysMsg = null;
                            if (user.mUserNickName != null) {
                                if (shareDelReason == 1) {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_share_timeup), user.mUserNickName);
                                } else {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_share), user.mUserNickName);
                                }

                            } else {
                                if (shareDelReason == 1) {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_share_timeup), mCtx.getResources().getString(R.string.userId) + OldShare.mUser.mUserID);
                                } else {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_share), mCtx.getResources().getString(R.string.userId) + OldShare.mUser.mUserID);
                                }
                            }

                            long time = System.currentTimeMillis();
                            mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                            //提醒聊天界面有新信息
                            if (chatMsg != null){
                                chatMsg.content = strSysMsg ;
                                chatMsg.owner = ChatMessage.OWNER_SYS;
                                chatMsg.userID = user.mUserID ;
                                chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                                chatMsg.time = time ;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    // 更新已存在的Share, 数据库中没有则添加
    private boolean UpdateOneShare(Share NewShare, Boolean bHasNewRequest, ChatMessage chatMsg) {
        if (bHasNewRequest == null) {
            bHasNewRequest = new Boolean(false);
        }
        ReArrangeShare(NewShare);

        // The read that decides between insert and update fills this object first, so it keeps the
        // previous request map for the removal pass below.
        Share OldShare = new Share();

        // 数据库中没有则添加,否则更新
        if (mItemsDB.GetShareFromShareID(NewShare.mShareID, OldShare) == 5) {
            mApp.mLogPrinter.P("ItemsMgr_UpdateOneShare_addoneshare", "ID_" + NewShare.mShareID);
            mItemsDB.AddOneShare(NewShare, null);
        } else {
            mApp.mLogPrinter.P("ItemsMgr_UpdateOneShare_UpdateOneShare", "ID_" + NewShare.mShareID);
            mItemsDB.UpdateOneShare(NewShare);
        }

        //处理新的Request
        if (NewShare.mRequestMap.size() != 0) {
            // A requester that exists but cannot be loaded leaves user null and gets neither a
            // contact change nor a notice.
            for (Request NewRequest : NewShare.mRequestMap.values()) {
                User user = null;
                // Example: a contact already holding r1 receiving r1 gets no notice; receiving r2
                // deletes r1 and gets friend_start_accept.
                boolean bCurUserHasNewRequest = true;
                if (mUserMgr.isUserExist(NewRequest.mUser.mUserID)) { // 联系人已经存在，则更新该联系人的数据
                    user = mUserMgr.GetUserFromID(NewRequest.mUser.mUserID);
                    if (user != null) {
                        user.mIsHistory = false;

                        // One request per contact: a different older request of the same contact
                        // is deleted before the new ID is stored.
                        if (user.mRequestID != null) {
                            if (!user.mRequestID.equals(NewRequest.mRequestID)) {
                                DeleteOneRequestInDB(user.mRequestID);
                            } else {
                                bCurUserHasNewRequest = false;
                            }
                        }

                        user.mUserType = NewRequest.mUser.mUserType;
                        user.mRequestID = NewRequest.mRequestID;
                        user.mIsOffline = NewRequest.mUser.mIsOffline;
                        user.mUserNickName = NewRequest.mUser.mUserNickName;

                        // 处理联系人以前的新单中和原账单关联的次数
                        if (user.mShareIDForCreate != null) {
                            HandlerOldShareForCreate(user, NewShare);
                        }
                        mUserMgr.UpdateOneUser(user, false);
                        AdjustUserPhotoFromItem(user, NewRequest.mUser);
                    }
                } else { // 联系人不存在，则添加到数据库中
                    user = new User();
                    user.mUserID = NewRequest.mUser.mUserID;
                    user.mUserType = NewRequest.mUser.mUserType;
                    user.mIsOffline = NewRequest.mUser.mIsOffline;
                    user.mUserNickName = NewRequest.mUser.mUserNickName;
                    // set request id
                    user.mRequestID = NewRequest.mRequestID;
                    user.mShareIDForCreate = NewShare.mShareID;
                    user.mIsHistory = false;
                    mUserMgr.AddOneUser(user, null);
                    AddGetUserPhotoFromSvrTask(NewRequest.mUser.mUserID, NewRequest.mUser.mProfileImagePath);
                    bCurUserHasNewRequest = true;
                }

                if (bCurUserHasNewRequest && user != null) {
                    //提示离线消息
                    String strSysMsg = null;
                    if (user.mUserNickName != null) {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_accept), user.mUserNickName);
                    } else {
                        strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_start_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                    }
                    long time = System.currentTimeMillis();
                    mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                    //提醒聊天界面有新信息
                    if (chatMsg != null){
                        chatMsg.content = strSysMsg ;
                        chatMsg.owner = ChatMessage.OWNER_SYS;
                        chatMsg.userID = user.mUserID ;
                        chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                        chatMsg.time = time ;
                    }
                }
            }
        }

        // Old and new requests are matched by user ID; a user present in both gets nothing here,
        // since a changed request ID was handled above.
        if (OldShare.mRequestMap.size() != 0) {
            for (Request OldRequest : OldShare.mRequestMap.values()) {

                if (NewShare.mRequestMap.size() != 0) {//如果这次从服务器获取到的该分享还有请求,那么进行处理.
                    boolean bExist = false;
                    for (Request NewRequest : NewShare.mRequestMap.values()) {
                        // Only the user ID is compared; other changes to a kept request write no
                        // notice.
                        if (NewRequest.mUser.mUserID.equals(OldRequest.mUser.mUserID)) {
                            bExist = true;
                            break;
                        }
                    }
                    if (!bExist) {
                        if (mUserMgr.isUserExist(OldRequest.mUser.mUserID)) {
                            User user = mUserMgr.GetUserFromID(OldRequest.mUser.mUserID);
                            if (user != null) {
                                if (user.mShareID != null) {
                                    user.mRequestID = null;
                                    mUserMgr.UpdateOneUser(user, false);
                                } else {
                                    // 移入历史
                                    user.mIsHistory = true;
                                    user.mRequestID = null;
                                    mUserMgr.UpdateOneUser(user, false);
                                }
                                mApp.mNotifyPtsMgr.DeletePointsFromUserID(user.mUserID);
                                //提示离线消息
                                String strSysMsg = null;
                                if (user.mUserNickName != null) {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), user.mUserNickName);
                                } else {
                                    strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                                }

                                long time = System.currentTimeMillis();
                                mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                                //提醒聊天界面有新信息
                                if (chatMsg != null){
                                    chatMsg.content = strSysMsg ;
                                    chatMsg.owner = ChatMessage.OWNER_SYS;
                                    chatMsg.userID = user.mUserID ;
                                    chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                                    chatMsg.time = time ;
                                }
                            }
                        }
                    }
                } else {//原来有请求,但是现在没有请求,那么更新该联系人并在离线消息中提示
                    if (mUserMgr.isUserExist(OldRequest.mUser.mUserID)) {
                        User user = mUserMgr.GetUserFromID(OldRequest.mUser.mUserID);
                        if (user != null) {
                            if (user.mShareID != null) {
                                user.mRequestID = null;
                                mUserMgr.UpdateOneUser(user, false);
                            } else {
                                // 移入历史
                                user.mIsHistory = true;
                                user.mRequestID = null;
                                mUserMgr.UpdateOneUser(user, false);
                            }
                            mApp.mNotifyPtsMgr.DeletePointsFromUserID(user.mUserID);
                            //提示离线消息
                            String strSysMsg = null;
                            if (user.mUserNickName != null) {
                                strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), user.mUserNickName);
                            } else {
                                strSysMsg = String.format(mCtx.getResources().getString(R.string.friend_stop_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                            }

                            long time = System.currentTimeMillis();
                            mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, true, true);
                            //提醒聊天界面有新信息
                            if (chatMsg != null){
                                chatMsg.content = strSysMsg ;
                                chatMsg.owner = ChatMessage.OWNER_SYS;
                                chatMsg.userID = user.mUserID ;
                                chatMsg.msgType = ChatMessage.MSG_TYPE_INFO ;
                                chatMsg.time = time ;
                            }
                        }
                    }
                }
            }
        }

        // 我发起的share, 更新其请求表
        if (NewShare.mUser.mUserID.equals(mApp.mAccount.mUserID)) {

            // Only for my own share: the request set is replaced wholesale, so requests that
            // disappeared also leave it, and a share with no requests is registered with an empty
            // set.
            Map<String, String> mapReq = new HashMap<>();
            for (String strReqID : NewShare.mRequestMap.keySet()) {
                mapReq.put(strReqID, strReqID);
            }
            mActivatedShareMap.put(NewShare.mShareID, mapReq);
        }

        return true;
    }

    // 删除数据库中指定ID的Share及其联系人缓存
    public boolean DeleteOneShareInDB(String strShareID)  {
        // Deletes the row and, only when that succeeds, the share's contact cache. Track points
        // are not touched here; the callers that need it delete them first.
        mApp.mLogPrinter.P("CJC_DeleteOneShareInDB", "删除share,ID" + strShareID);
        if (mItemsDB.DeleteOneShare(strShareID) == 0) {
            // 删除该share的联系人
            mApp.mLogPrinter.P("CJC_DeleteOneShareInDB", "删除share好友ID_" + strShareID);
            CacheFile.DeleteItemContact(strShareID, mCtx, true);
            return true;
        }

        return false;
    }

    // 删除数据库中指定ID的Request, 仅删除Request本身
    public boolean DeleteOneRequestInDB(String strRequestID) {
        // Same as DeleteOneShareInDB for a request: the contact cache is removed only after a
        // successful row delete, and false marks the cache as a request's.
        boolean bRet = false;

        if (mItemsDB.DeleteOneRequest(strRequestID) == 0) {
            // 删除该Request的联系人
            CacheFile.DeleteItemContact(strRequestID, mCtx, false);
            bRet = true;
        }

        return bRet;
    }

    // 每个用户只保留最新创建的Request
    private void ReArrangeShare(Share share) {
        // Keeps one request per user, the one with the latest mCreateTime; when either time is
        // null the request met first in map iteration stays. Example: user u with r1 created at t1
        // and r2 at a later t2 keeps r2. The share's own map is rewritten in place; an empty map
        // is left as it is.
        Map<String, Request> mapUserToRequest = new HashMap<String, Request>();
        Map<String, Request> mapIdToRequest = new HashMap<String, Request>();
        if (share.mRequestMap.size() != 0) {
            for (Request request : share.mRequestMap.values()) {
                if (mapUserToRequest.containsKey(request.mUser.mUserID)) {
                    Request requestForCmp = mapUserToRequest.get(request.mUser.mUserID);
                    if (request.mCreateTime != null && requestForCmp.mCreateTime != null) {
                        if (request.mCreateTime.after(requestForCmp.mCreateTime)) {
                            mapUserToRequest.remove(request.mUser.mUserID);
                            mapUserToRequest.put(request.mUser.mUserID, request);
                        }
                    }
                } else {
                    mapUserToRequest.put(request.mUser.mUserID, request);
                }
            }

            // Rebuilds the map keyed by request ID, which is the key every other lookup in this
            // class uses.
            for (Request request : mapUserToRequest.values()) {
                mapIdToRequest.put(request.mRequestID, request);
            }

            share.mRequestMap.clear();
            share.mRequestMap.putAll(mapIdToRequest);
        }
    }

    // 每个用户只保留最新创建的Share
    private void ReArrangeRequest(Request request) {
        // Same collapse for a request's shares, one per user by latest mCreateTime, with the
        // request's own map rewritten in place.
        Map<String, Share> mapUserToShare = new HashMap<String, Share>();
        Map<String, Share> mapIdToShare = new HashMap<String, Share>();
        if (request.mShareMap.size() != 0) {
            for (Share share : request.mShareMap.values()) {
                Share shareInDB = new Share();
                mItemsDB.GetShareFromShareID(share.mShareID, shareInDB);
                if (shareInDB != null) {
                    // A share arriving with no current-location text takes the text stored for the
                    // same share ID, so the refresh does not blank it.
                    if (share.mCurrentLocation == null || share.mCurrentLocation.isEmpty()) {
                        share.mCurrentLocation = shareInDB.mCurrentLocation;
                    }
                }
                if (mapUserToShare.containsKey(share.mUser.mUserID)) {
                    Share shareForCmp = mapUserToShare.get(share.mUser.mUserID);
                    if (share.mCreateTime != null && shareForCmp.mCreateTime != null) {
                        if (share.mCreateTime.after(shareForCmp.mCreateTime)) {
                            mapUserToShare.remove(share.mUser.mUserID);
                            mapUserToShare.put(share.mUser.mUserID, share);
                        }
                    }
                } else {
                    mapUserToShare.put(share.mUser.mUserID, share);
                }
            }

            for (Share share : mapUserToShare.values()) {
                mapIdToShare.put(share.mShareID, share);
            }

            request.mShareMap.clear();
            request.mShareMap.putAll(mapIdToShare);
        }
    }

    // 更新数据库中指定share的距离终点距离
    public void UpdateOneShareDistanceToDes(String strShareID) {
        // Rewrites the stored location fields of the share through UpdateOneShareLocation, only
        // when the row exists and has a destination name; no value is computed here.
        Share shareInDB = new Share();
        if (mItemsDB.GetShareFromShareID(strShareID, shareInDB) == 0) {
            if (shareInDB != null) {
                if (shareInDB.mDestName != null) {
                    mItemsDB.UpdateOneShareLocation(shareInDB);
                }
            }
        }
    }

    // 更新我的所有激活Share中的位置
    public boolean UpdateMyLocationInShare(MyLocation myLocation) {
        boolean bRet = false;

        if (myLocation != null && myLocation.WGSPt != null && mApp.mAccount != null && mApp.mAccount.mUserID != null && !mApp.mAccount.mUserID.isEmpty()) {
            List<Share> lstMyShare = GetShareFromUserID(mApp.mAccount.mUserID, GET_ITEMS_TYPE.GET_ACTIVATED);
            if (lstMyShare != null) {
                for (Share share : lstMyShare) {
                    share.mCurLocPt.dGeoPtLat = myLocation.WGSPt.dGeoPtLat;
                    share.mCurLocPt.dGeoPtLon = myLocation.WGSPt.dGeoPtLon;
                    mItemsDB.UpdateOneShareLocation(share);
                }
                bRet = true;
            }
        }

        return bRet;
    }

    // 更新Items中指定userID用户的位置信息
    public boolean UpdateUserLocation(String strUserID, List<IMyLocation> lstIMyLoc) {
        // Applies a batch of a contact's locations to that contact's current share: the last
        // element sets the current point and speed, and each element with valid coordinates is
        // added as a track point. Returns false for an empty batch, an unknown contact, a contact
        // without a share, or a share row that cannot be read.
        IMyLocation myNewestLoc = null;

        if (lstIMyLoc == null || lstIMyLoc.size() == 0) {
            return false;
        }

        User user = mUserMgr.GetUserFromID(strUserID);
        if (user != null && user.mShareID != null) {
            Share shareInDB = new Share();
            if (mItemsDB.GetShareFromShareID(user.mShareID, shareInDB) != 0) {
                return false;
            }
            // The last element of the list is taken as the newest position.
            myNewestLoc = lstIMyLoc.get(lstIMyLoc.size() - 1);
            if (shareInDB != null) {
                // Current point and speed come from the last element even when its coordinates
                // fail isCoordValid. Example: a last speed of 10 m/s is stored as 36 km/h.
                shareInDB.mCurLocPt.dGeoPtLat = myNewestLoc.lat;
                shareInDB.mCurLocPt.dGeoPtLon = myNewestLoc.lon;

                // m/s 换算为 km/h
                shareInDB.mSpeed = myNewestLoc.speed * 3.6f;

                // Track points are stored without a time (null), tagged WGS84 and under the share
                // owner's user ID.
                for (IMyLocation myLocation : lstIMyLoc) { // 坐标有效才将其添加到数据库中
                    if (MapUtil.isCoordValid(myLocation.lat, myLocation.lon)) {
                        MyGeoPoint myPt = new MyGeoPoint(myLocation.lat, myLocation.lon, Typedef.CoorType_WGS84, null);
                        mLocationDB.AddNewPoint(shareInDB.mShareID, shareInDB.mUser.mUserID, myLocation.id, myPt, null, mApp.mCoordinateType);
                    }
                }
                mItemsDB.UpdateOneShareLocation(shareInDB);
            }
            return true;
        }

        return false;
    }

    // 更新Items中指定userId用户的地址描述
    public boolean UpdateUserAddr(String strUserID, String strAddr) {
        // Writes the address text onto the contact's current share and returns true as soon as a
        // share ID exists, whatever the database write reports.
        User user = mUserMgr.GetUserFromID(strUserID);
        if (user != null && user.mShareID != null) {
            mItemsDB.UpdateOneShareAddrDescr(user.mShareID, strAddr);
            return true;
        }

        return false;
    }

    // 保存指定shareID的share的到达终点时间
    public boolean setShareArriveDestTime(String strShareID, Date dateArriveTime) {
        // True only when ItemsDB returns 0.
        return mItemsDB.setShareArriveDestTime(strShareID, dateArriveTime) == 0;
    }

    /**
     * Filter for GetCountOfActivatedShares; only GET_ALL and GET_SHARE_WITH_REQ can be answered
     * from the in-memory map.
     */
    public enum GET_ACTIVATED_SHARE_TYPE {
        GET_ALL,//获取所有激活的share
        GET_SHARE_WITH_REQ,//获取所有有请求的share
        GET_SHARE_WITH_UPDATELOC,//获取所有不需要马上更新地址的share
        GET_SHARE_WITH_REQ_AND_UPDATELOC//获取所有既有请求又不需要马上更新地址的share
    }

    // 获取激活状态的Share个数
    public int GetCountOfActivatedShares(GET_ACTIVATED_SHARE_TYPE getType, boolean bGetFromDB) {
        if (bGetFromDB) {
            return mItemsDB.GetCountOfActivatedShares(getType);
        } else {
            if (getType == GET_ACTIVATED_SHARE_TYPE.GET_ALL) {
                if (mActivatedShareMap != null) {
                    return mActivatedShareMap.size();
                } else {
                    return mItemsDB.GetCountOfActivatedShares(getType);
                }
            } else if (getType == GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ) {
                int nCount = 0;
                if (mActivatedShareMap != null) {
                    for (Map<String, String> mapReq : mActivatedShareMap.values()) {
                        if (mapReq != null) {
                            if (mapReq.size() != 0) {
                                nCount++;
                            }
                        }
                    }
                    return nCount;
                } else {
                    return mItemsDB.GetCountOfActivatedShares(getType);
                }
            } else {
                return mItemsDB.GetCountOfActivatedShares(getType);
            }
        }
    }


    // 调用服务器的接口，同步本地和服务器数据
    public void SyncItemsFromServer() {

        // Fetches my shares and then my requests with the account's access token on the calling
        // thread, and merges only when both calls succeed; any error leaves local data unchanged
        // and is not reported to the caller.
        UserAPI userAPI = new UserAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
        Map<String, Share> sharesFromSer = new HashMap<String, Share>();
        Map<String, Request> reqFromSer = new HashMap<String, Request>();

        //获得所有我创建的share
        int errcode = userAPI.getShares(mApp.mAccount.mAccessToken,
                sharesFromSer);
        if (errcode == ServerApiError.mOK) {
            //获得我请求的所有的request
            errcode = userAPI.getRequests(mApp.mAccount.mAccessToken, reqFromSer);
            if (errcode == ServerApiError.mOK) {
                RefreshItemsFromServer(sharesFromSer, reqFromSer);
            }
        }
    }

    // 从服务器端刷新数据库中的item
    public boolean RefreshItemsFromServer(Map<String, Share> sharesFromSer, Map<String, Request> reqFromSer) {
        // Reconciles local activated items with the server maps: matched items are updated from
        // the server copy and removed from the map, local items the server no longer lists become
        // history, and whatever remains in the maps is added. The caller's maps lose their matched
        // entries. Returns false only when the local query returns null.
        ArrayList<MyItem> lstItem = mItemsDB.GetAllItems(true, true, GET_ITEMS_TYPE.GET_ACTIVATED);
        if (lstItem == null) {
            return false;
        }

        // 读取本地数据时，先将Share-Map和Request-Map读取出来
        for (MyItem item : lstItem) {
            // Attaches the stored child maps first, so the distance carry-over below can find each
            // request's previous shares.
            if (item != null && item.mObject != null) {
                if (item.bShare) {
                    Share OldShare = (Share) item.mObject;
                    OldShare.mRequestMap = GetRequestMap(OldShare.mShareID);
                } else {
                    Request OldRequest = (Request) item.mObject;
                    OldRequest.mShareMap = GetShareMap(OldRequest.mRequestID);
                }
            }
        }

        //删除或者更新本地数据
        for (MyItem item : lstItem) {
            if (item != null && item.mObject != null) {
                if (item.bShare) {
                    Share OldShare = (Share) item.mObject;

                    // A share the server no longer returns becomes local history with its stop
                    // notices; nothing is sent back to the server.
                    if (sharesFromSer != null && sharesFromSer.containsKey(OldShare.mShareID)) {
                        Share newShare = sharesFromSer.get(OldShare.mShareID);
                        UpdateOneShareFromServer(newShare, null);
                        sharesFromSer.remove(OldShare.mShareID);
                    } else {
                        RemoveOneActivatedShare(OldShare, null);
                    }
                } else {
                    Request OldRequest = (Request) item.mObject;

                    if (reqFromSer != null && reqFromSer.containsKey(OldRequest.mRequestID)) {

                        Request newRequest = reqFromSer.get(OldRequest.mRequestID);
                        // The distance to destination of a share already attached locally
                        // overwrites the value in the server copy before the update.
                        for (Share share : newRequest.mShareMap.values()) {
                            if (OldRequest.mShareMap.containsKey(share.mShareID)) {
                                Share OldChildShare = OldRequest.mShareMap.get(share.mShareID);
                                share.mDistanceToDes = OldChildShare.mDistanceToDes;
                            }
                        }

                        UpdateOneRequestFromServer(newRequest, null);
                        reqFromSer.remove(OldRequest.mRequestID);

                    }else{
                        RemoveOneActivatedRequest(OldRequest,null);
                    }

                }
            }
        }

        // Only the list is cleared; the items' objects were already passed on to the update and
        // remove calls.
        lstItem.clear();

        // 把服务器上剩下的item更新到本地库中
        for (Map.Entry<String, Share> entry : sharesFromSer.entrySet()) {
            Share newShare = entry.getValue();
            UpdateOneShareFromServer(newShare, null);
        }

        for (Map.Entry<String, Request> entry : reqFromSer.entrySet()) {
            Request newRequest = entry.getValue();
            UpdateOneRequestFromServer(newRequest, null);
        }

        return true;
    }

    // 从服务器更新一个Share到数据库中
    public boolean UpdateOneShareFromServer(Share NewShare,ChatMessage chatMsg) {
        // Read code 0 marks the share activated and shown, keeps the stored current-location text
        // and runs UpdateOneShare; code 5 adds it through AddOneShare; any other code returns
        // false with nothing written.
        boolean bRet = false;
        // UpdateOneShare runs ReArrangeShare again; a second pass over an already collapsed map
        // leaves it unchanged.
        ReArrangeShare(NewShare);

        Share shareInDB = new Share();
        int errcode = mItemsDB.GetShareFromShareID(NewShare.mShareID, shareInDB);
        if (errcode == 0) {
            NewShare.bHistory = false;
            NewShare.bShow = true;
            NewShare.mCurrentLocation = shareInDB.mCurrentLocation;
            mApp.mLogPrinter.P("CJC_ItemsMgr_UpdateOneShareFromServer", "保存新share1" + NewShare.mShareID);
            bRet = UpdateOneShare(NewShare, null,chatMsg);
        } else if(errcode == 5){
            NewShare.bShow = true;
            NewShare.bHistory = false;
            mApp.mLogPrinter.P("CJC_ItemsMgr_UpdateOneShareFromServer", "保存新share2" + NewShare.mShareID + "errcode__" + errcode);
            bRet = AddOneShare(NewShare,chatMsg) ;
        }
        return bRet;
    }

    // 从服务器更新一个Request到数据库中
    public boolean UpdateOneRequestFromServer(Request NewRequest,ChatMessage chatMsg) {
        // Request counterpart of UpdateOneShareFromServer: code 0 updates through UpdateOneRequest
        // with shareDelReason 0, so sharers that dropped out get friend_stop_share, code 5 adds
        // through AddOneRequest, and other codes return false.
        boolean bRet = false;

        ReArrangeRequest(NewRequest);

        Request requestInDB = new Request();
        int errcode = mItemsDB.GetRequestFromRequestID(NewRequest.mRequestID, requestInDB);
        if (errcode == 0) {
            NewRequest.bHistory = false;
            NewRequest.bShow = true;
            bRet = UpdateOneRequest(NewRequest, null, 0, chatMsg);
        } else if(errcode == 5){
            NewRequest.bShow = true;
            NewRequest.bHistory = false;
            bRet = AddOneRequest(NewRequest,chatMsg) ;
        }
        return bRet;
    }
    // 添加Share到数据库中
    public synchronized boolean AddOneShare(Share share,ChatMessage chatMsg) {
        boolean bRet = false;
        if (share == null) {
            bRet = false;
        } else if (mItemsDB.isShareExist(share.mShareID)) {
            bRet = UpdateOneShare(share, null,chatMsg);
        } else {
            // 将该Share添加到数据库中, 返回0表示 添加成功
            if (mItemsDB.AddOneShare(share, null) == 0) {
                // Everything below runs only after a successful insert; a failed insert returns
                // false with no contact change.
                mApp.mLogPrinter.P("CJC_ItemsManager_AddOneShare", "保存SHARE_id_" + share.mShareID);
                // 保存该Item相关的联系人
                CacheFile.SaveItemContact(share, null, mCtx, true);

                if (share.mRequestMap.size() != 0) {
                    for (Request request : share.mRequestMap.values()) {
                        User user;
                        // Each requester gets the same contact handling as in UpdateOneShare,
                        // except that a notice is written for every requester, not only new ones.
                        if (mUserMgr.isUserExist(request.mUser.mUserID)) {
                            // 联系人已经存在，则更新该联系人的数据
                            user = mUserMgr.GetUserFromID(request.mUser.mUserID);
                            // Returning here leaves the share already inserted but skips the
                            // remaining requesters and the activated-map registration.
                            if (user == null) {
                                return false;
                            }
                            user.mIsHistory = false;
                            if (user.mRequestID != null && !user.mRequestID.equals(request.mRequestID)) {
                                DeleteOneRequestInDB(user.mRequestID);
                            }
                            user.mUserType = request.mUser.mUserType;
                            user.mRequestID = request.mRequestID;
                            user.mIsOffline = request.mUser.mIsOffline;
                            user.mUserNickName = request.mUser.mUserNickName;
                            // 处理联系人以前的新单中和原账单关联的次数
                            if (user.mShareIDForCreate != null) {
                                HandlerOldShareForCreate(user, share);
                            }
                            mUserMgr.UpdateOneUser(user, false);
                            AdjustUserPhotoFromItem(user, request.mUser);
                        } else { // 联系人不存在，则添加到数据库中
                            user = new User();
                            user.mUserID = request.mUser.mUserID;
                            user.mUserType = request.mUser.mUserType;
                            user.mIsOffline = request.mUser.mIsOffline;
                            user.mUserNickName = request.mUser.mUserNickName;
                            // set request id
                            user.mRequestID = request.mRequestID;
                            user.mShareIDForCreate = share.mShareID;
                            user.mIsHistory = false;
                            mUserMgr.AddOneUser(user, null);
                            AddGetUserPhotoFromSvrTask(request.mUser.mUserID, request.mUser.mProfileImagePath);
                        }
                        //离线消息
                        String strSysMsg = null;
                        if (user.mUserNickName != null) {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.i_start_share), user.mUserNickName);
                        } else {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.i_start_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                        }

                        long time = System.currentTimeMillis();
                        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, false, true);
                        //提醒聊天界面有新信息
                        if (chatMsg != null){
                            chatMsg.content = strSysMsg;
                            chatMsg.owner = ChatMessage.OWNER_SYS;
                            chatMsg.userID = user.mUserID;
                            chatMsg.msgType = ChatMessage.MSG_TYPE_INFO;
                            chatMsg.time = time;
                        }
                    }
                }
                // 加入激活状态的Shared列表中
                if (share.mUser.mUserID.equals(mApp.mAccount.mUserID)) {
                    // Registers my new share together with its request IDs so the in-memory counts
                    // include it at once.
                    Map<String, String> mapReq = new HashMap<>();
                    for (String strReqID : share.mRequestMap.keySet()) {
                        mapReq.put(strReqID, strReqID);
                    }
                    mActivatedShareMap.put(share.mShareID, mapReq);
                }
                bRet = true;
            }
        }

        return bRet;
    }

    // 添加一个Request到数据库中
    public synchronized boolean AddOneRequest(Request request,ChatMessage chatMsg) {
        // Request counterpart of AddOneShare: a request already stored goes to UpdateOneRequest; a
        // new one is inserted, its contact cache saved, each attached share seeded with one point,
        // and each sharer attached with an i_start_accept notice. Requests are not entered in the
        // activated-share map.
        boolean bRet = false;

        if (request == null) {
            return false;
        } else if (mItemsDB.isRequestExist(request.mRequestID)) {
            bRet = UpdateOneRequest(request, null, 0,chatMsg);
        } else {
            // 将该Request添加到数据库中, 返回0表示 添加成功
            if (mItemsDB.AddOneRequest(request, null) == 0) {
                // 保存该Item相关的联系人
                CacheFile.SaveItemContact(null, request, mCtx, false);

                if (request.mShareMap.size() != 0) {
                    for (Share share : request.mShareMap.values()) {

                        // Same single seed point per share as in AddOneShareInRequest, with a zero
                        // latitude only logged.
                        if (share.mCurLocPt.isValid() && !mLocationDB.isShareGeoPointExist(share.mShareID)) {
                            if(share.mCurLocPt.dGeoPtLat == 0){
                                mApp.mLogPrinter.P(TAG,"receive 0 point in share " + share.mShareID + ", when add one request");
                            }
                            MyGeoPoint myPt = new MyGeoPoint(share.mCurLocPt.dGeoPtLat, share.mCurLocPt.dGeoPtLon, Typedef.CoorType_WGS84, null);
                            mLocationDB.AddNewPoint(share.mShareID, share.mUser.mUserID, share.mCurLocId, myPt, share.mCreateTime, mApp.mCoordinateType);
                        }

                        User user = null;
                        if (mUserMgr.isUserExist(share.mUser.mUserID)) { // 联系人已经存在，则更新该联系人的数据
                            user = mUserMgr.GetUserFromID(share.mUser.mUserID);
                            if (user == null) {
                                return false;
                            }
                            user.mIsHistory = false;

                            // A different older share of the same contact is deleted, and my
                            // notify points for that contact are cleared with it.
                            if (user.mShareID != null && !user.mShareID.equals(share.mShareID)) {
                                // 有新的share数据, 删除旧的share
                                DeleteOneShareInDB(user.mShareID);
                                mApp.mNotifyPtsMgr.DeletePointsSetByMeFromUserID(user.mUserID);
                            }

                            user.mUserType = share.mUser.mUserType;
                            user.mShareID = share.mShareID;
                            user.mIsOffline = share.mUser.mIsOffline;
                            user.mUserNickName = share.mUser.mUserNickName;

                            // 处理联系人以前的新单中和原账单关联的次数
                            if (user.mRequestIDForCreate != null) {
                                HandlerOldRequestForCreate(user, request);
                            }
                            mUserMgr.UpdateOneUser(user, false);
                            AdjustUserPhotoFromItem(user, share.mUser);
                        } else { // 联系人不存在，则添加到数据库中
                            user = new User();
                            user.mUserID = share.mUser.mUserID;
                            user.mUserType = share.mUser.mUserType;
                            user.mIsOffline = share.mUser.mIsOffline;
                            user.mUserNickName = share.mUser.mUserNickName;
                            // set share id
                            user.mShareID = share.mShareID;
                            user.mRequestIDForCreate = request.mRequestID;
                            user.mIsHistory = false;
                            mUserMgr.AddOneUser(user, null);

                            AddGetUserPhotoFromSvrTask(share.mUser.mUserID, share.mUser.mProfileImagePath);
                        }
                        //离线消息
                        String strSysMsg = null;
                        if (user.mUserNickName != null) {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.i_start_accept), user.mUserNickName);
                        } else {
                            strSysMsg = String.format(mCtx.getResources().getString(R.string.i_start_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                        }

                        long time = System.currentTimeMillis();
                        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, false, true);
                        //提醒聊天界面有新信息
                        if (chatMsg != null){
                            chatMsg.content = strSysMsg;
                            chatMsg.owner = ChatMessage.OWNER_SYS;
                            chatMsg.userID = user.mUserID;
                            chatMsg.msgType = ChatMessage.MSG_TYPE_INFO;
                            chatMsg.time = time;
                        }
                    }
                }
                bRet = true;
            }
        }

        return bRet;
    }

    // 用户头像不一致,添加从服务器获取最新头像的任务到从服务器获取头像线程 MAP列表中
    public void AdjustUserPhotoFromItem(User userInDB, User userInItem) {
        // Queues a download only when both users are present with the same ID and either the
        // stored path is null or the item carries a different non-null path. Example: stored a.png
        // with item b.png queues b.png; stored a.png with item null does nothing.
        if (userInDB != null && userInDB.mUserID != null && userInItem != null && userInItem.mUserID != null &&
                userInDB.mUserID.equals(userInItem.mUserID)) {
            if (userInDB.mProfileImagePath == null || (userInItem.mProfileImagePath != null
                    && !userInItem.mProfileImagePath.equals(userInDB.mProfileImagePath))) {
                AddGetUserPhotoFromSvrTask(userInDB.mUserID, userInItem.mProfileImagePath);
            }
        }
    }
    // 添加从服务器获取头像的任务到MAP列表中
    public void AddGetUserPhotoFromSvrTask(String strUserID, String strProfileImagePath) {
        // Keeps one pending path per user: the same path already queued returns at once, and a
        // different path replaces the queued one. Each accepted call posts another runnable; one
        // that starts after the map has been drained returns at once.
        if (strUserID != null && strProfileImagePath != null && !strUserID.isEmpty() && !strProfileImagePath.isEmpty()) {
            if (mGetUserPhotoFromSvrMap.containsKey(strUserID)) {
                String strImgPath = mGetUserPhotoFromSvrMap.get(strUserID);
                if (strProfileImagePath.equals(strImgPath)) {
                    return;
                } else {
                    mGetUserPhotoFromSvrMap.remove(strUserID);
                }
            }
            mGetUserPhotoFromSvrMap.put(strUserID, strProfileImagePath);

            HandleGetUserPhotoThreadState();
        }
    }

    // 处理从服务器删除单子
    private synchronized void HandleDelItemThreadState() {
        // The three worker kinds share one Handler. When none was passed in, the first caller
        // creates the thread and later posts of every kind run on it in order. All three methods
        // are synchronized, so only one thread is ever created.
        if (mHandler == null) {  //初始化
            // The thread name only labels the thread; whichever of the three Handle methods runs
            // first decides which name the shared thread gets.
            HandlerThread mThread = new HandlerThread("DelItemFromSvrThread");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }

        // One runnable is posted per queued task; each drains the whole map, so later ones usually
        // find little or nothing left.
        mHandler.post(new DelItemFromSvrRunnable());
    }

    // 处理向服务器更新Share
    private synchronized void HandleUpdateShareThreadState() {
        if (mHandler == null) {
            HandlerThread mUpdateShareThread = new HandlerThread("UpdateShareOfSvrThread");
            mUpdateShareThread.start();
            mHandler = new Handler(mUpdateShareThread.getLooper());
        }

        // Shares the same handler as the delete and photo queues, so a slow server update delays
        // those tasks too.
        mHandler.post(new UpdateShareToServerRunnable());
    }
    // 处理从服务器获取用户的头像
    private synchronized void HandleGetUserPhotoThreadState() {
        if (mHandler == null) {
            HandlerThread mGetUserPhotoThread = new HandlerThread("GetUserPhotoThread");
            mGetUserPhotoThread.start();
            mHandler = new Handler(mGetUserPhotoThread.getLooper());
        }

        // Photo downloads run on the same handler, one after another with the other queued work.
        mHandler.post(new GetUserPhotoFromServerRunnable());
    }

    // 从服务器删除分享
    public interface DeleteShareFromServerListener extends DeleteItemFromServerListener {
        /**
         * statusCode is 0 when the server deleted the share or answered not-found or forbidden,
         * and the server's own code otherwise; called from the runnable on the handler's thread.
         */
        public abstract void onReceiveDeleteShareStatus(int statusCode, String strShareID);
    }

    // 从服务器删除请求
    public interface DeleteRequestFromServerListener extends DeleteItemFromServerListener {
        /**
         * Same status rule as the share listener: 0 after mOK, not-found or forbidden, with the
         * local request already turned into history.
         */
        public abstract void onReceiveDeleteRequestStatus(int statusCode, String strRequestID);
    }

    // 从服务器删除子分享
    public interface DeleteChildShareFromServerListener extends DeleteItemFromServerListener {
        /**
         * statusCode 0 also covers a missing parent request; the local share row is gone by the
         * time this runs.
         */
        public abstract void onReceiveDeleteChildShareStatus(int statusCode, String strShareID, String strParentRequestID);
    }

    // 从服务器删除子请求
    public interface DeleteChildRequestFromServerListener extends DeleteItemFromServerListener {
        /**
         * Same mapping as the child-share listener, called after the request row is deleted and
         * the ID dropped from the activated-share set.
         */
        public abstract void onReceiveDeleteChildRequestStatus(int statusCode, String strRequestID, String strParentShareID);
    }

    /**
     * Marker type stored in DeleteItemTask.mDelItemListener; the runnable casts it to the subtype
     * matching the task type, which the queueing method's parameter type guarantees.
     */
    public interface DeleteItemFromServerListener {
    }

    // 从服务器删除分享
    public boolean DeleteShareFromServer(String strShareID, String accessToken, int deleteReason, DeleteShareFromServerListener deleteShareFromServerListener) {
        // Queues a server deletion keyed by share ID and returns true; a null or empty ID returns
        // false. The share becomes local history on the handler thread after the server accepts,
        // and deleteReason is passed on to the server call.
        boolean bRet = true;
        if (strShareID == null || strShareID.isEmpty()) {
            return false;
        }
        // An ID already queued returns true and this listener is not stored, so only the first
        // caller is notified of the result.
        if (mDelTaskMap.containsKey(strShareID)) return true;

        DeleteItemTask deleteItemTask = new DeleteItemTask();
        deleteItemTask.mStrID = strShareID;
        deleteItemTask.mStrParentID = null;
        deleteItemTask.mAccessToken = accessToken;
        deleteItemTask.mDelItemListener = deleteShareFromServerListener;
        deleteItemTask.mTaskType = DeleteItemTask.TASK_TYPE.DEL_SHARE;
        deleteItemTask.mDelReason = deleteReason;

        mDelTaskMap.put(strShareID, deleteItemTask);

        HandleDelItemThreadState();

        return bRet;
    }

    // 从服务器删除请求
    public boolean DeleteRequestFromServer(String strRequestID, String accessToken, DeleteRequestFromServerListener deleteRequestFromServerListener) {
        // Same queueing as DeleteShareFromServer without a delete reason; the request becomes
        // local history after the server accepts.
        boolean bRet = true;
        if (strRequestID == null || strRequestID.isEmpty()) {
            return false;
        }
        if (mDelTaskMap.containsKey(strRequestID)) return true;

        DeleteItemTask deleteItemTask = new DeleteItemTask();
        deleteItemTask.mStrID = strRequestID;
        deleteItemTask.mStrParentID = null;
        deleteItemTask.mAccessToken = accessToken;
        deleteItemTask.mDelItemListener = deleteRequestFromServerListener;
        deleteItemTask.mTaskType = DeleteItemTask.TASK_TYPE.DEL_REQUEST;

        mDelTaskMap.put(strRequestID, deleteItemTask);

        HandleDelItemThreadState();

        return bRet;
    }

    // 从服务器删除子分享
    public boolean DeleteChildShareFromServer(String strShareID, String strParentRequestID, String accessToken, DeleteChildShareFromServerListener delChildShareFromServerListener) {
        // Both IDs must be non-empty; the queue key is the child share ID, so a second call for
        // the same share is ignored even with a different parent.
        boolean bRet = true;
        if (strParentRequestID == null || strShareID == null || strParentRequestID.isEmpty() || strShareID.isEmpty()) {
            return false;
        }
        if (mDelTaskMap.containsKey(strShareID)) return true;

        DeleteItemTask deleteItemTask = new DeleteItemTask();
        deleteItemTask.mStrID = strShareID;
        deleteItemTask.mStrParentID = strParentRequestID;
        deleteItemTask.mAccessToken = accessToken;
        deleteItemTask.mDelItemListener = delChildShareFromServerListener;
        deleteItemTask.mTaskType = DeleteItemTask.TASK_TYPE.DEL_CHILD_SHARE;

        mDelTaskMap.put(strShareID, deleteItemTask);

        HandleDelItemThreadState();

        return bRet;
    }

    // 从服务器删除子请求
    public boolean DeleteChildRequestFromServer(String strRequestID, String strParentShareID, String accessToken, DeleteChildRequestFromServerListener deleteChildRequestFromServerListener) {
        // Both IDs must be non-empty; keyed by the child request ID, and its parent share ID is
        // used later to update the activated-share set.
        boolean bRet = true;

        if (strParentShareID == null || strRequestID == null || strParentShareID.isEmpty() || strRequestID.isEmpty()) {
            return false;
        }
        if (mDelTaskMap.containsKey(strRequestID)) return true;

        DeleteItemTask deleteItemTask = new DeleteItemTask();
        deleteItemTask.mStrID = strRequestID;
        deleteItemTask.mStrParentID = strParentShareID;
        deleteItemTask.mAccessToken = accessToken;
        deleteItemTask.mDelItemListener = deleteChildRequestFromServerListener;
        deleteItemTask.mTaskType = DeleteItemTask.TASK_TYPE.DEL_CHILD_REQUEST;

        mDelTaskMap.put(strRequestID, deleteItemTask);

        HandleDelItemThreadState();

        return bRet;
    }


    // 更新服务器Share的监听器
    public interface UpdateOneShareOfServerListener {
        /**
         * statusCode is the raw server code with no remapping; called on the handler's thread
         * after the local row has been refreshed on success.
         */
        public abstract void onReceiveUpdateShareStatus(int statusCode, String strShareID);
    }

    // 通知服务器，更新Share
    public boolean UpdateOneShareToServer(Share share, UpdateOneShareOfServerListener updateOneShareOfServerListener) {
        // Queues the share object itself, so changes made to it before the runnable reads it are
        // what get sent. A null share returns false.
        boolean bRet = true;
        if (share == null) {
            bRet = false;
        } else if (mUpdateShareTaskMap.containsKey(share.mShareID)) {
            bRet = true;
        } else {
            mUpdateShareTaskMap.put(share.mShareID, share);
            if (updateOneShareOfServerListener != null) {
                mUpdateShareListenerMap.put(share.mShareID, updateOneShareOfServerListener);
            }
            HandleUpdateShareThreadState();
        }

        return bRet;
    }

    /**
     * Clears only the items database; the activated-share map and the queues keep their contents
     * until InitActivatedShareMap or the runnables change them.
     */
    public void ClearItemsDB() {
        mItemsDB.ClearDB();
    }

    /**
     * Clears the stored track points only; shares and contacts are untouched.
     */
    public void ClearLocationDB() {
        mLocationDB.ClearDB();
    }

    // 从服务器删除单子的线程类
    private class DelItemFromSvrRunnable implements Runnable {

        /**
         * Drains mDelTaskMap one task per pass: take the first key, call the server, update local
         * data when the server accepts, remove the task, notify the listener, then break and start
         * a fresh iteration. Tasks queued meanwhile are picked up, and the loop ends when the map
         * is empty. A task is removed whether or not the call succeeded, so a failed deletion is
         * not retried.
         */
        @Override
        public void run() {
            while (mDelTaskMap.size() != 0) {
                // 每次只处理一个任务
                for (String strID : mDelTaskMap.keySet()) {
                    DeleteItemTask deleteItemTask = mDelTaskMap.get(strID);
                    switch (deleteItemTask.mTaskType) {
                        case DEL_SHARE:
                            int errcode = 0;
                            Share share = new Share();
                            ShareAPI shareAPI = new ShareAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
                            errcode = shareAPI.Delete(deleteItemTask.mStrID, deleteItemTask.mAccessToken, deleteItemTask.mDelReason, share);
                            // Not-found and forbidden are treated like success: the local share
                            // still becomes history and the listener receives 0.
                            if (errcode == ServerApiError.mOK || errcode == ServerApiError.mShareNotFound || errcode == ServerApiError.mForbidden) {

                                errcode = 0;
                                mItemsDB.GetShareFromShareID(deleteItemTask.mStrID, share);
                                RemoveOneActivatedShare(share,null);
                            }

                            mDelTaskMap.remove(strID);
                            DeleteShareFromServerListener deleteShareFromServerListener = (DeleteShareFromServerListener) deleteItemTask.mDelItemListener;
                            if (deleteShareFromServerListener != null) {
                                deleteShareFromServerListener.onReceiveDeleteShareStatus(errcode, deleteItemTask.mStrID);
                            }
                            break;
                        case DEL_REQUEST:
                            errcode = 0;
                            Request request = new Request();
                            RequestAPI requestAPI = new RequestAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
                            errcode = requestAPI.Delete(deleteItemTask.mStrID, deleteItemTask.mAccessToken, request);
                            if (errcode == ServerApiError.mOK || errcode == ServerApiError.mRequestNotFound || errcode == ServerApiError.mForbidden) {
                                errcode = 0;
                                mItemsDB.GetRequestFromRequestID(deleteItemTask.mStrID, request);
                                RemoveOneActivatedRequest(request,null);
                            }

                            mDelTaskMap.remove(strID);
                            DeleteRequestFromServerListener deleteRequestFromServerListener = (DeleteRequestFromServerListener) deleteItemTask.mDelItemListener;
                            if (deleteRequestFromServerListener != null) {
                                deleteRequestFromServerListener.onReceiveDeleteRequestStatus(errcode, deleteItemTask.mStrID);
                            }
                            break;
                        case DEL_CHILD_SHARE:
                            errcode = 0;
                            RequestAPI requestAPI2 = new RequestAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
                            // The parent request ID and child share ID together remove the link on
                            // the server; not-found for either side counts as success.
                            errcode = requestAPI2.RemoveShare(deleteItemTask.mStrParentID, deleteItemTask.mAccessToken, deleteItemTask.mStrID);
                            if (errcode == ServerApiError.mOK || errcode == ServerApiError.mShareNotFound ||
                                    errcode == ServerApiError.mRequestNotFound || errcode == ServerApiError.mForbidden) {
                                errcode = 0;
                                //先删该分享所有的点,再添加离线消息,再删除该分享
                                mLocationDB.DeletePointsFromShareID(deleteItemTask.mStrID);
                                Share childShare = new Share();
                                // The notice is written only when the share row and its contact
                                // exist; the row is read before it is deleted below.
                                if (mItemsDB.GetShareFromShareID(deleteItemTask.mStrID, childShare) == 0) {
                                    if (mUserMgr.isUserExist(childShare.mUser.mUserID)) {
                                        User user = mUserMgr.GetUserFromID(childShare.mUser.mUserID);
                                        if (user != null) {
                                            mApp.mNotifyPtsMgr.DeletePointsSetByMeFromUserID(user.mUserID);
                                            String strSysMsg = null;
                                            if (user.mUserNickName != null) {
                                                strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_accept), user.mUserNickName);
                                            } else {
                                                strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_accept), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                                            }
                                            mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, System.currentTimeMillis(), ChatMessage.SEND_OK, false, false);
                                        }
                                    }
                                }

                                // Deleted after the notice so the contact could still be found
                                // through the row.
                                DeleteOneShareInDB(deleteItemTask.mStrID);

                                // childShare keeps the fields read before DeleteOneShareInDB, so the
                                // user can still be found after the row is gone.
                                User user = mUserMgr.GetUserFromID(childShare.mUser.mUserID);
                                if (user != null) {
                                    if (user.mRequestID == null) {
                                        user.mIsHistory = true;
                                    }
                                    user.mShareID = null;
                                    user.lastShareEndTime = new Date();
                                    mUserMgr.UpdateOneUser(user, false);
                                }
                            }

                            mDelTaskMap.remove(strID);
                            DeleteChildShareFromServerListener deleteChildShareFromServerListener = (DeleteChildShareFromServerListener) deleteItemTask.mDelItemListener;
                            if (deleteChildShareFromServerListener != null) {
                                deleteChildShareFromServerListener.onReceiveDeleteChildShareStatus(errcode, deleteItemTask.mStrID, deleteItemTask.mStrParentID);
                            }
                            break;
                        case DEL_CHILD_REQUEST:
                            errcode = 0;
                            ShareAPI shareAPI2 = new ShareAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
                            // The parent share ID and child request ID remove that request from
                            // the share on the server, with the same success codes as the
                            // child-share case.
                            errcode = shareAPI2.RemoveRequest(deleteItemTask.mStrParentID, deleteItemTask.mAccessToken, deleteItemTask.mStrID);
                            if (errcode == ServerApiError.mOK || errcode == ServerApiError.mShareNotFound ||
                                    errcode == ServerApiError.mRequestNotFound || errcode == ServerApiError.mForbidden) {
                                errcode = 0;
                                Request childRequest = new Request();
                                // Read before the delete below; the contact found here receives
                                // the i_stop_share notice and loses its notify points.
                                if (mItemsDB.GetRequestFromRequestID(deleteItemTask.mStrID, childRequest) == 0) {
                                    if (mUserMgr.isUserExist(childRequest.mUser.mUserID)) {
                                        User user = mUserMgr.GetUserFromID(childRequest.mUser.mUserID);
                                        if (user != null) {
                                            //向该请求的关联用户发送信息
                                            mApp.mNotifyPtsMgr.DeletePointsFromUserID(user.mUserID);
                                            String strSysMsg = null;
                                            if (user.mUserNickName != null) {
                                                strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_share), user.mUserNickName);
                                            } else {
                                                strSysMsg = String.format(mCtx.getResources().getString(R.string.i_stop_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                                            }
                                            mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, System.currentTimeMillis(), ChatMessage.SEND_OK, false, false);
                                        }
                                    }
                                }

                                DeleteOneRequestInDB(deleteItemTask.mStrID);
                                // childRequest still holds the user read before the delete, so the
                                // lookup works after the row is removed.
                                User user = mUserMgr.GetUserFromID(childRequest.mUser.mUserID);
                                if (user != null) {
                                    if (user.mShareID == null) {
                                        user.mIsHistory = true;
                                    }
                                    user.mRequestID = null;
                                    user.lastRequestEndTime = new Date();
                                    mUserMgr.UpdateOneUser(user, false);
                                }

                                //从激活Share的请求表中删除该请求
                                if (mActivatedShareMap.containsKey(deleteItemTask.mStrParentID)) {
                                    Map<String, String> reqMap = mActivatedShareMap.get(deleteItemTask.mStrParentID);
                                    if (reqMap != null) {
                                        reqMap.remove(deleteItemTask.mStrID);
                                        mActivatedShareMap.put(deleteItemTask.mStrParentID, reqMap);
                                    }
                                }
                            }

                            mDelTaskMap.remove(strID);
                            DeleteChildRequestFromServerListener deleteChildRequestFromServerListener = (DeleteChildRequestFromServerListener) deleteItemTask.mDelItemListener;
                            if (deleteChildRequestFromServerListener != null) {
                                deleteChildRequestFromServerListener.onReceiveDeleteChildRequestStatus(errcode, deleteItemTask.mStrID, deleteItemTask.mStrParentID);
                            }
                            break;
                        default:
                            break;
                    }
                    // Leaves the for loop after a single task so the while loop starts a new
                    // iteration over the keys present at that moment.
                    break;
                }
            }
        }
    }

    // 通知服务器，更新Share的线程类
    private class UpdateShareToServerRunnable implements Runnable {
        /**
         * Same one-task-per-pass draining for share updates. The queued share's expiry time and
         * destination go to the server; on mOK the stored row takes the server's expiry and
         * destination, and each requester of the stored row gets an i_modify_share notice. The
         * listener receives the raw code and both maps drop the ID.
         */
        @Override
        public void run() {
            while (mUpdateShareTaskMap.size() != 0) {
                for (String strShareID : mUpdateShareTaskMap.keySet()) {
                    Share share = mUpdateShareTaskMap.get(strShareID);
                    Share shareRetFromSvr = new Share();
                    MyLocation destination = new MyLocation();
                    // An invalid destination point sends null as the destination; otherwise the
                    // point goes as WGS84 with the destination name as address.
                    if (!share.mDestPt.isValid()) {
                        destination = null;
                    } else {
                        destination.WGSPt = new MyGeoPoint(share.mDestPt.dGeoPtLat, share.mDestPt.dGeoPtLon, Typedef.CoorType_WGS84, null);
                        destination.addrStr = share.mDestName;
                    }
                    ShareAPI shareAPI = new ShareAPI(mStrSvrAddress, mApp.lTimeDiffWithServer);
                    int errcode = shareAPI.Update(((MainApplication) (mCtx.getApplicationContext())).mAccount.mAccessToken, share.mShareID, share.mExpireTime, destination, shareRetFromSvr);
                    if (errcode == ServerApiError.mOK) {
                        if (shareRetFromSvr != null) {
                            Share shareInDB = new Share();
                            // Only expiry and destination fields are taken from the server reply;
                            // all other stored fields are written back as read.
                            mItemsDB.GetShareFromShareID(share.mShareID, shareInDB);
                            shareInDB.mExpireTime = shareRetFromSvr.mExpireTime;
                            shareInDB.mExpireAt = shareRetFromSvr.mExpireAt;

                            // share 终点变更
                            if (!shareInDB.mDestPt.equals(shareRetFromSvr.mDestPt)) {
                            }
                            shareInDB.mDestPt.dGeoPtLat = shareRetFromSvr.mDestPt.dGeoPtLat;
                            shareInDB.mDestPt.dGeoPtLon = shareRetFromSvr.mDestPt.dGeoPtLon;
                            shareInDB.mDestName = shareRetFromSvr.mDestName;
                            mItemsDB.UpdateOneShare(shareInDB);

                            // Notices go to the requesters of the stored row, not of the queued
                            // object.
                            for (Request request : shareInDB.mRequestMap.values()) {
                                if (mUserMgr.isUserExist(request.mUser.mUserID)) {
                                    User user = mUserMgr.GetUserFromID(request.mUser.mUserID);
                                    if (user != null) {
                                        //离线消息
                                        String strSysMsg = null;
                                        if (user.mUserNickName != null) {
                                            strSysMsg = String.format(mCtx.getResources().getString(R.string.i_modify_share), user.mUserNickName);
                                        } else {
                                            strSysMsg = String.format(mCtx.getResources().getString(R.string.i_modify_share), mCtx.getResources().getString(R.string.userId) + user.mUserID);
                                        }
                                        long time = System.currentTimeMillis();
                                        mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID, ChatMessage.OWNER_SYS, ChatMessage.MSG_TYPE_INFO, strSysMsg, time, ChatMessage.SEND_OK, false, false);
                                    }
                                }
                            }
                        }
                    }

                    mUpdateShareTaskMap.remove(strShareID);
                    UpdateOneShareOfServerListener updateOneShareOfServerListener = mUpdateShareListenerMap.get(strShareID);
                    if (updateOneShareOfServerListener != null) {
                        updateOneShareOfServerListener.onReceiveUpdateShareStatus(errcode, strShareID);
                    }
                    mUpdateShareListenerMap.remove(strShareID);

                    break;
                }
            }
        }
    }

    // 从服务器获取用户头像的线程类
    private class GetUserPhotoFromServerRunnable implements Runnable {
        /**
         * Downloads each queued photo URL on the handler's thread, saves the picture for users
         * still known, and writes the path back to the contact so AdjustUserPhotoFromItem treats
         * it as current. Any exception is logged and the entry removed; the stored path is then
         * unchanged, so the next item carrying that path queues it again.
         */
        @Override
        public void run() {
            while (mGetUserPhotoFromSvrMap.size() != 0) {
                for (String strUserID : mGetUserPhotoFromSvrMap.keySet()) {
                    String strImgPath = mGetUserPhotoFromSvrMap.get(strUserID);
                    try {
                        // Blocking network read; the stream is closed only when decoding returns
                        // without an exception.
                        InputStream is = new URL(strImgPath).openStream();
                        Bitmap bmUserPhoto = BitmapFactory.decodeStream(is);
                        is.close();
                        // A user removed since the task was queued gets no saved photo and no path
                        // update.
                        if (mUserMgr.isUserExist(strUserID)) {
                            UserPhotoManager.SaveUserPhoto(mCtx, strUserID, bmUserPhoto);
                            // 下载完头像后 要刷新一下数据库中的头像图片路径,否则如果头像替换掉
                            // 则客户端无法检测到头像不同
                            User user = mUserMgr.GetUserFromID(strUserID);
                            if (user != null) {
                                user.mProfileImagePath = strImgPath;
                                mUserMgr.UpdateOneUser(user, false);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ItemsMgr", e.toString());
                    }

                    mGetUserPhotoFromSvrMap.remove(strUserID);

                    break;
                }
            }
        }
    }
}
