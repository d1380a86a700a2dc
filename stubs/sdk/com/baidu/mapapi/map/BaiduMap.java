// Stand-in for the Baidu map SDK (not served here): draws nothing, keeps the overlays, camera and listeners, and answers taps on its MapView.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	/** Distance in pixels within which a tap hits a marker or the location dot. */
	private static final int TAP_SLOP = 40;

	private final MapView mMapView;
	private int mMapType = MAP_TYPE_NORMAL;
	// before anything is set the camera looks at the centre of Beijing
	private MapStatus mStatus = new MapStatus(12, 0, 0, new LatLng(39.915, 116.404), null);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private InfoWindow mInfoWindow;
	private boolean bMyLocationEnabled;
	private MyLocationData mLocationData;
	private boolean bLoaded;

	private OnMapStatusChangeListener mStatusChangeListener;
	private OnMapLoadedCallback mLoadedCallback;
	private final List<OnMarkerClickListener> mMarkerClickListeners = new ArrayList<OnMarkerClickListener>();
	private OnMyLocationClickListener mMyLocationClickListener;
	private OnMapClickListener mMapClickListener;
	private OnMapLongClickListener mMapLongClickListener;

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationClickListener {
		boolean onMyLocationClick();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	/** Never null; the target screen point is the middle of the view unless one was set. */
	public MapStatus getMapStatus() {
		Point screen = mStatus.targetScreen != null ? new Point(mStatus.targetScreen) : new Point(Width() / 2, Height() / 2);
		return new MapStatus(mStatus.zoom, mStatus.overlook, mStatus.rotate, mStatus.target, screen);
	}

	public void setMapStatus(MapStatusUpdate update) {
		MapStatus start = getMapStatus();
		mStatus = update.Apply(mStatus, Width(), Height());
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onMapStatusChangeStart(start);
			mStatusChangeListener.onMapStatusChange(getMapStatus());
			mStatusChangeListener.onMapStatusChangeFinish(getMapStatus());
		}
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		setMapStatus(update);
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.Create();
		overlay.mMap = this;
		mOverlays.add(overlay);
		return overlay;
	}

	void RemoveOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
	}

	public void clear() {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.remove();
		}
		hideInfoWindow();
	}

	/** The window's view goes into the map view until it is hidden or another window is shown. */
	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		mInfoWindow = window;
		if (window.mView.getParent() instanceof ViewGroup) {
			((ViewGroup) window.mView.getParent()).removeView(window.mView);
		}
		mMapView.addView(window.mView);
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mMapView.removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		bMyLocationEnabled = enabled;
	}

	public MyLocationData getLocationData() {
		return mLocationData;
	}

	public void setMyLocationData(MyLocationData data) {
		mLocationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mStatusChangeListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mLoadedCallback = callback;
	}

	/** Listeners are kept in order; a tapped marker goes to each until one returns true. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		if (listener != null && !mMarkerClickListeners.contains(listener)) {
			mMarkerClickListeners.add(listener);
		}
	}

	public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
		mMyLocationClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	/** Called once, from the main looper, after the map view was first attached. */
	void Loaded() {
		if (!bLoaded) {
			bLoaded = true;
			if (mLoadedCallback != null) {
				mLoadedCallback.onMapLoaded();
			}
		}
	}

	/** A tap goes to the topmost marker near it, then the location dot, else it is a map click. */
	void Tap(Point p) {
		Projection projection = getProjection();
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			Overlay overlay = mOverlays.get(i);
			if (overlay instanceof Marker && Near(projection.toScreenLocation(((Marker) overlay).getPosition()), p)) {
				for (OnMarkerClickListener listener : new ArrayList<OnMarkerClickListener>(mMarkerClickListeners)) {
					if (listener.onMarkerClick((Marker) overlay)) {
						return;
					}
				}
				break;
			}
		}
		if (bMyLocationEnabled && mLocationData != null && mMyLocationClickListener != null
				&& Near(projection.toScreenLocation(new LatLng(mLocationData.latitude, mLocationData.longitude)), p)
				&& mMyLocationClickListener.onMyLocationClick()) {
			return;
		}
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(projection.fromScreenLocation(p));
		}
	}

	void LongPress(Point p) {
		if (mMapLongClickListener != null) {
			mMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(p));
		}
	}

	private static boolean Near(Point a, Point b) {
		return Math.abs(a.x - b.x) <= TAP_SLOP && Math.abs(a.y - b.y) <= TAP_SLOP;
	}

	/** The view's size, or the screen's while the view has not been laid out. */
	private int Width() {
		DisplayMetrics dm = mMapView.getResources().getDisplayMetrics();
		return mMapView.getWidth() > 0 ? mMapView.getWidth() : dm.widthPixels;
	}

	private int Height() {
		DisplayMetrics dm = mMapView.getResources().getDisplayMetrics();
		return mMapView.getHeight() > 0 ? mMapView.getHeight() : dm.heightPixels;
	}
}
