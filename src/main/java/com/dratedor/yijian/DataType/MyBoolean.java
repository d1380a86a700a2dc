/*
 * Mutable boolean holder whose public field callers read and overwrite directly.
 */
package com.dratedor.yijian.DataType;

public class MyBoolean {
	public boolean val = false;
	public MyBoolean(boolean bVal)
	{
		val = bVal;
	}
}
