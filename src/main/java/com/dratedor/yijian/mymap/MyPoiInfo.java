/*
 * Plain data holder for one point of interest.
 */
package com.dratedor.yijian.mymap;

public class MyPoiInfo {

    public String name;     //POI名称
    public String address;  //POI地址
    public String city;     //POI所在城市
    public String uid;      //表征POI的唯一标识
    public String phoneNum;
    public String postCode;
    public int ePoiType;
    public boolean hasCaterDetails;
    public boolean beNotified; //当前是否需要右侧边栏进行通知
    public MyGeoPoint PoiPt;//这个需要手动设置的

    /**
     * beNotified is already false by default. Every other field, including PoiPt, starts null or
     * zero.
     */
    public MyPoiInfo() {
        this.beNotified = false;
    }
}
