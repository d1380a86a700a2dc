/*
 * Shows a centred dialog that lists where a send goes, with a pending, sent or failed marker on
 * each row. Show or ReShow loads the selected user IDs, phone contacts and app from CacheFile for
 * the chosen send type, sizes the dialog to the list and opens it. Callers then report results by
 * row position through RefreshSendingState, RefreshList or SetFailedAll. Rows come in a fixed
 * order: user IDs, then contacts, then the app last. Row states live in two static position sets
 * that every instance shares. View work is posted to the activity's UI thread, and on dismissal
 * the selection cache for the current type can be removed.
 */
package com.dratedor.yijian.sendUtility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.ChatMessage;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.manager.ChattingManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.server.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SendingStatePopupWindow
{
    /**
     * Row positions already marked sent; static, so they are shared by every window instance and
     * survive ReShow, while Show and ClearState empty them.
     */
    private static Set<Integer> setDoneItems = new HashSet<>();
    /**
     * Row positions marked failed; getView checks this set first, so a position in both sets is
     * drawn as failed.
     */
    private static Set<Integer> failedItems = new HashSet<>();

    private RelativeLayout mContentLayout ;//界面布局
    /**
     * Chooses which CacheFile lookups fill the lists and which cache onDismiss removes; only Show
     * changes it, and ReShow reuses the last value.
     */
    private Sending.SEND_TYPE bShowshare = Sending.SEND_TYPE.SHARE;//是分享还是请求状态列表，要特别注意，请求和分享各自都有单独的常量缓存的，不可以混用
    /**
     * Show resets this to false, so SetIfClearContacts has to be called after Show to apply to
     * that display.
     */
    private boolean bClearContacts = false;//是否在关闭窗口时清除由bShowshare指定缓存下的常量缓存

    /**
     * Created on the first display and reused after that; until then it is null, which RefreshList
     * guards against.
     */
    public SendingStatePopupWindow.SendStateAdapter mAdapter = null;//发送对象列表
    private Activity mActivity = null;//显示弹出窗口的Activity
    private View mView = null;//弹出窗口视图
    private ListView mListView = null;//发送对象列表控件
    private AlertDialog mAlerdlg = null;//弹出窗口载体
    private MainApplication app = null;//全局变量
    private ChattingManager chatMgr;
    private UserManager userMgr;
    private Contact.AppInfo appInfo = null;//要发送的App
    private List<Contact.ContactInfo> lstSelContact = null;//手机通讯录选中的联系人信息
    /**
     * Row positions 0 to size-1 belong to these IDs, ahead of the phone contacts and the app.
     */
    private ArrayList<String> lstUsers = null;//智位好友或组用户的用户ID


    public SendingStatePopupWindow(Activity activity)
    {
        this.mActivity = activity;
        // Inflated without a parent; it becomes the dialog's content only when Show or ReShow
        // opens the dialog.
        this.mView = mActivity.getLayoutInflater().inflate(R.layout.popup_send_state, null);//弹出窗口视图
        mContentLayout = (RelativeLayout)this.mView.findViewById(R.id.layout_popup_sendstate);//弹出窗口布局
        mListView = (ListView) this.mView.findViewById(R.id.list_state);//发送列表控件
        app = (MainApplication) mActivity.getApplication();//全局变量
        chatMgr = app.mChatMgr;
        userMgr = app.mUserMgr;

        ImageView button = (ImageView) mContentLayout.findViewById(R.id.btn_close);//关闭按钮
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
              mActivity.runOnUiThread( new Runnable() {
                  @Override
                  public void run()
                  {
                      // dismiss runs the OnDismissListener set below, so closing with this button
                      // also applies the cache clearing.
                      mAlerdlg.dismiss();
                  }
              });

            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Initial size is the screen minus 100 px across and 200 px down, e.g. 1080 by 1920 gives
        // 980 by 1720; Show and ReShow later replace the height with one fitted to the list.
        ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();
        //如果当前没值就设为屏幕的大小
        if (null == layoutParams)
        {
            layoutParams = new ViewGroup.LayoutParams(dm.widthPixels - 100, dm.heightPixels - 200);
        }
        else
        {
            layoutParams.width = dm.widthPixels-100;
            layoutParams.height = dm.heightPixels - 200;
        }

        mContentLayout.setLayoutParams(layoutParams);

        mAlerdlg = new AlertDialog.Builder(mActivity).create();
        // A touch outside also dismisses, and so also passes through the OnDismissListener.
        mAlerdlg.setCanceledOnTouchOutside(true);
        mAlerdlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                 // Nothing is removed unless SetIfClearContacts(true) was called after the last
                 // Show; the send type picks which cache goes, and a type outside these three
                 // removes nothing.
                 if(bClearContacts)
                 {
                     if (bShowshare == Sending.SEND_TYPE.SHARE)
                     {
                         CacheFile.RemoveLastSelectedFriends(true,mActivity);
                     }
                     else if (bShowshare == Sending.SEND_TYPE.REQUEST)
                     {
                         CacheFile.RemoveLastSelectedFriends(false,mActivity);
                     }
                     else if(bShowshare == Sending.SEND_TYPE.ADD_FRIEND)
                     {
                         CacheFile.RemoveLastSelectedContactsForAddFriends(mActivity);
                     }
                 }
            }
        });
    }

    /**
     * 设置在此状态窗口关闭时是否清除记录好友或通讯录选择的缓存
     * @param bClear true 关闭时清除， false 不清除
     */
    public void SetIfClearContacts(boolean bClear)
    {
        this.bClearContacts = bClear;
    }

    public void Dismiss()
    {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(mAlerdlg != null)
                {
                    // Dialog.cancel also dismisses, so the OnDismissListener and its cache
                    // clearing run here as well.
                    mAlerdlg.cancel();
                }
            }
        });
    }

    /**
     * 发送状态窗口中是否显示
     * @return True/False
     */
    public boolean IsShow()
    {
       return  mAlerdlg.isShowing();
    }

    /**
     * 清除状态缓存
     */
    public void ClearState()
    {
        // The sets are static, so this resets the row states seen by every instance.
        setDoneItems.clear();
        failedItems.clear();
    }

    /**
     * 重新显示发送状态列表界面
     * @param activity 展示发送状态的Activity
     */
    public void ReShow(Activity activity)
    {
        // Later UI posts and inflation use this activity. Unlike Show, ReShow keeps the row states
        // and the clear flag, so a reopened list still shows earlier sent and failed marks.
        this.mActivity = activity;
        appInfo = null;
        lstSelContact = null;
        // Uses the send type from the last Show, or SHARE if Show was never called.
        switch(bShowshare)
        {
            case SHARE:
                 appInfo = CacheFile.GetLastSelectedApp(this.mActivity,true);
                 lstSelContact = CacheFile.GetLastSelectedPhoneContacts(this.mActivity,true);
                 lstUsers = CacheFile.GetLastSelectedZhiweiFriends(this.mActivity, true,app.mUserMgr);
                 break;
            case REQUEST:
                 appInfo = CacheFile.GetLastSelectedApp(this.mActivity,false);
                 lstSelContact = CacheFile.GetLastSelectedPhoneContacts(this.mActivity,false);
                 lstUsers = CacheFile.GetLastSelectedZhiweiFriends(this.mActivity, false,app.mUserMgr);
                 break;
            case ADD_FRIEND:
                 appInfo = CacheFile.GetSelectedAppForAddFriend(this.mActivity);
                 lstSelContact = CacheFile.GetSelectedPhoneContactsForAddFriend(this.mActivity);
                 break;
            default:
                break;
        }
        // With no app, contacts or user IDs there is nothing to list, so the dialog is closed
        // instead of shown.
        if(appInfo == null  && (lstSelContact == null || lstSelContact.size() == 0) && (lstUsers == null || lstUsers.size() == 0))
        {
            this.Dismiss();
        }
        else
        {
            this.mActivity.runOnUiThread( new Runnable() {
                @Override
                public void run()
                {
                    if (mAdapter == null)
                    {
                        mAdapter = new SendingStatePopupWindow.SendStateAdapter();
                    }
                    // Setting the adapter again makes the list read the freshly loaded lists and
                    // counts.
                    mListView.setAdapter(mAdapter);

                    TextView title = (TextView) mView.findViewById(R.id.text_send_state);
                    // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the
                    // title's natural height.
                    title.measure(0, 0);
                    //listview的高度
                    int iHeight = GetListViewHeight(mListView) ;
                    //title高度
                    iHeight += title.getMeasuredHeight();

                    DisplayMetrics dm = new DisplayMetrics();
                    mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();
                    //屏幕的宽度和高度
                    int iScreenH = dm.heightPixels;
                    int iScreenW = dm.widthPixels-100;

                    // Adds 8 dp of padding converted to pixels, e.g. 24 px at a density of 3.
                    int iPlus = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8, mView.getResources().getDisplayMetrics());
                    iHeight += iPlus;

                    // Integer arithmetic caps tall lists: on a 1920 px screen the limit is 1280,
                    // so a 1500 px list becomes 1152 (three fifths), while a 1200 px list keeps
                    // its height.
                    if(iHeight > iScreenH*2/3)
                    {
                        iHeight = iScreenH*3/5;
                    }

                    layoutParams.height = iHeight;
                    layoutParams.width = iScreenW;

                    mContentLayout.setLayoutParams(layoutParams);

                    // setContentView comes after show, once the dialog has built its own layout,
                    // so the inflated view replaces that layout; setLayout gives the window the
                    // computed size.
                    mAlerdlg.show();
                    mAlerdlg.getWindow().setGravity(Gravity.CENTER);
                    mAlerdlg.getWindow().setLayout(iScreenW,iHeight);
                    mAlerdlg.getWindow().setContentView(mView);
                }
            });

        }
    }

    /**
     * 显示发送状态列表弹出窗口
     * @param isShareSendState 是发送请求还是分享
     */
    public void Show(Sending.SEND_TYPE isShareSendState)
    {
        this.bShowshare = isShareSendState;
        // Every call starts fresh: the send type is set, the clear flag and all row states are
        // reset and the lists are reloaded.
        bClearContacts = false;
        ClearState();
        appInfo = null;
        lstSelContact = null;
        lstUsers = null;

        switch(bShowshare)
        {
            case SHARE:
                appInfo = CacheFile.GetLastSelectedApp(this.mActivity,true);
                lstSelContact = CacheFile.GetLastSelectedPhoneContacts(this.mActivity,true);
                lstUsers = CacheFile.GetLastSelectedZhiweiFriends(this.mActivity, true,app.mUserMgr);
                break;
            case REQUEST:
                appInfo = CacheFile.GetLastSelectedApp(this.mActivity,false);
                lstSelContact = CacheFile.GetLastSelectedPhoneContacts(this.mActivity,false);
                lstUsers = CacheFile.GetLastSelectedZhiweiFriends(this.mActivity, false,app.mUserMgr);
                break;
            // ADD_FRIEND loads no user IDs, so lstUsers stays null and the list holds only
            // contacts and the app.
            case ADD_FRIEND:
                appInfo = CacheFile.GetSelectedAppForAddFriend(this.mActivity);
                lstSelContact = CacheFile.GetSelectedPhoneContactsForAddFriend(this.mActivity);
                break;
            default:
                break;
        }

        if(appInfo == null  && (lstSelContact == null || lstSelContact.size() == 0) &&  (lstUsers == null ||lstUsers.size() == 0))
        {
            this.Dismiss();
        }
        else
        {
            // Adapter setup, sizing and display are the same as in ReShow.
            this.mActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if (mAdapter == null) {
                        mAdapter = new SendingStatePopupWindow.SendStateAdapter();
                    }
                    mListView.setAdapter(mAdapter);

                    TextView title = (TextView) mView.findViewById(R.id.text_send_state);
                    title.measure(0, 0);

                    //listview的高度
                    int iHeight = GetListViewHeight(mListView);
                    //title高度
                    iHeight += title.getMeasuredHeight();

                    DisplayMetrics dm = new DisplayMetrics();
                    mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();
                    //屏幕的宽度和高度
                    int iScreenW = dm.widthPixels - 100;
                    int iScreenH = dm.heightPixels;

                    int iPlus = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mView.getResources().getDisplayMetrics());
                    iHeight += iPlus;

                    if (iHeight > iScreenH * 2 / 3)
                    {
                        iHeight = iScreenH * 3 / 5;
                    }

                    layoutParams.height = iHeight;
                    layoutParams.width = iScreenW;

                    mContentLayout.setLayoutParams(layoutParams);
                    mAlerdlg.show();
                    mAlerdlg.getWindow().setGravity(Gravity.CENTER);
                    mAlerdlg.getWindow().setLayout(iScreenW, iHeight);
                    mAlerdlg.getWindow().setContentView(mView);
                }
            });

        }
    }


    /**
     * 刷新智位好友的发送状态
     * @param mStatus 好友的发送结果
     * @param bStaticLoc 是否位置共享
     * @param staticLocId 位置共享表示符
     * @param time 位置共享时间
     */

    public int RefreshSendingState(HashMap<String,Boolean> mStatus,boolean bStaticLoc,String staticLocId,Date time)
    {
        // Returns the number of user rows to be handled, or 0 when there are none. The marking
        // itself runs later on the UI thread, and mStatus is read only then, so changes made to it
        // after this returns are seen.
        int size = 0;
        if(lstUsers != null && lstUsers.size() != 0)
        {
            size = lstUsers.size();
            this.mActivity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    for(int i=0;i<lstUsers.size(); i++)
                    {
                        String userId = lstUsers.get(i);

                        // User rows start at position 0, so the index into lstUsers is also the
                        // row position; e.g. with IDs a, b, c and status {a=true, b=false}, row 0
                        // is marked sent and rows 1 and 2 failed.
                        if(mStatus.containsKey(userId))
                        {
                            if (mStatus.get(userId).booleanValue())
                            {
                                // The location message is stored only for users the send reached
                                // and only when bStaticLoc is set, in which case time must not be
                                // null.
                                if (bStaticLoc)
                                {
                                    //将位置共享消息保存到聊天数据库
                                    chatMgr.AddOneMessageToDB(userMgr, userId, ChatMessage.OWNER_ME, ChatMessage.MSG_TYPE_LOC,staticLocId, time.getTime(), ChatMessage.SENDING, false, true);
                                }
                                mAdapter.SetDoneItem(i);//记录发送成功的项
                            }
                            else
                            {
                                mAdapter.SetFailedItem(i);
                            }
                        }
                        else //如果发送状态列表里没有该用户，则按失败处理
                        {
                            mAdapter.SetFailedItem(i);//记录发送失败的项
                        }
                    }

                    // One notify after the loop redraws all user rows with their new marks.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        return size;
    }

    /**
     *将所有发送目标设置为发送失败
     */
    public void SetFailedAll()
    {
        this.mActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Marks every row as failed, users, contacts and the app alike, by position from 0
                // to getCount()-1.
                for(int i = 0;i < mAdapter.getCount();i++ )
                {
                    mAdapter.SetFailedItem(i);//记录发送失败的项
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     *刷新状态列表中发送目标的状态
     * @param iPosition  列表位置
     * @param bDone 是否发送成功
     * @param bApp 是否为App项（列表最后一项）
     */
    public void RefreshList(final Integer iPosition, final boolean bDone,final boolean bApp)
    {
        this.mActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {

                // The call is dropped and logged when the position is null, the adapter has not
                // been made yet or the position lies past the last row; e.g. with 5 rows, position
                // 5 is dropped.
                if(iPosition == null || mAdapter == null || iPosition.intValue() > mAdapter.getCount()-1)
                {
                    if(mAdapter == null)
                    {
                        Log.e("SendingStatePopupWindow","\u5217\u8868\u9002\u914d\u5668\u4e3a\u7a7a");
                    }
                    else
                    {
                        Log.e("SendingStatePopup","adapter\u6570\u91cf" + mAdapter.getCount());
                    }
                    return;
                }

                int ipos = iPosition;
                // The app row is always the last one, so bApp overrides the given position; that
                // position still has to pass the range check above.
                if(bApp)
                {
                    ipos = mAdapter.getCount()-1;
                }

                if (bDone)
                {
                    // Recording the state in the sets first means getView draws the row correctly
                    // even if it is off screen now.
                    mAdapter.SetDoneItem(ipos);
                }
                else
                {
                    mAdapter.SetFailedItem(ipos);
                }

                // getChildAt counts from the first visible row, so the absolute position is
                // shifted; a row not on screen gives null and is left to getView.
                View view = mListView.getChildAt(ipos - mListView.getFirstVisiblePosition());
                if(view != null)
                {
                    ImageView imageView = (ImageView) view.findViewById(R.id.img_state);
                    ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_send);
                    TextView textView = (TextView)view.findViewById(R.id.text_state_failed);
                    if (imageView != null && progressBar != null && textView != null)
                    {
                        if (bDone)
                        {
                            textView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.state_send));
                            imageView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            textView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        }
                        view.postInvalidate();
                    }
                }
            }
        });
    }

    /**
     * 获取ListView的完全展开高度，从而确定弹出窗口的高度
     * @param listView listView
     * @return int listView的数据
     */
    public int GetListViewHeight(ListView listView)
    {
        // Builds each row afresh, measures it unconstrained, then adds a divider between each pair
        // of rows; e.g. 3 rows of 120 px with 2 px dividers give 364. A row that throws is skipped
        // and adds nothing, and an empty or missing adapter gives 0.
        int totalHeight = 0;
        ListAdapter listAdapter = listView.getAdapter();

        if(listAdapter != null)
        {
            int iTotalItems = listAdapter.getCount();
            if(iTotalItems != 0)
            {
                for(int i = 0; i < iTotalItems; i++)
                {
                    try
                    {
                        View listItem = listAdapter.getView(i, null, listView);
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                totalHeight += (listView.getDividerHeight() * (iTotalItems - 1));
           }
        }
        return totalHeight;
    }


    /**
     * 发送状态列表的adpter
     */
    public class SendStateAdapter extends BaseAdapter
    {
        public SendStateAdapter()
        {

        }

        /**
         * 设置此项发送成功
         * @param iPosition 列表的位置
         */
        public void SetDoneItem(int iPosition)
        {
            setDoneItems.add(iPosition);
        }

        /**
         * 设置此项发送失败
         * @param iPosition 列表的位置
         */
        public void SetFailedItem(int iPosition)
        {
            failedItems.add(iPosition);
        }

        @Override
        public int getCount()
        {
            // Rows are all user IDs, then all phone contacts, then one app row; e.g. 2 IDs, 3
            // contacts and an app give 6 rows: 0 and 1 users, 2 to 4 contacts, 5 the app.
            int iCount = 0;
            if(lstSelContact != null)
                iCount += lstSelContact.size();
            if(lstUsers != null)
                iCount += lstUsers.size();
            if(appInfo != null)
                iCount++;
            return iCount;
        }

        @Override
        public Object getItem(int position)
        {
            // No row object is exposed; getView reads the lists itself.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            ViewHolder viewHolder = null;
            // A recycled view already carries its ViewHolder as its tag, so the child lookups
            // happen only once per inflated row.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                view = mActivity.getLayoutInflater().inflate(R.layout.list_item_send_state, null);
                viewHolder.photo = (ImageView)view.findViewById(R.id.img_photo);
                viewHolder.imgState = (ImageView)view.findViewById(R.id.img_state);
                viewHolder.textName = (TextView)view.findViewById(R.id.text_name);
                viewHolder.textnumer = (TextView)view.findViewById(R.id.text_NumOrEmail);
                viewHolder.textFailed = (TextView)view.findViewById(R.id.text_state_failed);
                viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.progress_send);
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
                viewHolder = (ViewHolder)view.getTag();
            }

            // A recycled row may come from a contact with an empty name, which hid this view, so
            // it is made visible again first.
            viewHolder.textName.setVisibility(View.VISIBLE);
            //显示联系人类别
            if(lstUsers != null && lstUsers.size() > position)
            {
                String userId = lstUsers.get(position);
                User user = app.mUserMgr.GetUserFromID(userId);

                String nickname;
                String states;
                // A user ID the user manager does not know is shown as offline, with the raw ID as
                // name and the default picture.
                if (user == null || user.mIsOffline)
                {
                    states = mActivity.getString(R.string.user_offline);
                }
                else
                {
                    states = mActivity.getString(R.string.user_online);
                }

                if (user != null)
                {
                    nickname = user.mUserNickName;
                    viewHolder.textName.setText(nickname);
                    Bitmap bmpOfUser = app.mUserMgr.GetUserPhoto(userId, user.mUserType);
                    viewHolder.photo.setImageBitmap(bmpOfUser);
                }
                else
                {
                    viewHolder.textName.setText(userId);
                    viewHolder.photo.setImageResource(R.drawable.ic_action_person_default);
                }

                viewHolder.textnumer.setVisibility(View.VISIBLE);
                viewHolder.textnumer.setText(states);
            }
            else if(appInfo != null && position == getCount()-1)
            {
                // The app takes the last row only when the position is past every user ID; it
                // shows no second line.
                viewHolder.photo.setImageBitmap(appInfo.getAppIcon());
                viewHolder.textName.setText(appInfo.getAppName());
                viewHolder.textnumer.setVisibility(View.GONE);
            }
            else
            {
                // The contact index is the position minus the user count, e.g. position 3 with 2
                // user IDs reads contact 1.
                int idx = position;
                if(lstUsers != null)
                {
                    idx = position - lstUsers.size();
                }
                Contact.ContactInfo contactInfo = lstSelContact.get(idx);

                //显示联系人名字
                if (contactInfo.StrDisplayName.isEmpty())
                {
                    viewHolder.textName.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.textName .setText( contactInfo.StrDisplayName);
                    viewHolder.textName.setVisibility(View.VISIBLE);
                }
                //显示联系人电话或Email

                if(contactInfo.StrNumber != null && !contactInfo.StrNumber.equals(""))
                {
                    // A non-empty number wins; otherwise the email is shown, even if it is empty
                    // too.
                    viewHolder.textnumer.setText(contactInfo.StrNumber);
                }
                else
                {
                    viewHolder.textnumer.setText(contactInfo.StrEmail);
                }
                viewHolder.textnumer.setVisibility(View.VISIBLE);

                viewHolder.photo.setImageResource(R.drawable.ic_action_person_default);
            }


            // Failure is checked before success, so it wins for a position in both sets; a row in
            // neither shows the spinner as still sending.
            if(failedItems.contains(position))
            {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.imgState.setVisibility(View.GONE);
                viewHolder.textFailed.setVisibility(View.VISIBLE);
            }
            else  if(setDoneItems.contains(position))
            {
                viewHolder.textFailed.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.imgState.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.state_send));
                viewHolder.imgState.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.textFailed.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.imgState.setVisibility(View.GONE);
            }

            return view;
        }
        /**
         * One holder per inflated row, stored as the view's tag so recycled rows reuse the
         * looked-up children.
         */
        public class ViewHolder
        {
            TextView textName;//联系人名或App的名字
            TextView textnumer;//联系人电话号码或邮箱地址
            ImageView photo;//联系人头像
            ImageView imgState;//发送状态
            TextView textFailed;//失败
            ProgressBar progressBar;//正在发送动态控件
        }
    }

}
