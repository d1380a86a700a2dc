/*
 * Builds the rows of a chat list from a list of ChatMessage objects that the caller supplies,
 * picking a layout by who sent each message (friend, self or system) and by its type (text, static
 * location, follow request or share). getView reuses a recycled row only when its ViewHolder has
 * the same owner and type; otherwise it inflates a new one. It then fills the photo, text, status
 * icons and a timestamp. For request and share rows it checks in UnprocessedItemDB whether the
 * item has expired, and marks it invalid in both the database and the message. Each row also gets
 * a click handler that opens a location screen or an accept screen, and a long-press context menu
 * whose copy, resend and delete entries depend on the message type and its send state.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.Database.UnprocessedItemDB;
import com.dratedor.yijian.manager.CacheImgManager;
import com.dratedor.yijian.manager.ChattingManager;
import com.dratedor.yijian.manager.StaticLocManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.StaticLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The context passed in is cast to BaseActivity when a location row is clicked and to ChatActivity
 * when a request or share row is clicked, so it must be an activity of those types for those
 * clicks to work.
 */
public class ChattingAdapter extends BaseAdapter {
    private Context context = null;


    /**
     * May be null; location rows then show no place name or image, and clicking them opens
     * nothing.
     */
    private StaticLocManager staticLocManager ;
    private UserManager userMgr;
    /**
     * Looked up through userMgr for the menu header of friend messages, used as the fallback
     * header as "<id>(ID)" for both friend and own messages, and put into every context menu
     * intent as "userId".
     */
    private String mUserId;
    /**
     * Drawn into the photo view of every friend row (friendPhoto) and every own row (myPhoto);
     * system rows have no photo.
     */
    private Bitmap friendPhoto = null;
    private Bitmap myPhoto = null;

    @SuppressWarnings("unused")
	private ChattingManager mChatMgr = null;
    
    /**
     * Used during drawing and on click to look up and expire pending shares and requests, keyed by
     * the message content; it is not null-checked, so it must be supplied.
     */
    private UnprocessedItemDB mUnprocessedItemMgr = null;

    /**
     * Share icon (mArrowRight) and follow icon (mArrowLeft), each loaded from resources the first
     * time a row needs it and then kept for every later row.
     */
    private Drawable mArrowLeft = null;
    private Drawable mArrowRight = null;

    /**
     * Stored as given and not copied, so changes the caller makes to this list appear on the next
     * redraw; null until SetChatMessageInfo is called.
     */
    private ArrayList<ChatMessage> mChatMessages ;

    public ChattingAdapter(Context context, StaticLocManager staticLocManager, UserManager userMgr,
                           String userId, Bitmap user, Bitmap myself, ChattingManager chatMgr, UnprocessedItemDB unProcessedItemMgr) {
        this.context = context;
        this.staticLocManager = staticLocManager;
        mUnprocessedItemMgr = unProcessedItemMgr;
        mUserId = userId;
        this.userMgr = userMgr;
        mChatMgr = chatMgr;
        friendPhoto = user;
        myPhoto = myself;

    }
    
    /**
     * In minutes; a message that comes less than this after the previous one has its timestamp
     * hidden.
     */
    private final int  CHAT_TIME_INTERVAL = 5; // 5 minutes
    
    /**
     * Parallel with iMenuId: index 0 is copy, 1 is resend and 2 is delete, and the matching ids 1,
     * 2 and 3 are the ids given to the context menu items.
     */
    private int[]  iMenuStr = {R.string.copy, R.string.resend, R.string.delete};
   
    private int[]  iMenuId = {1, 2, 3};

    /**
     * Filled by getView as each row is drawn, mapping message id to list position; entries are
     * only added or overwritten, so a value is the position at which that message was last drawn.
     */
    private Map<Long, Integer> mapMsgPos = new HashMap<Long, Integer>();

    /**
     * Returns -1 for a negative id or for a message that has not been drawn yet, for example one
     * that was never scrolled into view.
     */
    public int GetMsgPos(long iMsgID){
    	if(iMsgID >= 0 && mapMsgPos.containsKey(iMsgID))return mapMsgPos.get(iMsgID);
    	return -1;
    }

    public void SetChatMessageInfo(ArrayList<ChatMessage> aChatMessage){
        mChatMessages = aChatMessage;
    }

    /**
     * iOwner and iMsgType record which layout the row was inflated from, so getView can reuse it
     * only for a matching message; views the layout lacks stay null, for example img exists only
     * on location rows, mark only on friend request and share rows, and state_wait and
     * state_failed only on own non-location rows.
     */
    static class ViewHolder {
        int iOwner;
        int iMsgType;
        ImageView photo;
        TextView time;
        TextView text;
        ImageView mark;
        ProgressBar state_wait;
        ImageView state_failed;
        
        ImageView img; /* static location image */
    }

    @Override
    public int getCount() {
        return mChatMessages == null ? 0 : mChatMessages.size();
    }

  //this method gets an item with given position
    @Override
    public Object getItem(int position) {
        return mChatMessages==null ? null : mChatMessages.get(position);
    }

  //required by BaseAdapter
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

  /*This method sets the layout of every chat item based on the message type,
   *which may be chatting, static location, follow request or share
   */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Out of range or no list: the recycled view is returned unchanged, and it may be null.
        if(mChatMessages == null || mChatMessages.size() <= position ){
            return convertView;
        }

        final ChatMessage chatMessage = mChatMessages.get(position);
        
        // Copied into final locals so that the click, menu and long-click listeners created below
        // can capture this row's values.
        final int  iOwner = chatMessage.owner;
        final int iMsgType = chatMessage.msgType;
        final long iMsgId = chatMessage.id;
        
        int iMsgState = chatMessage.status;
        final long lCurTime = chatMessage.time;
        // Only the local copy changes. For example, a SENDING message whose time is t, drawn at
        // t+95000 ms, shows as SEND_FAIL, while chatMessage.status keeps SENDING.
        long sysTime = System.currentTimeMillis();
        // a message still sending after 90 seconds is treated as failed
        if(sysTime -lCurTime >= 90000 && iMsgState == ChatMessage.SENDING){
        	iMsgState = ChatMessage.SEND_FAIL;
        }
        final int iSendState = iMsgState; 
        
        // Recorded on every draw so that GetMsgPos can find the row for a message id.
        mapMsgPos.put(iMsgId, position);
        
        ViewHolder holder = null;
        
        // A recycled row is reused only if both its owner and its type match; for example, a
        // friend text row is never reused for a friend location message. Every row built here sets
        // a ViewHolder tag, which makes the cast valid.
        if (convertView != null && ((ViewHolder) convertView.getTag()).iOwner == iOwner &&
            ((ViewHolder) convertView.getTag()).iMsgType == iMsgType ) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            //当前他人发送的消息的情况
            if(iOwner == ChatMessage.OWNER_FRIEND){
            	holder.iOwner = ChatMessage.OWNER_FRIEND;
				if(iMsgType == ChatMessage.MSG_TYPE_LOC){
					convertView = LayoutInflater.from(context).inflate(
							R.layout.list_item_staticloc_from, null);
					holder.iMsgType = ChatMessage.MSG_TYPE_LOC;
					holder.img = (ImageView)convertView.findViewById(R.id.img_static_loc);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				}else if(iMsgType == ChatMessage.MSG_TYPE_REQUEST || iMsgType == ChatMessage.MSG_TYPE_SHARE){
            		//show request item
					convertView = LayoutInflater.from(context).inflate(
							R.layout.chatting_item_accept, null);
                    // Request and share rows carry a type icon in mark and no send-state widgets.
                    holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                    holder.mark = (ImageView) convertView.findViewById(R.id.type_icon);
                    holder.iMsgType = iMsgType;
				}
				else{			
					//show sent item
					convertView = LayoutInflater.from(context).inflate(
							R.layout.chatting_item_from, null);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                    holder.iMsgType = iMsgType;
				}
            }
            //本人发送的消息的情况
            else if(iOwner == ChatMessage.OWNER_ME){
            	holder.iOwner = ChatMessage.OWNER_ME;
            	holder.iMsgType = iMsgType;
				if (iMsgType == ChatMessage.MSG_TYPE_LOC) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.list_item_staticloc_to, null);
					holder.iMsgType = ChatMessage.MSG_TYPE_LOC;
					holder.img = (ImageView) convertView.findViewById(R.id.img_static_loc);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				} else {
					convertView = LayoutInflater.from(context).inflate(
                            R.layout.chatting_item_to, null);
					holder.state_failed = (ImageView) convertView.findViewById(R.id.img_state_failed);
					holder.state_wait = (ProgressBar) convertView.findViewById(R.id.progress_state_wait);
					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				}
            }
            else{
                // Any owner value other than friend or me is drawn as a system info row;
                // holder.iMsgType is left unset here.
                holder.iOwner = ChatMessage.OWNER_SYS;
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.chatting_item_info, null);
            }
			// Every layout is expected to have these two views, since time and text are looked up
			// the same way for all of them.
			holder.time = (TextView) convertView
					.findViewById(R.id.chatting_time_tv);
			holder.text = (TextView) convertView
					.findViewById(R.id.chatting_content_itv);
			// The tag stores the holder so that the match test above can compare owner and type
			// when the view is recycled.
			convertView.setTag(holder);
        }

        if(iOwner == ChatMessage.OWNER_FRIEND){
            holder.photo.setImageBitmap(friendPhoto);
        }else if(iOwner == ChatMessage.OWNER_ME){
            holder.photo.setImageBitmap(myPhoto);
        }

        final int iUnProcessedItemStatus;
        final String msgContent = chatMessage.content;
        // Only items still open (NONE or FAIL) are checked for expiry, so an item already marked
        // invalid is skipped on later draws. Any type other than share, including text and
        // location, takes the request lookup keyed by the message content, and nothing changes
        // unless that lookup returns 0.
        if(chatMessage.unProcessedItemStatus == Typedef.PROCESS_NONE ||
                chatMessage.unProcessedItemStatus == Typedef.PROCESS_FAIL){
            if(iMsgType == ChatMessage.MSG_TYPE_SHARE){
                Share request = new Share();
                // A return of 0 means the share was found and its fields were filled into request.
                if(mUnprocessedItemMgr.GetUnprocessedShare(msgContent, request) == 0){
                    long curTime = System.currentTimeMillis();
                    // Expired when the expiry time is not after now; for example, mExpireAt equal
                    // to the current time gives 0 and marks the share invalid.
                    if(request.mExpireAt - curTime <= 0){
                        mUnprocessedItemMgr.UpdateOneUnprocessedShareStatus(msgContent, Typedef.PROCESS_INVALID);
                        chatMessage.unProcessedItemStatus = Typedef.PROCESS_INVALID;
                    }
                }
            }
            else{
                Request request = new Request();
                if(mUnprocessedItemMgr.GetUnprocessedRequest(msgContent, request) == 0){
                    // Age is the time since the request was created, and it expires once that age
                    // reaches REQUEST_LIVE_TIME.
                    long lStartTime = request.mCreateTime.getTime();
                    long lPastTime = System.currentTimeMillis() - lStartTime;
                    
                    long lLiveTime = Constants.REQUEST_LIVE_TIME; // 4 hours, ms
                    if(lPastTime >= lLiveTime){
                         //invalid
                        mUnprocessedItemMgr.UpdateOneUnprocessedRequestStatus(msgContent, Typedef.PROCESS_INVALID);
                        chatMessage.unProcessedItemStatus = Typedef.PROCESS_INVALID;
                    }
                }
            }
        }
        
        // Read after the possible update, so a just-expired item shows the invalid text on this
        // same draw and its click handler sees the new status.
        iUnProcessedItemStatus = chatMessage.unProcessedItemStatus;
        
        if (holder.iMsgType == ChatMessage.MSG_TYPE_LOC) {
        	// Cleared first so that a recycled row does not keep the previous location's image.
        	holder.img.setImageBitmap(null);
        	if(staticLocManager != null){
	        	StaticLocation sl = staticLocManager
						.GetLocPointFromLocID(msgContent);
				Bitmap bmp = null;
				if (sl != null) {
					holder.text.setText(sl.mDestName);
					// On a cache hit the image is shown; on a miss a load task is queued and the
					// image stays empty until the row is drawn again.
					bmp = CacheImgManager.GetImgBitmap(context, sl.mStrImgPath);
					if (bmp != null)
						holder.img.setImageBitmap(bmp);
					else
						staticLocManager.AddGetLocImgTask(sl);
					
				}
        	}
		}else if (holder.iMsgType == ChatMessage.MSG_TYPE_SHARE) {
        	String msg = "";
            if (mArrowRight == null) {
                mArrowRight = context.getResources().getDrawable(R.drawable.ic_share);
            }
            holder.mark.setImageBitmap(null);
            holder.mark.setImageDrawable(mArrowRight);
            // NONE and FAIL both show the accept prompt followed by the accept_failed string; any
            // status not listed shows empty text.
            if(iUnProcessedItemStatus == Typedef.PROCESS_NONE ||
                    iUnProcessedItemStatus == Typedef.PROCESS_FAIL){
                msg = context.getString(R.string.accept_share) + context.getString(R.string.accept_failed);
            }
            else if(iUnProcessedItemStatus == Typedef.PROCESSING){
                msg = context.getString(R.string.accept_share) + context.getString(R.string.processing);
            }else if(iUnProcessedItemStatus == Typedef.PROCESS_ACCEPTED){
                msg = context.getString(R.string.accept_share_ok);
            }else if(iUnProcessedItemStatus == Typedef.PROCESS_REJECTED){
                msg = context.getString(R.string.share_rejected);
            }else if(iUnProcessedItemStatus == Typedef.PROCESS_INVALID){
                msg = context.getString(R.string.share_invalid);
            }else{
                msg = "";
            }
            holder.text.setText(msg);
        }else if(holder.iMsgType == ChatMessage.MSG_TYPE_REQUEST){
            if (mArrowLeft == null) {
                mArrowLeft = context.getResources().getDrawable(R.drawable.ic_follow);
            }
            holder.mark.setImageBitmap(null);
            holder.mark.setImageDrawable(mArrowLeft);
			String msg = "";
            if(iUnProcessedItemStatus == Typedef.PROCESS_NONE ||
                    iUnProcessedItemStatus == Typedef.PROCESS_FAIL){
                msg = context.getString(R.string.accept_request) + context.getString(R.string.accept_failed);
            }else if(iUnProcessedItemStatus == Typedef.PROCESSING){
                msg = context.getString(R.string.accept_request) + context.getString(R.string.processing);
            }else if(iUnProcessedItemStatus == Typedef.PROCESS_ACCEPTED){
				msg = context.getString(R.string.accept_request_ok);
            }else if(iUnProcessedItemStatus == Typedef.PROCESS_REJECTED){
				msg = context.getString(R.string.request_rejected);
            }else if(iUnProcessedItemStatus == Typedef.PROCESS_INVALID){
				msg = context.getString(R.string.request_invalid);
            }
            holder.text.setText(msg);
        }else{

            // Only own messages have send-state widgets; friend and system text rows only set the
            // text.
            if (holder.iOwner == ChatMessage.OWNER_ME) {
                // Uses the adjusted iSendState, so an overdue SENDING message shows the failure
                // icon instead of the spinner.
                if (iSendState == ChatMessage.SEND_FAIL) {
					// show red exclamation
					holder.state_wait.setVisibility(View.GONE);
					holder.state_failed.setVisibility(View.VISIBLE);
				}
				else if(iSendState == ChatMessage.SEND_OK){
					holder.state_failed.setVisibility(View.GONE);
					holder.state_wait.setVisibility(View.GONE);
					
				}
				else {
					holder.state_wait.setVisibility(View.VISIBLE);
					holder.state_failed.setVisibility(View.GONE);
				}
			}
			holder.text.setText(msgContent);
        }
        
        // The time is shown for the first row, when the gap to the previous message is five
        // minutes or more, or when this message is not later than the previous one. Example:
        // previous at 10:00:00 and current at 10:04:59 gives 299999/1000/60 = 4, so it is hidden;
        // at 10:05:00 the result is 5, so it is shown.
        boolean bShowTime = true;
        try{
	        // Any exception while reading the previous message or formatting the time hides the
	        // timestamp instead of failing the row.
	        if (position < 1 || mChatMessages.size() <= position - 1) {
	        	bShowTime = true;
	        } 
	        else{
	            ChatMessage preChatMsg =  mChatMessages.get(position - 1);
	            long lPreTime = preChatMsg.time;
	            if(lCurTime > lPreTime && (lCurTime - lPreTime) / 1000 / 60 < CHAT_TIME_INTERVAL)
	                bShowTime = false;
	        }
	        if(bShowTime){
                holder.time.setVisibility(View.VISIBLE);
				// Formatted with the device's default time zone.
				Date curDate = new Date(lCurTime); // unit: ms
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				holder.time.setText(formatter.format(curDate));
			} else {
				holder.time.setVisibility(View.GONE);
			}
        }
        catch(Exception e){
            holder.time.setVisibility(View.GONE);
        }
        
		// setOnClickListener on the next line marks the view clickable again, so the row still
		// receives clicks.
		convertView.setFocusable(false);
		convertView.setClickable(false);
		// A new listener is set on each draw, capturing this draw's message values and the status
		// as it was at draw time.
		convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				// Location rows open StaticLocationActivity with the location id taken from the
				// message content, but only when a location manager exists.
				if (iMsgType == ChatMessage.MSG_TYPE_LOC
				    && staticLocManager != null) {
					Intent i = new Intent();
					i.putExtra("location_id", msgContent);
					i.setClass(context, StaticLocationActivity.class);
					((BaseActivity) context).startActivityForResult(i, 18);
					}
					// Opens the accept screen only for request or share rows that were still open
					// when the row was drawn.
					if ((iMsgType == ChatMessage.MSG_TYPE_REQUEST ||
							iMsgType == ChatMessage.MSG_TYPE_SHARE) &&
                            (iUnProcessedItemStatus == Typedef.PROCESS_NONE ||
                                    iUnProcessedItemStatus == Typedef.PROCESS_FAIL)) {
                        // bAcceptShown on ChatActivity blocks a second accept screen; it is set
                        // just before launching.
                        if(((ChatActivity)context).bAcceptShown == true)
                            return;
						Intent i = new Intent();
						if(iMsgType == ChatMessage.MSG_TYPE_SHARE)
                        {
                            Share request = new Share();
                            // Checked again at click time because the item may have been removed
                            // or may have expired since the row was drawn.
                            if(mUnprocessedItemMgr.GetUnprocessedShare(msgContent, request) != 0){
                                Toast.makeText(context, context.getString(R.string.share_not_exist), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            long curTime = System.currentTimeMillis();
                            // Expiry here updates only the database. Because chatMessage keeps its
                            // old status, the next getView runs its own check again and marks the
                            // message invalid.
                            if(request.mExpireAt - curTime <= 0){
                                mUnprocessedItemMgr.UpdateOneUnprocessedShareStatus(msgContent, Typedef.PROCESS_INVALID);
                                Toast.makeText(context, context.getString(R.string.share_is_invalid), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The boolean "share" extra tells AcceptActivity whether item_id names
                            // a share or a follow request.
                            i.putExtra("share", true);
                        }
                        else
                        {
                            Request request = new Request();
                            if(mUnprocessedItemMgr.GetUnprocessedRequest(msgContent, request) != 0){
                                Toast.makeText(context, context.getString(R.string.request_not_exist), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            long lStartTime = request.mCreateTime.getTime();
                            long curTime = System.currentTimeMillis();
                            long lPastTime = curTime - lStartTime;

                            long lLiveTime = Constants.REQUEST_LIVE_TIME; // 4 hours, ms
                            if(lPastTime >= lLiveTime){
                                 //invalid
                                mUnprocessedItemMgr.UpdateOneUnprocessedRequestStatus(msgContent, Typedef.PROCESS_INVALID);
                                Toast.makeText(context, context.getString(R.string.request_is_invalid), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            i.putExtra("share", false);
                        }

                        ((ChatActivity)context).bAcceptShown = true;

                        // item_id carries the message content used as the item key, and msg_id
                        // carries the message row id.
                        i.putExtra("item_id", msgContent);
                        i.putExtra("msg_id", iMsgId);
						i.setClass(context, AcceptActivity.class);
						((ChatActivity) context).startActivityForResult(i, 18);
					}
				}

			});
		convertView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// no menu while the message is still being sent
						if(iSendState == ChatMessage.SENDING)
							return;
						
						// The header shows the friend's nickname for friend messages and the local
						// account nickname for own messages, falling back to "<mUserId>(ID)" when
						// empty; system messages use the app name.
						String headerTitle = "";
                        if (iOwner == ChatMessage.OWNER_FRIEND) {
							headerTitle = userMgr.GetUserNickName(mUserId);
                            if(headerTitle == null || headerTitle.isEmpty())
                                headerTitle = mUserId + "(ID)";
						} else if (iOwner == ChatMessage.OWNER_ME) {
                            MyLocalAccount account = new MyLocalAccount();
                            headerTitle = account.GetNickName(context);
                            if(headerTitle == null || headerTitle.isEmpty())
                                headerTitle = mUserId + "(ID)";
						} else
							headerTitle = context.getString(R.string.app_name);
						menu.setHeaderTitle(headerTitle);
						
						// The same intent is attached to every menu item, so whichever item is
						// chosen carries userId, rowId and the message text.
						Intent data = new Intent();
						data.putExtra("userId", mUserId);
						data.putExtra("rowId", iMsgId);
						data.putExtra("msg", msgContent);
                        // Request and share rows offer only delete, and offer nothing while they
                        // are being processed.
                        if(iMsgType == ChatMessage.MSG_TYPE_REQUEST ||
                           iMsgType == ChatMessage.MSG_TYPE_SHARE){
                            if(iUnProcessedItemStatus != Typedef.PROCESSING){
                                String m = String.format(context.getResources()
                                        .getString(iMenuStr[2]));
                                menu.add(0, iMenuId[2], 0, m).setIntent(
                                        data);
                            }
                        }else{
                            // Location and system messages offer only delete, whatever their send
                            // state.
                            if (iMsgType == ChatMessage.MSG_TYPE_LOC ||iOwner == ChatMessage.OWNER_SYS) {
                                String m = String.format(context.getResources()
                                        .getString(iMenuStr[2]));
                                menu.add(0, iMenuId[2], 0, m).setIntent(
                                        data);
                            }
                            else{
                                // Text messages: a sent one offers copy and delete, a failed one
                                // offers copy, resend and delete, and any other state adds no
                                // items.
                                if(iSendState == ChatMessage.SEND_OK)
                                {
                                    String m = String.format(context.getResources().getString(iMenuStr[0]));
                                    menu.add(0, iMenuId[0], 0, m).setIntent(data);
                                    m = String.format(context.getResources().getString(iMenuStr[2]));
                                    menu.add(0, iMenuId[2], 0, m).setIntent(data);
                                }
                                else if(iSendState == ChatMessage.SEND_FAIL)
                                {
                                    String m = String.format(context.getResources().getString(iMenuStr[0]));
                                    menu.add(0, iMenuId[0], 0, m).setIntent(data);
                                    m = String.format(context.getResources().getString(iMenuStr[1]));
                                    MenuItem item = menu.add(0, iMenuId[1], 0, m).setIntent(data);
                                    // The resend item is given the row view as its action view.
                                    MenuItemCompat.setActionView(item, v);
                                    m = String.format(context.getResources().getString(iMenuStr[2]));
                                    menu.add(0, iMenuId[2], 0, m).setIntent(data);
                                }
                            }
						}
					}
				});
		// Long press opens the context menu built above; returning true consumes the long click,
		// so the click handler does not also run.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View val) {
					val.showContextMenu();
					return true;
				}

			});
       return convertView;
    }

}
