/*
 * Stores and loads one avatar image per user as a PNG in a cache folder inside the app's private
 * files directory, named User_<id>.png. Every method rebuilds that same path from the user id, so
 * a photo is only found, checked or deleted if the naming stays identical in all of them.
 * SaveUserPhoto writes the file, GetUserPhoto decodes it and falls back to a bundled icon,
 * GetUserPhotoForImageLoader decodes it with no fallback, and DeleteUserPhoto removes it.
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

public class UserPhotoManager {
	
	/**
	 * Returns false for a null or empty id without touching the file system; otherwise it reports
	 * only that the file exists, not that it decodes.
	 */
	public static boolean IsUserPhotoExist(Context context, String strUserId) {
		boolean bExist = false;
		
		if(null == strUserId || strUserId.equals("")) return bExist;
	
		String dir = context.getFilesDir().getAbsolutePath();
		
		String path = dir + "/cache/" + "User_" + strUserId + ".png";
		
		File userPhotoFile = new File(path);
		
		bExist = userPhotoFile.exists();
		
		return bExist;
	}
	
	public static Bitmap GetUserPhoto(Context context, String strUserId, int UserType) {
		Bitmap bitMap = null;
		
		if(null == strUserId || strUserId.equals("")) return bitMap;
	
		String dir = context.getFilesDir().getAbsolutePath();
		
		String path = dir + "/cache/" + "User_" + strUserId + ".png";
		
		File userPhotoFile = new File(path);
		
		if(userPhotoFile.exists()) {
			bitMap = BitmapFactory.decodeFile(path);
		}
		
		// bitMap is still null here when the file is missing or BitmapFactory could not decode it;
		// UserType 0 then picks ic_action_person_web and any other value picks
		// ic_action_person_default.
		if(null == bitMap) {
			Drawable draw;
			
			if(UserType == 0)
				draw = context.getResources().getDrawable(R.drawable.ic_action_person_web);
			else
				draw = context.getResources().getDrawable(R.drawable.ic_action_person_default);

			// The cast requires both icon resources to load as BitmapDrawable.
			bitMap = ((BitmapDrawable) draw).getBitmap();
		}

		return bitMap;
	}
	
	/**
	 * Same lookup as GetUserPhoto but returns null for a missing or undecodable file, so the
	 * caller chooses the placeholder; UserType is not read.
	 */
	public static Bitmap GetUserPhotoForImageLoader(Context context, String strUserId, int UserType) {
		Bitmap bitMap = null;
		
		if(null == strUserId || strUserId.equals("")) return bitMap;
	
		String dir = context.getFilesDir().getAbsolutePath();
		
		String path = dir + "/cache/" + "User_" + strUserId + ".png";
		
		File userPhotoFile = new File(path);
		
		if(userPhotoFile.exists()) {
			bitMap = BitmapFactory.decodeFile(path);
		}

		return bitMap;
	}
	
	/**
	 * Has no null or empty check, so a null id builds the path User_null.png; the result of delete
	 * is not reported.
	 */
	public static void DeleteUserPhoto(Context context, String strUserId) {

		String dir = context.getFilesDir().getAbsolutePath();
		
		String path = dir + "/cache/" + "User_" + strUserId + ".png";
		
		File userPhotoFile = new File(path);
		
		if(userPhotoFile.exists()) {
			userPhotoFile.delete();
		}

	}
	
	public static boolean SaveUserPhoto(Context context, String strUserId, Bitmap bmp) {
		boolean bSaveSuccess = false;
		
		if(null == strUserId || strUserId.equals("")) return bSaveSuccess;
		
		if(bmp == null) return bSaveSuccess;
		
		if(bmp == null) return bSaveSuccess;
		
		// A photo over 128 on either side, e.g. 256x64, is passed to
		// ImageProcess.CreateScaledBitmap with a 128x128 target; a 100x100 one is saved as is.
		if(bmp.getWidth() > 128 || bmp.getHeight() > 128) {
			bmp = ImageProcess.CreateScaledBitmap(bmp, 128, 128, true);
		}
		
		String dirPath = context.getFilesDir().getAbsolutePath();
		
		File dirFile = new File(dirPath + "/cache/");
		
		// Creates the cache folder on the first save so createNewFile below has a parent
		// directory.
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		String path = dirPath + "/cache/" + "User_" + strUserId + ".png";
		
		File userPhotoFile = new File(path);
		
		// Removing the old file first makes a save replace any earlier photo for this id.
		if(userPhotoFile.exists()) userPhotoFile.delete();
		
		try {
			userPhotoFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return bSaveSuccess;
		}

		FileOutputStream out;
		try {
			out = new FileOutputStream(userPhotoFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return bSaveSuccess;
		}
		
		// The compress result is not checked, so true from this method only means the stream
		// flushed and closed without an IOException.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		
		try {
			out.flush();
			out.close();			
			bSaveSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bSaveSuccess;
	}

}
