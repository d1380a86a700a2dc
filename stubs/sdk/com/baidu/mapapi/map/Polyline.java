// Stand-in for the Baidu map SDK (not served here): a line drawn through points (the stand-in draws nothing).
package com.baidu.mapapi.map;

public final class Polyline extends Overlay {
}
