// Stand-in data for the Baidu search SDK (not served here): the places its searches, geocoder, routes and offline maps answer from.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class StubPlaces {
	public static final class Place {
		public final String name, address, city, district;
		public final LatLng location;  // BD-09

		Place(String name, String address, String city, String district, double lat, double lon) {
			this.name = name;
			this.address = address;
			this.city = city;
			this.district = district;
			this.location = new LatLng(lat, lon);
		}
	}

	public static final Place[] PLACES = {
		new Place("天津站", "天津市河北区新纬路1号", "天津市", "河北区", 39.14226, 117.21628),
		new Place("天津之眼", "天津市河北区李公祠大街永乐桥", "天津市", "河北区", 39.15903, 117.18733),
		new Place("古文化街", "天津市南开区东北角东门外大街", "天津市", "南开区", 39.15032, 117.19352),
		new Place("五大道", "天津市和平区马场道", "天津市", "和平区", 39.11961, 117.20361),
		new Place("天津博物馆", "天津市河西区平江道62号", "天津市", "河西区", 39.09282, 117.21612),
		new Place("天安门", "北京市东城区东长安街", "北京市", "东城区", 39.91510, 116.40390),
		new Place("北京南站", "北京市丰台区永外大街车站路12号", "北京市", "丰台区", 39.87110, 116.38520),
		new Place("颐和园", "北京市海淀区新建宫门路19号", "北京市", "海淀区", 40.00580, 116.28200),
		new Place("东方明珠", "上海市浦东新区世纪大道1号", "上海市", "浦东新区", 31.24570, 121.50630),
		new Place("上海虹桥站", "上海市闵行区申贵路1500号", "上海市", "闵行区", 31.20060, 121.32700),
		new Place("广州塔", "广东省广州市海珠区阅江西路222号", "广州市", "海珠区", 23.11250, 113.33110),
		new Place("深圳北站", "广东省深圳市龙华区致远中路", "深圳市", "龙华区", 22.61550, 114.03570),
	};

	/** Great-circle distance in metres. */
	public static double Distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b.longitude - a.longitude) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public static boolean IsValid(LatLng p) {
		return p != null && Math.abs(p.latitude) <= 90 && Math.abs(p.longitude) <= 180;
	}

	/** True when the city is not given or names the same city, with or without its "市". */
	public static boolean SameCity(String city, String placeCity) {
		return city == null || city.trim().isEmpty() || Bare(city).equals(Bare(placeCity));
	}

	private static String Bare(String city) {
		city = city.trim();
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/** Places in the city (any city when none is given) whose name contains the keyword. */
	public static List<Place> Match(String city, String keyword) {
		List<Place> places = new ArrayList<Place>();
		if (keyword != null && !keyword.trim().isEmpty()) {
			for (Place place : PLACES) {
				if (SameCity(city, place.city) && place.name.contains(keyword.trim())) {
					places.add(place);
				}
			}
		}
		return places;
	}

	public static Place Nearest(LatLng p) {
		Place nearest = null;
		for (Place place : PLACES) {
			if (nearest == null || Distance(p, place.location) < Distance(p, nearest.location)) {
				nearest = place;
			}
		}
		return nearest;
	}
}
