/*
 * Applies ImageLoader results to a user list. On the UI thread it switches the user's online and
 * offline labels, then puts the bitmap into the image view tagged with the user ID. Views are
 * found by tags: the user ID plus a suffix for the labels, and the bare ID for the photo.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class GetPhotoListener implements ImageLoader.ImageCallback
{
    private Activity mActivity;

    private ListView mListview;

    public GetPhotoListener(Activity activity, ListView listview)
    {
        mActivity = activity;
        mListview = listview;
    }

    @Override
    public void SetUserPhoto(final String userId, final Bitmap img, final boolean bOffLine)
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                // User ID "0" skips the presence labels and goes straight to setting the photo.
                if ((!userId.equals("0")))
                {
                    View viewOnline = mListview.findViewWithTag(userId + "_online");
                    // A missing label returns from run entirely, so the photo below is not set
                    // either.
                    if (null == viewOnline)
                    {
                        return;
                    }

                    TextView TxtUserOnline = (TextView) viewOnline;

                    View viewOffline = mListview.findViewWithTag(userId + "_offline");
                    if (null == viewOffline)
                    {
                        return;
                    }

                    TextView TxtUserOffline = (TextView) viewOffline;

                    // bOffLine picks which of the two labels is visible, and the other is hidden.
                    if (!bOffLine)
                    {
                        if (TxtUserOnline != null && TxtUserOffline != null)
                        {
                            TxtUserOnline.setVisibility(View.VISIBLE);
                            TxtUserOffline.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (TxtUserOnline != null && TxtUserOffline != null)
                        {
                            TxtUserOnline.setVisibility(View.GONE);
                            TxtUserOffline.setVisibility(View.VISIBLE);
                        }
                    }
                }

                View imageViewTAG = mListview.findViewWithTag(userId);
                if (null != imageViewTAG)
                {
                    ImageView imageView = (ImageView) imageViewTAG;

                    if (imageView != null)
                    {
                        // A null img leaves the image view blank.
                        imageView.setImageBitmap(null);
                        imageView.setImageBitmap(img);
                        imageView.invalidate();
                    }
                }
            }
        });
    }
}
