/*
 * Offline-map city record. childCities can nest further records of the same type.
 */
package com.dratedor.yijian.mymap;

import java.util.ArrayList;

public class OLSearchRecord{
    public int cityID;
    public String cityName;
    public int size;
    public int cityType;
    public ArrayList<OLSearchRecord> childCities;
}
