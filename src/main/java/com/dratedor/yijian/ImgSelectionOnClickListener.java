package com.dratedor.yijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

/**
 * Tap on the profile photo: asks whether to pick it from the gallery (request 4) or take it with
 * the camera into ImgSelect's temp file (request 6). The activity's onActivityResult goes on from
 * there.
 */
public class ImgSelectionOnClickListener implements View.OnClickListener {
	private static final String TAG = "ImgSelectionOnClickListener";

	private Activity mActivity;

	public ImgSelectionOnClickListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		String[] items = new String[] {
				mActivity.getString(R.string.img_select_gallery),
				mActivity.getString(R.string.img_select_camera) };
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.img_select_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						int iRequestCode;
						if (which == 0) {
							intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							iRequestCode = ImgSelect.REQUEST_PICK;
						} else {
							intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ImgSelect.GetTempFile()));
							iRequestCode = ImgSelect.REQUEST_CAMERA;
						}
						try {
							mActivity.startActivityForResult(intent, iRequestCode);
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "no activity for " + intent.getAction() + ": " + e);
						}
					}
				}).show();
	}
}
