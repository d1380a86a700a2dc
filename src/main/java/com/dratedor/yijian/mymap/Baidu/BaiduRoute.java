/*
 * Builds route-plan requests for transit, walking and driving. Each request is made either from
 * city-and-place-name pairs or from two coordinates, and is sent through one RoutePlanSearch.
 * Every method returns only whether the SDK accepted the request; the routes come back later to
 * the OnGetRoutePlanResultListener given to the constructor, which is attached to the search
 * object and not stored here. Coordinates are copied into LatLng as given, with no coordinate
 * conversion, and Destroy releases the search object.
 */
package com.dratedor.yijian.mymap.Baidu;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.dratedor.yijian.mymap.MyGeoPoint;

public class BaiduRoute {
	/**
	 * Created with the object; the constructor attaches the listener once, and Destroy releases
	 * the object.
	 */
	RoutePlanSearch mSearch = RoutePlanSearch.newInstance();
	
	public BaiduRoute( OnGetRoutePlanResultListener onGetRoutePlanResultListener )
	{
		mSearch.setOnGetRoutePlanResultListener(onGetRoutePlanResultListener);
	}
	
	public void Destroy()
	{
		mSearch.destroy();
	}
	
	/******************************************************************************
	 * Function: TransitSearchWithCityAndPlaceName
	 * Description: 通过城市，地名进行公交路线查询
	 *
	 * Input:  fromCity  - 起点城市
	 *         fromPlace - 起点地名
	 *         toCity    - 终点城市 
	 *         toPlace   - 终点地名
	 *
	 * Output: 是否成功
	 ******************************************************************************/
	public boolean TransitSearchWithCityAndPlaceName( String fromCity , String fromPlace , String toCity , String toPlace )
	{
		// A transit plan also needs a single city, and the start city is used for it, so toCity
		// only names the end place.
		PlanNode stNode = PlanNode.withCityNameAndPlaceName( fromCity, fromPlace );
		PlanNode enNode = PlanNode.withCityNameAndPlaceName( toCity, toPlace );
	
		TransitRoutePlanOption option = new TransitRoutePlanOption().from(stNode)
				 															  .city(fromCity)
				 															  .to(enNode);
		
		return mSearch.transitSearch(option);
	}
	
	/******************************************************************************
	 * Function: TransitSearchWithLocation
	 * Description: 通过经纬度进行公交路线查询
	 *
	 * Input:  fromPlace - 起点经纬度
	 *         toPlace   - 终点经纬度
	 *         city      - 公交查询城市
	 *
	 * Output: 是否成功
	 ******************************************************************************/
	public boolean TransitSearchWithLocation( MyGeoPoint fromPlace , MyGeoPoint toPlace , String city )
	{
		// The MyGeoPoint fields are used as they are, so the points are sent in whatever
		// coordinate system the caller's points use.
		LatLng fromLoc = new LatLng(fromPlace.dGeoPtLat,fromPlace.dGeoPtLon);
		LatLng toLoc   = new LatLng(toPlace.dGeoPtLat,toPlace.dGeoPtLon);
		
		PlanNode stNode = PlanNode.withLocation(fromLoc);
		PlanNode enNode = PlanNode.withLocation(toLoc);
		
		// The transit city is the one the caller gives (the start point's city).
		TransitRoutePlanOption option = new TransitRoutePlanOption().from(stNode)
																			  .to(enNode)
																			  .city(city);
		return mSearch.transitSearch(option);
	}
	
	/******************************************************************************
	 * Function: WalkingSearchWithCityAndPlaceName
	 * Description: 通过城市，地名进行步行路线查询
	 *
	 * Input:  fromCity  - 起点城市
	 *         fromPlace - 起点地名
	 *         toCity    - 终点城市 
	 *         toPlace   - 终点地名
	 *
	 * Output: 是否成功
	 ******************************************************************************/
	public boolean WalkingSearchWithCityAndPlaceName( String fromCity , String fromPlace ,  String toCity , String toPlace )
	{
		// A walking plan takes no city option; each end's city goes only into its own node.
		PlanNode stNode = PlanNode.withCityNameAndPlaceName( fromCity, fromPlace );
		PlanNode enNode = PlanNode.withCityNameAndPlaceName( toCity, toPlace );
		
		WalkingRoutePlanOption option = new WalkingRoutePlanOption().from(stNode)
																					  .to(enNode);
		return mSearch.walkingSearch(option);
	}
	
	/******************************************************************************
	 * Function: WalkingSearchWithLocation
	 * Description: 通过经纬度进行步行路线查询
	 *
	 * Input:  fromPlace - 起点经纬度
	 *         toPlace   - 终点经纬度
	 *
	 * Output: 是否成功
	 ******************************************************************************/
	public boolean WalkingSearchWithLocation( MyGeoPoint fromPlace , MyGeoPoint toPlace )
	{
		// Built the same way as the transit variant, but with no city.
		LatLng fromLoc = new LatLng(fromPlace.dGeoPtLat,fromPlace.dGeoPtLon);
		LatLng toLoc   = new LatLng(toPlace.dGeoPtLat,toPlace.dGeoPtLon);
		
		PlanNode stNode =  PlanNode.withLocation(fromLoc);
		PlanNode enNode =  PlanNode.withLocation(toLoc);
		
		WalkingRoutePlanOption option = new WalkingRoutePlanOption().from(stNode)
																					  .to(enNode);
		
        return mSearch.walkingSearch(option);
	}
	
	/******************************************************************************
	 * Function: DrivingSearchWithCityAndPlaceName
	 * Description: 通过城市，地名进行驾车路线查询
	 *
	 * Input:  fromCity  - 起点城市
	 *         fromPlace - 起点地名
	 *         toCity    - 终点城市 
	 *         toPlace   - 终点地名
	 *
	 * Output: 是否成功
	 ******************************************************************************/
	public boolean DrivingSearchWithCityAndPlaceName( String fromCity , String fromPlace , String toCity , String toPlace )
	{

		// A driving plan gets only the two nodes; no other option is set here.
		PlanNode stNode = PlanNode.withCityNameAndPlaceName(fromCity, fromPlace);
        PlanNode enNode = PlanNode.withCityNameAndPlaceName(toCity, toPlace);
		
        DrivingRoutePlanOption option = new DrivingRoutePlanOption().from(stNode)
        																		 .to(enNode);
        
		return  mSearch.drivingSearch(option);
	}
	
	/******************************************************************************
	 * Function: DrivingSearchWithLocation
	 * Description: 通过经纬度进行驾车路线查询
	 *
	 * Input:  fromPlace - 起点经纬度
	 *         toPlace   - 终点经纬度
	 *
	 * Output: 是否成功
	 ******************************************************************************/
	public boolean DrivingSearchWithLocation( MyGeoPoint fromPlace , MyGeoPoint toPlace )
	{
		// Coordinates pass through unconverted, as in the other location-based searches.
		LatLng fromLoc = new LatLng(fromPlace.dGeoPtLat,fromPlace.dGeoPtLon);
		LatLng toLoc   = new LatLng(toPlace.dGeoPtLat,toPlace.dGeoPtLon);
		
		PlanNode stNode =  PlanNode.withLocation(fromLoc);
		PlanNode enNode =  PlanNode.withLocation(toLoc);
		
		DrivingRoutePlanOption option = new DrivingRoutePlanOption().from(stNode)
				 																  .to(enNode);
		
        return mSearch.drivingSearch(option);
	}
}
