package com.dratedor.yijian.mymap;

/**
 * Summary of one transit line: vehicle titles chained with "->", the number of vehicle legs and
 * the walking distance in metres.
 */
public class LineInfo {
    public String strTransferInfo = "";
    public int transferNo = 0;
    public int walkDistance = 0;
}
