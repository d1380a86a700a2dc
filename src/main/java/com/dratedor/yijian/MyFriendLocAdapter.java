/*
 * Binds a list of friends' location shares to rows showing each friend's photo, nickname and
 * address, and turns coordinates that have no known address into text by reverse geocoding.
 * getView looks for an address first in the mAddr cache, then in the share itself, and only then
 * starts a throttled search. The search listener writes each answer into mAddr and passes it to
 * the AdapterCallback, keyed by the same tag the row's address view carries. getItem, the click
 * handler and GetMatchItems all read that shared cache, so a share's address is there only after
 * it has been resolved or shown once. destroy must be called to release the image loader and the
 * search utility.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MyFriendLocAdapter extends BaseAdapter {

    /**
     * Host hooks: onClicked receives the tapped row's Share, and ReceivedAddress receives each
     * geocoded address with the user ID plus the suffix "_addr", which matches the tag set on that
     * row's address TextView.
     */
    interface AdapterCallback {
        public void onClicked(Share share);
        public void ReceivedAddress(String strUserID, String strAddress);
    }

    /**
     * Child views cached on the row's tag, so a recycled row is not searched again with
     * findViewById.
     */
    class ViewHolder {
        ImageView mPhoto;
        TextView  mAddr;
        TextView  mName;
    }

    private Activity mAct;
    private AdapterCallback mCallback;
    private UserManager mUserMgr;
    private List<Share> mShares;
    private ImageLoader imgLoader;
    /**
     * Resolved address text per user ID. SetData does not clear it, so addresses carry over when
     * the list is reloaded.
     */
    private Map<String, String> mAddr = new HashMap<String, String>();
    /**
     * Nickname overrides per user ID, checked in getView before the UserManager's nickname and
     * emptied by SetData.
     */
    private Map<String, String> mNicknames = new HashMap<String,String>();

    private MyMapSearchUtility myMapSearchUtility = null;
    private MyMapSearchListener myMapSearchListener = null;
    /**
     * Time in milliseconds of the last reverse geocode request per user ID. A user appears here
     * only once a request has been sent, and the listener drops answers for users not in this map.
     */
    private Map<String, Long> mUserAddrRevTimeMap = new HashMap<String, Long>();

    private class MyMapSearchListener implements MyMapSearchUtility.MySearchUtilityListener {

        @Override
        public void onReceiveReverseGeocode(String strAddr,
                String strCity, int error, ArrayList<String> parameters) {
            // Only successful answers are used; parameters carries back the list built in
            // SearchUserAddr, with the user ID first and the radius second.
            if (error == 0 && parameters != null && parameters.size() > 0) {
                String strUserId = parameters.get(0);
                if (strUserId != null
                        && mUserAddrRevTimeMap.containsKey(strUserId) ) {
                    // A missing or non-numeric radius stays 0 and adds no accuracy suffix.
                    int radius = 0;
                    if (parameters.size() >= 2 && parameters.get(1) != null) {
                        try {
                            radius = Integer.parseInt( parameters.get(1) );
                        } catch (NumberFormatException exp) {
                        }
                    }
                    // Example: a radius of 25 appends the accuracy string formatted with 25, while
                    // a radius of 10 or less appends nothing.
                    if (radius > 10) {
                        String strRadius = String.format(
                                mAct.getString(R.string.accuracy),
                                radius);
                        strAddr = new StringBuilder(strAddr).append(
                                strRadius).toString();
                    }
                    // The cache is written before the callback, so a redraw the host triggers from
                    // the callback finds the address in getView.
                    mAddr.put(strUserId, strAddr);
                    if (mCallback != null) {
                        mCallback.ReceivedAddress(strUserId + "_addr", strAddr);
                    }
                }
            }
        }

        @Override
        public void onReceiveGeocode(MyGeoPoint myGeoPoint, int error) {
        }

        @Override
        public void onReceiveSuggestionResult(
                ArrayList<MySuggestionInfo> suggestionInfos, int error) {
        }

        @Override
        public void onReceivePoiResult(ArrayList<MyPoiInfo> poiInfos,
                int error) {
        }

        @Override
        public void onReceivePoiResult(PoiResult poiResult) {
        }
    }

    public MyFriendLocAdapter(Activity act, UserManager userMgr,
            ImageLoader.ImageCallback imgCallback, MyMapManager mMapManager) {
        mAct = act;
        mUserMgr = userMgr;
        imgLoader = new ImageLoader(act, userMgr, imgCallback);
        imgLoader.SetGreyPhotoWhenUserIsOffline(false);

        myMapSearchUtility = new MyMapSearchUtility( mMapManager , mAct);
        myMapSearchListener = new MyMapSearchListener();
        // Every reverse geocode answer from this utility goes to the inner listener, which fills
        // mAddr.
        myMapSearchUtility.SetOnMySearchUtilityListener( myMapSearchListener ) ;
    }

    /**
     * Replaces the list without notifying the view. The address cache and the request times are
     * kept; only the nickname overrides are dropped.
     */
    public void SetData(List<Share> shares) {
        mNicknames.clear();
        mShares = shares;
    }

    public void SetCallback(AdapterCallback callback) {
        mCallback = callback;
    }

    public void destroy() {
        imgLoader.Release();
        if (myMapSearchUtility != null)
            myMapSearchUtility.destroy();
    }

    @Override
    public int getCount() {
        return mShares == null ? 0 : mShares.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public Object getItem(int pos) {
        Share share = mShares.get(pos);
        // Fills an empty share location from the address cache by changing the Share object
        // itself, so callers of getItem, including the click handler, see the resolved address.
        if (share.mCurrentLocation == null || share.mCurrentLocation.isEmpty())
        {
            share.mCurrentLocation = mAddr.get(share.mUser.mUserID);
        }
        return share;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates the layout and looks up children only for a new row; a recycled row takes its
        // ViewHolder from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = mAct.getLayoutInflater().inflate(
                    R.layout.list_item_friendloc , null);
            holder.mPhoto = (ImageView) view.findViewById(R.id.img_photo);
            holder.mName = (TextView) view.findViewById(R.id.txt_name);
            holder.mAddr = (TextView) view.findViewById(R.id.txt_addr);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Share share = mShares.get(pos);
        User user = mUserMgr.GetUserFromID( share.mUser.mUserID );

        // The address tag equals the ID later sent to ReceivedAddress, which lets the host find
        // this TextView when a late address arrives; the photo tag is the bare user ID.
        holder.mAddr.setTag(user.mUserID + "_addr");
        holder.mPhoto.setTag(user.mUserID);

        String nick = mNicknames.get(user.mUserID);
        if (nick != null && !nick.isEmpty())
            holder.mName.setText(nick);
        else
            holder.mName.setText(mUserMgr.GetUserNickName(user.mUserID));

        // Lookup order is the cache first, then the share's own location, which is copied into the
        // cache when present.
        String addr = mAddr.get(user.mUserID);

        if ((addr == null || addr.length() == 0))
        {
            addr = share.mCurrentLocation;
            if (addr != null) // update cache
                mAddr.put(user.mUserID, addr);
        }

        // With no address yet, the row shows the requesting text and a search starts.
        // SearchUserAddr throttles repeats, so redrawing the same row does not send a request
        // every time.
        if (addr != null && addr.length() > 0) {
            holder.mAddr.setText(addr);
        } else {
            holder.mAddr.setText(mAct.getString(R.string.requesting));
            SearchUserAddr(user.mUserID, share.mCurLocPt,
                    (int) share.mLocationRadius);
        }

        holder.mPhoto.setImageBitmap(null);
        holder.mPhoto.setImageBitmap(imgLoader.LoadBitmap(user.mUserID,
                user.mUserType, user.mProfileImagePath, false));
        // A new listener is set on every bind, so a recycled view reports its current pos. Going
        // through getItem passes the Share with its cached address filled in.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    Object object = getItem( pos );
                    if ( object == null)
                        mCallback.onClicked(null);
                    else
                        mCallback.onClicked( (Share)object );
                }
            }
        });

        return view;
    }

    /**
     * Starts a reverse geocode search for the user's address, at most once
     * every 30 seconds per user.
     */
    private void SearchUserAddr(String strUserID,
            MyGeoPoint myGeoPoint, int radius) {
        // The params list travels with the request and comes back in onReceiveReverseGeocode, with
        // the user ID at index 0 and the radius as text at index 1.
        ArrayList<String> params = new ArrayList<String>();
        params.add( strUserID );
        params.add( Integer.toString(radius) );
        long curTime = System.currentTimeMillis();
        // The first request for a user is sent at once, and later ones only after the interval has
        // passed. The time is recorded when a request is sent, whether or not it succeeds.
        if (mUserAddrRevTimeMap.containsKey(strUserID)) {
            long lastTime = mUserAddrRevTimeMap.get(strUserID);
            if ((curTime - lastTime) > Constants.MIN_REVERSE_GEO_INTERVAL) { // Doesn't update too frequently
                mUserAddrRevTimeMap.put( strUserID , curTime);
                myMapSearchUtility.reverseGeocode( myGeoPoint , params );
            }
        } else {
            mUserAddrRevTimeMap.put( strUserID , curTime );
            myMapSearchUtility.reverseGeocode( myGeoPoint , params );
        }
    }

    /**
     * Returns null when there is no data or the key is null or blank, and an empty list when
     * nothing matches.
     */
    public List<Share> GetMatchItems(String strkey) {
        List<Share> lstMatches = null;
        if (mShares == null || strkey == null || strkey.isEmpty())
            return lstMatches;

        // Example: the key "  Road " is trimmed to "Road" and matches a cached address "Main Road
        // 5".
        strkey = strkey.trim();
        if (strkey.length() == 0)
            return lstMatches;

        lstMatches = new ArrayList<Share>();
        // the typed text is matched as it is, not as a pattern ("(" typed must not throw)
        Pattern p =  Pattern.compile(strkey, Pattern.LITERAL);
        if (mShares != null) {
            String   adrName  = null;
            // Only addresses already in mAddr are searched, so a share whose address was never
            // shown or resolved cannot match.
            for (Share share : mShares ) {
                adrName = mAddr.get( share.mUser.mUserID );
                if (adrName != null && !adrName.isEmpty()
                        && p.matcher(adrName).find()) {
                   lstMatches.add(share);
                }
            }
        }
        return lstMatches;
    }
}
