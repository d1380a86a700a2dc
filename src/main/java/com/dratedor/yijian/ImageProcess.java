/*
 * Static bitmap helpers used by ImageLoader. Grey draws a copy through a zero-saturation colour
 * matrix, and CreateScaledBitmap resizes an image, returning null for a null or recycled source.
 */
package com.dratedor.yijian;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageProcess
{
	public static Bitmap Grey(Bitmap mOriginBitmap)
	{
		if (mOriginBitmap == null)
	    {
	        return null;
	    }
		
		int w = mOriginBitmap.getWidth();
		int h = mOriginBitmap.getHeight();
		// ARGB_8888 keeps the alpha channel, so transparent areas of the photo stay transparent in
		// the grey copy.
		Bitmap faceIconGreyBitmap = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(faceIconGreyBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
				colorMatrix);
		paint.setColorFilter(colorMatrixFilter);
		canvas.drawBitmap(mOriginBitmap, 0, 0, paint);
		return faceIconGreyBitmap;
	}
	
	public static Bitmap CreateScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter)
	{
		Bitmap dst = null;
		//对于源文件是非法的直接返回NULL
		if(src == null || src.isRecycled())
			return null;
		// When the size already matches, Bitmap.createBitmap(src) is used instead of scaling.
		if (src.getWidth() == dstWidth && src.getHeight() == dstHeight) {
			dst = Bitmap.createBitmap(src);
	    } else 
	    {
		    dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
	    }
		return dst;
	}
}
