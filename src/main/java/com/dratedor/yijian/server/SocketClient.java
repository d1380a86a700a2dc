/*
 * Keeps one Socket.IO connection to the server for a signed-in user. Start opens it, sends the
 * access token on the "auth" event, and registers handlers that turn each pushed event into parsed
 * objects for an OnSocketListener; Stop closes it. Outgoing calls go through Emit, which queues
 * the send on the socket library's thread and reports one outcome per call to a MyAcknowledge: the
 * server's errorCode, or a timeout after 30 seconds. While the client is started but disconnected,
 * a self-rescheduling timer calls ReStart with a growing delay. ReStart then starts afresh, asks
 * the library to reconnect, or re-authenticates when the token has changed. The methods share
 * mBeStarted, the current token and its validity flag, and the server time offset that the Share,
 * Request and StaticLocation parsers receive.
 */
package com.dratedor.yijian.server;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.dratedor.yijian.Constants;
import com.dratedor.yijian.LogPrinter;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.service.IMyLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods that change connection state hold the instance monitor. The connect, disconnect,
 * error, reconnect and event callbacks set up in Start run from inside the socket library and read
 * and write the same fields directly.
 */
public class SocketClient {
    /**
     * Tag for every android Log line and every mLogPrinter line here, except the add-friend
     * handler, which passes the literal class name to Log.
     */
    private static String TAG = "SocketClient";

    /**
     * The live library client. It is null before the first connect completes and again after Stop.
     * Emit, emitAccessToken and the public send methods treat null as not connected and answer
     * mBadRequest.
     */
    private SocketIOClient mSocketIOClient;
    /**
     * Receives every parsed server event and every connection state change. It is assigned only
     * inside Start's null-client branch, so ReStart reuses whatever listener the last such Start
     * was given.
     */
    private OnSocketListener mOnSocketListener;

    //the diff time between local time and server time
    private long mTimeDiffWithServer = 0;

    /**
     * True from a Start that passed its argument check until Stop runs, or until a connect fails
     * without producing any client. ReStart uses it to choose between a fresh Start and a
     * reconnect. The connect and disconnect callbacks check it so that nothing is kept or
     * rescheduled after Stop.
     */
    private boolean mBeStarted = false;
    /**
     * Token sent on auth: after the first connect, after each library reconnect, and whenever
     * ReStart is handed a different token while connected.
     */
    private String mAccessToken;
    /**
     * Cleared only when auth answers mUserNotFound; while it is false, onReconnect skips re-auth.
     * Start and ReStart's not-started path always set it back to true. The reconnect and connected
     * paths of ReStart set it to true only when the token differs.
     */
    private boolean mBeValidAccessToken = true;

    /**
     * Wall-clock milliseconds of the last reconnect that ReStart requested. Zero means none yet,
     * which lets the first request through regardless of Constants.RECONNECT_INTERVAL.
     */
    private long mLastManualReconnectTime = 0;

    /**
     * Code from the most recent auth answer, read by GetLastError. It also becomes mTimeOut when
     * auth got no reply within Emit's timeout.
     */
    private long mLastErrCode = 0;
    /**
     * Message paired with mLastErrCode. It is null when the reply carried no errorMessage, or when
     * Emit answered on its own.
     */
    private String mLastErrMsg;

    /**
     * Delay in milliseconds for the next reconnect-timer run. StartReconnectTimer grows it after
     * each schedule, and StopReconnectTimer puts it back to 1000.
     */
    private long reconnectDelay = 1000;
    /**
     * True while an auth emit is waiting for its answer or timeout. LocationUpdate and
     * ChatSendText check it, so an mUnauthorizedSocket reply does not start a second auth while
     * one is in flight.
     */
    private boolean mBeEmittingAtk = false;

    /**
     * Given at construction. Start refuses to connect when it is null, but the URL actually dialed
     * is read from the yijian.socket system property.
     */
    private String mServerAddress;

    /**
     * Secondary log sink that receives a copy of most Log lines, plus the exception of a failed
     * connect.
     */
    private LogPrinter mLogPrinter;

    /**
     * Only stores the address and the printer; nothing connects until Start.
     */
    public SocketClient(String strServerAddress, LogPrinter logPrinter) {
        mServerAddress = strServerAddress;
        mLogPrinter = logPrinter;
    }

    /**
     * Brings the connection back for strAccessToken by one of three paths. If not started, it runs
     * a full Start with the stored listener. If started but disconnected, it asks the library to
     * reconnect, at most once per Constants.RECONNECT_INTERVAL. If connected, it re-authenticates
     * only when the token changed. The reconnect timer calls it with the current token; callers
     * can also pass a fresh one.
     */
    synchronized public void ReStart(String strAccessToken){

        // A null or empty token does nothing at all, so the stored token is never overwritten with
        // one.
        if(strAccessToken == null || strAccessToken.isEmpty()) return;

        // mBeStarted is false before any Start, after Stop, and after a connect that failed with
        // no client, so each of those cases recovers through a fresh Start here.
        if(!mBeStarted){
            Log.i(TAG, "Restart new socket");
            mLogPrinter.P(TAG, "Restart new socket");
            mAccessToken = strAccessToken;
            mBeValidAccessToken = true;
            // Start does nothing and returns true when a client already exists, so this path dials
            // only when mSocketIOClient is null, which holds in all three cases above.
            Start(mAccessToken, mOnSocketListener);
        } else {
            // mBeStarted is set before the connect callback assigns the client, so this return
            // also covers a first connect that is still in flight.
            if(mSocketIOClient == null) return;// 虽然不可能, 但是检查一下
            if(!mSocketIOClient.isConnected()) {
                Date curDate = new Date();
                if(
                        (mLastManualReconnectTime==0||curDate.getTime()-mLastManualReconnectTime>Constants.RECONNECT_INTERVAL)
                        ) {

                    // Stamped before reconnect() runs, so the throttle counts attempts whether or
                    // not they succeed.
                    mLastManualReconnectTime = curDate.getTime();

                    // A different token re-arms mBeValidAccessToken, so onReconnect will
                    // authenticate with it after this reconnect. With the same token, a token the
                    // server rejected earlier stays marked invalid.
                    if (!mAccessToken.equals(strAccessToken)) {
                        mAccessToken = strAccessToken;
                        mBeValidAccessToken = true;
                    }
                    Log.i(TAG, "Restart reconnect");
                    mLogPrinter.P(TAG, "Restart reconnect");
                    // When this succeeds, auth is sent by the onReconnect callback set in Start,
                    // not by this method.
                    mSocketIOClient.reconnect();
                }
            }else {
                // Already connected, so nothing happens unless the token changed; a new token is
                // sent with auth on the live socket.
                if(!mAccessToken.equals(strAccessToken)) {
                    Log.i(TAG, "Restart auth");
                    mLogPrinter.P(TAG, "Restart auth");
                    mAccessToken = strAccessToken;
                    mBeValidAccessToken = true;
                    // No acknowledge is passed. The outcome lands in mLastErrCode, and an
                    // mUserNotFound answer disconnects.
                    emitAccessToken(mAccessToken, null);
                }
            }
        }
    }
    /**
     * The single pending reconnect timer, replaced on every schedule. It is guarded by the
     * "reconnectTimer" literal rather than the instance monitor; because string literals are
     * interned, every SocketClient instance shares that lock.
     */
    private Timer mReconnectTimer;
    /**
     * Schedules one ReStart after reconnectDelay ms and cancels any timer already pending. Each
     * run schedules the next one, so the loop continues until StopReconnectTimer cancels it (on a
     * successful connect and in Stop). Delays used: 1000, 1500, 2000 and on, rising by 500 to
     * 16000; then 32000, 64000, 128000 and 256000; then 300000 from then on.
     */
    public void StartReconnectTimer() {
        Log.i(TAG, "start timer");
        mLogPrinter.P(TAG, "start timer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "timer task run");
                mLogPrinter.P(TAG, "timer task run");
                // Reads mAccessToken when the task runs, not when it was scheduled, so a token
                // handed to ReStart in between is used.
                ReStart(mAccessToken);
                // Reschedules even when ReStart reconnected or was throttled. Only
                // StopReconnectTimer ends the loop.
                StartReconnectTimer();
            }
        };

        // Cancel-then-create keeps at most one pending task, even though the disconnect callback,
        // a failed connect and the task itself all call in. The delay is read for this schedule
        // before it is grown for the next.
        synchronized ("reconnectTimer"){
            if(mReconnectTimer!=null) {
                mReconnectTimer.cancel();
                mReconnectTimer = null;
            }
            // The timer runs on a daemon thread.
            mReconnectTimer = new Timer(true);
            mReconnectTimer.schedule(task, reconnectDelay);
            // Linear phase: 500 ms is added per schedule while the delay is below 16 seconds.
            if(reconnectDelay<16*1000) {
                reconnectDelay += 500;
            } else {
                // Exponential phase from 16 seconds on: the delay doubles and is clamped to five
                // minutes, so 256000 becomes 300000, not 512000.
                reconnectDelay *= 2;
                if(reconnectDelay>5*60*1000) {
                    reconnectDelay = 5*60*1000;
                }
            }
        }
    }

    /**
     * Cancels the pending reconnect and resets the back-off, so the next disconnect starts again
     * at one second.
     */
    public void StopReconnectTimer() {
        Log.i(TAG, "stop timer");
        mLogPrinter.P(TAG, "stop timer");
        synchronized ("reconnectTimer"){
            if(mReconnectTimer!=null) {
                mReconnectTimer.cancel();
                mReconnectTimer = null;
            }
            reconnectDelay = 1000;
        }
    }

    /**
     * Opens a new connection unless a client already exists. It returns false only when the token
     * is null or empty or the server address is null. It returns true otherwise, including when a
     * client already existed and nothing happened, and when the connect later fails. The connect
     * is asynchronous: the listener wiring and the first auth happen in onConnectCompleted.
     */
    synchronized public boolean Start(String strAccessToken, OnSocketListener onSocketListener){

        if (mSocketIOClient == null) {
            Log.i(TAG, "Start");
            mLogPrinter.P(TAG, "Start");

            // Stored before the argument check, so even a refused Start replaces the listener that
            // ReStart will reuse.
            mOnSocketListener = onSocketListener;

            if(strAccessToken==null || strAccessToken.length()==0 || mServerAddress==null){
                Log.i(TAG, "access_token is null");

                mLogPrinter.P(TAG, "access_token is null");
                return false;
            }

            mAccessToken = strAccessToken;
            mBeValidAccessToken = true;
            // Marked started before the dial, so a ReStart during the dial takes the started
            // branch, and a Stop during the dial makes the callback close the late client.
            mBeStarted = true;

            // The URL comes from the yijian.socket system property when it is set, and from a
            // fixed fallback otherwise.
            SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), System.getProperty("yijian.socket", "http://socket-server.example:8000"), new ConnectCallback() {
                @Override
                public void onConnectCompleted(Exception ex, SocketIOClient client) {
                    // stopped while connecting: the late connection is closed, not kept
                    if (!mBeStarted) {
                        if (client != null) client.disconnect();
                        return;
                    }
                    // Assigned even on failure. A client that came back together with an exception
                    // is kept, so ReStart can call reconnect() on it later.
                    mSocketIOClient = client;

                    if (ex != null) {
                        ex.printStackTrace();
                        Log.i(TAG, "connect fail");
                        mLogPrinter.P(TAG, "connect fail");
                        mLogPrinter.E(TAG, ex);
                        // Without a client there is nothing to reconnect. mBeStarted goes false,
                        // so the timer's ReStart takes the fresh-Start path instead.
                        if (client == null) mBeStarted = false;

                        // A failed connect is reported as a disconnect; no onConnect was sent
                        // before it.
                        if(mOnSocketListener!=null){
                            mOnSocketListener.onDisconnect();
                        }

                        // Returns before any callback or event handler is registered on the failed
                        // client.
                        StartReconnectTimer();
                        return;
                    }
                    else {
                        Log.i(TAG, "onConnectCompleted");
                        mLogPrinter.P(TAG, "Connected");
                        if(mOnSocketListener!=null){
                            mOnSocketListener.onConnect();
                        }

                        // Connected: the back-off loop ends and its delay resets to one second.
                        StopReconnectTimer();
                    }


                    // Runs on every drop. The listener's onDisconnect goes out only together with
                    // a new reconnect timer, so no disconnect is reported for a client that
                    // already reports connected again.
                    client.setDisconnectCallback(new DisconnectCallback() {
                        @Override
                        public void onDisconnect(Exception e) {
                            if(e!=null) {
                                Log.i(TAG, "onDisconnect " + e.toString());
                                mLogPrinter.P(TAG, "onDisconnect "+e.toString());
                            }else{
                                Log.i(TAG, "onDisconnect");
                                mLogPrinter.P(TAG, "onDisconnect");
                            }
                            // after Stop the client stays down: no reconnect timer
                            if(mBeStarted && (mSocketIOClient==null || !mSocketIOClient.isConnected())) {
                                StartReconnectTimer();

                                if (mOnSocketListener != null) {
                                    mOnSocketListener.onDisconnect();
                                }
                            }
                        }
                    });

                    // Library errors reach the listener only when the socket is not connected;
                    // while it still reports connected, they are only logged.
                    client.setErrorCallback(new ErrorCallback() {
                        @Override
                        public void onError(String error) {
                            if(error!=null) {
                                Log.i(TAG, "onError" + error);
                                mLogPrinter.P(TAG, "onError"+error);
                            }else{
                                Log.i(TAG, "onError");
                                mLogPrinter.P(TAG, "onError");
                            }

                            if(mSocketIOClient != null) {
                                Log.i(TAG, "isConnected " + mSocketIOClient.isConnected());
                                mLogPrinter.P(TAG, "isConnected "+mSocketIOClient.isConnected());
                                if(mSocketIOClient.isConnected()) return;
                            }

                            if (mOnSocketListener != null) {
                                mOnSocketListener.onError(error);
                            }
                        }
                    });

                    // Same rule as the error callback: an exception reaches the listener only when
                    // mSocketIOClient is null or not connected.
                    client.setExceptionCallback(new ExceptionCallback() {
                        @Override
                        public void onException(Exception e) {
                            if(e!=null) {
                                Log.i(TAG, "onException" + e.toString());
                                mLogPrinter.P(TAG, "onException"+e.toString());
                            }else{
                                Log.i(TAG, "onException");
                                mLogPrinter.P(TAG, "onException");
                            }
                            if(mSocketIOClient != null) {
                                Log.i(TAG, "isConnected " + mSocketIOClient.isConnected());
                                mLogPrinter.P(TAG, "isConnected "+mSocketIOClient.isConnected());
                                if(mSocketIOClient.isConnected()) return;
                            }

                            if (mOnSocketListener != null) {
                                mOnSocketListener.onException(e);
                            }
                        }
                    });

                    // Runs after the library reports a reconnect. It re-sends auth with the
                    // current token before telling the listener.
                    client.setReconnectCallback(new ReconnectCallback() {
                        @Override
                        public void onReconnect() {
                            Log.i(TAG, "onReconnect");
                            mLogPrinter.P(TAG, "onReconnect");

                            // A token the server answered mUserNotFound for is not resent. The
                            // socket then stays up without auth, and the listener gets no
                            // onReconnect, until ReStart supplies a different token.
                            if(!mBeValidAccessToken){
                                mLogPrinter.P(TAG, "invalid atk");
                                return;
                            }

                            emitAccessToken(mAccessToken, null);

                            if(mOnSocketListener!=null){
                                mOnSocketListener.onReconnect();
                            }

                        }
                    });

                    // Records server time minus local time in milliseconds; every later Share,
                    // Request and StaticLocation parse receives this offset. Example: a server
                    // time of 10500 against a local 10000 gives +500.
                    client.on("time", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "time");
                            mLogPrinter.P(TAG, "time");
                            // Like every handler below, it uses only the first argument and
                            // ignores an empty or missing argument list.
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    // Round-tripping through toString accepts the argument whether
                                    // the library delivered it as a JSONObject or as a string
                                    // holding JSON text.
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    // A missing or non-numeric time throws into the catch below,
                                    // leaving the previous offset in place.
                                    long lServerTime = object.getLong("time");
                                    Date curTime = new Date();
                                    mTimeDiffWithServer = lServerTime - curTime.getTime();
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onTimeDiffWithServer(mTimeDiffWithServer);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The payload carries share_id plus a request serialized as a string. The
                    // request is parsed with the time offset and dropped without notice unless
                    // parseRequest returns mOK. A missing share_id or request aborts the event.
                    client.on("share-add-request", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "share-add-request");
                            mLogPrinter.P(TAG, "share-add-request");
                            if(argument==null || argument.length()==0) return;

                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String strShareId = object.getString("share_id");
                                    String strRequest = object.getString("request");
                                    Request request = new Request();
                                    long apiError = RequestAPI.parseRequest(strRequest, mTimeDiffWithServer, request);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onShareAddRequest(strShareId, request);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Same shape and rules as share-add-request, delivered as an update.
                    client.on("share-update-request", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "share-update-request");
                            mLogPrinter.P(TAG, "share-update-request");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String strShareId = object.getString("share_id");
                                    String strRequest = object.getString("request");
                                    Request request = new Request();
                                    long apiError = RequestAPI.parseRequest(strRequest, mTimeDiffWithServer, request);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onShareUpdateRequest(strShareId, request);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Removals carry only the two ids, so nothing else is parsed.
                    client.on("share-remove-request", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "share-remove-request");
                            mLogPrinter.P(TAG, "share-remove-request");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String strShareId = object.getString("share_id");
                                    String strRequestId = object.getString("request_id");
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onShareRemoveRequest(strShareId, strRequestId);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The payload carries request_id plus a share serialized as a string. The
                    // share is parsed with the time offset and dropped unless parseShare returns
                    // mOK.
                    client.on("request-add-share", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "request-add-share");
                            mLogPrinter.P(TAG, "request-add-share");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String strRequestId = object.getString("request_id");
                                    String strShare = object.getString("share");
                                    Share share = new Share();
                                    long apiError = ShareAPI.parseShare(strShare, mTimeDiffWithServer, share);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onRequestAddShare(strRequestId, share);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Same shape and rules as request-add-share, delivered as an update.
                    client.on("request-update-share", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "request-update-share");
                            mLogPrinter.P(TAG, "request-update-share");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String strRequestId = object.getString("request_id");
                                    String strShare = object.getString("share");
                                    Share share = new Share();
                                    long apiError = ShareAPI.parseShare(strShare, mTimeDiffWithServer, share);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onRequestUpdateShare(strRequestId, share);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // request_id and share_id are required; del_reason is optional.
                    client.on("request-remove-share", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "request-remove-share");
                            mLogPrinter.P(TAG, "request-remove-share");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String strRequestId = object.getString("request_id");
                                    String strShareId = object.getString("share_id");
                                    // When del_reason is absent or not an int, the listener
                                    // receives 0.
                                    int delReason = 0;
                                    try {
                                        delReason = object.getInt("del_reason");
                                    } catch (JSONException e) {
                                    }
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onRequestRemoveShare(strRequestId, strShareId, delReason);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The payload maps each user id to a string holding a JSON array of location
                    // strings. Each user gets a separate onUpdateLocation call with the locations
                    // that parsed; failed ones are logged and left out, so the list can be empty.
                    client.on("locs", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "locs");
                            mLogPrinter.P(TAG, "locs_收到点");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    Iterator<String> iterator = object.keys();
                                    while(iterator.hasNext()){
                                        String userId = iterator.next();
                                        if(userId==null) continue;
                                        String userLocations = object.getString(userId);
                                        if(userLocations==null) continue;
                                        // The inner catch confines a malformed array to its own
                                        // user, and the remaining users are still delivered.
                                        try {
                                            JSONArray jsonLocations = new JSONArray(userLocations);
                                            List<IMyLocation> lstIMyLoc = new ArrayList<>();
                                            for(int i=0; i<jsonLocations.length(); i++){
                                                String strLocation = jsonLocations.getString(i);
                                                IMyLocation myLocation = new IMyLocation();
                                                Log.i(TAG, strLocation);
                                                long apiError = LocationAPI.parseLocation(strLocation, myLocation);
                                                if(apiError!=ServerApiError.mOK) {
                                                    Log.i(TAG, "parse location fail.");
                                                    mLogPrinter.P(TAG, "parse location fail. "+strLocation);
                                                }else{
                                                    lstIMyLoc.add(myLocation);
                                                }
                                            }
                                            if(mOnSocketListener!=null){
                                                mOnSocketListener.onUpdateLocation(userId, lstIMyLoc);
                                            }
                                        } catch (JSONException e) {
                                            // skip this user's malformed location list
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Confirms receipt in two ways: through the library's Acknowledge when the
                    // sender asked for one, and by echoing the payload's ack value on an ack
                    // event. The Date handed on is the local receive time; any time in the payload
                    // is not read.
                    client.on("chat", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "chat");
                            mLogPrinter.P(TAG, "chat");
                            // Acknowledged before parsing, so a payload that then fails to parse
                            // has still been confirmed.
                            if(acknowledge!=null) {
                                acknowledge.acknowledge(null);
                            }
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    // Pattern shared by most handlers: org.json's get throws when
                                    // ack is absent, and the empty catch turns that into a no-op.
                                    // When ack is present, its value is sent back unchanged as the
                                    // single argument of an ack event, with no callback.
                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    // user_id and msg are required; if either is missing, the
                                    // event is aborted after the ack was already sent.
                                    String userId = object.getString("user_id");
                                    Date datetime = new Date();

                                    String strMsg = object.getString("msg");

                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onReceiveText(userId, strMsg, datetime);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The whole payload, including its ack field, is handed to parseShare with the
                    // time offset. The ack is echoed first, so a share that fails to parse has
                    // still been confirmed.
                    client.on("share-receive", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "share-receive");
                            mLogPrinter.P(TAG, "share-receive");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    Share share = new Share();
                                    long apiError = ShareAPI.parseShare(argument.get(0).toString(), mTimeDiffWithServer, share);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onReceiveShare(share);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Same as share-receive, but the whole payload is parsed as a Request.
                    client.on("request-receive", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "request-receive");
                            mLogPrinter.P(TAG, "request-receive");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    Request request = new Request();
                                    long apiError = RequestAPI.parseRequest(argument.get(0).toString(), mTimeDiffWithServer, request);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onReceiveRequest(request);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // The be_online number is passed through as an int without interpretation, and
                    // the full payload is logged.
                    client.on("user-online", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "user-online");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    mLogPrinter.P(TAG, "user-online "+argument.get(0).toString());
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    String userId = object.getString("user_id");
                                    int beOnline = object.getInt("be_online");
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onUserOnlineStatus(userId, beOnline);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Every key except ack is a user id whose value is a user record. The map is
                    // keyed by the mUserID that parseUser fills in, not by the JSON key, and the
                    // entry is stored whatever parseUser returns. A later entry with the same
                    // mUserID replaces an earlier one.
                    client.on("friends", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "friends");
                            mLogPrinter.P(TAG, "friends");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    Map<String, User> friendMap = new HashMap<>();
                                    Iterator<String> keys = object.keys();
                                    while(keys.hasNext()){
                                        String userId = keys.next();
                                        if(userId==null || userId.equals("ack")) continue;
                                        String userJsonStr = object.getString(userId);
                                        if(userJsonStr==null) continue;
                                        User user = new User();
                                        UserAPI.parseUser(userJsonStr, user);
                                        friendMap.put(user.mUserID, user);
                                    }

                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onFriends(friendMap);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Builds the User field by field instead of through parseUser. Each field is
                    // optional, and a missing one leaves the User's default value.
                    client.on("add-friend", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.e("SocketClient", "add_friend");
                            mLogPrinter.P(TAG, "add-friend");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj!=null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    User user = new User();
                                    try{
                                        user.mUserID = object.getString("user_id");
                                    }catch(JSONException e) {
                                    }

                                    try{
                                        user.mUserName = object.getString("user_name");
                                    }catch(JSONException e) {
                                    }

                                    try{
                                        user.mUserNickName = object.getString("user_nickname");
                                    }catch(JSONException e) {
                                    }

                                    // The text "null" from the server is turned back into a real
                                    // null path.
                                    try{
                                        user.mProfileImagePath = object.getString("profile_image_path");
                                        if(user.mProfileImagePath!=null && user.mProfileImagePath.equals("null")) user.mProfileImagePath = null;
                                    }catch(JSONException e) {
                                    }

                                    try{
                                        user.mUserType = object.getInt("user_type");
                                    }catch(JSONException e) {
                                    }

                                    // A be_online of 0 means offline; any other number, or no
                                    // field at all, means online.
                                    try{
                                        int beOnline = object.getInt("be_online");
                                        user.mIsOffline = (beOnline==0) ? true : false;
                                    }catch(JSONException e) {
                                        user.mIsOffline = false;
                                    }

                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onAddFriend(user);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Maps each user id except ack to its be_online number. A single non-numeric
                    // value throws out of the loop, and the whole event is dropped.
                    client.on("friends-online", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "friends-online");
                            mLogPrinter.P(TAG, "friends-online");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }


                                    Map<String, Long> friendOnlineMap = new HashMap<>();
                                    Iterator<String> keys = object.keys();
                                    while(keys.hasNext()){
                                        String userId = keys.next();
                                        if(userId==null || userId.equals("ack")) continue;
                                        Long beOnline = object.getLong(userId);
                                        friendOnlineMap.put(userId, beOnline);
                                    }

                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onFriendsOnlineStatus(friendOnlineMap);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Either section may be missing and then yields an empty map. Entries that
                    // fail to parse are skipped, and each map is keyed by the id its parser filled
                    // in. The listener is called even when both maps are empty.
                    client.on("activities", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "activities");
                            mLogPrinter.P(TAG, "activities");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    JSONObject sharesObj = null;
                                    JSONObject requestsObj = null;

                                    try{
                                        sharesObj = object.getJSONObject("shares");
                                    } catch (JSONException e) {
                                    }

                                    try{
                                        requestsObj = object.getJSONObject("requests");
                                    } catch (JSONException e) {
                                    }

                                    Map<String, Share> shareMap = new HashMap<>();
                                    Map<String, Request> requestMap = new HashMap<>();

                                    if(sharesObj!=null){
                                        Iterator<String> keys = sharesObj.keys();
                                        while(keys.hasNext()){
                                            String shareId = keys.next();
                                            if(shareId==null) continue;
                                            String shareJsonStr = sharesObj.getString(shareId);
                                            if(shareJsonStr==null) continue;
                                            Share share = new Share();
                                            if(ShareAPI.parseShare(shareJsonStr, mTimeDiffWithServer, share)!=ServerApiError.mOK) continue;
                                            shareMap.put(share.mShareID, share);
                                        }
                                    }

                                    if(requestsObj!=null){
                                        Iterator<String> keys = requestsObj.keys();
                                        while(keys.hasNext()){
                                            String requestId = keys.next();
                                            if(requestId==null) continue;
                                            String requestJsonStr = requestsObj.getString(requestId);
                                            if(requestJsonStr==null) continue;
                                            Request request = new Request();
                                            if(RequestAPI.parseRequest(requestJsonStr, mTimeDiffWithServer, request)!=ServerApiError.mOK) continue;
                                            requestMap.put(request.mRequestID, request);
                                        }
                                    }

                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onActivities(shareMap, requestMap);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Carries only the id of the removed friend; no ack echo is sent.
                    client.on("friend-delete", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "friend-delete");
                            mLogPrinter.P(TAG, "friend-delete");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String userId = object.getString("user_id");
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onDeleteFriend(userId);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Confirmed both ways like chat. The full payload is then parsed as a
                    // StaticLocation with the time offset, and a failed parse drops it without
                    // notice.
                    client.on("slocation-receive", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "slocation-receive");
                            mLogPrinter.P(TAG, "slocation-receive");
                            if(acknowledge!=null) {
                                acknowledge.acknowledge(null);
                            }
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){

                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                    }

                                    StaticLocation staticLocation = new StaticLocation();
                                    long apiError = StaticLocationAPI.parseStaticLocation(argument.get(0).toString(), mTimeDiffWithServer, staticLocation);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onReceiveStaticLocation(staticLocation);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Sends no ack of either kind. location_id and user are required, and a user
                    // record that fails to parse drops the event.
                    client.on("slocation-add-follower", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "slocation-add-follower");
                            mLogPrinter.P(TAG, "slocation-add-follower");
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());
                                    String strLocationID = object.getString("location_id");
                                    String strUser = object.getString("user");
                                    User user = new User();
                                    long apiError = UserAPI.parseUser(strUser, user);
                                    if(apiError!=ServerApiError.mOK) return;
                                    if(mOnSocketListener!=null){
                                        mOnSocketListener.onStaticLocationAddFollower(strLocationID, user);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // user_id, share_id and points are required. Inside points, destination
                    // defaults to false. care_points and mark_points are each null when absent,
                    // otherwise a list of the entries parseNotifyPoint accepted, so the listener
                    // can tell "not sent" (null) from "sent, none valid" (empty).
                    client.on("distance-notification-set", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.e(TAG, "distance-notification-set"+argument);
                            mLogPrinter.P(TAG, "distance-notification-set_"+argument);
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }


                                    String userId = object.getString("user_id");
                                    String shareId = object.getString("share_id");
                                    JSONObject pointsObj = object.getJSONObject("points");

                                    boolean bNotifyDes = false;
                                    try {
                                        bNotifyDes = pointsObj.getBoolean("destination");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    List<Typedef.MyNotifyPoint> caredPoints = null;
                                    try {
                                        JSONArray carePointsObj = pointsObj.getJSONArray("care_points");
                                        caredPoints = new ArrayList<>();
                                        for(int i=0; i<carePointsObj.length(); i++){
                                            JSONObject pointObj = (JSONObject)carePointsObj.get(i);
                                            Typedef.MyNotifyPoint caredPoint = new Typedef.MyNotifyPoint();
                                            long apiError = LocationAPI.parseNotifyPoint(pointObj, caredPoint);
                                            if(apiError==ServerApiError.mOK) {
                                                caredPoints.add(caredPoint);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    List<MyPoiInfo> markedPoints = null;
                                    try {
                                        JSONArray markPointsObj = pointsObj.getJSONArray("mark_points");
                                        markedPoints = new ArrayList<>();
                                        for(int i=0; i<markPointsObj.length(); i++){
                                            JSONObject pointObj = (JSONObject)markPointsObj.get(i);
                                            MyPoiInfo markedPoint = new MyPoiInfo();
                                            // Same parser as the care points, here filling a
                                            // MyPoiInfo.
                                            long apiError = LocationAPI.parseNotifyPoint(pointObj, markedPoint);
                                            if(apiError==ServerApiError.mOK) {
                                                markedPoints.add(markedPoint);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if(mOnSocketListener!=null) {
                                        mOnSocketListener.onReceiveCaredPoints(userId, shareId, bNotifyDes, caredPoints, markedPoints);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Stamped with the local receive time in milliseconds. Events with an empty
                    // user_id or msg are acknowledged but not delivered.
                    client.on("distance-notification-notify", new EventCallback() {
                        @Override
                        public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                            Log.i(TAG, "distance-notification-notify"+argument);
                            mLogPrinter.P(TAG, "distance-notification-notify_"+"_"+argument);
                            if(argument==null || argument.length()==0) return;
                            try {
                                if(argument.get(0)!=null){
                                    JSONObject object = new JSONObject(argument.get(0).toString());

                                    try{
                                        Object ackObj = object.get("ack");
                                        if(ackObj != null){
                                            JSONArray array = new JSONArray();
                                            array.put(ackObj);
                                            client.emit("ack", array, null);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }


                                    String userId = object.getString("user_id");
                                    String msg = object.getString("msg");
                                    long time = System.currentTimeMillis();
                                    // getString already requires both fields to be present; this
                                    // branch additionally drops empty strings.
                                    if (userId==null || userId.isEmpty() || msg==null || msg.isEmpty()) {
                                    } else {
                                        if(mOnSocketListener!=null) {
                                            mOnSocketListener.onReceiveLocationNotify(userId, msg, time);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // First auth after connect. This acknowledge does nothing; the handling inside
                    // emitAccessToken records the code, disconnects on mUserNotFound and reports
                    // mNeedUpgrade.
                    emitAccessToken(mAccessToken, new MyAcknowledge() {
                        @Override
                        public void acknowledge(long errCode, String errMsg) {

                        }
                    });
                }
            });

        }

        return true;
    }

    /**
     * Cancels the reconnect loop, clears mBeStarted so that late connect and disconnect callbacks
     * stand down, and then drops the client. Always returns true.
     */
    synchronized public boolean Stop(){
        StopReconnectTimer();
        mBeStarted = false;
        if(mSocketIOClient != null){
            Log.i(TAG, "Stop");
            mLogPrinter.P(TAG, "onStop");
            // Only a connected socket is disconnected, but the field is cleared either way, so the
            // next Start builds a new client.
            if(mSocketIOClient.isConnected()) {
                mSocketIOClient.disconnect();
            }
            mSocketIOClient = null;
        }

        return true;
    }

    /**
     * Result of the latest auth answer only, not of other emits.
     */
    synchronized public long GetLastError(){
        return mLastErrCode;
    }

    /**
     * Sends event with arg as its only argument and reports one outcome to acknowledge. That
     * outcome is mBadRequest at once when there is no client, mTimeOut after 30 seconds without a
     * reply, or the code parsed from the reply. The send is queued, so Emit returns before
     * anything goes out.
     */
    synchronized public void Emit(String event, Object arg, final MyAcknowledge acknowledge) {

        if(mSocketIOClient == null){
            if(acknowledge!=null) {
                acknowledge.acknowledge(ServerApiError.mBadRequest, null);
            }
        } else {
            JSONArray array = new JSONArray();
            // A null arg sends the event with an empty argument list, as ItemsDeleteAll does.
            if (arg != null) array.put(arg);

            // The reply and the timeout race; whichever sets this flag first reports, and the
            // other returns without notifying.
            final AtomicBoolean answered = new AtomicBoolean(false);
            // One timer per call. The timeout task and the reply both cancel it, so its thread
            // ends either way.
            final Timer timer = new Timer(true);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if(!answered.compareAndSet(false, true)) return;
                    if(acknowledge!=null) {
                        acknowledge.acknowledge(ServerApiError.mTimeOut, null);
                    }
                }
            };
            // The longest a caller waits is 30 seconds; a reply that arrives after that is
            // discarded.
            timer.schedule(task, 30 * 1000);

            final Acknowledge ack = new Acknowledge() {
                @Override
                public void acknowledge(JSONArray arguments) {
                    if (timer != null) timer.cancel();
                    if (!answered.compareAndSet(false, true)) return;

                    long lastErrCode = 0;
                    String lastErrMsg = null;

                    // With no arguments, the code stays 0 and the message null. A first argument
                    // that is not an object, or no first argument, counts as mOK. An object
                    // without errorCode gives mInvalidParamter, and errorMessage is optional. For
                    // example, an object with errorCode 7 and no errorMessage yields 7 and null.
                    if (arguments != null) {
                        try {
                            JSONObject object = arguments.getJSONObject(0);
                            if (object != null) {

                                try {
                                    lastErrCode = object.getLong("errorCode");

                                    try {
                                        lastErrMsg = object.getString("errorMessage");
                                    } catch (JSONException e) {
                                    }
                                } catch (JSONException e) {
                                    lastErrCode = ServerApiError.mInvalidParamter;
                                }

                            }
                        } catch (JSONException e) {
                            // no result object means success
                            lastErrCode = ServerApiError.mOK;
                        }
                    }

                    if (acknowledge != null) {
                        acknowledge.acknowledge(lastErrCode, lastErrMsg);
                    }

                }
            };
            // sent on the socket's own thread: from another one the library waits for that thread, which may be
            // waiting for this lock itself (onConnectCompleted's auth), and neither goes on
            final SocketIOClient client = mSocketIOClient;
            // The client is copied into a local first because the queued lambda runs later, when
            // mSocketIOClient may already be null.
            AsyncHttpClient.getDefaultInstance().getServer().post(() -> client.emit(event, array, ack));
        }

    }


    /**
     * Sends the token on auth and interprets the answer. Every outcome clears mBeEmittingAtk and
     * is stored for GetLastError. mOK is forwarded on its own. mUserNotFound marks the token
     * invalid and disconnects, and mNeedUpgrade tells the listener. Any non-OK code then reaches
     * acknowledge unchanged; a timeout arrives here as mTimeOut and takes that path.
     */
    synchronized public void emitAccessToken(String accessToken, final MyAcknowledge acknowledge) {

        if(mSocketIOClient == null){
            if(acknowledge!=null) {
                acknowledge.acknowledge(ServerApiError.mBadRequest, null);
            }
        } else {
            // Set before Emit, so an mUnauthorizedSocket reply to a concurrent send skips starting
            // its own auth.
            mBeEmittingAtk = true;
            Log.i(TAG, "emit atk");
            mLogPrinter.P(TAG, "emit atk");
            Emit("auth", accessToken, new MyAcknowledge() {
                @Override
                public void acknowledge(long errCode, String errMsg) {
                    mBeEmittingAtk = false;
                    mLastErrCode = errCode;
                    mLastErrMsg = errMsg;
                    Log.i(TAG, "atk ret: " + errCode);
                    mLogPrinter.P(TAG, "atk ret: " + errCode);

                    if (errCode == ServerApiError.mOK) {
                        if (acknowledge != null)
                            acknowledge.acknowledge(ServerApiError.mOK, null);
                        return;
                    }

                    if (errCode == ServerApiError.mUserNotFound) {
                        Log.i(TAG, "user not found");
                        mLogPrinter.P(TAG, "user not found");
                        // Cleared before the disconnect, so reconnects that follow skip auth while
                        // the flag stays false. The disconnect callback then starts the back-off
                        // loop, which keeps calling ReStart with the stored token.
                        mBeValidAccessToken = false;
                        mSocketIOClient.disconnect();
                    }

                    if(errCode==ServerApiError.mNeedUpgrade){
                        Log.i(TAG, "had to upgrade");
                        mLogPrinter.P(TAG, "had to upgrade");
                        if(mOnSocketListener!=null) mOnSocketListener.onMustUpgrade();
                    }

                    if (acknowledge != null)
                        acknowledge.acknowledge(errCode, errMsg);
                }
            });
        }
    }


    /**
     * Sends items-del with no arguments. Result codes come straight from Emit, with no re-auth on
     * mUnauthorizedSocket, unlike LocationUpdate and ChatSendText.
     */
    public void ItemsDeleteAll(MyAcknowledge acknowledge){
        if(mSocketIOClient == null){
            if(acknowledge!=null) {
                acknowledge.acknowledge(ServerApiError.mBadRequest, null);
            }
        } else {
            Emit("items-del", null, acknowledge);
        }
    }

    /**
     * Sends a batch of locations as one JSON array of strings, each built by
     * LocationAPI.stringifyLocation, in list order. A null or empty list is refused with
     * mInvalidParamter and nothing is emitted.
     */
    public void LocationUpdate(List<IMyLocation> locations, final MyAcknowledge acknowledge){
        if(mSocketIOClient == null){
            if(acknowledge!=null) {
                acknowledge.acknowledge(ServerApiError.mBadRequest, null);
            }
        } else if (locations != null && locations.size()!= 0) {

            JSONArray jsonLocations = new JSONArray();

            for(int i=0; i<locations.size(); i++){
                IMyLocation location = locations.get(i);
                String strLocation = LocationAPI.stringifyLocation(location);
                jsonLocations.put(strLocation);
            }

            Emit("locs", jsonLocations, new MyAcknowledge() {
                @Override
                public void acknowledge(long errCode, String errMsg) {

                    // An unauthorized reply triggers one background re-auth unless one is pending.
                    // The caller still receives the error code, and this batch is not resent.
                    if (errCode == ServerApiError.mUnauthorizedSocket) {
                        if(!mBeEmittingAtk) emitAccessToken(mAccessToken, null);
                    }

                    if (acknowledge != null) {
                        acknowledge.acknowledge(errCode, errMsg);
                    }
                }
            });


        } else {
            if(acknowledge!=null) {
                acknowledge.acknowledge(ServerApiError.mInvalidParamter, null);
            }
        }
    }


    /**
     * Sends an object with user_id, msg and time on chat. An unauthorized reply starts a re-auth
     * the same way as in LocationUpdate, and the error still goes back to the caller.
     */
    public void ChatSendText(String userId, String msg, long time,final MyAcknowledge acknowledge){
        if(mSocketIOClient == null){
            if(acknowledge!=null) {
                acknowledge.acknowledge(ServerApiError.mBadRequest, null);
            }
        } else {
            JSONObject jsonChat = new JSONObject();
            try {
                jsonChat.put("user_id", userId);
                jsonChat.put("msg", msg);
                jsonChat.put("time", time);
                Emit("chat", jsonChat, new MyAcknowledge() {
                    @Override
                    public void acknowledge(long errCode, String errMsg) {

                        Log.i(TAG, "chat ret: " + errCode);
                        mLogPrinter.P(TAG, "chat ret: " + errCode);

                        if (errCode == ServerApiError.mUnauthorizedSocket) {
                            if(!mBeEmittingAtk){
                                emitAccessToken(mAccessToken, null);
                            }
                        }

                        if (acknowledge != null) {
                            acknowledge.acknowledge(errCode, errMsg);
                        }
                    }
                });

            } catch (JSONException e) {
                // Reached only if building the chat object throws; nothing is sent then.
                if(acknowledge!=null) {
                    acknowledge.acknowledge(ServerApiError.mInvalidParamter, null);
                }
            }
        }
    }

    /**
     * Called from inside the library callbacks registered in Start; each event passes freshly
     * built objects.
     */
    public interface OnSocketListener{

        public void onConnect();
        public void onDisconnect();
        public void onError(String error);
        public void onException(Exception e);
        public void onReconnect();
        /**
         * timeDiff is server time minus local time in milliseconds.
         */
        public void onTimeDiffWithServer(long timeDiff);

        public void onShareAddRequest(String shareId, Request request);
        public void onShareUpdateRequest(String shareId, Request request);
        public void onShareRemoveRequest(String shareId, String requestId);

        public void onRequestAddShare(String requestId, Share share);
        public void onRequestUpdateShare(String requestId, Share share);
        /**
         * delReason is 0 when the server sent none or sent a non-integer.
         */
        public void onRequestRemoveShare(String requestId, String shareId, int delReason);

        /**
         * Called once per user in a locs event; the list holds only the locations that parsed and
         * may be empty.
         */
        public void onUpdateLocation(String user_id, List<IMyLocation> locations);

        /**
         * time is when the message was received locally.
         */
        public void onReceiveText(String userId, String msg, Date time);

        public void onReceiveLocationNotify(String userId, String msg, long timeStamp);

        public void onReceiveShare(Share share);
        public void onReceiveRequest(Request request);

        /**
         * beOnline is the server's be_online value as sent.
         */
        public void onUserOnlineStatus(String user_id, int beOnline);

        public void onFriends(Map<String, User> friendMap);
        public void onAddFriend(User user);

        /**
         * Values are the raw be_online numbers, keyed by user id.
         */
        public void onFriendsOnlineStatus(Map<String, Long> onlineStatusMap);

        public void onActivities(Map<String, Share> shareMap, Map<String, Request> requestMap);

        public void onDeleteFriend(String userId);

        /**
         * Raised when auth answers mNeedUpgrade.
         */
        public void onMustUpgrade();

        public void onReceiveStaticLocation(StaticLocation location);

        public void onStaticLocationAddFollower(String locationId, User user);

        /**
         * Either list is null when its key was absent from the points object.
         */
        public void onReceiveCaredPoints(String userId, String shareId, boolean notifyDes,
                                         List<Typedef.MyNotifyPoint> caredPoints, List<MyPoiInfo> caredPoiInfos);
    }

    /**
     * errCode is a ServerApiError code such as mOK, mBadRequest or mTimeOut, or the server's
     * errorCode. It is 0 when a reply had no arguments. errMsg is null unless the server sent
     * errorMessage.
     */
    public interface MyAcknowledge{
        void acknowledge(long errCode, String errMsg);
    }
}
