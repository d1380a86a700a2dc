/*
 * Lets the user pick one location and hands it back to the caller. onCreate reads the intent
 * extras to choose a mode: a static location, a notify point for another user, my destination,
 * editing a given destination, or else a shared destination. It then preloads the last saved
 * choice from CacheFile. The pickers are the current-location row, POI search results, typed
 * suggestions, friends' shared locations, saved history and a long press on the map. Each picker
 * writes desPoiInfo and usually strMsg. GoBack then saves that pair in the way the mode requires
 * and finishes with result code SELECT_DESTINATION.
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
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;

import java.util.ArrayList;
import java.util.List;

public class SelectDestinationActivity extends BaseActivity {
    private final String TAG = "SelectDestinationActivity";
    /**
     * The one current selection that every picker writes and GoBack reads. It is null when nothing
     * is chosen, and the delete button sets it back to null.
     */
    private MyPoiInfo desPoiInfo = null;//保存的最后选择的POI点

    private MyListView lv_des = null, lv_his = null, lv_suggestion = null;//目的地列表 历史记录列表 搜索建议列表
    private MyListView lv_friendloc;//好友位置列表
    private LinearLayout lin_history, lin_result, lin_suggestion, lin_friendloc;//包含历史记录的线性布局 搜索条目列表线性布局 建议条目列表线性布局
    private LinearLayout linearLayout_list = null;//显示列表的布局
    private MyDestinationAdapter list_DesAdapter = null;
    private MyHIsDestinationAdapter lv_history_adapter = null;
    private SuggestionAdapter mSuggestAdapter = null;
    private MyFriendLocAdapter mFriendLocAdapter = null;
    /**
     * Backing list read directly by MyDestinationAdapter. Each search clears it and each POI
     * callback refills it, so notifyDataSetChanged must follow every change.
     */
    private List<MyPoiInfo> lstPoiInfos = new ArrayList<MyPoiInfo>();
    /**
     * Keys from the latest suggestion search. When a later suggestion search returns nothing,
     * MatchInput filters this list locally instead.
     */
    private List<String> lst_suggestion = new ArrayList<String>();
    /**
     * Full history loaded once in onCreate. Filtered sublists are given to the adapter, but this
     * list is never replaced, so ShowHistoryLayout can restore the full view.
     */
    private List<Typedef.HistoryDestination> lstHisDes;
    /**
     * Activated friend shares loaded once in onCreate. Like lstHisDes, it is what
     * ShowHistoryLayout restores after filtering.
     */
    private List<Share> lst_shares = new ArrayList<Share>();
    private TextView textSelectedDes = null;
    private Button btnDel = null;
    private Button mBtnSearch;
    private EditText mAutoCompleteTxt = null;
    private MainApplication app = null;
    /**
     * Set from the "user_notify" extra. It selects the notify-point branch in GoBack, which stores
     * the point for userId and uploads it.
     */
    private boolean bUserNotify = false;  /*是否是User Notify*/
    private String userId;  /*User的Id*/
    private MyMapViewLayout myMapViewLayout = null;
    private RelativeLayout mapViewLayout;
    private RelativeLayout rtLayoutDelDes = null;
    /**
     * Ends up equal to bUserNotify unless StaticLoc mode is taken. It only changes which branch
     * builds the label text, and both branches produce the same text.
     */
    private boolean bSelNotifyPos = false;//是否是选择User Notify的位置
    private boolean bSelStaticLoc = false;//是否是选择StaticLoc的位置
    /**
     * True only when neither StaticLoc nor user_notify applies and the "my_destination" extra is
     * set. When none of the mode flags is set, the activity works in shared-destination mode.
     */
    private boolean bSelMyDes = false;//是否是选择目的地
    private MyMapSearchUtility mapSearchUtility;
    private LinearLayout linear_curLoc;
    /**
     * Message text saved with desPoiInfo by the CacheFile calls in GoBack. For a POI named "A"
     * with address "B" it becomes "A", then the dot string, then "B", then the period string.
     */
    private String strMsg;
    private MyLocationListenerInSelDes myLocationListener = null;
    /**
     * Latest fix from MyLocationListenerInSelDes. It is only stored there, and mainHandler reads
     * it to move the "my location" overlay.
     */
    private MyLocation myCurLocation;
    /**
     * Copy of the application's location, taken in onCreate and onResume, and kept only when it
     * has a non-empty address. When it is null, the current-location row stays hidden.
     */
    private MyLocation curLoc;
    /**
     * True once the search button has started a POI search, and cleared by any text edit or
     * cancel. While it is true, ShowSuggestionLayout only refilters the friend and history lists
     * and leaves section visibility alone.
     */
    private boolean bLastActionIsSearch = false;

    /**
     * Builds every view and listener, resolves the mode from the intent and preloads the saved
     * choice. The order matters: mBtnSearch must exist before the text watcher is added, because
     * afterTextChanged relabels it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MainApplication) getApplication();
        app.initApplication(true);

        //设置ActionBar
        ActionBarManager.SetMyActionBar(this);
        // The action-bar back arrow, the hardware back key and the home menu item all go through
        // GoBack, so the selection is saved before the activity finishes.
        ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener() {
            @Override
            public void onClicked() {
                GoBack();
            }
        });
        ActionBarManager.SetTitle(this, R.string.title_select_destination);

        setContentView(R.layout.activity_selectdestination);
        // The keyboard starts hidden, and the window resizes when it opens so the lists stay above
        // it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        //获取当前位置
        linear_curLoc = (LinearLayout) findViewById(R.id.linear_curLoc);
        final TextView locName = (TextView) findViewById(R.id.text_curLoc);
        // Copies the speed, point and address into a new MyLocation with a new MyGeoPoint instead
        // of keeping the application's object. Later location updates therefore do not change
        // curLoc until onResume copies it again.
        if (app.mMyLocation != null && app.mMyLocation.addrStr != null && !app.mMyLocation.addrStr.isEmpty()) {
            curLoc = new MyLocation();
            curLoc.speed = app.mMyLocation.speed;
            curLoc.WGSPt = new MyGeoPoint(app.mMyLocation.WGSPt.dGeoPtLat, app.mMyLocation.WGSPt.dGeoPtLon, app.mMyLocation.WGSPt.coorType);
            curLoc.addrStr = app.mMyLocation.addrStr;
        }
        // Without a usable address the row is hidden and curLoc is forced to null. That makes
        // curLoc != null the test ShowHistoryLayout uses to show the row again.
        if (curLoc != null && curLoc.addrStr != null && !curLoc.addrStr.isEmpty()) {
            locName.setText(curLoc.addrStr);
        } else {
            curLoc = null;
            linear_curLoc.setVisibility(View.GONE);
        }
        // Tapping the current address makes it the selection, a new one: nothing of the previous
        // place (its address) stays.
        locName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desPoiInfo = new MyPoiInfo();
                desPoiInfo.name = curLoc.addrStr;
                desPoiInfo.PoiPt = curLoc.WGSPt;
                if (desPoiInfo.name != null && !desPoiInfo.name.isEmpty()) {
                    // Only the name plus the period string, for example "Main St" becomes "Main
                    // St" followed by the period string.
                    strMsg = desPoiInfo.name + getString(R.string.period);
                } else {
                    strMsg = "";
                }
                ShowSelectedDestination();
            }
        });

        //获取Intent携带的Extra数据
        MyGeoPoint des = null;
        Typedef.HistoryDestination historyDestination;
        String strDes = "";
        String strAdr = "";
        Intent intent = getIntent();
        // The extras are checked in a fixed order: "StaticLoc" first, then "user_notify", then
        // "my_destination", then "modify". Every mode except user_notify and modify preloads its
        // own last saved choice, including its message, from CacheFile.
        if (intent != null) {
            bSelStaticLoc = intent.getBooleanExtra("StaticLoc", false);
            if (bSelStaticLoc) {
                ActionBarManager.SetTitle(this, R.string.selected_location);
                historyDestination = CacheFile.GetLastSelectedStaticLoc(this);
                if (historyDestination != null) {
                    des = historyDestination.geoPoint;
                    strDes = historyDestination.strDesName;
                    strAdr = historyDestination.strAddr;
                    strMsg = historyDestination.msg;
                } else {
                    des = null;
                    strDes = "";
                    strAdr = "";
                }
            } else {
                bUserNotify = intent.getBooleanExtra("user_notify", false); /*看如果是UserNotify，就要从Intent中把userId取出来*/
                if (bUserNotify) {
                    userId = intent.getStringExtra("user_id");
                    ActionBarManager.SetTitle(this, R.string.selected_location);
                }
                // This set-then-clear pair leaves bSelNotifyPos equal to bUserNotify.
                bSelNotifyPos = true;
                if (!bUserNotify) {
                    bSelNotifyPos = false;
                    bSelMyDes = intent.getBooleanExtra("my_destination", false); /*看是不是选择我的目的地*/
                    if (bSelMyDes) {
                        historyDestination = CacheFile.GetMyLastSelectedDes(this);
                        if (historyDestination != null) {
                            des = historyDestination.geoPoint;
                            strDes = historyDestination.strDesName;
                            strAdr = historyDestination.strAddr;
                            strMsg = historyDestination.msg;
                        } else {
                            des = null;
                            strDes = "";
                            strAdr = "";
                        }
                    } else {
                        bSelMyDes = false;
                        boolean bModify = intent.getBooleanExtra("modify", false);
                        // Modify mode takes the point and names from the extras instead of
                        // CacheFile. Latitude and longitude fall back to 360 when absent, and a
                        // point is built only when the "destination" name is non-empty, otherwise
                        // nothing is preselected.
                        if (bModify) {
                            //按照参数给mapView设置当前矩形框
                            double dLat = intent.getDoubleExtra("latitude", 360);
                            double dLon = intent.getDoubleExtra("longitude", 360);
                            strDes = intent.getStringExtra("destination");
                            strAdr = intent.getStringExtra("destination_addr");
                            if (strDes != null && !strDes.equals("")) {
                                des = new MyGeoPoint(dLat, dLon, Typedef.CoorType_WGS84, null);
                            } else {
                                des = null;
                            }
                        } else {
                            historyDestination = CacheFile.GetShareLastSelectedDes(this);
                            if (historyDestination != null) {
                                des = historyDestination.geoPoint;
                                strDes = historyDestination.strDesName;
                                strAdr = historyDestination.strAddr;
                                strMsg = historyDestination.msg;
                            } else {
                                des = null;
                                strDes = "";
                                strAdr = "";
                            }
                        }
                    }
                }
            }
        }

        //初始化界面
        mapViewLayout = (RelativeLayout) findViewById(R.id.layout_mapview);
        // Chooses the Google or Baidu map widget in search-destination mode, according to
        // MyMapManager.getUsedMap.
        Typedef.MAP_TYPE iMapType = MyMapManager.getUsedMap(app, false);
        if (Typedef.MAP_TYPE.MAP_GOOGLE == iMapType) {
            myMapViewLayout = new GoogleMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.SEARCH_DESTINATION);
        } else if (Typedef.MAP_TYPE.MAP_BAIDU == iMapType) {
            myMapViewLayout = new BaiduMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.SEARCH_DESTINATION);
        } else if (Typedef.MAP_TYPE.MAP_GAODE == iMapType) {
        }
        mapViewLayout.addView(myMapViewLayout);
        // The list panel is shown first and the map stays invisible until the menu action or
        // ShowMap switches to it.
        mapViewLayout.setVisibility(View.INVISIBLE);
        // Of the overlay taps, only a tap on a search-result POI changes the selection.
        myMapViewLayout.setOnOverlayTapListener(new MyMapViewLayout.MyMapOverlayTapListener() { /*添加当用户点击这个Mark的时候的响应事件*/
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

            // Selects the tapped result POI. strMsg is name + dot + address + period when both are
            // present, the present one + period when only one is, and empty when neither is. The
            // list click handler below uses the same rule.
            @Override
            public void onPoiOverlayTap(MyPoiInfo myPoiInfo) {
                textSelectedDes.setText(getResources().getString(R.string.selected) + myPoiInfo.name);
                desPoiInfo = myPoiInfo;
                if (desPoiInfo.name != null && !desPoiInfo.name.isEmpty()) {
                    if (desPoiInfo.address != null && !desPoiInfo.address.isEmpty()) {
                        strMsg = desPoiInfo.name + getString(R.string.dot) + desPoiInfo.address + getString(R.string.period);
                    } else {
                        strMsg = desPoiInfo.name + getString(R.string.period);
                    }
                } else if (desPoiInfo.address != null && !desPoiInfo.address.isEmpty()) {
                    strMsg = desPoiInfo.address + getString(R.string.period);
                } else {
                    strMsg = "";
                }
                rtLayoutDelDes.setVisibility(View.VISIBLE);
            }
        });

        myMapViewLayout.setOnTouchListener(new MyMapViewLayout.MyMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
            }

            @Override
            public void onMapClick(MyGeoPoint pt) {
            }

            // A long press selects the raw map point. Name and address both become the
            // map_location string, so the saved message and history entry show that label followed
            // by the period string.
            @Override
            public void onMapLongClick(MyGeoPoint pt) {
                textSelectedDes.setText(getResources().getString(R.string.selected) + getResources().getString(R.string.map_location));
                desPoiInfo = new MyPoiInfo();
                desPoiInfo.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84); // the map hands Baidu coordinates; places are kept in WGS, as search results are
                CoordTransform.convertGeoPt(pt, desPoiInfo.PoiPt);
                desPoiInfo.name = getResources().getString(R.string.map_location);
                desPoiInfo.address = getResources().getString(R.string.map_location);
                strMsg = desPoiInfo.address + getString(R.string.period);
                rtLayoutDelDes.setVisibility(View.VISIBLE);
            }
        });

        //初始化搜索
        mapSearchUtility = new MyMapSearchUtility(app.mMapManager, app);
        mapSearchUtility.SetOnMySearchUtilityListener(new MyMapSearchUtility.MySearchUtilityListener() {
            @Override
            public void onReceiveReverseGeocode(final String strAddr, String city, int error, ArrayList<String> parameter) {
            }

            @Override
            public void onReceiveGeocode(final MyGeoPoint myGeoPoint, int error) {
            }

            @Override
            public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> suggestionInfos, int error) {
                // When the provider returns no suggestions, the previous suggestions are filtered
                // by the current text instead. For example, earlier keys "park road" and "park
                // lane" with text "lane" leave only "park lane".
                if (suggestionInfos == null || suggestionInfos.size() <= 0) {
                    String strKey = mAutoCompleteTxt.getText().toString();
                    MatchInput(strKey, SelectDestinationActivity.this);
                    return;
                }
                lst_suggestion.clear();
                for (int i = 0; i < suggestionInfos.size(); i++) {
                    MySuggestionInfo info = suggestionInfos.get(i);
                    lst_suggestion.add(info.key);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // SetSuggestions copies into the adapter's own list, so clearing
                        // lst_suggestion later does not empty rows already shown.
                        mSuggestAdapter.SetSuggestions(lst_suggestion);
                        mSuggestAdapter.notifyDataSetChanged();
                    }
                });
            }

            // Both map providers call this listener. This overload ignores Baidu, and the
            // PoiResult overload below ignores every other map, so exactly one of them fills
            // lstPoiInfos for a given search.
            @Override
            public void onReceivePoiResult(final ArrayList<MyPoiInfo> poiInfos, int error) {
                if (MyMapManager.getUsedMap(app, false) == Typedef.MAP_TYPE.MAP_BAIDU) {
                    return;
                }

                lstPoiInfos.clear();
                // The list was just cleared, so the else-if test is always true when the search
                // returned nothing. In that case it only clears the result markers and refreshes
                // the result panel.
                if (poiInfos != null && poiInfos.size() > 0) {
                    lstPoiInfos.addAll(poiInfos);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The result panel is rebuilt only while the list panel is visible.
                            // When the map is showing, just the markers are replaced.
                            if (linearLayout_list.isShown()) {
                                ShowResultLayout();
                            }
                            myMapViewLayout.ClearPoiResult();
                            myMapViewLayout.ShowPoiResult(poiInfos);
                        }
                    });
                } else if (lstPoiInfos.isEmpty()) {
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

            @Override
            public void onReceivePoiResult(final PoiResult poiResult) {
                if (MyMapManager.getUsedMap(app, false) != Typedef.MAP_TYPE.MAP_BAIDU) {
                    return;
                }

                // Converts each Baidu POI into a MyPoiInfo, copying its fields and converting the
                // point through CoordTransform.convertGeoPt into a freshly built point. An empty
                // or null result leaves the list empty.
                List<MyPoiInfo> poiInfos = new ArrayList<MyPoiInfo>();
                if (poiResult != null) {
                    List<PoiInfo> pois = poiResult.getAllPoi();
                    if (pois != null) {
                        MyGeoPoint pt;
                        for (PoiInfo info : pois) {
                            MyPoiInfo poiInfo = new MyPoiInfo();
                            pt = new MyGeoPoint(info.location.latitude, info.location.longitude, Typedef.CoorType_BD09, null);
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

                //如果搜索到了POI，则显示POI搜索结果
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
                            // The map receives the original PoiResult, while the list shows the
                            // converted entries.
                            myMapViewLayout.ShowPoiResult(poiResult);
                        }
                    });
                } else if (lstPoiInfos.isEmpty()) {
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
        });

        mBtnSearch = (Button) findViewById(R.id.btn_search);
        // The button is both "search" and "cancel", and its current label decides which action
        // runs. The text watcher resets the label to search on every edit.
        mBtnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String key = mAutoCompleteTxt.getText().toString();
                // Empty text ignores the tap in both states.
                if (key == null || key.isEmpty()) {
                    return;
                }

                if (mBtnSearch.getText().equals(getString(R.string.actv_search))) {
                    lstPoiInfos.clear();
                    mBtnSearch.setText(getString(R.string.actv_cancel));

                    //隐藏软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                    }

                    lstPoiInfos.clear();
                    myMapViewLayout.ClearPoiResult();
                    list_DesAdapter.notifyDataSetChanged();
                    // Searches in the city of the application's current location. Results come
                    // back through onReceivePoiResult.
                    mapSearchUtility.poiSearchInCity(app.mMyLocation == null ? null : app.mMyLocation.city, mAutoCompleteTxt.getText().toString());
                    // Set before ShowResultLayout runs, so later suggestion refreshes only
                    // refilter and do not hide the result panel.
                    bLastActionIsSearch = true;
                    ShowResultLayout();
                } else {
                    // Clearing the text fires the watcher too. It sets bLastActionIsSearch false
                    // and shows the history layout at once, because runOnUiThread runs immediately
                    // on the UI thread.
                    mAutoCompleteTxt.setText("");
                    bLastActionIsSearch = false;
                    mBtnSearch.setText(getString(R.string.actv_search));
                    ShowHistoryLayout();
                }
            }
        });

        mAutoCompleteTxt = (EditText) findViewById(R.id.actv_search);
        mSuggestAdapter = new SuggestionAdapter(this);
        lv_suggestion = (MyListView) findViewById(R.id.list_suggestion);
        lin_suggestion = (LinearLayout) findViewById(R.id.linear_suggestion);
        // The suggestion adapter must be attached before any suggestion result can arrive. The
        // section stays hidden until text is typed.
        lv_suggestion.setAdapter(mSuggestAdapter);
        lin_suggestion.setVisibility(View.GONE);
        mAutoCompleteTxt.addTextChangedListener(new watcher());

        rtLayoutDelDes = (RelativeLayout) findViewById(R.id.relativelayout_delete_chosen_des);
        // The selected-label and delete row is hidden until something is selected.
        rtLayoutDelDes.setVisibility(View.GONE);

        textSelectedDes = (TextView) findViewById(R.id.text_selected_des);
        // Alpha 200 out of 255 makes the label background partly see-through over the map.
        textSelectedDes.getBackground().setAlpha(200);
        textSelectedDes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selection label re-centres the map on the selection, and does
                // nothing if there is none.
                ShowMap();
            }
        });

        btnDel = (Button) findViewById(R.id.btn_del);
        // Clears the selection and its message and removes the map marker. GoBack then takes its
        // "nothing selected" branch.
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textSelectedDes.setText("");
                desPoiInfo = null;
                strMsg = "";
                myMapViewLayout.HideChosenPoiOverlay();
                rtLayoutDelDes.setVisibility(View.GONE);
            }
        });

        //初始化好友共享
        lin_friendloc = (LinearLayout) findViewById(R.id.linear_friendloc);
        lv_friendloc = (MyListView) findViewById(R.id.list_friendloc);
        mFriendLocAdapter = new MyFriendLocAdapter(SelectDestinationActivity.this,
                app.mUserMgr,
                new MyImageCallback(),
                app.mMapManager);
        // Activated friend shares feed the friend section. They are kept in lst_shares so
        // filtering can be undone later.
        lst_shares = app.mItemsMgr.GetMyFriendsShare(ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);
        mFriendLocAdapter.SetData(lst_shares);
        mFriendLocAdapter.SetCallback(new MyFriendlocAdapterListener());
        lv_friendloc.setAdapter(mFriendLocAdapter);
        // The friend section is shown here only when at least one share exists.
        if (mFriendLocAdapter.getCount() > 0) {
            lin_friendloc.setVisibility(View.VISIBLE);
        }

        //初始化搜索列表
        linearLayout_list = (LinearLayout) findViewById(R.id.linear_list);
        lv_des = (MyListView) findViewById(R.id.list_destinations);
        lin_result = (LinearLayout) findViewById(R.id.linear_result);
        list_DesAdapter = new MyDestinationAdapter();
        lv_des.setAdapter(list_DesAdapter);
        // A result tap selects that POI, composes strMsg with the same name and address rule used
        // for map POI taps, switches to the map and shows a toast naming it.
        lv_des.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips a position equal to the list size, where getItem would return null.
                if (position != lstPoiInfos.size()) {
                    MyPoiInfo myPoiInfo = (MyPoiInfo) list_DesAdapter.getItem(position);
                    if (bSelNotifyPos || bSelStaticLoc) {/*如果是在选择UserNotify Point*/
                        textSelectedDes.setText(getResources().getString(R.string.selected) + myPoiInfo.name);
                    } else {
                        textSelectedDes.setText(getResources().getString(R.string.selected) + myPoiInfo.name);
                    }
                    desPoiInfo = myPoiInfo;
                    if (desPoiInfo.name != null && !desPoiInfo.name.isEmpty()) {
                        if (desPoiInfo.address != null && !desPoiInfo.address.isEmpty()) {
                            strMsg = desPoiInfo.name + getString(R.string.dot) + desPoiInfo.address + getString(R.string.period);
                        } else {
                            strMsg = desPoiInfo.name + getString(R.string.period);
                        }
                    } else if (desPoiInfo.address != null && !desPoiInfo.address.isEmpty()) {
                        strMsg = desPoiInfo.address + getString(R.string.period);
                    } else {
                        strMsg = "";
                    }
                    rtLayoutDelDes.setVisibility(View.VISIBLE);
                    ShowMap();
                    Toast.makeText(SelectDestinationActivity.this, getResources().getString(R.string.show_des) + myPoiInfo.name, Toast.LENGTH_SHORT).show();
                }
            }
        });
        lin_result.setVisibility(View.GONE);

        //初始化目的地历史记录
        lin_history = (LinearLayout) findViewById(R.id.linear_his);
        lv_his = (MyListView) findViewById(R.id.list_history);
        // History is read once here. Later filtering replaces only what the adapter holds, never
        // lstHisDes.
        lstHisDes = CacheFile.GetHistoryDestinations(this);
        lv_history_adapter = new MyHIsDestinationAdapter();
        lv_history_adapter.SetData(lstHisDes);
        lv_his.setAdapter(lv_history_adapter);
        lv_his.setFooterDividersEnabled(true);
        if (lstHisDes == null || lstHisDes.size() == 0) {
            lin_history.setVisibility(View.GONE);
        }

        //如果有缓存的位置点，显示最后选择的POI点
        myLocationListener = new MyLocationListenerInSelDes();
        // Registered under TAG so the unregister calls in onPause, onStop and onDestroy can find
        // it. onResume registers it again.
        if (app.mLocator != null) {
            app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
        }
        // A saved or passed choice is restored only when it has both a point and a non-empty name.
        // It is then drawn on the map, labelled, and made deletable.
        if (des != null && strDes != null && !strDes.isEmpty()) {
            desPoiInfo = new MyPoiInfo();
            desPoiInfo.name = strDes;
            desPoiInfo.PoiPt = des;
            desPoiInfo.address = strAdr;
            myMapViewLayout.ShowChosenPoiOverlay(desPoiInfo);
            if (bSelNotifyPos || bSelStaticLoc) {/*如果是在选择UserNotify Point*/
                textSelectedDes.setText(getResources().getString(R.string.selected) + desPoiInfo.name);
            } else {
                textSelectedDes.setText(getResources().getString(R.string.selected) + desPoiInfo.name);
            }
            rtLayoutDelDes.setVisibility(View.VISIBLE);
        }

        // A Handler created here runs on the main thread. The location listener only stores the
        // fix and posts REFRESH_MY_LOC, so the overlay is updated on that thread.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REFRESH_MY_LOC:
                        // Speed is passed to the map only when a fix exists.
                        if (myCurLocation != null) {
                            myMapViewLayout.setMySpeed(myCurLocation.speed);
                        }
                        myMapViewLayout.UpdateMyOverlay(myCurLocation);
                        break;
                }
            }
        };
    }

    /**
     * Receives callbacks from the friend-location adapter: resolved addresses for rows, and taps
     * on shares.
     */
    class MyFriendlocAdapterListener implements MyFriendLocAdapter.AdapterCallback {
        @Override
        public void ReceivedAddress(String viewTag, String addr) {
            try {
                // The row is looked up by its tag. If no attached row carries that tag, the null
                // view throws and the catch only logs it.
                TextView view = (TextView) lv_friendloc.findViewWithTag(viewTag);
                if (addr == null || addr.length() <= 0) {
                    // An empty address shows the request_failed text.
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
            // A share without a current point cannot be selected and is ignored.
            if (share != null && share.mCurLocPt != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final MyGeoPoint point = share.mCurLocPt;
                        desPoiInfo = new MyPoiInfo(); // the previous pick may be a search result's own entry
                        // The share's location text is used as both name and address, and as the
                        // message, as for a long press.
                        desPoiInfo.name = share.mCurrentLocation;
                        desPoiInfo.PoiPt = point;
                        desPoiInfo.address = share.mCurrentLocation;
                        strMsg = share.mCurrentLocation == null ? "" : share.mCurrentLocation + getString(R.string.period);
                        ShowSelectedDestination();
                    }
                });
            }
        }
    }

    /**
     * Tracks edits to the search field. Every change relabels the button to search, and each
     * non-empty text starts a suggestion search for it.
     */
    class watcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged runs after onTextChanged, so code that sets the field text must set
            // the cancel label afterwards, as the suggestion click does.
            mBtnSearch.setText(getString(R.string.actv_search));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any edit ends the search-result state.
                    bLastActionIsSearch = false;
                    // Empty text shows the default history view again, and any other text shows
                    // suggestions and asks for new ones.
                    if (s.length() <= 0) {
                        ShowHistoryLayout();
                    } else {
                        ShowSuggestionLayout();
                        mapSearchUtility.suggestionSearch(s.toString(), app.mMyLocation == null ? null : app.mMyLocation.city);
                    }
                }
            });

        }

    }


    /**
     * Puts a loaded friend photo into the row whose ImageView carries that user id as its tag.
     * When no such row is attached, the exception is caught and logged.
     */
    class MyImageCallback implements ImageLoader.ImageCallback {

        @Override
        public void SetUserPhoto(String userId, Bitmap img, boolean bOfflineStorageRead) {
            try {
                ImageView viewPhoto = (ImageView) lv_friendloc.findViewWithTag(userId);
                viewPhoto.setImageBitmap(img);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null for a null, empty or all-blank key, an empty list when there is no history, and
     * otherwise the entries whose name contains the trimmed key, case-sensitively. For example, "
     * park " becomes "park", which matches "Central park" but not "Park Ave".
     */
    private List<Typedef.HistoryDestination> CalculateMatchItemsInHistory(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }

        List<Typedef.HistoryDestination> lstMatches = new ArrayList<Typedef.HistoryDestination>();
        key = key.trim();
        if (key.length() == 0) {
            return null;
        }

        if (lstHisDes == null) {
            return lstMatches;
        }

        for (Typedef.HistoryDestination des : lstHisDes) {
            String desName = des.strDesName;
            if (desName.indexOf(key) != -1) {
                lstMatches.add(des);
            }
        }

        return lstMatches;
    }

    /**
     * Filters the friend and history lists by the current text. After a search it only replaces
     * adapter data when matches exist and leaves every section's visibility alone. Otherwise it
     * switches to the suggestion panel and shows each section only when it has matches.
     */
    private void ShowSuggestionLayout() {
        if (bLastActionIsSearch) {
            //在好友位置中显示出包含建议的列表
            String key = mAutoCompleteTxt.getText().toString();
            // The same matching as the other branch, but a key with no match keeps the current
            // data instead of hiding the section.
            List<Share> shares = mFriendLocAdapter.GetMatchItems(key);
            if (shares != null && shares.size() > 0) {
                mFriendLocAdapter.SetData(shares);
                mFriendLocAdapter.notifyDataSetChanged();
            }

            //在历史目的地列表中显示出包含建议的列表
            List<Typedef.HistoryDestination> history = CalculateMatchItemsInHistory(key);
            if (history != null && history.size() > 0) {
                lv_history_adapter.SetData(history);
                lv_history_adapter.notifyDataSetChanged();
            }
        } else {
            // The current-location row and the search results give way to suggestions.
            linear_curLoc.setVisibility(View.GONE);

            lin_result.setVisibility(View.GONE);

            lin_suggestion.setVisibility(View.VISIBLE);

            //在好友位置中显示出包含建议的列表
            String key = mAutoCompleteTxt.getText().toString();
            List<Share> shares = mFriendLocAdapter.GetMatchItems(key);
            if (shares != null && shares.size() > 0) {
                mFriendLocAdapter.SetData(shares);
                mFriendLocAdapter.notifyDataSetChanged();
                lin_friendloc.setVisibility(View.VISIBLE);
            } else {
                lin_friendloc.setVisibility(View.GONE);
            }

            //在历史目的地列表中显示出包含建议的列表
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
     * Filters the last suggestion keys by the trimmed text as a substring, for example "cafe"
     * keeps "cafe one" and "net cafe". A new list is built, and the adapter update is posted
     * through the given activity.
     */
    private void MatchInput(String s, Activity activity) {
        s = s.trim();
        List<String> lstMatches = new ArrayList<String>();
        for (int i = 0; i < lst_suggestion.size(); i++) {
            String strSuggestion = lst_suggestion.get(i);
            if (strSuggestion.indexOf(s) != -1) {
                lstMatches.add(strSuggestion);
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSuggestAdapter.SetSuggestions(lstMatches);
                mSuggestAdapter.notifyDataSetChanged();
            }
        });
    }

    class ViewHolderLastItem {
        TextView text;
    }

    /**
     * One holder type is shared by all three adapters, which inflate the same row layout. Only
     * MyDestinationAdapter fills index.
     */
    class ViewHolder {
        TextView text;
        TextView addr;
        TextView index;
    }

    /**
     * Adapter for the suggestion rows. It keeps its own copy of the keys, and tapping a row starts
     * a POI search for it.
     */
    public class SuggestionAdapter extends BaseAdapter { /*获取所定义的List中的内容*/
        private List<String> suggestions = new ArrayList<String>();
        private LayoutInflater inflater;
        Context ct;

        public SuggestionAdapter(Context context) {
            ct = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String strName = suggestions.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SelectDestinationActivity.this).inflate(R.layout.list_item_destination, null);
                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(strName);
            // Suggestion rows show only the key, so the address line is hidden.
            holder.addr.setVisibility(View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Setting the text fires the watcher, which resets the label to search and
                    // bLastActionIsSearch to false and starts another suggestion search. The
                    // cancel label set at the end of this method is what remains.
                    mAutoCompleteTxt.setText(strName);
                    mAutoCompleteTxt.setSelection(strName.length());

                    //隐藏软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                    }

                    lstPoiInfos.clear();
                    myMapViewLayout.ClearPoiResult();
                    list_DesAdapter.notifyDataSetChanged();
                    // Results arrive in onReceivePoiResult, which shows the result panel while the
                    // list is visible.
                    mapSearchUtility.poiSearchInCity(app.mMyLocation == null ? null : app.mMyLocation.city, strName);
                    mBtnSearch.setText(getString(R.string.actv_cancel));
                }
            });

            return convertView;
        }

    }

    /**
     * Adapter for POI search results. It reads lstPoiInfos directly, so the list's contents and
     * notifyDataSetChanged must stay in step.
     */
    public class MyDestinationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lstPoiInfos.size() == 0 ? 0 : lstPoiInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return position < getCount() ? lstPoiInfos.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SelectDestinationActivity.this).inflate(R.layout.list_item_destination, null);
                holder.index = (TextView) convertView.findViewById(R.id.index);
                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are numbered from 1: position 0 is formatted with 1 through the index string.
            holder.index.setText(String.format(getString(R.string.index), position + 1));
            holder.text.setText(lstPoiInfos.get(position).name);
            String addr = lstPoiInfos.get(position).address;
            // A missing or empty address hides the second line. A recycled row must be made
            // visible again, which the else branch does.
            if (addr == null || addr.isEmpty()) {
                holder.addr.setVisibility(View.GONE);
            } else {
                holder.addr.setText(addr);
                holder.addr.setVisibility(View.VISIBLE);
            }
            return convertView;

        }
    }

    /**
     * Adapter for history rows. SetData keeps a reference to the given list, not a copy, so the
     * full history and filtered sublists are swapped in and out.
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
            // Returns null only when no data has been set, and a position past the end is not
            // checked.
            return destinations == null ? null : destinations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SelectDestinationActivity.this).inflate(R.layout.list_item_destination, null);
                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Typedef.HistoryDestination des = destinations.get(position);
            // A null entry is only logged, so a recycled row keeps whatever text it showed before.
            if (des == null) {
                Log.e(TAG, "历史记录某项为null");
            } else {
                holder.text.setText(des.strDesName);
                String addr = des.strAddr;
                if (addr == null || addr.isEmpty()) {
                    holder.addr.setVisibility(View.GONE);
                } else {
                    holder.addr.setText(addr);
                    holder.addr.setVisibility(View.VISIBLE);
                }
            }

            // Tapping a history row restores its name, point, address and saved message as the
            // selection. The item is looked up by position when the tap happens.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Object des = getItem(position);
                    if (des != null) {
                        // The tap already runs on the UI thread, so runOnUiThread executes this at
                        // once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Typedef.HistoryDestination destination = (Typedef.HistoryDestination) des;
                                desPoiInfo = new MyPoiInfo(); // the previous pick may be a search result's own entry
                                desPoiInfo.name = destination.strDesName;
                                desPoiInfo.PoiPt = destination.geoPoint;
                                desPoiInfo.address = destination.strAddr;
                                strMsg = destination.msg;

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
     * Returns the list panel to its default state. It shows the current-location row when curLoc
     * is set, hides results and suggestions, and restores the full history and friend lists,
     * showing each section only when it is non-empty.
     */
    private void ShowHistoryLayout() {
        if (curLoc != null) {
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

        mFriendLocAdapter.SetData(lst_shares);
        mFriendLocAdapter.notifyDataSetChanged();
        if (mFriendLocAdapter.getCount() > 0) {
            lin_friendloc.setVisibility(View.VISIBLE);
        } else {
            lin_friendloc.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the search results and filters the friend and history lists by the current text. The
     * history section is hidden when nothing matches, but otherwise keeps the visibility it
     * already had.
     */
    private void ShowResultLayout() {
        linear_curLoc.setVisibility(View.GONE);
        list_DesAdapter.notifyDataSetChanged();
        lin_suggestion.setVisibility(View.GONE);
        lin_friendloc.setVisibility(View.GONE);
        lin_result.setVisibility(View.VISIBLE);

        //在好友位置中显示出包含建议的列表
        String key = mAutoCompleteTxt.getText().toString();
        List<Share> shares = mFriendLocAdapter.GetMatchItems(key);
        if (shares != null && shares.size() > 0) {
            mFriendLocAdapter.SetData(shares);
            mFriendLocAdapter.notifyDataSetChanged();
            lin_friendloc.setVisibility(View.VISIBLE);
        } else {
            lin_friendloc.setVisibility(View.GONE);
        }

        //在历史目的地列表中显示出包含建议的列表
        List<Typedef.HistoryDestination> history = CalculateMatchItemsInHistory(key);
        if (history != null && history.size() > 0) {
            lv_history_adapter.SetData(history);
            lv_history_adapter.notifyDataSetChanged();
        } else {
            lin_history.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a non-null desPoiInfo. It labels the selection, shows the delete row, shows a toast
     * and switches to the map through ShowMap.
     */
    private void ShowSelectedDestination() {
        if (bSelNotifyPos || bSelStaticLoc) {/*如果是选择UserNotify的Point，或者是StaticLoc*/
            textSelectedDes.setText(getResources().getString(R.string.selected) + desPoiInfo.name);
        } else {
            textSelectedDes.setText(getResources().getString(R.string.selected) + desPoiInfo.name);
        }
        rtLayoutDelDes.setVisibility(View.VISIBLE);
        if (bSelNotifyPos || bSelStaticLoc) {/*如果是在选择UserNotify Point*/
            Toast.makeText(SelectDestinationActivity.this, getResources().getString(R.string.selected) + desPoiInfo.name, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(SelectDestinationActivity.this, getResources().getString(R.string.selected) + desPoiInfo.name, Toast.LENGTH_SHORT).show();
        }
        ShowMap();
    }

    /**
     * The back key leaves through GoBack and is reported as handled. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GoBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The only menu action is a custom view whose label follows the visible panel: switch_to_list
     * while the map shows, select_pt_on_map otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.getMenuInflater().inflate(R.menu.common, menu);

        MenuItem menuOk = menu.findItem(R.id.action_OK);
        RelativeLayout rl = (RelativeLayout) MenuItemCompat.getActionView(menuOk);
        final TextView text = (TextView) rl.findViewById(R.id.text_ok);
        menuOk.setVisible(true);
        if (mapViewLayout.isShown()) {
            text.setText(getResources().getString(R.string.switch_to_list));
        } else {
            text.setText(getString(R.string.select_pt_on_map));
        }
        // Taps on a custom action view do not reach onOptionsItemSelected, so the list/map toggle
        // is repeated here. supportInvalidateOptionsMenu makes this method run again and relabel
        // the action.
        rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (linearLayout_list.isShown()) {
                    linearLayout_list.setVisibility(View.GONE);
                    //隐藏软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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

    /**
     * Saves the outcome per mode and finishes. A notify point is added for userId and uploaded
     * when it is new. My destination goes to its own slot. A static location or shared destination
     * is stored in its slot and also added to history. With no selection, each slot is cleared.
     */
    private void GoBack() {
        //保存相关信息
        Intent intent = new Intent();
        if (desPoiInfo != null) {
            if (bUserNotify) {/*如果是User Notify Poi*/
                // The upload runs only when the manager reports the point as added.
                if ((app.mNotifyPtsMgr.AddOneMarkedPtSetByMe(userId, desPoiInfo))) {
                    //把选择的点传给服务器
                    UploadNotifyPoints("SelectDestionActivity选择一个路过点");
                }
                // Only the user-notify and my-destination modes put a "selected" flag on the
                // result.
                intent.putExtra("selected", true);
            } else if (bSelMyDes) {
                CacheFile.SetMyCurSelectedDes(this, desPoiInfo, strMsg);
                intent.putExtra("selected", true);
            } else {
                if (bSelStaticLoc) {
                    CacheFile.SetCurSelectedStaticLoc(this, desPoiInfo, strMsg);
                } else {
                    CacheFile.SetShareCurSelectedDes(this, desPoiInfo, strMsg);
                }

                //保存最后选择的目的地信息
                CacheFile.SaveHistoryDestination(this, desPoiInfo, strMsg);
            }
        } else {
            if (bUserNotify) {
                intent.putExtra("selected", false);
            } else if (bSelMyDes) {
                // My-destination clears its point but still passes strMsg, while the other two
                // modes pass null for both.
                CacheFile.SetMyCurSelectedDes(this, null, strMsg);
                intent.putExtra("selected", false);
            } else {
                if (bSelStaticLoc) {
                    CacheFile.SetCurSelectedStaticLoc(this, null, null);
                } else {
                    CacheFile.SetShareCurSelectedDes(this, null, null);
                }
            }
        }

        // The result code is SELECT_DESTINATION in every mode, whether or not anything was
        // selected.
        setResult(Constants.SELECT_DESTINATION, intent);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:// 对应ActionBar.DISPLAY_HOME_AS_UP
            {
                GoBack();
            }
            break;
            // Same list/map toggle as the action view listener in onCreateOptionsMenu.
            case R.id.action_OK:
                if (linearLayout_list.isShown()) {
                    linearLayout_list.setVisibility(View.GONE);
                    //隐藏软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
            default:
                break;
        }
        return true;
    }

    /**
     * Uploads the notify points on a new thread. It looks up the user by userId and sends only
     * when that user has a non-empty share id, using the account token and the stored server time
     * difference.
     */
    private void UploadNotifyPoints(final String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationAPI locApi = new LocationAPI(CacheFile.GetServiceAdress(), app);
                User user = app.mUserMgr.GetUserFromID(userId);
                if (user.mShareID != null && !user.mShareID.isEmpty()) {
                    locApi.UploadNotifyLocation(tag, app.mAccount.mAccessToken, app.mNotifyPtsMgr, app.mUserMgr, userId, user.mShareID, app.lTimeDiffWithServer);
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        // Unregistering again after onPause keeps the listener off whenever the activity is not in
        // the foreground.
        if (app.mLocator != null)
            app.mLocator.UnRegisterMyLocationListener(TAG);
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (app.mLocator != null)
            app.mLocator.UnRegisterMyLocationListener(TAG);
        myMapViewLayout.onPause();
        super.onPause();
    }

    /**
     * Re-registers the location listener and refreshes the current-location snapshot and its
     * label, because the position may have changed while paused.
     */
    @Override
    protected void onResume() {
        if (app.mLocator != null)
            app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
        myMapViewLayout.onResume();
        super.onResume();

        //获取当前位置
        final TextView locName = (TextView) findViewById(R.id.text_curLoc);
        if (app.mMyLocation != null && app.mMyLocation.addrStr != null && !app.mMyLocation.addrStr.isEmpty()) {
            curLoc = new MyLocation();
            curLoc.speed = app.mMyLocation.speed;
            curLoc.WGSPt = new MyGeoPoint(app.mMyLocation.WGSPt.dGeoPtLat, app.mMyLocation.WGSPt.dGeoPtLon, app.mMyLocation.WGSPt.coorType);
            curLoc.addrStr = app.mMyLocation.addrStr;
        }
        if (curLoc != null && curLoc.addrStr != null && !curLoc.addrStr.isEmpty()) {
            locName.setText(curLoc.addrStr);
        } else {
            // Hiding the row here also clears curLoc, so ShowHistoryLayout will not show it again.
            curLoc = null;
            linear_curLoc.setVisibility(View.GONE);
        }
    }

    /**
     * Releases the map, the location listener, the search helper and the friend adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        /*在activity执行onDestroy时执行mpv.onDestroy()，实现地图生命周期管理*/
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
        /*在activity执行onSaveInstanceState时执行MapView.onSaveInstanceState (outState)，实现地图生命周期管理*/
        myMapViewLayout.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        /*在activity执行onRestoreInstanceState时执行mpv.onRestoreInstanceState (savedInstanceState)，实现地图生命周期管理*/
        myMapViewLayout.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Does nothing without a selection. Otherwise it draws the selection on the map, sets the
     * location button mode, switches from the list to the map with the keyboard hidden, and
     * refreshes the menu label.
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
                        //隐藏软键盘
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
     * Message code posted by the location listener to mainHandler.
     */
    public static final int REFRESH_MY_LOC = 1;//刷新我的位置

    /**
     * Keeps the newest fix and asks mainHandler to redraw. A null location is ignored, so the
     * previous fix stays in use.
     */
    public class MyLocationListenerInSelDes implements MyLocator.MyLocationListener {

        @Override
        public void onReceiveLocation(MyLocation location) {
            if (location == null) {
                return;
            }

            //接收到自己的位置信息，需要处理
            myCurLocation = location;
            if (mainHandler != null) {
                mainHandler.sendEmptyMessage(REFRESH_MY_LOC);
            }
        }

        /**
         * POI location callbacks are not used on this screen.
         */
        @Override
        public void onReceivePoi(MyLocation poiLocation) {
        }
    }
}
