package com.dratedor.yijian;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * Profile photo steps shared by the screens that set one: the camera writes to the temp file
 * (request 6), the crop step (request 5) writes a 128x128 image that GetFinalImg reads back, and
 * Release deletes both files.
 */
public class ImgSelect {
	private static final String TAG = "ImgSelect";

	public static final int REQUEST_PICK = 4;
	public static final int REQUEST_ZOOM = 5;
	public static final int REQUEST_CAMERA = 6;

	private static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/YiJian";

	private static File GetFile(String strName) {
		File dir = new File(APP_PATH);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return new File(dir, strName);
	}

	public static File GetTempFile() {
		return GetFile("photo_temp.jpg");
	}

	private static File GetCropFile() {
		return GetFile("photo_crop.jpg");
	}

	public static void startImageZoom(Activity activity, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(GetCropFile()));
		try {
			activity.startActivityForResult(intent, REQUEST_ZOOM);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no crop activity: " + e);
		}
	}

	/**
	 * Null when the crop step wrote no image.
	 */
	public static Bitmap GetFinalImg() {
		File file = GetCropFile();
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static void Release() {
		GetTempFile().delete();
		GetCropFile().delete();
	}
}
