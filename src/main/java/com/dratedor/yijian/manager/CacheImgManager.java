/*
 * Keeps images by ID as PNG files under a cache folder in the app's private files directory, named
 * cache/<ID>.png. Callers can check whether a file is usable, load it as a Bitmap with the default
 * app icon as fallback, delete it, or write a new one. The write can shrink the image first. Every
 * method builds the same path, so the folder and naming must stay in step across all four.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dratedor.yijian.ImageProcess;
import com.dratedor.yijian.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheImgManager
{
	
	public static boolean isStaticLocImgValid(Context context, String strImgID)
	{
		if ((strImgID == null) || (strImgID.equals("")))
	      return false;
	    
	    String photoPath = context.getFilesDir().getAbsolutePath();
		photoPath = photoPath + "/cache/" + strImgID + ".png";
		File file = new File(photoPath);
		// Files under 1024 bytes count as invalid, so an empty file left by a failed write is
		// treated like a missing one.
		if (	(file.exists())
				&&
				(file.length() >= 1024L) )
		{
		
			return true;
		}
		else
		{
			
			return false;
		}
	}
	
	public static Bitmap GetImgBitmap(Context context, String strImgID)
	{
		if ((strImgID == null) || (strImgID.equals("")))
	      return null;
	    
	    String photoPath = context.getFilesDir().getAbsolutePath();
		photoPath = photoPath + "/cache/" + strImgID + ".png";
		
		File file = new File(photoPath);
		Bitmap bitmap = null;
		if (file.exists())
		{
			bitmap = BitmapFactory.decodeFile(photoPath);
		}
		
		// A missing file and one BitmapFactory cannot decode both fall back to the default app
		// icon, so a non-empty ID never yields null.
		if (bitmap == null)
		{
			Drawable d = context.getResources().getDrawable(R.drawable.default_app_icon);
			BitmapDrawable bd = (BitmapDrawable) d;
			bitmap = bd.getBitmap();
		}
		
		return bitmap;
	}
	
	public static void DeleteCacheImg(Context context, String strImgID)
	{
		String photoPath = context.getFilesDir().getAbsolutePath();
		photoPath = photoPath + "/cache/" + strImgID + ".png";
		File file = new File(photoPath);
		if (file.exists())
		{
			file.delete();
		}
	}
	
	public static boolean SaveCacheImgBitmap(Context context, String strImgID, Bitmap bm, boolean bResize)
	{
		boolean bRet = false;
			//检查文件名
		if ((strImgID == null) || (strImgID.equals("")))
	    	return bRet;
		
		if (	(bm == null)
				||
				(bm == null)
			)
			return bRet;
	   		// 缩放图片大小
	    if (bResize)
	    {
	       // Only images with a side over 128 are scaled, to the 128 by 128 bound given to
	       // ImageProcess.CreateScaledBitmap; e.g. a 100x100 image is saved unchanged.
	       if ((bm.getWidth() > 128) || (bm.getHeight() > 128))
	       {
	          bm = ImageProcess.CreateScaledBitmap(bm, 128, 128, true);
	       }
	    }
	    
	      //保存本地
	    String photoPath = context.getFilesDir().getAbsolutePath() + "/cache/";
		File file = new File(photoPath);
		if (!file.exists())
		{
			file.mkdirs();
		}
		photoPath = photoPath + strImgID + ".png";
		file = new File(photoPath);
		// Any old file is removed first so the new PNG fully replaces it.
		if (file.exists())
		{
			file.delete();
		}
		try 
		{
			file.createNewFile();
		} catch (IOException e1) 
		{
			e1.printStackTrace();
			return bRet;
		}
		        
		FileOutputStream fout = null;
		try 
		{
			fout = new FileOutputStream(file);
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			return bRet;
		}
		// PNG is lossless, so the encoder ignores the quality value; bRet turns true only if flush
		// and close both succeed.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fout);
		       
		try 
		{
			fout.flush();
			fout.close();
			bRet = true;
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return bRet;
	}
	
}
