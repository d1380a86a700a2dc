package com.dratedor.yijian;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.SocketClient;
import com.dratedor.yijian.service.MainService;

import java.util.ArrayList;
import java.util.Date;

/**
 * Chat panel under the map: a notice line, the messages with the current contact (ChattingAdapter
 * over ChattingManager's window; scrolling to the top reads older ones) and an input row. A sent
 * text is stored as sending and goes out through MainService.ChatSendText; PushService stores the
 * server's answer, and the panel redraws when it comes.
 */
public class ChattingLayout extends LinearLayout {
	private static final int NOTIFICATION_SHOW_TIME = 3000; // ms

	private MainApplication mApp = null;
	private String mStrUserID = null;
	private ChattingAdapter mAdapter = null;
	private ArrayList<ChatMessage> mChatMessages = null;

	private TextView mTxtNotify = null;
	private ListView mListView = null;
	private EditText mEditMsg = null;
	private Button mBtnSend = null;

	private Runnable mHideNotifyRunnable = new Runnable() {
		@Override
		public void run() {
			mTxtNotify.setVisibility(View.GONE);
		}
	};

	public ChattingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApp = (MainApplication) context.getApplicationContext();
		setOrientation(LinearLayout.VERTICAL);

		mTxtNotify = new TextView(context);
		mTxtNotify.setGravity(Gravity.CENTER);
		mTxtNotify.setVisibility(View.GONE);
		addView(mTxtNotify, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mListView = new ListView(context);
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		mListView.setDivider(null);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					ReadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout inputLayout = new LinearLayout(context);
		inputLayout.setOrientation(LinearLayout.HORIZONTAL);
		mEditMsg = new EditText(context);
		inputLayout.addView(mEditMsg, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mBtnSend = new Button(context);
		mBtnSend.setText(R.string.chatting_layout_send);
		// Send stays enabled for an offline contact too: ChatActivity never disables it, and a text
		// the server refuses is stored as failed, to be resent from its menu.
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strMsg = mEditMsg.getText().toString();
				if (!strMsg.trim().isEmpty()) {
					mEditMsg.setText("");
					sendMessage(strMsg, false, -1);
				}
			}
		});
		inputLayout.addView(mBtnSend, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the chat with this contact, from the latest messages.
	 */
	public void setCurUserID(String strUserID, Bitmap friendPhoto, Bitmap myPhoto) {
		mStrUserID = strUserID;
		mAdapter = new ChattingAdapter(getContext(), mApp.mStaticLocMgr, mApp.mUserMgr, strUserID,
				friendPhoto, myPhoto, mApp.mChatMgr, mApp.mUnProcessItemDB);
		mListView.setAdapter(mAdapter);
		UpdateUI();
	}

	public void setSendMsgEnabled() {
		mBtnSend.setEnabled(true);
	}

	/**
	 * Reads the messages again and scrolls to the newest.
	 */
	public void UpdateUI() {
		if (ReloadMessages()) {
			mListView.setSelection(mAdapter.getCount() - 1);
		}
	}

	/**
	 * Reads the messages again and keeps the scroll position.
	 */
	public void NotifyDatasetChanged() {
		ReloadMessages();
	}

	private boolean ReloadMessages() {
		if (mAdapter == null || mStrUserID == null) {
			return false;
		}
		mChatMessages = mApp.mChatMgr.getMsgToShow(mStrUserID, false);
		mAdapter.SetChatMessageInfo(mChatMessages);
		mAdapter.notifyDataSetChanged();
		return true;
	}

	private void ReadMore() {
		if (mAdapter == null || mStrUserID == null || mChatMessages == null) {
			return;
		}
		int iOldCount = mChatMessages.size();
		ArrayList<ChatMessage> lst = mApp.mChatMgr.getMsgToShow(mStrUserID, true);
		if (lst.size() > iOldCount) {
			mChatMessages = lst;
			mAdapter.SetChatMessageInfo(mChatMessages);
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(lst.size() - iOldCount);
		}
	}

	/**
	 * A notice of another contact's message, shown for a few seconds on top of the chat.
	 */
	public void ShowNotification(String strNotify) {
		removeCallbacks(mHideNotifyRunnable);
		mTxtNotify.setText(strNotify);
		mTxtNotify.setVisibility(View.VISIBLE);
		postDelayed(mHideNotifyRunnable, NOTIFICATION_SHOW_TIME);
	}

	/**
	 * A new text is stored as sending; a resend marks its row sending again. A failed send is
	 * stored as failed here too, for when no push service could take it.
	 */
	public void sendMessage(final String strMsg, boolean bResend, long lMsgId) {
		if (strMsg == null || mStrUserID == null) {
			return;
		}
		long lTime = System.currentTimeMillis();
		if (bResend) {
			mApp.mChatMgr.UpdateOneMessageStatus(lMsgId, ChatMessage.SENDING, new Date(lTime));
		} else {
			lMsgId = mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr, mStrUserID, ChatMessage.OWNER_ME,
					ChatMessage.MSG_TYPE_TEXT, strMsg, lTime, ChatMessage.SENDING, false, true);
		}
		UpdateUI();

		final long lSendMsgId = lMsgId;
		SocketClient.MyAcknowledge acknowledge = new SocketClient.MyAcknowledge() {
			@Override
			public void acknowledge(long errCode, String errMsg) {
				if (errCode != ServerApiError.mOK) {
					mApp.mChatMgr.UpdateOneMessageStatus(lSendMsgId, ChatMessage.SEND_FAIL, null);
				}
				post(new Runnable() {
					@Override
					public void run() {
						NotifyDatasetChanged();
					}
				});
			}
		};
		MainService service = MainService.getInstance();
		if (service == null) {
			acknowledge.acknowledge(ServerApiError.mBadRequest, null);
		} else {
			service.ChatSendText(lSendMsgId, mStrUserID, strMsg, lTime, acknowledge);
		}
	}

	public void onDestroy() {
		removeCallbacks(mHideNotifyRunnable);
		mListView.setAdapter(null);
		mAdapter = null;
		mChatMessages = null;
	}
}
