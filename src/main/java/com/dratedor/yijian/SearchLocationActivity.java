/*
 * Lets the user look up a place by keyword, pick it on a map and start route selection from it.
 * Typing drives two sources at once: a suggestion search whose keys fill the suggestion list, and
 * a substring filter over saved search history. Pressing search or tapping a suggestion or history
 * row runs a POI search in the current city and saves the keyword. Results arrive through
 * MyMapSearchUtility callbacks into the shared lstPoiInfos, which backs the result list, and the
 * same results are drawn on the map. The history, suggestion and result panels are toggled inside
 * the list container, and a menu action swaps that container with the map; location fixes reach
 * the map through mainHandler messages.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.Typedef.MAP_TYPE;
import com.dratedor.yijian.manager.ActionBarManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every back path (up button, hardware back, menu home) finishes with result code 27 and an empty
 * Intent, so the caller can tell a plain close apart from other outcomes.
 */
public class SearchLocationActivity extends BaseActivity {

    /**
     * Message what posted by the location listener to mainHandler; on receipt the handler pushes
     * curLoc into the map overlay.
     */
    public static final int REFRESH_MY_LOC			= 1;

    private final String TAG = "SearchLocationActivity";
    /**
     * Latest fix. It starts as the application's stored location, is replaced by each non-null
     * location from MyLocationListenerInSelDes, and is read by the REFRESH_MY_LOC handler.
     */
    private MyLocation curLoc;
    /**
     * The place to show on the map. It is set by a result row tap or a POI overlay tap and read by
     * ShowMap, which does nothing while it is null.
     */
    private MyPoiInfo desPoiInfo = null;
    private MyListView lv_des = null;
    private MyListView lv_his = null;
    private MyListView lv_suggestion = null;
    private LinearLayout linearLayout_list = null;
    private LinearLayout lin_result, lin_suggestion, lin_history;
    private MyDestinationAdapter list_DesAdapter = null;
    private MyHIsDestinationAdapter lv_history_adapter = null;
    /**
     * Current POI search results, shared by the search callbacks, which clear and refill it, and
     * by MyDestinationAdapter, which reads it directly. The list must therefore be notified after
     * each change.
     */
    private List<MyPoiInfo> lstPoiInfos = new ArrayList<MyPoiInfo>();
    /**
     * History read once from CacheFile in onCreate. It may be null, which every reader checks.
     * DoSearch writes new keywords to CacheFile, but this class never reads them back into this
     * list.
     */
    private List<String> lstHisDes;
    /**
     * Keys of the latest non-empty suggestion result. They are kept across empty results so that
     * MatchInput can filter the previous keys locally.
     */
    private List<String> lst_suggestion = new ArrayList<String>();
    private EditText mAutoCompleteTxt = null;
    private Button mBtnSearch;
    private SuggestionAdapter mSuggestAdapter = null;

    private MainApplication app = null;

    /**
     * 地图结果视图
     */
    private RelativeLayout mapViewLayout;
    private MyMapViewLayout myMapViewLayout = null;
    private MyMapSearchUtility mapSearchUtility;

    /**
     * 定位监听类对象
     */
    private MyLocationListenerInSelDes myLocationListener = null;
    /**
     * True right after DoSearch, and reset by any text change. ShowSuggestionLayout uses it to
     * decide whether panels are switched or only the history data is updated.
     */
    private boolean bLastActionIsSearch = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MainApplication) getApplication();
        app.initApplication(true);

        ActionBarManager.SetMyActionBar(this);
        ActionBarManager.SetDisplayHomeAsUpEnabled(this, true,new ActionBarManager.OnBackButtonClickListener() {
            @Override
            public void onClicked() {
                Intent data = new Intent();
                SearchLocationActivity.this.setResult(27, data);
                SearchLocationActivity.this.finish();
            }
        });
        ActionBarManager.SetTitle(this,R.string.title_search_location);
        setContentView(R.layout.activity_searchlocation);

        // Resize mode shrinks the window above the keyboard so the lists stay reachable. The
        // hidden state keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        curLoc = app.mMyLocation;

        mapViewLayout = (RelativeLayout) findViewById(R.id.layout_mapview);

        // Picks the map implementation from the app setting; the resulting layout is the single
        // map object that all later calls go through.
        MAP_TYPE   iMapType= MyMapManager.getUsedMap(app,false);
        if (MAP_TYPE.MAP_GOOGLE == iMapType){
            myMapViewLayout = new GoogleMapViewLayout(this,MyMapViewLayout.MAP_WIDGET_TYPE.SEARCH_LOCATION);
        }
        else if (MAP_TYPE.MAP_BAIDU == iMapType){
            myMapViewLayout = new BaiduMapViewLayout(this,MyMapViewLayout.MAP_WIDGET_TYPE.SEARCH_LOCATION);
        }
        else if (MAP_TYPE.MAP_GAODE == iMapType){
        }

        mapViewLayout.addView(myMapViewLayout);
        // The map starts invisible, so isShown is false and the menu first offers to select a
        // point on the map. The list container is what the user sees first.
        mapViewLayout.setVisibility(View.INVISIBLE);
        myMapViewLayout.setOnButtonClickListener(new MyMapButtonClickListenerInSearchLoc());
        myMapViewLayout.setOnOverlayTapListener(new MyMapViewLayout.MyMapOverlayTapListener(){

            @Override
            public void onPoiOverlayTap(MyPoiInfo myPoiInfo) {
                // A POI tapped on the map is only recorded as the chosen place; ShowMap and the
                // overlay use it later.
                desPoiInfo = myPoiInfo;
            }

            @Override
            public void onMyLocationOverlayTap() {

            }

            @Override
            public void onMyFriendMarkerTap() {

            }

            @Override
            public void onFriendDestMarkerTap() {

            }

            @Override
            public void onMyLocationMarkerTap() {

            }

            @Override
            public void onMyDestMarkerTap() {

            }

            @Override
            public void onNotifyMarkerTap() {

            }
        });

        mapSearchUtility = new MyMapSearchUtility(app.mMapManager,app);
        // View work in each callback is wrapped in runOnUiThread, so the callbacks do not depend
        // on which thread delivers them.
        mapSearchUtility.SetOnMySearchUtilityListener(new MyMapSearchUtility.MySearchUtilityListener() {
            @Override
            public void onReceiveGeocode(MyGeoPoint myGeoPoint, int iErrCode) {

            }

            @Override
            public void onReceiveReverseGeocode(String address, String city, int iErrCode, ArrayList<String> lstPoiAddress) {

            }

            @Override
            public void onReceivePoiResult(PoiResult poiResult) {
                // Acts only when Baidu is the map in use. The ArrayList overload below handles
                // every other map, so exactly one of the two consumes a search.
                if (MAP_TYPE.MAP_BAIDU == MyMapManager.getUsedMap(app, false)) {

                    List<MyPoiInfo> myPoiInfos = new ArrayList<MyPoiInfo>();
                    if (poiResult != null) {
                        List<com.baidu.mapapi.search.core.PoiInfo> baidupois = poiResult.getAllPoi();
                        if (baidupois != null) {
                            for (com.baidu.mapapi.search.core.PoiInfo baidupoi : baidupois) {
                                MyPoiInfo myPoiInfo = new MyPoiInfo();

                                // Each Baidu POI point is built with coordinate type 4 and
                                // converted by CoordTransform into a fresh point created with type
                                // 1. The remaining fields are copied one by one.
                                MyGeoPoint myGeoPoint = new MyGeoPoint(baidupoi.location.latitude, baidupoi.location.longitude, Typedef.CoorType_BD09, null);
                                myPoiInfo.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
                                CoordTransform.convertGeoPt(myGeoPoint, myPoiInfo.PoiPt);

                                myPoiInfo.address = baidupoi.address;
                                myPoiInfo.city = baidupoi.city;
                                myPoiInfo.ePoiType = baidupoi.type.getInt();
                                myPoiInfo.hasCaterDetails = baidupoi.hasCaterDetails;
                                myPoiInfo.name = baidupoi.name;
                                myPoiInfo.phoneNum = baidupoi.phoneNum;
                                myPoiInfo.postCode = baidupoi.postCode;
                                myPoiInfo.uid = baidupoi.uid;

                                myPoiInfos.add(myPoiInfo);
                            }
                        }
                    }

                    // The shared list is emptied before the copy so old results never mix with new
                    // ones; a null or empty result leaves it empty.
                    lstPoiInfos.clear();
                    if (myPoiInfos != null && myPoiInfos.size() > 0) {
                        lstPoiInfos.addAll(myPoiInfos);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result panel is switched in only while the list container is
                                // visible. When the map is showing, only the overlays change.
                                if (linearLayout_list.isShown()) {
                                    ShowResultLayout();
                                }
                                myMapViewLayout.ClearPoiResult();
                                myMapViewLayout.ShowPoiResult(poiResult);
                            }
                        });
                    } else {
                        // Right after the clear this is always true, so a search with no hits
                        // clears the map and, if the list is visible, shows the empty result
                        // panel.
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
            }

            @Override
            public void onReceivePoiResult(ArrayList<MyPoiInfo> poiInfos, int iErrCode) {
                // Non-Baidu maps deliver ready-made MyPoiInfo objects, which are copied in as they
                // are; the empty case behaves as in the Baidu overload.
                if (!MAP_TYPE.MAP_BAIDU.equals( MyMapManager.getUsedMap(app,false))) {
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
            }

            @Override
            public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> mySuggestionInfos, int iErrCode) {
                // A non-empty result replaces the stored keys, which are handed to the adapter on
                // the UI thread. SetSuggestions copies them, so the adapter keeps its own list.
                if (mySuggestionInfos != null && mySuggestionInfos.size() > 0) {
                    lst_suggestion.clear();

                    for (int index = 0; index < mySuggestionInfos.size(); ++index) {
                        MySuggestionInfo suggestionInfo = mySuggestionInfos.get(index);
                        lst_suggestion.add(suggestionInfo.key);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSuggestAdapter.SetSuggestions(lst_suggestion);
                            mSuggestAdapter.notifyDataSetChanged();
                        }
                    });
                } else{
                    // When the service returns no suggestions, the previous keys are filtered
                    // locally against the current text instead of being left stale.
                    String string = mAutoCompleteTxt.getText().toString();
                    MatchInput(string,SearchLocationActivity.this);
                }


            }

        });

        mBtnSearch = (Button)this.findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = mAutoCompleteTxt.getText().toString();
                // Empty text makes the button do nothing. Otherwise its label acts as the mode:
                // the search label runs DoSearch, and any other label (the cancel one set by
                // DoSearch) clears the text and returns to the history panel.
                if (string != null && !string.isEmpty()) {
                    if (mBtnSearch.getText().equals(getString(R.string.actv_search))) {
                        DoSearch(mAutoCompleteTxt.getText().toString());
                    }
                    else {
                        // Clearing the text also fires the watcher with empty text, which shows
                        // the history panel as well.
                        mAutoCompleteTxt.setText("");
                        bLastActionIsSearch = false;
                        mBtnSearch.setText(getString(R.string.actv_search));
                        ShowHistoryLayout();
                    }
                }
            }
        });

        mAutoCompleteTxt = (EditText)findViewById(R.id.actv_search);

        mSuggestAdapter = new SuggestionAdapter(this);

        lv_suggestion = (MyListView)findViewById(R.id.list_suggestion);
        lin_suggestion = (LinearLayout)findViewById(R.id.linear_suggestion);

        lv_suggestion.setAdapter(mSuggestAdapter);
        lin_suggestion.setVisibility(View.GONE);

        // Every edit goes through the watcher, which resets the button label and switches between
        // the history and suggestion panels.
        mAutoCompleteTxt.addTextChangedListener(new watcher());

        linearLayout_list = (LinearLayout) findViewById(R.id.linear_list);
        lv_des = (MyListView) findViewById(R.id.list_destinations);
        lin_result = (LinearLayout) findViewById(R.id.linear_result);

        list_DesAdapter = new MyDestinationAdapter();

        lv_des.setAdapter(list_DesAdapter);
        lv_des.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row at index equal to the result count lies past the last POI and is ignored.
                // Any other row becomes the chosen place and the map is shown.
                if (position != lstPoiInfos.size()) {
                    MyPoiInfo des = (MyPoiInfo) list_DesAdapter.getItem(position);
                    desPoiInfo = des;
                    ShowMap();
                }
            }
        });

        lin_result.setVisibility(View.GONE);

        lin_history = (LinearLayout) findViewById(R.id.linear_his);
        lv_his = (MyListView) findViewById(R.id.list_history);
        lstHisDes = CacheFile.GetSearchHistory(this);

        lv_history_adapter = new MyHIsDestinationAdapter();
        lv_history_adapter.SetData(lstHisDes);
        lv_his.setAdapter(lv_history_adapter);
        lv_his.setFooterDividersEnabled(true);

        // With no saved history the history panel starts hidden, and the suggestion and result
        // panels are already gone.
        if(lstHisDes == null || lstHisDes.size() == 0) {
            lin_history.setVisibility(View.GONE);
        }

        myLocationListener = new MyLocationListenerInSelDes();
        // Registration is keyed by the name string. The same key is used to unregister in onPause,
        // onStop and onDestroy and to register again in onResume.
        if (null != app.mLocator)
            app.mLocator.RegisterMyLocationListener("SearchLocationActivity", myLocationListener);

        // Created in onCreate, this handler runs on the main thread. For REFRESH_MY_LOC it sets
        // the speed only when a location exists, but always passes curLoc to the overlay update.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int iWhat = msg.what;
                switch(iWhat) {
                    case REFRESH_MY_LOC:
                        if (null != curLoc) {
                            myMapViewLayout.setMySpeed(curLoc.speed);
                        }
                        myMapViewLayout.UpdateMyOverlay(curLoc);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
        // Request 27 is the route screen started from the map. When it returns SELECT_ROUTE, this
        // screen closes and MyLocationActivity is started with request code 18; other results are
        // ignored.
        if (iRequestCode == 27 &&
                iResultCode == Constants.SELECT_ROUTE){
            finish();
            Intent intent = new Intent();
            intent.setClass(SearchLocationActivity.this,MyLocationActivity.class);
            startActivityForResult(intent, 18);
        }
    }

    /**
     * Runs one POI search. It first clears old results from the list and map, switches the button
     * to its cancel label and hides the keyboard. It then searches in the city of the
     * application's stored location and saves the keyword to history; results come back through
     * the onReceivePoiResult callbacks.
     */
    private void DoSearch(String keyword){
        lstPoiInfos.clear();
        list_DesAdapter.notifyDataSetChanged();
        myMapViewLayout.ClearPoiResult();
        mBtnSearch.setText(getString(R.string.actv_cancel));
        InputMethodManager imm = (InputMethodManager) (this.getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null){
            imm.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0); //强制隐藏键盘
        }

        if (app.mMyLocation != null)
            mapSearchUtility.poiSearchInCity(app.mMyLocation.city,keyword);
        CacheFile.SaveSearchHistory(this, keyword);
        bLastActionIsSearch = true;
    }

    /**
     * Keeps the previous suggestion keys that contain key as a literal, case-sensitive substring,
     * and shows them. For example, key "a.b" matches "xa.by" but not "axb", because quoting turns
     * the dot into plain text. The activity argument is only used to post to the UI thread.
     */
    private void MatchInput(final String key,Activity acvitity){
        // 按字面文本匹配，避免输入中的正则特殊字符
        Pattern p = Pattern.compile(Pattern.quote(key));
        List<String> lstMatches = new ArrayList<String>();
        for (int i = 0; i < lst_suggestion.size(); i++){
            String strSuggestion = lst_suggestion.get(i);
            Matcher matcher = p.matcher(strSuggestion);
            if (matcher.find()){
                lstMatches.add(strSuggestion);
            }
        }

        acvitity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSuggestAdapter.SetSuggestions(lstMatches);
                mSuggestAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Returns history entries that contain the trimmed key as a case-sensitive substring. Null,
     * empty or all-blank keys give null, and a null history gives an empty list. Example: history
     * ["West Lake", "Lake View", "Park"] with key " Lake " trims to "Lake" and returns the first
     * two.
     */
    private List<String> CalculateMatchItemsInHistory(String key){
        if (key == null || key.isEmpty())
            return null;

        List<String> lstMatches = new ArrayList<String>(); // 匹配成功的
        String strMatch = key.trim();
        if (strMatch.length() == 0){
            lstMatches = null;
        }
        else {
            if (lstHisDes != null) {
                String desName = null;
                for (String des : lstHisDes) {
                    desName = des;
                    int size = desName.indexOf(strMatch);
                    if (size != -1)
                        lstMatches.add(des);
                }
            }
        }
        return lstMatches;
    }
    /**
     * After a search, only the history adapter's data is replaced with matches. Otherwise the
     * suggestion panel replaces the result panel, and the history panel shows only when some
     * history entry matches the text.
     */
    private void ShowSuggestionLayout(){

        if (bLastActionIsSearch) {
            String string = mAutoCompleteTxt.getText().toString();
            List<String> lstMatches = CalculateMatchItemsInHistory(string);
            if (lstMatches != null && lstMatches.size() > 0) {
                // SetData keeps this list itself, so the adapter shows these matches until
                // ShowHistoryLayout hands back the full history.
                lv_history_adapter.SetData(lstMatches);
                lv_history_adapter.notifyDataSetChanged();
            }
        }
        else {
            lin_result.setVisibility(View.GONE);
            lin_suggestion.setVisibility(View.VISIBLE);
            String string = mAutoCompleteTxt.getText().toString();
            List<String> lstMatches = CalculateMatchItemsInHistory(string);
            if (lstMatches != null && lstMatches.size() > 0){
                lv_history_adapter.SetData(lstMatches);
                lv_history_adapter.notifyDataSetChanged();
                lin_history.setVisibility(View.VISIBLE);
            }
            else{
                lin_history.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the full saved history alone, or no panel at all when there is none. It runs when the
     * text becomes empty or a search is cancelled.
     */
    private void ShowHistoryLayout(){
        lin_result.setVisibility(View.GONE);
        lin_suggestion.setVisibility(View.GONE);

        if (lstHisDes != null && lstHisDes.size() > 0){
            lv_history_adapter.SetData(lstHisDes);
            lv_history_adapter.notifyDataSetChanged();
            lin_history.setVisibility(View.VISIBLE);
        }
        else{
            lin_history.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the list from lstPoiInfos and makes the result panel the only visible one, even
     * when the search found nothing.
     */
    private void ShowResultLayout(){
        list_DesAdapter.notifyDataSetChanged();

        lin_suggestion.setVisibility(View.GONE);
        lin_history.setVisibility(View.GONE);
        lin_result.setVisibility(View.VISIBLE);
    }

    private void ShowSelectedDestination(){
        ShowMap();
    }

    /**
     * Back finishes with result 27, like the up button, and is reported as handled. Other keys get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            setResult(27, data);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the route screen request. Each end is sent as address, latitude, longitude and
     * coordinate type, or as a flag meaning the user's own location when that end is null. The
     * screen is started with request code 27, which onActivityResult matches.
     */
    private class MyMapButtonClickListenerInSearchLoc implements MyMapViewLayout.MyMapButtonClickListener {

        @Override
        public void onRouteButtonClick(MyPoiInfo srcPt, MyPoiInfo destPt) {

            Intent intent = new Intent();
            if (null != srcPt) {
                intent.putExtra("from_addr", srcPt.address);
                intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
                intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
                intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
            } else {
                intent.putExtra("from_mylocation", true);
            }

            if (null != destPt) {
                intent.putExtra("to_addr", destPt.address);
                intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
                intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
                intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
            } else {
                intent.putExtra("to_mylocation", true);
            }

            intent.setClass(SearchLocationActivity.this, SelectRouteActivity.class);
            startActivityForResult(intent, 27);
        }

        @Override
        public void onRouteDetailClick() {

        }

        @Override
        public void onRouteClose() {

        }

        @Override
        public void onRouteSumClick() {

        }
    }

    /**
     * The OK item uses a custom action view, so its own click listener does the toggle. The label
     * reads the map's current visibility each time the menu is rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.common, menu);
        MenuItem	menuItem = menu.findItem(R.id.action_OK);
        RelativeLayout rlayoutOk = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
        TextView textItem = (TextView) rlayoutOk.findViewById(R.id.text_ok);
        menuItem.setVisible(true);
        if(mapViewLayout.isShown()){
            textItem.setText(getResources().getString(R.string.switch_to_list));
        }else{
            textItem.setText(getString(R.string.select_pt_on_map));
        }

        rlayoutOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Swaps the list container and the map, hiding the keyboard when the map comes up.
                // supportInvalidateOptionsMenu then rebuilds the menu so the label follows the new
                // state.
                if(linearLayout_list.isShown()){
                    linearLayout_list.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) (SearchLocationActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE));
                    if (imm != null){
                        imm.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0); //强制隐藏键盘
                    }
                    mapViewLayout.setVisibility(View.VISIBLE);
                }
                else{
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
            // The up arrow delivered as a menu item ends the screen with result 27, like the other
            // back paths.
            case android.R.id.home:
                Intent data = new Intent();
                setResult(27, data);
                finish();
                break;
            // Same toggle as the action view's listener, for when the item click is delivered here
            // instead.
            case R.id.action_OK:
                if(linearLayout_list.isShown()){
                    linearLayout_list.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) (this.getSystemService(Context.INPUT_METHOD_SERVICE));
                    if (imm != null) {
                        //强制隐藏键盘
                        imm.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0);
                    }
                    mapViewLayout.setVisibility(View.VISIBLE);
                }
                else{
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
     * 定位SDK监听函数
     */
    public class MyLocationListenerInSelDes implements MyLocator.MyLocationListener {

        @Override
        public void onReceiveLocation(MyLocation location) {
            // Null fixes are dropped, so curLoc keeps the last good one. The map update is posted
            // to mainHandler rather than done in this callback.
            if (null == location)
                return;

            curLoc = location;
            if (null != mainHandler) {
                mainHandler.sendEmptyMessage(REFRESH_MY_LOC);
            }
        }
        @Override
        public void onReceivePoi(MyLocation myLocation) {

        }

    }

    @Override
    protected void onStop() {
        // Unregistering under the same key also happens in onPause and onDestroy, so it may run
        // more than once per stop.
        app.mLocator.UnRegisterMyLocationListener("SearchLocationActivity");
        super.onStop();
    }

    @Override
    protected void onPause() {
        app.mLocator.UnRegisterMyLocationListener("SearchLocationActivity");
        // The map view gets the activity's pause, resume, destroy and saved-state callbacks
        // forwarded, as embedded Google and Baidu map views require.
        myMapViewLayout.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registers again on each resume, pairing with the unregister in onPause.
        app.mLocator.RegisterMyLocationListener("SearchLocationActivity", myLocationListener);
        myMapViewLayout.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        myMapViewLayout.onDestroy();

        if (null != app.mLocator) {
            app.mLocator.UnRegisterMyLocationListener("SearchLocationActivity");
        }

        // Releases the search utility last, after the map and location listener are detached.
        if (mapSearchUtility != null)
            mapSearchUtility.destroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
     * Does nothing without a chosen place. On the UI thread it marks the place on the map,
     * switches from the list to the map if the list is showing (hiding the keyboard), and rebuilds
     * the menu so its label follows.
     */
    private void ShowMap() {
        if(desPoiInfo != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myMapViewLayout.ShowChosenPoiOverlay(desPoiInfo);

                    if (linearLayout_list.isShown()) {
                        linearLayout_list.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) (SearchLocationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE));
                        if (imm != null){
                            imm.hideSoftInputFromWindow(mAutoCompleteTxt.getWindowToken(), 0); //强制隐藏键盘
                        }
                        mapViewLayout.setVisibility(View.VISIBLE);
                    }

                    supportInvalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * afterTextChanged resets the button to its search label on any edit. onTextChanged already
     * runs on the UI thread, so runOnUiThread executes its runnable at once. The runnable clears
     * the search flag, then shows history for empty text, or otherwise shows suggestions and
     * starts a new suggestion search in the stored city.
     */
    class watcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            mBtnSearch.setText(getString(R.string.actv_search));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            SearchLocationActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bLastActionIsSearch = false;
                    if (s.length() <= 0){
                        ShowHistoryLayout();
                    }
                    else {
                        ShowSuggestionLayout();
                        if (app.mMyLocation != null)
                            mapSearchUtility.suggestionSearch(s.toString(), app.mMyLocation.city);
                    }
                }
            });
        }
    }

    /**
     * Holds its own copy of the keys: SetSuggestions clears and refills the internal list, so
     * callers may pass lists they later change. Tapping a row searches for that key directly
     * without putting it into the text box.
     */
    public class SuggestionAdapter extends BaseAdapter {

        Context ct;
        private LayoutInflater inflater;
        private List<String> suggestions = new ArrayList<String>();
        public SuggestionAdapter(Context ct) {
            this.ct = ct;
            inflater = (LayoutInflater) this.ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void SetSuggestions(List<String> suggestions){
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
            final ViewHolder holder;
            final String strName = suggestions.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SearchLocationActivity.this).inflate(
                        R.layout.list_item_destination, null);
                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(strName);
            holder.addr.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DoSearch(strName);
                }
            });

            return convertView;
        }
    }

    /**
     * Shows whatever list SetData last gave it, by reference, or nothing for null. A row tap reads
     * the entry at click time through getItem, runs DoSearch, then puts the keyword in the text
     * box with the cursor at its end.
     */
    public class MyHIsDestinationAdapter extends BaseAdapter {
        private List<String> destinations = null;
        public void SetData(List<String> des){
            destinations = des;
        }
        @Override
        public int getCount() {
            return ((destinations == null) ? 0 : destinations.size());
        }

        @Override
        public Object getItem(int position) {
            return ((destinations == null) ? null : destinations.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SearchLocationActivity.this)
                        .inflate(R.layout.list_item_destination, null);

                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final String des = destinations.get(position);
            if (des == null)
                Log.e(TAG, "历史记录某项为null");
            else {

                holder.text.setText(des);
                holder.addr.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String keyword = (String) getItem(position);
                    if (keyword != null && keyword.length() != 0) {
                        DoSearch(keyword);
                        mAutoCompleteTxt.setText(keyword);
                        mAutoCompleteTxt.setSelection(keyword.length());// to be set the cursor in last sequence
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Reads lstPoiInfos directly with no copy, so it reflects the list as of its last
     * notifyDataSetChanged. getItem returns null for positions past the end.
     */
    public class MyDestinationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ((lstPoiInfos.size() == 0) ? 0 : lstPoiInfos.size());
        }

        @Override
        public Object getItem(int position) {
            return ((position < getCount()) ? lstPoiInfos.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SearchLocationActivity.this)
                        .inflate(R.layout.list_item_destination, null);

                holder.index = (TextView) convertView.findViewById(R.id.index);
                holder.text = (TextView) convertView.findViewById(R.id.list_item);
                holder.addr = (TextView) convertView.findViewById(R.id.list_item_adr);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Rows are numbered from 1: position 0 shows the index string formatted with 1. The
            // address line hides for a null or empty address and shows again when a recycled row
            // gets one.
            holder.index.setText(String.format(getString(R.string.index), position + 1));
            holder.text.setText(lstPoiInfos.get(position).name);
            String addr = lstPoiInfos.get(position).address;
            if (addr == null || addr.isEmpty()) {
                holder.addr.setVisibility(View.GONE);
            } else {
                holder.addr.setText(addr);
                holder.addr.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    class ViewHolderLastItem {
        TextView text;
    }

    /**
     * Cache of row views stored in the row's tag. Only MyDestinationAdapter fills index; the other
     * adapters leave it unset.
     */
    class ViewHolder {
        TextView index;
        TextView text;
        TextView addr;
    }
}
