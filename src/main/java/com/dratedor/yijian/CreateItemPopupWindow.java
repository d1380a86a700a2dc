/*
 * Builds the create-item drop-down menu from R.layout.menu_create_item and wraps it in a focusable
 * PopupWindow. Each of the four entries launches an activity for a result through the owning
 * Activity and then dismisses the popup. Show and Dismiss post their work to the UI thread, so
 * they may be called from other threads. The shorter Show places the menu below the status bar and
 * action bar; the other takes explicit offsets.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class CreateItemPopupWindow {

    private Activity mActivity;

    private View mPopupView;

    private PopupWindow mPopupWindow;

    private LinearLayout mLayoutCreateLoc;

    private LinearLayout mLayoutCreateShare;

    private LinearLayout mLayoutCreateRequest;

    private LinearLayout mLayoutAddFriend;



    /**
     * The final true makes the popup focusable, which the key listener set in Show needs in order
     * to receive key events.
     */
    public CreateItemPopupWindow(final Activity activity){
        mActivity = activity;
        mPopupView = activity.getLayoutInflater().inflate(R.layout.menu_create_item, null);
        mPopupWindow = new PopupWindow(mPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        //ui
        mLayoutAddFriend = (LinearLayout) mPopupView.findViewById(R.id.layout_add_friend);
        // Opens SelectFriendsActivity in add-friend mode; the result comes back under
        // USER_ADD_FRIEND.
        mLayoutAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSelectFriend = new Intent(mActivity, SelectFriendsActivity.class);
                intentSelectFriend.putExtra("AddFriend", true);
                mActivity.startActivityForResult(intentSelectFriend, Constants.USER_ADD_FRIEND);
                mPopupWindow.dismiss();
            }
        });

        mLayoutCreateShare = (LinearLayout) mPopupView.findViewById(R.id.layout_share);
        mLayoutCreateShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentShare = new Intent(mActivity, ShareActivity.class);
                mActivity.startActivityForResult(intentShare, Constants.USER);
                mPopupWindow.dismiss();
            }
        });

        // Reuses SelectFriendsActivity with SHARE set to false. Share, request and static location
        // all return under the same code USER, so the caller cannot tell them apart by request
        // code alone.
        mLayoutCreateRequest = (LinearLayout) mPopupView.findViewById(R.id.layout_request);
        mLayoutCreateRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentRequest = new Intent(mActivity, SelectFriendsActivity.class);
                intentRequest.putExtra("SHARE", false);
                mActivity.startActivityForResult(intentRequest, Constants.USER);
                mPopupWindow.dismiss();
            }

        });


        mLayoutCreateLoc = (LinearLayout) mPopupView.findViewById(R.id.layout_static_loc);
        mLayoutCreateLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, CreateStaticLocationActivity.class);
                mActivity.startActivityForResult(intent, Constants.USER);
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Runs on the UI thread via runOnUiThread, so calling it from a worker thread is allowed.
     */
    public void Dismiss() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * bShow false simply dismisses. The work is posted to the view's queue, so it runs on the UI
     * thread and after the call returns.
     */
    public void Show(final View view, final boolean bShow) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (bShow) {

                        mPopupWindow.setTouchable(true);
                        mPopupWindow.setOutsideTouchable(true);
                        // A non-null background lets outside touches and the back key dismiss the
                        // popup on older platform versions.
                        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                        mPopupWindow.getContentView().setFocusableInTouchMode(true);
                        mPopupWindow.getContentView().setFocusable(true);
                        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener(){
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Only the first MENU key-down closes the popup; returning true
                                // consumes it, while every other key returns false and is handled
                                // normally.
                                if (keyCode == KeyEvent.KEYCODE_MENU &&
                                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                        event.getRepeatCount() == 0)
                                {
                                    if ( mPopupWindow != null && mPopupWindow.isShowing()){
                                        mPopupWindow.dismiss();
                                    }
                                    return true;
                                }
                                return false;
                            }

                        });

                        final Rect localRect = new Rect();
                        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
                        // With Gravity.TOP the y offset is measured from the top of the screen, so
                        // it must clear the status bar. Example: a status bar of 75 px and an
                        // action bar of 168 px put the menu at y = 243.
                        final int statusBarHeight = localRect.top;
                        // Requires the host to be an ActionBarActivity with a support action bar;
                        // another Activity type fails the cast.
                        int actionBarHeight = ((ActionBarActivity) mActivity).getSupportActionBar().getHeight();


                        // With Gravity.RIGHT the x offset is measured in from the right edge, so
                        // the anchor view's width shifts the menu left by that amount.
                        mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, view.getWidth(), statusBarHeight + actionBarHeight);

                    } else {
                        mPopupWindow.dismiss();
                    }
                }
            });
        }
    }


    /**
     * Same as the other Show, but the caller supplies both offsets and no bar heights are
     * computed.
     */
    public void Show(final View view, final boolean bShow, final int x, final int y) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (bShow) {
                        mPopupWindow.setTouchable(true);
                        mPopupWindow.setOutsideTouchable(true);
                        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                        mPopupWindow.getContentView().setFocusableInTouchMode(true);
                        mPopupWindow.getContentView().setFocusable(true);
                        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener(){
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_MENU &&
                                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                        event.getRepeatCount() == 0)
                                {
                                    if ( mPopupWindow != null && mPopupWindow.isShowing()){
                                        mPopupWindow.dismiss();
                                    }
                                    return true;
                                }
                                return false;
                            }

                        });
                        mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, x, y);
                    } else {
                        mPopupWindow.dismiss();
                    }
                }
            });
        }
      }


    /**
     * Because Show posts asynchronously, this can still be false just after Show(view, true)
     * returns.
     */
    public boolean IsShow() {
        return mPopupWindow.isShowing();
    }

}
