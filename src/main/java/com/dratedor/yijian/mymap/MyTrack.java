/*
 * Plain record of one track. A new track starts with bAlive true and null dates.
 */
package com.dratedor.yijian.mymap;

import java.util.Date;

public class MyTrack {
    public Date createTime;
    public Date endTime;
    public int expireTime;
    public long id;
    public String name;
    public boolean bAlive;

    public MyTrack()
    {
        this.bAlive = true;
    }
}
