/*
 * Rounds a double or float to nReservNum decimal places, half-up, through BigDecimal.
 */
package com.dratedor.yijian;

import java.math.BigDecimal;

public class MathUtil {
	public static double formatDouble(double d, int nReservNum){   
		// BigDecimal(double) keeps the exact binary value, so 2.675, stored just below 2.675,
		// rounds to 2.67 at two places.
		BigDecimal bd = new BigDecimal(d);   
        bd = bd.setScale(nReservNum, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();   
    } 
	
	public static float formatFloat(float f, int nReservNum){
		BigDecimal bd = new BigDecimal(f);   
        bd = bd.setScale(nReservNum, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
	}
}
