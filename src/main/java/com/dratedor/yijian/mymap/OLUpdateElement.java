package com.dratedor.yijian.mymap;

/**
 * Download state of one offline city: ratio is the percentage done, update tells a newer version
 * is on the server, geoPt is the city centre (type 4).
 */
public class OLUpdateElement {
    public int cityID;
    public String cityName;
    public MyGeoPoint geoPt;
    public int level;
    public int ratio;
    public int serversize;
    public int size;
    public int status;
    public boolean update;
}
