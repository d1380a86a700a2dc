/*
 * Mutable long holder whose public field callers read and overwrite directly.
 */
package com.dratedor.yijian.DataType;

public class MyLong {
	public long val = 0;
	public MyLong(long lVal)
	{
		val = lVal;
	}
}
