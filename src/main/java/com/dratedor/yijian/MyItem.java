/*
 * Plain holder pairing a friends string, any payload object and a share flag.
 */
package com.dratedor.yijian;

public class MyItem
{
    public String mStrFriends ="";
    public Object mObject;
    
    public boolean bShare;
}
