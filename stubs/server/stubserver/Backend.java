// Backend stand-in: the app's REST endpoints over in-memory users, shares, requests, places and friendships.
package stubserver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

public class Backend {
	// links in texts the app sends by SMS; UrlParse reads the item type and id from the path
	private static final String LINK = "http://share-link.example/";

	static class Fail extends Exception {
		final String mCode;

		Fail(String strCode) {
			super(strCode);
			mCode = strCode;
		}
	}

	interface Route {
		Object Run(Http.Call c) throws Exception;
	}

	static class UserRec {
		String mId, mName, mPassword, mNick = "", mPhoto = "";
		int mType;
		final Set<String> mFriends = new LinkedHashSet<>();
	}

	static class ShareRec {
		String mId, mOwner, mLocation, mMessage, mDest;
		Double mDestLat, mDestLon;
		long mCreateAt;
		int mExpireTime;
		boolean mUpdateLoc;
		final Set<String> mRequests = new LinkedHashSet<>();

		long ExpireAt() {
			return mCreateAt + mExpireTime * 60000L;
		}
	}

	static class RequestRec {
		String mId, mOwner;
		long mCreateTime;
		final Set<String> mShares = new LinkedHashSet<>();
	}

	static class PlaceRec {
		String mId, mOwner, mAddress;
		double mLat, mLon;
		long mCreateTime;
		final Set<String> mFollowers = new LinkedHashSet<>();
	}

	private final StubServer mServer;
	private final Map<String, Route> mRoutes = new HashMap<>();
	private final Map<String, UserRec> mUsers = new LinkedHashMap<>();
	private final Map<String, String> mTokens = new HashMap<>();
	private final Map<String, Integer> mClientVersions = new HashMap<>();
	private final Map<String, ShareRec> mShares = new LinkedHashMap<>();
	private final Map<String, RequestRec> mRequests = new LinkedHashMap<>();
	private final Map<String, PlaceRec> mPlaces = new LinkedHashMap<>();
	private final Map<String, byte[]> mImages = new HashMap<>();
	private final List<Map<String, String>> mDevices = new ArrayList<>();
	private int mDownloads;
	private Map<String, Object> mVersion;
	private byte[] mApk;
	private long mNextId = 1000;
	private final Random mRandom = new Random();

	Backend(StubServer server) {
		mServer = server;
		UserRec service = new UserRec();
		service.mId = "0";
		service.mNick = "客服";
		mUsers.put(service.mId, service);

		mRoutes.put("/user/create_temp", c -> {
			UserRec u = new UserRec();
			u.mId = NewId();
			u.mName = "temp" + u.mId;
			u.mPassword = Long.toHexString(mRandom.nextLong());
			u.mNick = c.Get("user_nickname") == null ? "" : c.Get("user_nickname");
			u.mType = Int(c.Get("user_type"), 1);
			SavePhoto(u, c);
			mUsers.put(u.mId, u);
			Map<String, Object> o = UserJson(u);
			o.put("user_name", u.mName);
			o.put("password", u.mPassword);
			return o;
		});
		mRoutes.put("/user/auth", c -> {
			UserRec u = null;
			for (UserRec x : mUsers.values())
				if (x.mName != null && x.mName.equals(c.Get("user_name")))
					u = x;
			if (u == null)
				throw new Fail("20001");
			if (!u.mPassword.equals(c.Get("password")))
				throw new Fail("20003");
			String strToken = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
			mTokens.put(strToken, u.mId);
			mClientVersions.put(strToken, Int(c.Get("client_ver"), 0));
			return Obj("access_token", strToken, "user_id", u.mId, "profile_image_path", u.mPhoto);
		});
		mRoutes.put("/user/update", c -> {
			UserRec me = Me(c);
			if (c.Get("user_nickname") != null)
				me.mNick = c.Get("user_nickname");
			SavePhoto(me, c);
			return UserJson(me);
		});
		mRoutes.put("/user/detail", c -> {
			Me(c);
			return UserJson(User(c.Get("user_id")));
		});
		mRoutes.put("/user/shares", c -> Obj("shares", SharesOf(Me(c).mId)));
		mRoutes.put("/user/requests", c -> Obj("requests", RequestsOf(Me(c).mId)));
		mRoutes.put("/user/transfer", c -> {
			UserRec me = Me(c);
			String strFrom = mTokens.get(c.Get("access_token_from"));
			if (strFrom == null)
				throw new Fail("401");
			for (ShareRec s : mShares.values())
				if (s.mOwner.equals(strFrom))
					s.mOwner = me.mId;
			for (RequestRec r : mRequests.values())
				if (r.mOwner.equals(strFrom))
					r.mOwner = me.mId;
			for (PlaceRec p : mPlaces.values())
				if (p.mOwner.equals(strFrom))
					p.mOwner = me.mId;
			return Activities(me.mId);
		});

		mRoutes.put("/share/create", c -> {
			UserRec me = Me(c);
			ShareRec s = NewShare(me, c);
			Map<String, Object> status = Send(c, "share-receive", to -> ShareJson(s, to, true));
			mShares.put(s.mId, s);
			Map<String, Object> o = ShareJson(s, me.mId, true);
			o.put("send_status", status);
			return o;
		});
		mRoutes.put("/share/update", c -> {
			UserRec me = Me(c);
			ShareRec s = OwnShare(me, c);
			s.mExpireTime = Int(c.Get("expire_time"), s.mExpireTime);
			SetDestination(s, c);
			for (String strReq : s.mRequests) {
				String strTo = mRequests.get(strReq).mOwner;
				mServer.Push(strTo, "request-update-share", Obj("request_id", strReq, "share", ShareJson(s, strTo, false)), false);
			}
			return ShareJson(s, me.mId, true);
		});
		mRoutes.put("/share/delete", c -> {
			UserRec me = Me(c);
			ShareRec s = OwnShare(me, c);
			Map<String, Object> o = ShareJson(s, me.mId, true);
			DeleteShare(s, Int(c.Get("del_reason"), 0));
			return o;
		});
		Route shareDetail = c -> {
			UserRec me = Me(c);
			return ShareJson(Share(c.Get("share_id")), me.mId, true);
		};
		mRoutes.put("/share/detail", shareDetail);
		mRoutes.put("/share/query", shareDetail);
		mRoutes.put("/share/accept", c -> {
			UserRec me = Me(c);
			ShareRec s = Share(c.Get("share_id"));
			if (s.mOwner.equals(me.mId))
				throw new Fail("403");
			for (String strReq : s.mRequests)
				if (mRequests.get(strReq).mOwner.equals(me.mId))
					return RequestJson(mRequests.get(strReq), me.mId);
			// a request made by accepting a share has no start time of its own
			RequestRec r = NewRequest(me, 0);
			mRequests.put(r.mId, r);
			Link(s, r);
			// the item before the friendship: the app notes through which item a new friend came
			Map<String, Object> relayed = RequestJson(r, s.mOwner);
			// without its shares, as request-add-share sends its share: the owner holds this share already
			relayed.remove("shares");
			mServer.Push(s.mOwner, "share-add-request", Obj("share_id", s.mId, "request", relayed), false);
			MakeFriends(me, mUsers.get(s.mOwner));
			return RequestJson(r, me.mId);
		});
		mRoutes.put("/share/remove_request", c -> {
			ShareRec s = OwnShare(Me(c), c);
			RequestRec r = Request(c.Get("request_id"));
			Unlink(s, r);
			mServer.Push(r.mOwner, "request-remove-share", Obj("request_id", r.mId, "share_id", s.mId, "del_reason", 0), false);
			return Obj();
		});

		mRoutes.put("/request/create", c -> {
			UserRec me = Me(c);
			RequestRec r = NewRequest(me, System.currentTimeMillis());
			Map<String, Object> status = Send(c, "request-receive", to -> RequestJson(r, to));
			mRequests.put(r.mId, r);
			Map<String, Object> o = RequestJson(r, me.mId);
			o.put("send_status", status);
			return o;
		});
		mRoutes.put("/request/to", c -> {
			UserRec me = Me(c);
			UserRec to = User(c.Get("user_id"));
			RequestRec r = NewRequest(me, System.currentTimeMillis());
			mRequests.put(r.mId, r);
			mServer.Push(to.mId, "request-receive", RequestJson(r, to.mId), true);
			return RequestJson(r, me.mId);
		});
		mRoutes.put("/request/delete", c -> {
			UserRec me = Me(c);
			RequestRec r = OwnRequest(me, c);
			Map<String, Object> o = RequestJson(r, me.mId);
			DeleteRequest(r);
			return o;
		});
		Route requestDetail = c -> {
			UserRec me = Me(c);
			return RequestJson(Request(c.Get("request_id")), me.mId);
		};
		mRoutes.put("/request/detail", requestDetail);
		mRoutes.put("/request/query", requestDetail);
		mRoutes.put("/request/accept", c -> {
			UserRec me = Me(c);
			RequestRec r = Request(c.Get("request_id"));
			if (r.mOwner.equals(me.mId))
				throw new Fail("403");
			ShareRec s = NewShare(me, c);
			mShares.put(s.mId, s);
			Link(s, r);
			mServer.Push(r.mOwner, "request-add-share", Obj("request_id", r.mId, "share", ShareJson(s, r.mOwner, false)), false);
			MakeFriends(me, mUsers.get(r.mOwner));
			return ShareJson(s, me.mId, true);
		});
		mRoutes.put("/request/remove_share", c -> {
			RequestRec r = OwnRequest(Me(c), c);
			ShareRec s = Share(c.Get("share_id"));
			Unlink(s, r);
			mServer.Push(s.mOwner, "share-remove-request", Obj("share_id", s.mId, "request_id", r.mId), false);
			return Obj();
		});

		mRoutes.put("/static_location/create", c -> {
			UserRec me = Me(c);
			PlaceRec p = new PlaceRec();
			p.mId = NewId();
			p.mOwner = me.mId;
			p.mCreateTime = System.currentTimeMillis();
			p.mLat = Double.parseDouble(c.Get("lat"));
			p.mLon = Double.parseDouble(c.Get("lon"));
			p.mAddress = c.Get("address") == null ? "" : c.Get("address");
			Map<String, Object> status = Send(c, "slocation-receive", to -> PlaceJson(p));
			mPlaces.put(p.mId, p);
			Map<String, Object> o = PlaceJson(p);
			o.put("send_status", status);
			return o;
		});
		mRoutes.put("/static_location/accept", c -> {
			UserRec me = Me(c);
			PlaceRec p = Place(c.Get("location_id"));
			if (!p.mOwner.equals(me.mId) && p.mFollowers.add(me.mId)) {
				MakeFriends(me, mUsers.get(p.mOwner));
				mServer.Push(p.mOwner, "slocation-add-follower", Obj("location_id", p.mId, "user", UserJson(me)), false);
			}
			return PlaceJson(p);
		});
		mRoutes.put("/static_location/delete", c -> {
			UserRec me = Me(c);
			PlaceRec p = Place(c.Get("location_id"));
			if (!p.mOwner.equals(me.mId))
				throw new Fail("403");
			mPlaces.remove(p.mId);
			return PlaceJson(p);
		});
		Route placeDetail = c -> {
			Me(c);
			return PlaceJson(Place(c.Get("location_id")));
		};
		mRoutes.put("/static_location/detail", placeDetail);
		mRoutes.put("/static_location/query", placeDetail);

		mRoutes.put("/distance_notification/set", c -> {
			UserRec me = Me(c);
			UserRec to = User(c.Get("user_id"));
			mServer.Push(to.mId, "distance-notification-set", Obj("user_id", me.mId, "share_id", c.Get("share_id"),
					"points", Http.JSON.readValue(c.Get("points"), Map.class)), true);
			return Obj();
		});
		mRoutes.put("/distance_notification/notify", c -> {
			UserRec me = Me(c);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) Http.JSON.readValue(c.Get("user_messages"), Map.class)).entrySet()) {
				UserRec to = User(e.getKey().toString());
				for (Object msg : (List<?>) e.getValue())
					mServer.Push(to.mId, "distance-notification-notify", Obj("user_id", me.mId, "msg", msg), true);
			}
			return Obj();
		});

		mRoutes.put("/friendships/make_friends", c -> {
			MakeFriends(Me(c), User(c.Get("friend_user_id")));
			return Obj();
		});
		mRoutes.put("/friendships/remove_friend", c -> {
			UserRec me = Me(c);
			UserRec friend = User(c.Get("user_id"));
			if (me.mFriends.remove(friend.mId) | friend.mFriends.remove(me.mId))
				mServer.Push(friend.mId, "friend-delete", Obj("user_id", me.mId), false);
			return Obj();
		});
		mRoutes.put("/friendships/create", c -> {
			UserRec me = Me(c);
			return Obj("friend_url", "/u" + me.mId, "text", "Add me as a friend: " + LINK + "u" + me.mId,
					"titleForWechat", me.mNick, "msgForWechat", "Add me as a friend");
		});
		mRoutes.put("/friendships/friends", c -> Obj("friends", Friends(Me(c).mId)));

		mRoutes.put("/statistics/download", c -> {
			mDownloads++;
			return Obj();
		});
		mRoutes.put("/statistics/mobile", c -> {
			Me(c);
			mDevices.add(new HashMap<>(c.mParams));
			return Obj();
		});
		mRoutes.put("/app_version/query", c -> {
			if (mVersion == null)
				throw new Fail("404");
			Map<String, Object> o = new LinkedHashMap<>(mVersion);
			o.put("version_url", "http://" + c.mHost + "/app_version/download");
			return o;
		});
	}

	/** The release /app_version/query offers; apps with client_ver up to lForceUpgradeBefore must upgrade. */
	public synchronized void SetAppVersion(long lCode, String strName, String strInfo, byte[] apk, long lForceUpgradeBefore)
			throws Exception {
		mApk = apk;
		mVersion = Obj("version_code", lCode, "version_name", strName, "version_info", strInfo,
				"release_time", System.currentTimeMillis(),
				"file_sha1", String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA").digest(apk))),
				"force_upgrade_before", lForceUpgradeBefore);
	}

	/** The devices /statistics/mobile was told about, each as the parameters it was sent. */
	public synchronized List<Map<String, String>> Devices() {
		return new ArrayList<>(mDevices);
	}

	/** How many times /statistics/download counted an upgrade. */
	public synchronized int Downloads() {
		return mDownloads;
	}

	synchronized String Dispatch(String strPath, Http.Call c) throws Exception {
		Route route = mRoutes.get(strPath);
		Object reply;
		try {
			if (route == null)
				throw new Fail("404");
			reply = route.Run(c);
		} catch (Fail f) {
			reply = Obj("errorCode", f.mCode);
		} catch (RuntimeException | java.io.IOException e) {
			// a missing or malformed parameter
			reply = Obj("errorCode", "400", "errorMessage", e.toString());
		}
		return Http.JSON.writeValueAsString(reply);
	}

	/** Uploaded photos and the release's APK, or null. */
	synchronized byte[] File(String strPath) {
		if (strPath.startsWith("/images/"))
			return mImages.get(strPath.substring("/images/".length()));
		return strPath.equals("/app_version/download") && mVersion != null ? mApk : null;
	}

	// --- called by StubServer's socket events, with this object locked

	String TokenUser(String strToken) {
		return mTokens.get(strToken);
	}

	boolean MustUpgrade(String strToken) {
		long lBefore = mVersion == null ? 0 : (Long) mVersion.get("force_upgrade_before");
		return lBefore > 0 && mClientVersions.get(strToken) <= lBefore;
	}

	Map<String, Object> Friends(String strUser) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (String strFriend : mUsers.get(strUser).mFriends)
			o.put(strFriend, UserJson(mUsers.get(strFriend)));
		return o;
	}

	Map<String, Object> FriendsOnline(String strUser) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (String strFriend : mUsers.get(strUser).mFriends)
			o.put(strFriend, mServer.IsOnline(strFriend) ? 1 : 0);
		return o;
	}

	void TellFriendsOnline(String strUser, int iOnline) {
		for (String strFriend : mUsers.get(strUser).mFriends)
			mServer.Push(strFriend, "user-online", Obj("user_id", strUser, "be_online", iOnline), false);
	}

	Map<String, Object> Activities(String strUser) {
		return Obj("shares", SharesOf(strUser), "requests", RequestsOf(strUser));
	}

	/** A sharer's new positions go to the owners of the requests that follow its running shares. */
	void RelayLocs(String strUser, List<?> locs) {
		Set<String> to = new LinkedHashSet<>();
		for (ShareRec s : mShares.values()) {
			if (!s.mOwner.equals(strUser) || !s.mUpdateLoc || s.ExpireAt() < System.currentTimeMillis())
				continue;
			if (!locs.isEmpty())
				s.mLocation = locs.get(locs.size() - 1).toString();
			for (String strReq : s.mRequests)
				to.add(mRequests.get(strReq).mOwner);
		}
		to.remove(strUser);
		for (String strTo : to)
			mServer.Push(strTo, "locs", Obj(strUser, locs), false);
	}

	int Chat(String strFrom, Map<?, ?> chat) {
		String strTo = String.valueOf(chat.get("user_id"));
		if (!mUsers.containsKey(strTo))
			return 20001;
		if (!mServer.IsOnline(strTo))
			return 20002;
		mServer.Push(strTo, "chat", Obj("user_id", strFrom, "msg", chat.get("msg"), "time", chat.get("time")), true);
		return 0;
	}

	void DeleteItems(String strUser) {
		for (ShareRec s : new ArrayList<>(mShares.values()))
			if (s.mOwner.equals(strUser))
				DeleteShare(s, 0);
		for (RequestRec r : new ArrayList<>(mRequests.values()))
			if (r.mOwner.equals(strUser))
				DeleteRequest(r);
		mPlaces.values().removeIf(p -> p.mOwner.equals(strUser));
	}

	// --- items

	private ShareRec NewShare(UserRec owner, Http.Call c) {
		ShareRec s = new ShareRec();
		s.mId = NewId();
		s.mOwner = owner.mId;
		s.mCreateAt = System.currentTimeMillis();
		s.mExpireTime = Int(c.Get("expire_time"), 60);
		s.mUpdateLoc = "true".equals(c.Get("update_loc"));
		s.mLocation = c.Get("location");
		s.mMessage = c.Get("message");
		SetDestination(s, c);
		return s;
	}

	private static void SetDestination(ShareRec s, Http.Call c) {
		boolean bSet = c.Get("dest_lat") != null && !c.Get("dest_lat").isEmpty();
		s.mDestLat = bSet ? Double.valueOf(c.Get("dest_lat")) : null;
		s.mDestLon = bSet ? Double.valueOf(c.Get("dest_lon")) : null;
		s.mDest = bSet ? c.Get("destination") : null;
	}

	private RequestRec NewRequest(UserRec owner, long lCreateTime) {
		RequestRec r = new RequestRec();
		r.mId = NewId();
		r.mOwner = owner.mId;
		r.mCreateTime = lCreateTime;
		return r;
	}

	private void DeleteShare(ShareRec s, int iReason) {
		for (String strReq : new ArrayList<>(s.mRequests)) {
			RequestRec r = mRequests.get(strReq);
			Unlink(s, r);
			mServer.Push(r.mOwner, "request-remove-share", Obj("request_id", r.mId, "share_id", s.mId, "del_reason", iReason), false);
		}
		mShares.remove(s.mId);
	}

	private void DeleteRequest(RequestRec r) {
		for (String strShare : new ArrayList<>(r.mShares)) {
			ShareRec s = mShares.get(strShare);
			Unlink(s, r);
			mServer.Push(s.mOwner, "share-remove-request", Obj("share_id", s.mId, "request_id", r.mId), false);
		}
		mRequests.remove(r.mId);
	}

	private static void Link(ShareRec s, RequestRec r) {
		s.mRequests.add(r.mId);
		r.mShares.add(s.mId);
	}

	private static void Unlink(ShareRec s, RequestRec r) {
		s.mRequests.remove(r.mId);
		r.mShares.remove(s.mId);
	}

	private void MakeFriends(UserRec a, UserRec b) {
		if (a == b || !a.mFriends.add(b.mId))
			return;
		b.mFriends.add(a.mId);
		mServer.Push(a.mId, "add-friend", UserJson(b), true);
		mServer.Push(b.mId, "add-friend", UserJson(a), true);
	}

	/** Pushes an item to the send_to_users who are online; fails when none is and the item may not stand alone. */
	private Map<String, Object> Send(Http.Call c, String strEvent, Function<String, Map<String, Object>> json) throws Exception {
		List<?> to = c.Get("send_to_users") == null ? Collections.emptyList() : Http.JSON.readValue(c.Get("send_to_users"), List.class);
		Map<String, Object> status = new LinkedHashMap<>();
		for (Object o : to)
			status.put(o.toString(), mUsers.containsKey(o.toString()) && mServer.IsOnline(o.toString()) ? 1 : 0);
		if (!to.isEmpty() && !status.containsValue(1) && !"1".equals(c.Get("create_when_send_fail")))
			throw new Fail("20002");
		for (Map.Entry<String, Object> e : status.entrySet())
			if (e.getValue().equals(1))
				mServer.Push(e.getKey(), strEvent, json.apply(e.getKey()), true);
		return status;
	}

	private void SavePhoto(UserRec u, Http.Call c) {
		byte[] image = c.mFiles.get("image");
		if (image != null) {
			String strId = NewId();
			mImages.put(strId, image);
			u.mPhoto = "http://" + c.mHost + "/images/" + strId;
		}
	}

	// --- lookups: a missing item answers with the code the app maps

	private UserRec Me(Http.Call c) throws Fail {
		String strId = mTokens.get(c.Get("access_token"));
		if (strId == null)
			throw new Fail("401");
		return mUsers.get(strId);
	}

	private UserRec User(String strId) throws Fail {
		UserRec u = mUsers.get(strId);
		if (u == null)
			throw new Fail("20001");
		return u;
	}

	private ShareRec Share(String strId) throws Fail {
		ShareRec s = mShares.get(strId);
		if (s == null)
			throw new Fail("30001");
		return s;
	}

	private RequestRec Request(String strId) throws Fail {
		RequestRec r = mRequests.get(strId);
		if (r == null)
			throw new Fail("40001");
		return r;
	}

	private PlaceRec Place(String strId) throws Fail {
		PlaceRec p = mPlaces.get(strId);
		if (p == null)
			throw new Fail("30001");
		return p;
	}

	private ShareRec OwnShare(UserRec me, Http.Call c) throws Fail {
		ShareRec s = Share(c.Get("share_id"));
		if (!s.mOwner.equals(me.mId))
			throw new Fail("403");
		return s;
	}

	private RequestRec OwnRequest(UserRec me, Http.Call c) throws Fail {
		RequestRec r = Request(c.Get("request_id"));
		if (!r.mOwner.equals(me.mId))
			throw new Fail("403");
		return r;
	}

	// --- JSON as the app's parsers read it

	private Map<String, Object> UserJson(UserRec u) {
		return Obj("user_id", u.mId, "user_nickname", u.mNick, "profile_image_path", u.mPhoto, "user_type", u.mType,
				"be_online", mServer.IsOnline(u.mId) ? 1 : 0);
	}

	private Map<String, Object> ShareJson(ShareRec s, String strViewer, boolean bWithRequests) {
		Map<String, Object> o = Obj("share_id", s.mId, "create_at", s.mCreateAt, "expire_time", s.mExpireTime,
				"expire_at", s.ExpireAt(), "update_loc", s.mUpdateLoc, "share_url", "/s" + s.mId,
				"text", "My live position: " + LINK + "s" + s.mId, "titleForWechat", mUsers.get(s.mOwner).mNick,
				"msgForWechat", "My live position", "user", UserJson(mUsers.get(s.mOwner)), "accepted", 0);
		if (s.mMessage != null)
			o.put("message", s.mMessage);
		if (s.mLocation != null)
			o.put("location", s.mLocation);
		if (s.mDestLat != null)
			o.putAll(Obj("dest_lat", s.mDestLat, "dest_lon", s.mDestLon, "destination", s.mDest == null ? "" : s.mDest));
		Map<String, Object> requests = new LinkedHashMap<>();
		for (String strReq : s.mRequests) {
			RequestRec r = mRequests.get(strReq);
			if (r.mOwner.equals(strViewer))
				o.put("accepted", 1);
			requests.put(strReq, Obj("request_id", strReq, "create_time", r.mCreateTime, "user", UserJson(mUsers.get(r.mOwner))));
		}
		if (bWithRequests)
			o.put("requests", requests);
		return o;
	}

	private Map<String, Object> RequestJson(RequestRec r, String strViewer) {
		Map<String, Object> shares = new LinkedHashMap<>();
		Map<String, Object> o = Obj("request_id", r.mId, "create_time", r.mCreateTime, "request_url", "/r" + r.mId,
				"text", "Where are you? " + LINK + "r" + r.mId, "titleForWechat", mUsers.get(r.mOwner).mNick,
				"msgForWechat", "Where are you?", "user", UserJson(mUsers.get(r.mOwner)), "accepted", 0, "shares", shares);
		for (String strShare : r.mShares) {
			ShareRec s = mShares.get(strShare);
			if (s.mOwner.equals(strViewer))
				o.put("accepted", 1);
			shares.put(strShare, ShareJson(s, strViewer, false));
		}
		return o;
	}

	private Map<String, Object> PlaceJson(PlaceRec p) {
		return Obj("location_id", p.mId, "create_time", p.mCreateTime, "lat", p.mLat, "lon", p.mLon, "address", p.mAddress,
				"location_url", "/l" + p.mId, "text", p.mAddress + " " + LINK + "l" + p.mId,
				"titleForWechat", mUsers.get(p.mOwner).mNick, "msgForWechat", p.mAddress, "user", UserJson(mUsers.get(p.mOwner)));
	}

	private Map<String, Object> SharesOf(String strUser) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (ShareRec s : mShares.values())
			if (s.mOwner.equals(strUser) && s.ExpireAt() > System.currentTimeMillis())
				o.put(s.mId, ShareJson(s, strUser, true));
		return o;
	}

	private Map<String, Object> RequestsOf(String strUser) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (RequestRec r : mRequests.values())
			if (r.mOwner.equals(strUser))
				o.put(r.mId, RequestJson(r, strUser));
		return o;
	}

	static Map<String, Object> Obj(Object... kv) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private String NewId() {
		return Long.toString(mNextId++);
	}

	private static int Int(String strValue, int iDefault) {
		try {
			return Integer.parseInt(strValue);
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}
}
