/*
 * Lets the user pick one place for a route, either a start point or an end point depending on the
 * launching intent, and returns it to the caller as result code SELECT_ROUTE_LOCATION with address,
 * latitude, longitude and coortype extras. Candidates come from the current-location row, saved
 * history, friends' active shares, typed suggestions, POI search results, and taps or long presses
 * on the map. Typing drives suggestion requests and the search button drives POI searches;
 * MyMapSearchUtility reports both through one listener, which refills shared lists and switches
 * between the history, suggestion and result layouts. Every path writes the pick into desPoiInfo,
 * which the finishing handlers read.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.mymap.Baidu.BaiduMapViewLayout;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.Google.GoogleMapViewLayout;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import com.dratedor.yijian.server.Share;

import java.util.ArrayList;
import java.util.List;

public class SelectRouteLocationActivity extends BaseActivity  {
    private final String TAG = "SelectRouteLocationActivity";

    /**
     * The current pick; null means nothing is chosen, and the finishing handlers then return the
     * result without the selected extra. Several paths reuse this object and overwrite its fields
     * instead of replacing it.
     */
    private MyPoiInfo desPoiInfo = null;

    private MyListView lv_des = null;
    private MyListView lv_his = null;
    private MyListView lv_suggestion = null;
    private MyListView lv_friendloc;
    private LinearLayout linearLayout_list = null; //列表类View，包括历史记录列表等

    private MyDestinationAdapter list_DesAdapter = null;
    private MyHIsDestinationAdapter lv_history_adapter = null; //历史记录适配器
    private SuggestionAdapter mSuggestAdapter = null; //提示列表适配器
    private MyFriendLocAdapter mFriendLocAdapter = null;

    /**
     * Shared by the search listener, the search button, the suggestion click and
     * MyDestinationAdapter, which reads it live; after every change the adapter must be notified
     * before the list redraws.
     */
    private List<MyPoiInfo> lstPoiInfos = new ArrayList<MyPoiInfo>(); //获取的候选目的地列表
    /**
     * Keys from the latest non-empty suggestion response; MatchInput filters this pool when a
     * later suggestion request comes back empty.
     */
    private List<String> lst_suggestion = new ArrayList<>();
    /**
     * The full set of activated friend shares; ShowHistoryLayout restores the friend list from it
     * after the other layouts narrow it to matches.
     */
    private List<Share> lst_shares = new ArrayList<>(); //当前活动好友
    /**
     * Full history loaded in onCreate, from the start-position cache or the destination cache
     * depending on the intent; the match lists built from it are separate lists holding the same
     * entries.
     */
    private List<Typedef.HistoryDestination> lstHisDes;

    private TextView textSelectedDes = null;

    private Button btnDel = null;
    private EditText mAutoCompleteTxt = null; //地址搜索栏
    private Button mBtnSearch; //搜索按钮

    private MainApplication app = null;
    private MyMapSearchUtility mapSearchUtility;

    private LinearLayout linear_curLoc;
    private MyLocation curLoc;
    private boolean bCurLocRowEnabled = false;

    private MyMapViewLayout myMapViewLayout = null;
    private RelativeLayout rtLayoutDelDes = null;
    private RelativeLayout mapViewLayout;
    private MyLocationListenerInSelDes myLocationListener = null;
    private LinearLayout lin_result;
    private LinearLayout lin_history;
    private LinearLayout lin_suggestion;
    private LinearLayout lin_friendloc;

    /**
     * True only after the search button starts a POI search; any text change and the cancel action
     * clear it, and ShowSuggestionLayout checks it to decide whether section visibility may
     * change.
     */
    private boolean bLastActionIsSearch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MainApplication) getApplication();
        app.initApplication(true);

        //显示我的actionBar
        ActionBarManager.SetMyActionBar(this);
        // The action-bar back arrow, the hardware back key and the home menu item each build the
        // same result intent; keep the extras identical in all three so the caller reads them the
        // same way.
        ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener() {
            @Override
            public void onClicked() {
                Intent intent = new Intent();

                // Extras are added only when a point exists; otherwise the caller gets code
                // SELECT_ROUTE_LOCATION with an empty intent.
                if (desPoiInfo != null && desPoiInfo.PoiPt != null) {
                    intent.putExtra("selected", true);
                    intent.putExtra("address", desPoiInfo.name);
                    intent.putExtra("latitude", desPoiInfo.PoiPt.dGeoPtLat);
                    intent.putExtra("longitude", desPoiInfo.PoiPt.dGeoPtLon);
                    intent.putExtra("coortype", desPoiInfo.PoiPt.coorType);
                }
                setResult(Constants.SELECT_ROUTE_LOCATION, intent);
                finish();
            }
        });
        ActionBarManager.SetTitle(this, R.string.title_select_route_from);


        setContentView(R.layout.activity_selectdestination);
        // 设置显示输入框的方式
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        linear_curLoc = (LinearLayout) findViewById(R.id.linear_curLoc);
        curLoc = app.mMyLocation;
        // The current-location row appears only when the app already holds a non-empty address;
        // tapping it selects curLoc's WGSPt under the my-location label. Without an address the
        // row is hidden and curLoc is cleared.
        if (curLoc != null && curLoc.addrStr != null && !curLoc.addrStr.isEmpty()) {
            TextView text_curLoc = (TextView) findViewById(R.id.text_curLoc);
            text_curLoc.setText(curLoc.addrStr);
            bCurLocRowEnabled = true;
            text_curLoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (desPoiInfo == null) {
                        desPoiInfo = new MyPoiInfo();
                    }

                    desPoiInfo.name = getString(R.string.my_location);
                    desPoiInfo.PoiPt = curLoc.WGSPt;

                    ShowSelectedDestination();
                }
            });
        } else {
            linear_curLoc.setVisibility(View.GONE);
            curLoc = null;
        }

        mapViewLayout = (RelativeLayout) findViewById(R.id.layout_mapview);
        // Only Google and Baidu produce a map layout here; the chosen layout is embedded in the
        // placeholder and kept hidden until the user switches to the map.
        Typedef.MAP_TYPE iMapType = MyMapManager.getUsedMap(app, false);
        if (Typedef.MAP_TYPE.MAP_GOOGLE == iMapType) {
            myMapViewLayout = new GoogleMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.SEARCH_DESTINATION);
        } else if (Typedef.MAP_TYPE.MAP_BAIDU == iMapType) {
            myMapViewLayout = new BaiduMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.SEARCH_DESTINATION);
        } else if (Typedef.MAP_TYPE.MAP_GAODE == iMapType) {
            //暂时不支持高德地图
        }
        mapViewLayout.addView(myMapViewLayout);
        // INVISIBLE makes isShown false, so the menu's first label offers selecting a point on the
        // map.
        mapViewLayout.setVisibility(View.INVISIBLE);

        // Of all overlay taps only a POI overlay tap changes state: it adopts the tapped POI as
        // the pick and shows the banner with its delete button.
        myMapViewLayout.setOnOverlayTapListener(new MyMapViewLayout.MyMapOverlayTapListener() {
            @Override
            public void onMyLocationOverlayTap() {
            }

            @Override
            public void onMyFriendMarkerTap() {

            }

            @Override
            public void onMyLocationMarkerTap() {

            }

            @Override
            public void onMyDestMarkerTap() {

            }

            @Override
            public void onFriendDestMarkerTap() {

            }

            @Override
            public void onNotifyMarkerTap() {

            }

            @Override
            public void onPoiOverlayTap(MyPoiInfo poiInfo) {
                textSelectedDes.setText(getResources().getString(R.string.selected) + poiInfo.name);

                desPoiInfo = poiInfo;
                rtLayoutDelDes.setVisibility(RelativeLayout.VISIBLE);
            }
        });
        myMapViewLayout.setOnTouchListener(new MyMapViewLayout.MyMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {

            }

            // A long press selects the raw map point, with the map-location label used for both
            // name and address since no address lookup is made.
            @Override
            public void onMapLongClick(MyGeoPoint pt) {
                textSelectedDes.setText(getResources().getString(R.string.selected)
                        + getResources().getString(R.string.map_location));
                desPoiInfo = new MyPoiInfo();
                desPoiInfo.PoiPt = pt;
                desPoiInfo.name = getResources().getString(R.string.map_location);
                desPoiInfo.address = getResources().getString(R.string.map_location);

                rtLayoutDelDes.setVisibility(RelativeLayout.VISIBLE);
            }

            @Override
            public void onMapClick(MyGeoPoint pt) {

            }
        });


        // Suggestion and POI responses come back through this listener; each posts its adapter and
        // map changes through runOnUiThread.
        mapSearchUtility = new MyMapSearchUtility(app.mMapManager, app);
        mapSearchUtility.SetOnMySearchUtilityListener(new MyMapSearchUtility.MySearchUtilityListener() {
            @Override
            public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> suggestionInfos, int iErrorCode) {
                // A non-empty response replaces the suggestion pool. An empty or null one leaves
                // the pool as it was and instead filters it against the current text, so earlier
                // suggestions that still contain the input stay on screen.
                if (suggestionInfos != null && suggestionInfos.size() > 0) {

                    lst_suggestion.clear();
                    for (int i = 0; i < suggestionInfos.size(); i++) {
                        MySuggestionInfo info = suggestionInfos.get(i);
                        lst_suggestion.add(info.key);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSuggestAdapter.SetSuggestions(lst_suggestion);
                            mSuggestAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // 匹配列表
                    final String strKey = mAutoCompleteTxt.getText().toString();
                    MatchInput(strKey, SelectRouteLocationActivity.this);
                }
            }

            @Override
            public void onReceivePoiResult(final ArrayList<MyPoiInfo> poiInfos, final int iErrorCode) {
                // There are two onReceivePoiResult overloads and each returns at once unless the
                // active map matches, so this list-based one serves every map other than Baidu and
                // the PoiResult one serves Baidu.
                if (MyMapManager.getUsedMap(app, false) == Typedef.MAP_TYPE.MAP_BAIDU) {
                    return;
                }

                // Results replace the list; the result layout is refreshed only while the list
                // panel is visible, whereas the map's POI markers are always redrawn or cleared.
                lstPoiInfos.clear();
                if (poiInfos != null && poiInfos.size() > 0) {
                    lstPoiInfos.addAll(poiInfos);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (linearLayout_list.isShown()) {
                                ShowResultLayout();
                            }
                            myMapViewLayout.ClearPoiResult();
                            myMapViewLayout.ShowPoiResult(poiInfos);
                        }
                    });
                } else {
                    if (lstPoiInfos.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (linearLayout_list.isShown()) {
                                    ShowResultLayout();
                                }
                                myMapViewLayout.ClearPoiResult();
                            }
                        });
                    }
                }
            }

            @Override
            public void onReceivePoiResult(final PoiResult poiResult) {
                if (MyMapManager.getUsedMap(app, false) != Typedef.MAP_TYPE.MAP_BAIDU) {
                    return;
                }

                // Each Baidu PoiInfo is copied into a MyPoiInfo; its location is first wrapped in
                // a MyGeoPoint of coordinate type 4 and then converted by CoordTransform into the
                // type-1 point stored in PoiPt, so list taps select the converted point while the
                // map still draws the raw PoiResult.
                List<MyPoiInfo> poiInfos = new ArrayList<MyPoiInfo>();
                if (poiResult != null) {
                    List<PoiInfo> pois = poiResult.getAllPoi();
                    if (pois != null) {
                        for (PoiInfo info : pois) {
                            MyPoiInfo poiInfo = new MyPoiInfo();
                            MyGeoPoint pt = new MyGeoPoint(
                                    info.location.latitude,
                                    info.location.longitude,
                                    Typedef.CoorType_BD09,
                                    null);
                            poiInfo.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
                            CoordTransform.convertGeoPt(pt, poiInfo.PoiPt);
                            poiInfo.address = info.address;
                            poiInfo.city = info.city;
                            poiInfo.ePoiType = info.type.getInt();
                            poiInfo.hasCaterDetails = info.hasCaterDetails;
                            poiInfo.name = info.name;
                            poiInfo.phoneNum = info.phoneNum;
                            poiInfo.postCode = info.postCode;
                            poiInfo.uid = info.uid;

                            poiInfos.add(poiInfo);
                        }
                    }
                }

                lstPoiInfos.clear();
                if (poiInfos != null && poiInfos.size() > 0) {
                    lstPoiInfos.addAll(poiInfos);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (linearLayout_list.isShown()) {
                                ShowResultLayout();
                            }

                            myMapViewLayout.ClearPoiResult();
                            myMapViewLayout.ShowPoiResult(poiResult);
                        }
                    });
                } else {
                    if (lstPoiInfos.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (linearLayout_list.isShown()) {
                                    ShowResultLayout();
                                }
                                myMapViewLayout.ClearPoiResult();
                            }
                        });
                    }
                }
            }

            @Override
            public void onReceiveReverseGeocode(String strAddr, String city, int iErrorCode, ArrayList<String> parameter) {

            }

            @Override
            public void onReceiveGeocode(MyGeoPoint geoPt, int iErroeCode) {

            }
        });

        // The button's label is its state: with the search label a press starts a POI search and
        // flips the label to cancel; with the cancel label a press clears the text and returns to
        // history. afterTextChanged resets the label to search on every edit.
        mBtnSearch = (Button) findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = mAutoCompleteTxt.getText().toString();
                // An empty field does nothing in either state.
                if (key == null || key.isEmpty()) {
                    return;
                }

                if (mBtnSearch.getText().equals(getString(R.string.actv_search))) {
                    lstPoiInfos.clear();
                    mBtnSearch.setText(getString(R.string.actv_cancel));

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                    }

                    // Clearing results and map markers before the request keeps old results off
                    // screen while the response is pending; ShowResultLayout below then shows the
                    // empty result section at once.
                    lstPoiInfos.clear();
                    myMapViewLayout.ClearPoiResult();
                    list_DesAdapter.notifyDataSetChanged();

                    // The search is limited to the city of app.mMyLocation; without a known
                    // location no search is made.
                    if (app.mMyLocation != null) {
                        mapSearchUtility.poiSearchInCity(app.mMyLocation.city, mAutoCompleteTxt.getText().toString());
                    }
                    bLastActionIsSearch = true;
                    ShowResultLayout();
                } else {
                    bLastActionIsSearch = false;
                    // Clearing the text also fires the watcher, which sees an empty string and
                    // shows the history layout as well.
                    mAutoCompleteTxt.setText("");
                    mBtnSearch.setText(getString(R.string.actv_search));

                    ShowHistoryLayout();
                }
            }
        });


        // 设置自动补全文本框
        mAutoCompleteTxt = (EditText) findViewById(R.id.actv_search);

        mSuggestAdapter = new SuggestionAdapter(this);

        lv_suggestion = (MyListView) findViewById(R.id.list_suggestion);
        lin_suggestion = (LinearLayout) findViewById(R.id.linear_suggestion);
        lv_suggestion.setAdapter(mSuggestAdapter);
        lin_suggestion.setVisibility(View.GONE);

        // Each text change calls the watcher, which drives the suggestion layout and a remote
        // suggestion request.
        mAutoCompleteTxt.addTextChangedListener(new watcher());

        lin_friendloc = (LinearLayout) findViewById(R.id.linear_friendloc);
        lv_friendloc = (MyListView) findViewById(R.id.list_friendloc);
        // Friend shares fill the friend-location list; MyFriendLocAdapter answers address and
        // photo lookups through the two callbacks at the end of this class, which find rows by
        // view tag.
        mFriendLocAdapter = new MyFriendLocAdapter(this, app.mUserMgr, new MyImageCallback(), app.mMapManager);
        lst_shares = app.mItemsMgr.GetMyFriendsShare(ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);
        mFriendLocAdapter.SetData(lst_shares);
        mFriendLocAdapter.SetCallback(new MyFriendlocAdapterListener());
        lv_friendloc.setAdapter(mFriendLocAdapter);
        // The friend section is shown only when some share is active; otherwise its visibility is
        // left as the layout declares it.
        if (mFriendLocAdapter.getCount() > 0) {
            lin_friendloc.setVisibility(View.VISIBLE);
        }

        rtLayoutDelDes = (RelativeLayout) findViewById(R.id.relativelayout_delete_chosen_des);
        rtLayoutDelDes.setVisibility(RelativeLayout.GONE);
        textSelectedDes = (TextView) findViewById(R.id.text_selected_des);
        // An alpha of 200 out of 255 leaves the banner background partly transparent over the map.
        textSelectedDes.getBackground().setAlpha(200);
        textSelectedDes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner switches to the map with the current pick marked.
                ShowMap();
            }
        });

        btnDel = (Button) findViewById(R.id.btn_del);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting clears both the pick and its map marker, so the finishing handlers then
                // return no selected extra.
                textSelectedDes.setText("");
                desPoiInfo = null;

                myMapViewLayout.HideChosenPoiOverlay();

                rtLayoutDelDes.setVisibility(RelativeLayout.GONE);
            }
        });


        linearLayout_list = (LinearLayout) findViewById(R.id.linear_list);

        lv_des = (MyListView) findViewById(R.id.list_destinations);
        lin_result = (LinearLayout) findViewById(R.id.linear_result);
        list_DesAdapter = new MyDestinationAdapter();
        lv_des.setAdapter(list_DesAdapter);
        lv_des.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the result count would be a row past the last POI and is
                // ignored.
                if (position != lstPoiInfos.size()) {
                    //点击了具体某一个地点
                    MyPoiInfo myPoiInfo = (MyPoiInfo) list_DesAdapter.getItem(position);
                    textSelectedDes.setText(getResources().getString(R.string.selected) + myPoiInfo.name);

                    desPoiInfo = myPoiInfo;
                    rtLayoutDelDes.setVisibility(RelativeLayout.VISIBLE);

                    // Choosing a row both marks it on the map and switches to the map view.
                    ShowMap();

                    Toast.makeText(SelectRouteLocationActivity.this, getResources().getString(R.string.selected) + myPoiInfo.name, Toast.LENGTH_SHORT).show();
                }
            }
        });

        lin_result.setVisibility(View.GONE);

        lin_history = (LinearLayout) findViewById(R.id.linear_his);
        lv_his = (MyListView) findViewById(R.id.list_history);

        // InitFromIntent reads textSelectedDes, rtLayoutDelDes, linear_curLoc and myMapViewLayout,
        // so it must run after all of them are assigned above. Its return value picks the history
        // cache: true loads saved start positions, false saved destinations.
        Intent intent = getIntent();
        if (InitFromIntent(intent)) {
            lstHisDes = CacheFile.GetRouteHistoryStartPos(this);
        } else {
            lstHisDes = CacheFile.GetRouteHistoryDestinations(this);
        }
        lv_history_adapter = new MyHIsDestinationAdapter();
        lv_history_adapter.SetData(lstHisDes);
        lv_his.setAdapter(lv_history_adapter);
        lv_his.setFooterDividersEnabled(true);

        // An absent or empty history hides the history section from the start.
        if (lstHisDes == null || lstHisDes.size() == 0) {
            lin_history.setVisibility(View.GONE);
        }

        // The listener is registered under TAG; onPause, onStop and onDestroy unregister by that
        // same key, and onResume registers it again.
        myLocationListener = new MyLocationListenerInSelDes();
        if (app.mLocator != null) {
            app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
        }

        // mainHandler is created in onCreate, which runs on the UI thread, so REFRESH_MY_LOC
        // messages sent by the location listener are handled on that thread before the map overlay
        // is touched.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_MY_LOC:
                        if (curLoc != null) {
                            myMapViewLayout.setMySpeed(curLoc.speed);
                        }

                        myMapViewLayout.UpdateMyOverlay(curLoc);
                        break;
                }
            }
        };
    }

    /**
     * Reads the mode and any preset point from the launching intent, sets the title to match, and
     * pre-selects the preset point. Returns true when picking a start position, including when the
     * intent is null, and false when the start_position extra is false or absent.
     */
    private boolean InitFromIntent(Intent intent) {
        boolean bSelectStartPos = true;
        // 初始化地图
        MyGeoPoint des = null;
        String strAdr = "";
        if (intent != null) {
            bSelectStartPos = intent.getBooleanExtra("start_position", false);
            if (bSelectStartPos) {
                getSupportActionBar().setTitle(R.string.title_select_route_from);
            } else {
                getSupportActionBar().setTitle(R.string.title_select_route_to);
            }

            // The mylocation_selected extra hides the current-location row and clears curLoc.
            if (intent.getBooleanExtra("mylocation_selected", false)) {
                curLoc = null;
                bCurLocRowEnabled = false;
                if (curLoc == null || curLoc.addrStr == null || curLoc.addrStr.isEmpty()) {
                    linear_curLoc.setVisibility(View.GONE);
                }
            }

            if (intent.getBooleanExtra("has_pos", false)) {
                // The 360.0 fallbacks apply only when has_pos is set but a coordinate extra is
                // missing; coortype falls back to 1.
                double dLat = intent.getDoubleExtra("latitude", 360.0);
                double dLon = intent.getDoubleExtra("longitude", 360.0);
                int coortype = intent.getIntExtra("coortype", Typedef.CoorType_WGS84);
                strAdr = intent.getStringExtra("address");
                des = new MyGeoPoint(dLat, dLon, coortype);
            }
        }

        // A preset point is used only together with a non-empty address; it becomes the pick and
        // its marker and banner are shown, so pressing back right away returns it unchanged.
        if (des != null && strAdr != null && !strAdr.isEmpty()) {
            desPoiInfo = new MyPoiInfo();
            desPoiInfo.name = strAdr;
            desPoiInfo.PoiPt = des;
            desPoiInfo.address = strAdr;

            myMapViewLayout.ShowChosenPoiOverlay(desPoiInfo);

            textSelectedDes.setText(getResources().getString(R.string.selected) + desPoiInfo.name);
            rtLayoutDelDes.setVisibility(RelativeLayout.VISIBLE);
        }

        return bSelectStartPos;
    }

    // 自动补全配置
    private void MatchInput(String s, Activity activity) {
        // Keeps each pooled suggestion that contains the trimmed input, case-sensitively, and
        // posts the filtered list to the suggestion adapter. For the pool City Hall, Hall Street,
        // Park and input " Hall ", the key is Hall and the first two survive; input of only spaces
        // trims to an empty string, which every string contains, so the whole pool is shown.
        s = s.trim();

        List<String> lstMatches = new ArrayList<String>();
        for (int i = 0; i < this.lst_suggestion.size(); i++) {
            String strSuggestion = this.lst_suggestion.get(i);
            if (strSuggestion.indexOf(s) != -1)
                lstMatches.add(strSuggestion);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSuggestAdapter.SetSuggestions(lstMatches);
                mSuggestAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 在历史记录中寻找匹配的项
     */
    private List<Typedef.HistoryDestination> CalculateMatchItemsInHistory(String key) {
        // Returns null for a null, empty or whitespace-only key, otherwise a new, possibly empty
        // list of history entries whose name contains the trimmed key. With names Home, Home Depot
        // and Office and key " Home", the result holds the first two. If lstHisDes is null the
        // result is an empty list.
        if (key == null || key.isEmpty()) {
            return null;
        }

        List<Typedef.HistoryDestination> lstMatches = new ArrayList<>();

        // 在历史记录中寻找匹配的项
        key = key.trim();
        if (key.length() == 0)
            lstMatches = null;
        else {
            if (lstHisDes != null) {
                for (Typedef.HistoryDestination des : lstHisDes) {
                    String desName = des.strDesName;
                    if (desName.indexOf(key) != -1)
                        lstMatches.add(des);
                }
            }
        }

        return lstMatches;
    }

    private void ShowSuggestionLayout() {
        // Search mode only narrows the friend and history lists to matches and leaves every
        // section's visibility alone; a key with no matches keeps the previous data. The other
        // branch switches to the suggestion layout, hiding the current-location row and results
        // and showing the friend and history sections only when they have matches.
        if (bLastActionIsSearch) {
            String key = mAutoCompleteTxt.getText().toString();

            List<Share> shares = mFriendLocAdapter.GetMatchItems(key);
            if (shares != null && shares.size() > 0) {
                mFriendLocAdapter.SetData(shares);
                mFriendLocAdapter.notifyDataSetChanged();
            }

            List<Typedef.HistoryDestination> history = CalculateMatchItemsInHistory(key);
            if (history != null && history.size() > 0) {
                lv_history_adapter.SetData(history);
                lv_history_adapter.notifyDataSetChanged();
            }
        } else {
            linear_curLoc.setVisibility(View.GONE);

            lin_result.setVisibility(View.GONE);
            lin_suggestion.setVisibility(View.VISIBLE);

            String key = mAutoCompleteTxt.getText().toString();

            List<Share> shares = mFriendLocAdapter.GetMatchItems(key);
            if (shares != null && shares.size() > 0) {
                mFriendLocAdapter.SetData(shares);
                mFriendLocAdapter.notifyDataSetChanged();
                lin_friendloc.setVisibility(View.VISIBLE);
            } else {
                lin_friendloc.setVisibility(View.GONE);
            }

            List<Typedef.HistoryDestination> history = CalculateMatchItemsInHistory(key);
            if (history != null && history.size() > 0) {
                lv_history_adapter.SetData(history);
                lv_history_adapter.notifyDataSetChanged();
                lin_history.setVisibility(View.VISIBLE);
            } else {
                lin_history.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the unfiltered history and friend lists that the other layouts narrow, hides
     * results and suggestions, and shows the current-location row whenever a location is known
     * and the row was set up in onCreate and not hidden by the intent.
     */
    private void ShowHistoryLayout() {
        if (curLoc != null && bCurLocRowEnabled) {
            linear_curLoc.setVisibility(View.VISIBLE);
        }

        lin_result.setVisibility(View.GONE);
        lin_suggestion.setVisibility(View.GONE);

        if (lstHisDes != null && lstHisDes.size() > 0) {
            lv_history_adapter.SetData(lstHisDes);
            lv_history_adapter.notifyDataSetChanged();
            lin_history.setVisibility(View.VISIBLE);
        } else {
            lin_history.setVisibility(View.GONE);
        }

        // The adapter gets the full activated share list again, and the section's visibility
        // follows its count.
        mFriendLocAdapter.SetData(lst_shares);
        mFriendLocAdapter.notifyDataSetChanged();
        if (mFriendLocAdapter.getCount() > 0) {
            lin_friendloc.setVisibility(View.VISIBLE);
        } else {
            lin_friendloc.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the POI results and keeps friend and history sections only for entries matching the
     * current text. When history matches exist the section's visibility is left as it was, so it
     * appears only if an earlier layout had shown it.
     */
    private void ShowResultLayout() {
        linear_curLoc.setVisibility(View.GONE);
        list_DesAdapter.notifyDataSetChanged();

        lin_suggestion.setVisibility(View.GONE);
        // The friend section is hidden first and shown again below only if some share matches the
        // text.
        lin_friendloc.setVisibility(View.GONE);
        lin_result.setVisibility(View.VISIBLE);

        String key = mAutoCompleteTxt.getText().toString();

        List<Share> shares = mFriendLocAdapter.GetMatchItems(key);
        if (shares != null && shares.size() > 0) {
            mFriendLocAdapter.SetData(shares);
            mFriendLocAdapter.notifyDataSetChanged();
            lin_friendloc.setVisibility(View.VISIBLE);
        } else {
            lin_friendloc.setVisibility(View.GONE);
        }

        List<Typedef.HistoryDestination> history = CalculateMatchItemsInHistory(key);
        if (history != null && history.size() > 0) {
            lv_history_adapter.SetData(history);
            lv_history_adapter.notifyDataSetChanged();
        } else {
            lin_history.setVisibility(View.GONE);
        }
    }

    /**
     * Requires desPoiInfo to be non-null, since it reads its name; every caller assigns it just
     * before.
     */
    private void ShowSelectedDestination() {
        textSelectedDes.setText(getResources().getString(R.string.selected) + desPoiInfo.name);
        rtLayoutDelDes.setVisibility(RelativeLayout.VISIBLE);

        Toast.makeText(this, getResources().getString(R.string.selected) + desPoiInfo.name, Toast.LENGTH_SHORT).show();
        ShowMap();
    }

    /**
     * Back packages the pick exactly as the action-bar back arrow does. Other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();

            if (desPoiInfo != null && desPoiInfo.PoiPt != null) {
                intent.putExtra("selected", true);
                intent.putExtra("address", desPoiInfo.name);
                intent.putExtra("latitude", desPoiInfo.PoiPt.dGeoPtLat);
                intent.putExtra("longitude", desPoiInfo.PoiPt.dGeoPtLon);
                intent.putExtra("coortype", desPoiInfo.PoiPt.coorType);
            }
            setResult(Constants.SELECT_ROUTE_LOCATION, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The OK item's label names the view the user can switch to, and supportInvalidateOptionsMenu
     * rebuilds the menu after each toggle so the label stays in step. Clicks on its custom action
     * view are handled by the listener below, which toggles the same way as the action_OK case in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.common, menu);

        MenuItem menuOk = menu.findItem(R.id.action_OK);
        RelativeLayout layout = (RelativeLayout) MenuItemCompat.getActionView(menuOk);
        TextView title = (TextView) layout.findViewById(R.id.text_ok);

        menuOk.setVisible(true);
        if (mapViewLayout.isShown()) {
            title.setText(getResources().getString(R.string.switch_to_list));
        } else {
            title.setText(getString(R.string.select_pt_on_map));
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the list also hides the soft keyboard before the map appears.
                if (linearLayout_list.isShown()) {
                    linearLayout_list.setVisibility(View.GONE);

                    // 隐藏输入法软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                    }
                    mapViewLayout.setVisibility(View.VISIBLE);
                } else {
                    mapViewLayout.setVisibility(View.GONE);
                    linearLayout_list.setVisibility(View.VISIBLE);
                }

                supportInvalidateOptionsMenu();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_OK:
                if (linearLayout_list.isShown()) {
                    linearLayout_list.setVisibility(View.GONE);

                    // 隐藏输入法软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                    }
                    mapViewLayout.setVisibility(View.VISIBLE);
                } else {
                    mapViewLayout.setVisibility(View.GONE);
                    linearLayout_list.setVisibility(View.VISIBLE);
                }

                supportInvalidateOptionsMenu();

                break;
            // The home item returns the pick with the same extras as the back key.
            case android.R.id.home:
                Intent intent = new Intent();

                if (desPoiInfo != null && desPoiInfo.PoiPt != null) {
                    intent.putExtra("selected", true);
                    intent.putExtra("address", desPoiInfo.name);
                    intent.putExtra("latitude", desPoiInfo.PoiPt.dGeoPtLat);
                    intent.putExtra("longitude", desPoiInfo.PoiPt.dGeoPtLon);
                    intent.putExtra("coortype", desPoiInfo.PoiPt.coorType);
                }
                setResult(Constants.SELECT_ROUTE_LOCATION, intent);
                finish();
            default:
        }

        return true;
    }

    @Override
    protected void onStop() {
        // Unregisters by TAG again; onPause has already done so, since it always runs before
        // onStop.
        app.mLocator.UnRegisterMyLocationListener(TAG);

        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pausing stops location updates and pauses the map; onResume undoes both.
        app.mLocator.UnRegisterMyLocationListener(TAG);

        myMapViewLayout.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);

        myMapViewLayout.onResume();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the map layout, the location listener, the search utility and the friend
        // adapter; the null checks cover objects that may not have been created.
        super.onDestroy();

        myMapViewLayout.onDestroy();

        if (app.mLocator != null) {
            app.mLocator.UnRegisterMyLocationListener(TAG);
        }
        if (mapSearchUtility != null) {
            mapSearchUtility.destroy();
        }
        if (mFriendLocAdapter != null) {
            mFriendLocAdapter.destroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map layout saves and restores its own state alongside the activity's bundle.
        myMapViewLayout.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        myMapViewLayout.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Does nothing without a pick. Otherwise it marks the pick on the map and, when the list is
     * showing, swaps to the map and hides the keyboard; the menu is rebuilt either way so the OK
     * label matches the visible view.
     */
    private void ShowMap() {
        if (desPoiInfo != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myMapViewLayout.ShowChosenPoiOverlay(desPoiInfo);
                    myMapViewLayout.setLocButtonType(MyMapViewLayout.LOC_BUTTON_TYPE.LOC);

                    if (linearLayout_list.isShown()) {
                        linearLayout_list.setVisibility(View.GONE);

                        // 隐藏输入法软键盘
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                        }
                        mapViewLayout.setVisibility(View.VISIBLE);
                    }

                    supportInvalidateOptionsMenu();
                }
            });
        }
    }


    /**
     * Every change clears search mode; an empty field returns to history, and any other text shows
     * local matches at once and asks for remote suggestions in the current city, whose response
     * arrives later through the search listener.
     */
    class watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bLastActionIsSearch = false;
                    if (s.length() <= 0) {
                        ShowHistoryLayout();
                    } else {
                        ShowSuggestionLayout();

                        if (app.mMyLocation != null) {
                            mapSearchUtility.suggestionSearch(s.toString(), app.mMyLocation.city);
                        }
                    }
                }
            });
        }

        @Override
        public void afterTextChanged(Editable s) {
            // This also fires for setText calls made in code, so a path that sets the text and
            // wants the cancel label must set the label afterwards, as the suggestion click does.
            mBtnSearch.setText(getString(R.string.actv_search));
        }
    }

    /**
     * Stores each non-null fix in curLoc and asks mainHandler to redraw the user's marker; null
     * fixes are ignored.
     */
    public class MyLocationListenerInSelDes implements MyLocator.MyLocationListener {
        @Override
        public void onReceiveLocation(MyLocation location) {
            if (location != null) {
                curLoc = location;

                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(REFRESH_MY_LOC);
                }

            }
        }

        @Override
        public void onReceivePoi(MyLocation poiLocation) {
        }
    }

    /**
     * Holds its own copy of suggestion strings; SetSuggestions clears and refills it, so later
     * changes to the caller's list do not reach the adapter until the next SetSuggestions and
     * notifyDataSetChanged.
     */
    public class SuggestionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        Context ct;
        private List<String> suggestions = new ArrayList<String>();

        public SuggestionAdapter(Context ct) {
            this.ct = ct;
            inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void SetSuggestions(List<String> suggestions) {
            this.suggestions.clear();
            this.suggestions.addAll(suggestions);
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // strName is captured by the row's click listener, which is replaced on every bind, so
            // a recycled row always acts on its current text.
            final String strName = suggestions.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SelectRouteLocationActivity.this).inflate(R.layout.list_item_destination, null);
                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(strName);
            holder.addr.setVisibility(View.GONE);

            // Tapping a suggestion fills the field, which fires the watcher and another suggestion
            // request, then starts a POI search for that text. The cancel label is set after
            // setText because afterTextChanged would reset it to search.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAutoCompleteTxt.setText(strName);
                    mAutoCompleteTxt.setSelection(strName.length());

                    // 隐藏输入法软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                    }

                    lstPoiInfos.clear();
                    myMapViewLayout.ClearPoiResult();
                    list_DesAdapter.notifyDataSetChanged();

                    // Unlike the search button, this path leaves bLastActionIsSearch false and
                    // does not switch layout itself; the POI listener shows the result layout when
                    // the response arrives while the list is visible.
                    if (app.mMyLocation != null) {
                        mapSearchUtility.poiSearchInCity(app.mMyLocation.city, strName);
                    }
                    mBtnSearch.setText(getString(R.string.actv_cancel));
                }
            });

            return convertView;
        }
    }

    /**
     * Reads lstPoiInfos directly, so the activity must notify it after every change to that list.
     * Each row shows a one-based index through the index format string, for example position 2
     * shows 3, then the POI name, and its address only when non-empty.
     */
    public class MyDestinationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lstPoiInfos.size() == 0 ? 0 : lstPoiInfos.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end yields null instead of throwing.
            return position < getCount() ? lstPoiInfos.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SelectRouteLocationActivity.this).inflate(R.layout.list_item_destination, null);
                holder.index = (TextView) convertView.findViewById(R.id.index);
                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.index.setText(String.format(getString(R.string.index), position + 1));
            holder.text.setText(lstPoiInfos.get(position).name);
            String addr = lstPoiInfos.get(position).address;
            if (addr != null && !addr.isEmpty()) {
                holder.addr.setText(addr);
                holder.addr.setVisibility(View.VISIBLE);
            } else {
                holder.addr.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Keeps the reference passed to SetData rather than a copy, so it shows either the full
     * lstHisDes or a match list from CalculateMatchItemsInHistory.
     */
    public class MyHIsDestinationAdapter extends BaseAdapter {
        private List<Typedef.HistoryDestination> destinations = null;

        public void SetData(List<Typedef.HistoryDestination> des) {
            destinations = des;
        }

        @Override
        public int getCount() {
            return destinations == null ? 0 : destinations.size();
        }

        @Override
        public Object getItem(int position) {
            return destinations == null ? null : destinations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SelectRouteLocationActivity.this).inflate(R.layout.list_item_destination, null);

                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null history entry is logged and its row's texts are not updated.
            Typedef.HistoryDestination des = destinations.get(position);
            if (des == null) {
                Log.e(TAG, "历史记录某项为null");
            } else {
                holder.text.setText(des.strDesName);
                String addr = des.strAddr;
                if (addr != null && !addr.isEmpty()) {
                    holder.addr.setText(addr);
                    holder.addr.setVisibility(View.VISIBLE);
                } else {
                    holder.addr.setVisibility(View.GONE);
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is looked up again at tap time from the adapter's current list,
                    // and the pick takes its name, point and address.
                    final Object des = getItem(position);
                    if (des != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Typedef.HistoryDestination destination = (Typedef.HistoryDestination) des;
                                if (desPoiInfo == null) {
                                    desPoiInfo = new MyPoiInfo();
                                }

                                desPoiInfo.name = destination.strDesName;
                                desPoiInfo.PoiPt = destination.geoPoint;
                                desPoiInfo.address = destination.strAddr;

                                ShowSelectedDestination();
                            }
                        });
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Row views cached in each row's tag; only MyDestinationAdapter fills index, the other
     * adapters leave it null.
     */
    class ViewHolder {
        TextView text;
        TextView addr;
        TextView index;
    }

    /**
     * Callbacks from MyFriendLocAdapter: address lookups fill the row view tagged with viewTag,
     * and taps on a share select its current location.
     */
    class MyFriendlocAdapterListener implements MyFriendLocAdapter.AdapterCallback {
        @Override
        public void ReceivedAddress(String viewTag, String addr) {
            try {
                TextView view = (TextView) lv_friendloc.findViewWithTag(viewTag);
                // A null or empty address shows the request-failed text. When no view with that
                // tag is currently in the list, findViewWithTag returns null and the resulting
                // exception is caught and printed.
                if (addr == null || addr.length() <= 0) {
                    view.setText(getString(R.string.request_failed));
                } else {
                    view.setText(addr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClicked(final Share share) {
            // Shares without a current point are ignored; otherwise the share's current-location
            // text serves as both name and address of the pick.
            if (share == null || share.mCurLocPt == null) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyGeoPoint point = share.mCurLocPt;
                    if (desPoiInfo == null) {
                        desPoiInfo = new MyPoiInfo();
                    }

                    desPoiInfo.name = share.mCurrentLocation;
                    desPoiInfo.PoiPt = point;
                    desPoiInfo.address = share.mCurrentLocation;

                    ShowSelectedDestination();
                }
            });
        }
    }

    /**
     * Sets a user's photo on the image view tagged with that user's id in the friend list; a
     * missing view only prints a stack trace.
     */
    class MyImageCallback implements ImageLoader.ImageCallback {
        @Override
        public void SetUserPhoto(String userId, Bitmap img, boolean bOffLine) {
            try {
                ImageView viewPhoto = (ImageView) lv_friendloc.findViewWithTag(userId);
                viewPhoto.setImageBitmap(img);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message code for mainHandler that triggers a redraw of the user's location marker.
     */
    public static final int REFRESH_MY_LOC = 0x00000001;
}
