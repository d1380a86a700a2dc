/*
 * Plain holder for one entry of onReceiveSuggestionResult lists.
 */
package com.dratedor.yijian.mymap;

public class MySuggestionInfo {
    public String key;  //搜索建议的关键字
    public String city;  //关键字对应的城市名
    public String district; //搜索建议所在的区域

}
