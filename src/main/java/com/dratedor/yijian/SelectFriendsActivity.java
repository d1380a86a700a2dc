/*
 * Builds a recipient picker with four lists: recent contacts, send apps, phone contacts and users
 * from a local database, plus a collapsible panel that lists everything picked so far. The picks
 * live in three shared fields: phone contacts in mlstSelContactInfo, user IDs in mlstSelUser, and
 * at most one app in mSelAppInfo. Every click handler updates these, asks the other adapters to
 * redraw so the same entry looks the same in every list, and refreshes the count badge and menu.
 * Search text filters the in-memory lists at once and restarts a contacts loader for the phone
 * list. If nothing matches and the text looks like a phone number, an add button turns it into a
 * manual contact. Leaving through OK, Back or Home writes the picks through CacheFile and finishes
 * with result code SELECT_FRIEND.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratedor.yijian.Database.UserDB;
import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.T3dAppManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.manager.UserPhotoManager;
import com.dratedor.yijian.sendUtility.Contact;
import com.dratedor.yijian.sendUtility.Contact.AppInfo;
import com.dratedor.yijian.sendUtility.Contact.ContactInfo;
import com.dratedor.yijian.sendUtility.Contact.ContactType;
import com.dratedor.yijian.server.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loader id 0 is the only loader; its callbacks query ContactsContract Data rows and feed the
 * cursor into mContactsAdapter.
 */
public class SelectFriendsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	MyRecentContactsListAdapter mRecentContactAdapter;
	MySendAppsListAdapter mSendAppsAdapter;
	MyContactListCursorAdapter mContactsAdapter;
	MySelectedFriendsListAdapter mSelFriendsAdapter;
	RelativeLayout btn_add;
	TextView text_add;
	MyUserListCursorAdapter mUserSelAdapter;

	private String phoneNoChar = " -";
	
	
	ListView lvSendApps = null;
	ListView lvContacts = null;
	ListView lvSelectedFriends = null;
	ListView lvRecentContacts = null;
	ListView lvUsers = null;

	ImageView imgViewbg = null;
	ScrollView scrlView = null;
	FrameLayout fLayout = null;
	
	EditText editText = null;
	
	Cursor mUserCursor = null;
	UserDB mUserDB = null;
	
	String strSearch = "";
	
	/**
	 * Full list of installed send apps from T3dAppManager; mlstCurAppInfosInList holds the part
	 * that matches the current search.
	 */
	List<AppInfo> mlstAppInfos = new ArrayList<AppInfo>();
	/**
	 * Selected phone contacts, matched by StrDataID; an entry with an empty StrDataID was typed in
	 * by hand through the add button.
	 */
	List<ContactInfo> mlstSelContactInfo = null;
	ArrayList<String> mlstSelUser = null;
	
	/**
	 * Recent entries restored from the cache, each tagged APP, USER or a contact type;
	 * mlstCurRecentInList is its filtered view.
	 */
	List<Contact> mlstRecentContact = null;
	
	List<AppInfo> mlstCurAppInfosInList = new ArrayList<AppInfo>();
	List<Contact> mlstCurRecentInList = new ArrayList<Contact>();
	/**
	 * DATA1 holds either a phone number or an email address, depending on MIMETYPE;
	 * GetContactInfoFromCursor splits it on that basis.
	 */
	private static final String[] Contacts_projection = {
	    Data._ID,
	    Data.MIMETYPE,
	    Data.DISPLAY_NAME,
	    Data.DATA1
	    };
	
	/**
	 * Last radio button checked in the send-app list; the list is not a RadioGroup, so a new pick
	 * must uncheck this one by hand.
	 */
	RadioButton preCheckedBox = null;
	private TextView mTxtApps;
	private TextView mTxtPhoneContacts;
	private TextView mTxtYijianFriends;
	private TextView mTxtRecentContacts;
	
	/**
	 * Single selected app, or null; the app list and the recent list both read it to decide which
	 * row is checked.
	 */
	AppInfo mSelAppInfo = null;

	private MainApplication app = null;
	
	/**
	 * True while the selected-friends panel and its dimmed background are showing;
	 * mSelFriendsAdapter is only redrawn while this holds.
	 */
	private boolean isShownBottomList = false;
	private boolean isSelectForShare = true; //true means for select friends for sharing, false means in Request Sharing Screen.
	/**
	 * Carries RESIZE_SEMI_TRANS_IMG_BG messages posted by the layout resize listener, so the
	 * background is resized in a later message.
	 */
	private Handler mViewChangeHandler = null;
	private static final int RESIZE_SEMI_TRANS_IMG_BG = 1;
		
	
	/**
	 * Taken from the "AddFriend" intent extra; in this mode cached picks are ignored, the user
	 * list stays empty and picks are saved through SetSelectedContactsForAddFriends.
	 */
	private boolean bAddFriend = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(MainApplication)this.getApplication();
		setContentView(R.layout.activity_selectfriends);
        
        ActionBarManager.SetMyActionBar(this);
        ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener() 
        {
			@Override
			public void onClicked() 
			{
				GoBack();
			}
        });
		
		// Resize mode makes the root layout shrink when the keyboard opens, which fires the
		// MainResizeLayout listener registered at the end of onCreate.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		bAddFriend = getIntent().getBooleanExtra("AddFriend", false);

		// Add-friend mode starts with no recent, user, contact or app picks; the null lists are
		// replaced with empty ones below.
		if(bAddFriend == true)
		{
			ActionBarManager.SetTitle(this, R.string.receivers);
			
			mlstRecentContact = null;
			mlstSelUser = null;
			mlstSelContactInfo = null;
			mSelAppInfo = null;
		}
		else
		{		
			// check whether friends are selected for sharing or for a request.
			isSelectForShare = getIntent().getExtras().getBoolean("SHARE");

			if(isSelectForShare)
			{
				ActionBarManager.SetTitle(this, R.string.receivers);
			}
			else
			{
				ActionBarManager.SetTitle(this, R.string.RequestActivity_title);
			}
			
			// Restores the previous picks for this mode, share or request; any of these may come
			// back null and is replaced with an empty list further down.
			mlstRecentContact = CacheFile.GetRecentContacts(this, isSelectForShare, app.mUserMgr);
			mlstSelUser = CacheFile.GetLastSelectedZhiweiFriends(this, isSelectForShare, app.mUserMgr);
			mlstSelContactInfo = CacheFile.GetLastSelectedPhoneContacts(this, isSelectForShare);
			mSelAppInfo = CacheFile.GetLastSelectedApp(this, isSelectForShare);
		}	

		
		// Starts the phone-contact query while strSearch is still empty, so the first load is
		// unfiltered; rows reach the adapter through onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
		mTxtApps = (TextView) findViewById(R.id.txt_send_apps);
		mTxtPhoneContacts = (TextView) findViewById(R.id.txt_phone_contacts);
		mTxtYijianFriends = (TextView) findViewById(R.id.txt_yijian_friends);
		mTxtRecentContacts = (TextView) findViewById(R.id.txt_recent_contacts);
		
		// After these three checks the lists are never null in onCreate, so later code can call
		// size and add on them directly.
		if(mlstSelUser == null)
		{
			mlstSelUser = new ArrayList<String>();
		}
		
		if(mlstSelContactInfo == null)
		{
			mlstSelContactInfo = new ArrayList<ContactInfo>();
		}

		if(mlstRecentContact == null)
		{
			mlstRecentContact = new ArrayList<Contact>();
		}

		mUserDB = new UserDB(app.mContentResolver);
		
		T3dAppManager appManager = new T3dAppManager();
		mlstAppInfos  = appManager.getSendAppList(this);
		
		// Must run before the recent list is copied into mlstCurRecentInList, so entries for apps
		// no longer installed, or users missing from the database, are never shown.
		if(mlstRecentContact.size() != 0)
		{
			
			UpdateRecentContact();
		}

		if(mlstSelUser.size() != 0)
		{
			// Drops cached user IDs that the local database no longer knows.
			UpdateLstSelUser();
		}
		
		// Search is empty at start, so each filtered list begins as a full copy.
		mlstCurAppInfosInList.addAll(mlstAppInfos);
		mlstCurRecentInList.addAll(mlstRecentContact);

		lvRecentContacts = (ListView) findViewById(R.id.share_list_recent);
		mRecentContactAdapter = new MyRecentContactsListAdapter();
		lvRecentContacts.setAdapter(mRecentContactAdapter);
		
		// Each list is sized to its full content height so all rows show inside the enclosing
		// scroll view; true measures every row, because recent rows use different layouts.
		this.setListViewHeightBasedOnChildren(lvRecentContacts, true);

		lvRecentContacts.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's own checkbox is toggled by hand, and its new state decides whether the
				// entry is added to or removed from the matching selection.
				Contact curRecentContact = (Contact) mRecentContactAdapter.getItem(position);

				// Checking an app replaces any earlier app, since only one can be chosen; if one
				// was set before, the recent list is redrawn so its old row shows unchecked.
				if(curRecentContact.GetType() == ContactType.APP)
				{
					CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_sendapps);
					checkbox.toggle();

					if(checkbox.isChecked())
					{
						if(mSelAppInfo != null)
						{
							// Update mSelAppInfo
							mSelAppInfo = (AppInfo) curRecentContact.getObject();
							mRecentContactAdapter.notifyDataSetChanged();
						}
						else
						{						
							mSelAppInfo = (AppInfo) curRecentContact.getObject();
						}		
					}
					else
					{	
						mSelAppInfo = null;
					}
					// The send-app list redraws its radio buttons from mSelAppInfo.
					mSendAppsAdapter.notifyDataSetChanged();					

				}
				else if (curRecentContact.GetType() == ContactType.USER)
				{
					CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_sendapps);
					checkbox.toggle();
					
					String strUserID = (String) curRecentContact.getObject();
					
					if(checkbox.isChecked())
					{
						// A user may already have been ticked in the users list, so the ID is
						// added only if it is not there yet.
						boolean isExist = false;
						if(mlstSelUser != null)
						{
							Iterator<String> selIter = mlstSelUser.iterator();
							while(selIter.hasNext())
							{
								String strID = selIter.next();
								if(strID.equals(strUserID))
								{
									isExist = true;
								}
							}
						}
							
						if(!isExist)
						{
							// Also ticks the same user's row in the users list, if that row has
							// been bound and its position recorded.
							mUserSelAdapter.AddSelStatusInCurPos(strUserID);
							mlstSelUser.add(strUserID);
						}
					}
					else
					{
						if(mlstSelUser != null)
						{
							Iterator<String> selIter = mlstSelUser.iterator();
							while(selIter.hasNext())
							{
								String strID = selIter.next();
								if(strID.equals(strUserID))
								{
									selIter.remove();
									mUserSelAdapter.RemoveSelStatusInCurPos(strUserID);
								}
							}
						}
					}
				}
				else
				{
					// Any other type is a phone contact stored as ContactInfo.
					CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_contact);
					checkbox.toggle();
						
					
					
				ContactInfo curContactInfo = (ContactInfo) curRecentContact.getObject();
					if(checkbox.isChecked())
					{
						// May be selected already in phone contact list view.
						boolean isExist = false;
						if(mlstSelContactInfo != null)
						{
							
							
							Iterator<ContactInfo> contactIter = mlstSelContactInfo.iterator();
							while(contactIter.hasNext())
							{
							ContactInfo curComparedContact = contactIter.next();
								// Contacts count as the same when their Data row IDs and numbers match.
								if(curContactInfo.StrDataID.equals(curComparedContact.StrDataID)
										&& (curContactInfo.StrNumber == null
												? curComparedContact.StrNumber == null
												: curContactInfo.StrNumber.equals(curComparedContact.StrNumber)))
								{
									isExist = true;
								}
							}
						}
								
						if(!isExist)
						{
							// Ticks the matching row in the phone contact list when its position
							// is known.
							mContactsAdapter.AddSelStatusInCurPos(curContactInfo.StrDataID);
							mlstSelContactInfo.add(curContactInfo);
						}								
					}
					else
					{
					    
						if(mlstSelContactInfo != null)
						{
							Iterator<ContactInfo> contactIter = mlstSelContactInfo.iterator();
							while(contactIter.hasNext())
							{
							ContactInfo curComparedContact = contactIter.next();
								if(curContactInfo.StrDataID.equals(curComparedContact.StrDataID)
										&& (curContactInfo.StrNumber == null
												? curComparedContact.StrNumber == null
												: curContactInfo.StrNumber.equals(curComparedContact.StrNumber)))
								{
									contactIter.remove();
									// May be already changed status in phone contact list view.
									mContactsAdapter.RemoveSelStatusInCurPos(curComparedContact.StrDataID);
								}
							}
						}
					}	
				}

				// Refreshes the badge count and the OK menu state after every change.
				UpdateSelFriendsViewStatus();				

				if(isShownBottomList)
				{
					mSelFriendsAdapter.notifyDataSetChanged();
				}

			}		
		});
		
		// Shows the count of picks restored from the cache.
		UpdateSelFriendsViewStatus();
		
		imgViewbg = (ImageView) findViewById(R.id.imgview_transparent_bg);
		
		// Tapping the dim background collapses the panel, the same as tapping the header while it
		// is open.
		imgViewbg.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				TextView txtView = (TextView) findViewById(R.id.view_change);
				txtView.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
				
					lvSelectedFriends.setVisibility(View.GONE);				
					imgViewbg.setVisibility(View.GONE);
					isShownBottomList = false;				
			}
		});
		
		imgViewbg.setVisibility(View.GONE);
		
		scrlView = (ScrollView) findViewById(R.id.select_friends_scroll_view);
		fLayout = (FrameLayout) findViewById(R.id.selfriends_framelayout);
		
		lvUsers = (ListView) findViewById(R.id.list_friends);
		if(bAddFriend == true)
		{
			mUserCursor = null;
		}
		else
		{
			// A null filter lists every user; search later passes strSearch through
			// UpdateUserList.
			mUserCursor = mUserDB.GetUsersBaseOnNickNameFilter(UserManager.GET_USER_TYPE.ALL, null, false, false);
		}
		
		// The adapter constructor also shows or hides the users header from this first cursor's
		// row count.
		mUserSelAdapter = new MyUserListCursorAdapter(this, mUserCursor);
		lvUsers.setAdapter(mUserSelAdapter);
		// False measures only the first row and multiplies it, since all user rows share one
		// layout.
		this.setListViewHeightBasedOnChildren(lvUsers, false);
				
		lvUsers.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_sendapps);
				checkbox.toggle();
				
				// Moves the adapter's own cursor to the clicked row to read that user's ID.
				Cursor curs = mUserSelAdapter.getCursor();
				curs.moveToPosition(position);
				User curUser = new User();
				mUserDB.GetUserFromCursor(curs, curUser);
			
				// The clicked row's checkbox is already toggled, so only the ID list changes here;
				// no separate tick call is needed.
				if(checkbox.isChecked())
				{
					boolean isExist = false;
					if(mlstSelUser != null)
					{
						Iterator<String> selIter = mlstSelUser.iterator();
						while(selIter.hasNext())
						{
							String strID = selIter.next();
							if(strID.equals(curUser.mUserID))
							{
								isExist = true;
							}
						}
					}
						
					if(!isExist)
					{
						mlstSelUser.add(curUser.mUserID);
					}
				}
				else
				{
					if(mlstSelUser != null)
					{
						Iterator<String> selIter = mlstSelUser.iterator();
						while(selIter.hasNext())
						{
							String strID = selIter.next();
							if(strID.equals(curUser.mUserID))
							{
								selIter.remove();
								mUserSelAdapter.RemoveSelStatusInCurPos(curUser.mUserID);
							}
						}
					}
				}

				// The same user may also be listed under recent contacts, so that list is redrawn.
				mRecentContactAdapter.notifyDataSetChanged();
				
				UpdateSelFriendsViewStatus();				

				if(isShownBottomList)
				{
					mSelFriendsAdapter.notifyDataSetChanged();
				}
			}		
		});
		
		
		
		
		
		lvSendApps = (ListView) findViewById(R.id.share_list_send_apps);
		mSendAppsAdapter = new MySendAppsListAdapter();
		lvSendApps.setAdapter(mSendAppsAdapter);
		this.setListViewHeightBasedOnChildren(lvSendApps, false);
		


		lvSendApps.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RadioButton checkbox = (RadioButton) view.findViewById(R.id.cb_sendapps);
				// Clicking an unchecked row makes its app the only pick; clicking the checked row
				// clears the app.
				if (!checkbox.isChecked()) 
				{
					mSelAppInfo = (AppInfo) mSendAppsAdapter.getItem(position);
					// The earlier radio is unchecked first, so at most one radio stays checked.
					if(preCheckedBox != null)
					{
						preCheckedBox.setChecked(false);
						
					}
					checkbox.setChecked(true);
					preCheckedBox = checkbox;
					if(isShownBottomList)
					{
						mSelFriendsAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					mSelAppInfo = null;
					preCheckedBox = null;
					checkbox.setChecked(false);
					if(isShownBottomList)
					{
						mSelFriendsAdapter.notifyDataSetChanged();
					}
				}
				
				// The recent list may show the same app, so it redraws from mSelAppInfo.
				mRecentContactAdapter.notifyDataSetChanged();
				
				UpdateSelFriendsViewStatus();
			}
		});
		
		
		
		lvContacts = (ListView) findViewById(R.id.share_list_contacts);

		// Created with no cursor; rows appear only after the loader delivers one.
		mContactsAdapter = new MyContactListCursorAdapter(this);
		lvContacts.setAdapter(mContactsAdapter);
		
		lvContacts.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_contact);
				checkbox.toggle();
					
				Cursor curs = mContactsAdapter.getCursor();
				curs.moveToPosition(position);
				// Reads the Data row at the clicked position into a fresh ContactInfo to compare
				// with the picks.
				ContactInfo curContactInfo = GetContactInfoFromCursor(curs);
					
				if(checkbox.isChecked())
				{
					// May be selected already in recent list view.
					boolean isExist = false;
					if(mlstSelContactInfo != null)
					{
						Iterator<ContactInfo> contactIter = mlstSelContactInfo.iterator();
						while(contactIter.hasNext())
						{
							ContactInfo curComparedContact = contactIter.next();
							if(curContactInfo.StrDataID.equals(curComparedContact.StrDataID))
							{
								isExist = true;
								break;
							}
							else
							{
								// A hand-typed entry whose number equals this contact's number
								// with separators stripped is dropped, and the synced contact is
								// added instead; for example a manual "5551234" and a contact
								// "555-1234" strip to the same digits.
								if(curComparedContact.StrDataID.isEmpty() == true)
								{
									String strPhoneNo = PhoneNumberUtils.stripSeparators(curContactInfo.StrNumber);
									if(strPhoneNo.equals(curComparedContact.StrNumber))
									{
										// Replace this manually added contact to sync contact.
										contactIter.remove();
										break;
									}
								}
							}
						}
					}
						
					if(!isExist)
					{
						// Reached when no entry had the same data ID, including after a manual
						// duplicate was removed above.
						mlstSelContactInfo.add(curContactInfo);
					}
				}
				else
				{	
					if(mlstSelContactInfo != null)
					{
						Iterator<ContactInfo> contactIter = mlstSelContactInfo.iterator();
						while(contactIter.hasNext())
						{
							ContactInfo curComparedContact = contactIter.next();
							if(curContactInfo.StrDataID.equals(curComparedContact.StrDataID))
							{
								contactIter.remove();
								// May already changed status in recent contact view.
								mContactsAdapter.RemoveSelStatusInCurPos(curComparedContact.StrDataID);
							}
						}
					}
				}
								
				// The recent list may show the same contact, so it redraws from the selection
				// list.
				mRecentContactAdapter.notifyDataSetChanged();

				UpdateSelFriendsViewStatus();
				
				if(isShownBottomList)
				{
					mSelFriendsAdapter.notifyDataSetChanged();
				}				
			}		
		});
		
		
		
		
		
		
		lvSelectedFriends= (ListView) findViewById(R.id.list_selected_friend);

		mSelFriendsAdapter = new MySelectedFriendsListAdapter();
		lvSelectedFriends.setAdapter(mSelFriendsAdapter);
		lvSelectedFriends.setVisibility(View.GONE);
		
		RelativeLayout RlSelectedFriends = (RelativeLayout) findViewById(R.id.share_selected_friends);
		// The header toggles the panel; it only opens when there is at least one contact, user or
		// app to show.
		RlSelectedFriends.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if(isShownBottomList)
				{
					TextView txtView = (TextView) findViewById(R.id.view_change);
					txtView.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
						lvSelectedFriends.setVisibility(View.GONE);				
						imgViewbg.setVisibility(View.GONE);
						isShownBottomList = false;				
				}
				else
				{
					// Nothing is selected, so the panel stays closed.
					if(mSelAppInfo == null && mlstSelContactInfo.size() == 0 && mlstSelUser.size() == 0)
					{
						
					}
					else
					{
						TextView txtView = (TextView) findViewById(R.id.view_change);
						txtView.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_open_holo_light));
	
						mSelFriendsAdapter.notifyDataSetChanged();
						lvSelectedFriends.setVisibility(View.VISIBLE);
						
						// Sizes the dim background to the frame layout before showing it.
						DynamicAssignImgViewSize(false, 0);				
						imgViewbg.setVisibility(View.VISIBLE);
						isShownBottomList = true;
					}				
				}
			}
		});
		
		btn_add = (RelativeLayout)findViewById(R.id.btn_add);
		text_add = (TextView)findViewById(R.id.text_add);
		// The add button stays hidden until onTextChanged finds no matches for text that looks
		// like a phone number.
		btn_add.setVisibility(View.GONE);
		btn_add.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				boolean bHas = false;
				// A manual contact keeps only its separator-free number and an empty data ID,
				// which marks it as typed by hand everywhere else.
				ContactInfo OwnInfo = new ContactInfo();
				OwnInfo.StrNumber = PhoneNumberUtils.stripSeparators(editText.getText().toString());
				OwnInfo.StrDataID = "";
				
				for(int i = 0;i < mlstSelContactInfo.size();i++)
				{
					ContactInfo temp = mlstSelContactInfo.get(i);
					// The number counts as present if a manual entry already has it, or if a
					// synced contact's number strips to it; typing "555 1234" while "555-1234" is
					// picked adds nothing.
					if(temp.StrDataID.isEmpty() == true && temp.StrNumber.equals(OwnInfo.StrNumber) )
					{
						bHas = true;
						break;
					}
					else
					{
						if(temp.StrDataID.isEmpty() == false)
						{
							String strPhoneNo = PhoneNumberUtils.stripSeparators(temp.StrNumber);
							if(strPhoneNo.equals(OwnInfo.StrNumber))
							{
								bHas = true;
								break;
							}
						}
					}
						
				}
				
				if(bHas == false)
				{
					mlstSelContactInfo.add(OwnInfo);
				}
				
				UpdateSelFriendsViewStatus();				

				if(isShownBottomList)
				{
					mSelFriendsAdapter.notifyDataSetChanged();
				}								
				
				// Clearing the text fires onTextChanged again, which resets every list to the
				// unfiltered state.
				editText.setText("");
				SelectFriendsActivity.this.btn_add.setVisibility(View.GONE);
			}
		});
		
		editText = (EditText)findViewById(R.id.share_edit_search_friend);
		// The formatting watcher is added first, so it may rewrite the text with separators before
		// the search watcher runs.
		editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the field's current text rather than s, so any formatting already applied
				// is included.
				strSearch = editText.getText().toString();
				strSearch = strSearch.trim();
				// The app list is about to be rebound, so the remembered radio no longer points at
				// a live row.
				preCheckedBox = null;
				
				// The total counts recent, app and user matches only; phone contacts load
				// asynchronously and are not counted.
				int iMatchNo = UpdateListStatus();			
				if(iMatchNo == 0)
				{
					// Offers the typed number as a new recipient only when nothing matched and
					// CheckIfPhoneNo accepts it.
					if(CheckIfPhoneNo(strSearch) == true)
					{
						text_add.setText(strSearch);
						btn_add.setVisibility(View.VISIBLE);
					}
					else
					{
						btn_add.setVisibility(View.GONE);
					}
				}
				else
				{
					btn_add.setVisibility(View.GONE);
				}
			}	
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Applies a posted resize: the background is hidden, set to the new width and height, then
		// shown again.
		mViewChangeHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case RESIZE_SEMI_TRANS_IMG_BG:
					Bundle bundle = msg.getData();
					int iWidth = bundle.getInt("width");
					int iHeight = bundle.getInt("height");
				
					imgViewbg.setVisibility(View.GONE);
					DynamicAssignImgViewSize(iWidth, iHeight);
					imgViewbg.setVisibility(View.VISIBLE);
					break;
				}
			}	
		};			
		
		MainResizeLayout resizeLayout = (MainResizeLayout)findViewById(R.id.layout);		
		resizeLayout.setOnResizeListener(new MainResizeLayout.OnResizeListener() {
			@Override
			public void onResize(boolean bHorizontal, boolean bKeyboardShow, int w, int h) 
			{
				// Only matters while the panel is open; the size is passed in a Bundle and applied
				// later by mViewChangeHandler.
				if(isShownBottomList)
				{
					Message msg = Message.obtain(mViewChangeHandler);
					Bundle bundle = new Bundle();
					bundle.putInt("width", w);
					bundle.putInt("height", h);
					msg.setData(bundle);			
					msg.what = RESIZE_SEMI_TRANS_IMG_BG;
					mViewChangeHandler.sendMessage(msg);
				}
			}
		});
		
	}

	/**
	 * Filters the three in-memory lists at once and sums their matches, then restarts the loader
	 * so onCreateLoader rebuilds its query from the new strSearch.
	 */
	public int UpdateListStatus()
	{
		int iTotalNo = 0;
		iTotalNo += UpdateRecentContactList();
		iTotalNo += UpdateSendAppList();
		iTotalNo += UpdateUserList();
		
		getSupportLoaderManager().restartLoader(0, null, this);
		// Recorded contact positions no longer hold once the cursor changes, so the map is emptied
		// and refilled as rows bind.
		mContactsAdapter.clearContactToPosMap();
		mContactsAdapter.notifyDataSetChanged();
		
		return iTotalNo;
	}
	
	/**
	 * Replaces the user cursor with one filtered by nickname, resizes the list and returns the
	 * match count; in add-friend mode the cursor is null and the count is 0.
	 */
	public int UpdateUserList()
	{
		int iMatchNo = 0;
		
		if(mUserCursor != null)
		{
			mUserCursor.close();
		}
		
		
		if(bAddFriend == true)
		{
			mUserCursor = null;
		}
		else
		{
			mUserCursor = mUserDB.GetUsersBaseOnNickNameFilter(UserManager.GET_USER_TYPE.ALL, strSearch, false, false);
		}
		
		// swapCursor hands back the cursor the adapter held before.
		Cursor curs = mUserSelAdapter.swapCursor(mUserCursor);
		if(curs != null)
		{
			curs.close();
		}
		
		if(mUserCursor != null)
		{
			iMatchNo = mUserCursor.getCount();
		}
		
		this.setListViewHeightBasedOnChildren(lvUsers, false);
		// User rows will rebind at new positions, so stale position entries are dropped.
		mUserSelAdapter.clearUserToPosMap();
		mUserSelAdapter.notifyDataSetChanged();
		
		return iMatchNo;
	}
	
	/**
	 * With a non-empty search, keeps recent entries whose text contains strSearch and returns how
	 * many matched; with an empty search it shows all and returns 0.
	 */
	public int UpdateRecentContactList()
	{
		int iMatchNo = 0;
		mlstCurRecentInList.clear();
		
		if(strSearch.isEmpty() == false)
		{
			Iterator<Contact> recentIter = mlstRecentContact.iterator();
			while(recentIter.hasNext())
			{
				Contact curRecentContact = recentIter.next();
				if(curRecentContact.GetType() == ContactType.APP)
				{
					AppInfo curAppInfo = (AppInfo) curRecentContact.getObject();
					// contains is case-sensitive, so searching "mail" does not match "Mail".
					if(curAppInfo.getAppName().contains(strSearch))
					{
						mlstCurRecentInList.add(curRecentContact);
						iMatchNo++;
					}
				}
				else if(curRecentContact.GetType() == ContactType.USER)
				{
					String strUserID = (String) curRecentContact.getObject();
					// User entries are matched on the nickname read from the database, not on the
					// stored ID.
					String strNickName = mUserDB.GetUserNickName(strUserID);
					if(strNickName.contains(strSearch))
					{ 
						mlstCurRecentInList.add(curRecentContact);
						iMatchNo++;
					}
				}
				else
				{
					ContactInfo curContactInfo = (ContactInfo) curRecentContact.getObject();
					// Phone entries match on name or number, email entries on name or address; an
					// entry with neither is left out while filtering.
					if(curContactInfo.StrNumber != null && !curContactInfo.StrNumber.isEmpty()) // a mail contact's number is ""
					{
						String strNumber = curContactInfo.StrNumber;
						if(curContactInfo.StrDisplayName.contains(strSearch) || strNumber.contains(strSearch))
						{
							mlstCurRecentInList.add(curRecentContact);
							iMatchNo++;
						}
						
					}
					else if(curContactInfo.StrEmail != null)
					{
						if(curContactInfo.StrDisplayName.contains(strSearch) || curContactInfo.StrEmail.contains(strSearch))
						{
							mlstCurRecentInList.add(curRecentContact);
							iMatchNo++;
						}
					}
				}					
			}
		}
		else
		{
			mlstCurRecentInList.addAll(mlstRecentContact);
		}
	
		mRecentContactAdapter.notifyDataSetChanged();
		this.setListViewHeightBasedOnChildren(lvRecentContacts, true);
		
		return iMatchNo;
	}

	/**
	 * Same filter as the recent list, applied to app names only; an empty search shows every app
	 * and returns 0.
	 */
	public int UpdateSendAppList()
	{
		int iMatchNo = 0;
		mlstCurAppInfosInList.clear();
		
		if(strSearch.isEmpty() == false)
		{
			Iterator<AppInfo> appIter = mlstAppInfos.iterator();
			while(appIter.hasNext())
			{
				AppInfo curAppInfo = appIter.next();
				if(curAppInfo.getAppName().contains(strSearch))
				{
					mlstCurAppInfosInList.add(curAppInfo);	
					iMatchNo++;
				}
			}
		}
		else
		{
			mlstCurAppInfosInList.addAll(mlstAppInfos);
		}
		
		mSendAppsAdapter.notifyDataSetChanged();
		this.setListViewHeightBasedOnChildren(lvSendApps,false);
		
		return iMatchNo;
	}

	/**
	 * Caches the row views of a send-app row through the view tag, so recycled rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		public ImageView imageView;
		public TextView textName;
		public TextView textView2;
		public RadioButton checkBox;
		public Button btn;
	}

	/**
	 * Serves mlstCurAppInfosInList; getCount also shows or hides the apps header, so the header
	 * follows every refresh.
	 */
	public class MySendAppsListAdapter extends BaseAdapter 
	{

		@Override
		public int getCount() 
		{
			if(mlstCurAppInfosInList != null && mlstCurAppInfosInList.size() != 0)
			{
				mTxtApps.setVisibility(View.VISIBLE);
			}
			else
			{
				mTxtApps.setVisibility(View.GONE);
			}
			
			return mlstCurAppInfosInList.size();
		}

		@Override
		public Object getItem(int position) {
			return mlstCurAppInfosInList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_share_apps, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.send_app_image);
				holder.textName = (TextView) convertView.findViewById(R.id.send_app_name);
				holder.checkBox = (RadioButton) convertView.findViewById(R.id.cb_sendapps);
				holder.btn = (Button) convertView.findViewById(R.id.btn_deleted_sel_app);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.imageView.setImageBitmap(mlstCurAppInfosInList.get(position).getAppIcon());
			holder.textName.setText(mlstCurAppInfosInList.get(position).getAppName());
			// The delete button only appears in the selected-friends panel.
			holder.btn.setVisibility(View.GONE);

			
			if(mSelAppInfo != null)
			{						
				// Two AppInfo objects are the same app when both the launcher class name and the
				// package name match.
				if(mSelAppInfo.getAppLauncherClassName().equals(mlstCurAppInfosInList.get(position).getAppLauncherClassName())
						&& mSelAppInfo.getAppPkgName().equals(mlstCurAppInfosInList.get(position).getAppPkgName()))
				{
					holder.checkBox.setChecked(true);
					
					// Remembers the bound checked radio, so a later click on another app can
					// uncheck it.
					preCheckedBox = (RadioButton) holder.checkBox;
				}
				else
				{
					holder.checkBox.setChecked(false);
				}					
			}
			else
			{
				holder.checkBox.setChecked(false);
			}
			
			return convertView;
		
		}
		
	}
	
	/**
	 * Serves the phone-contact cursor from the loader and records each data ID's cursor position
	 * as rows bind, so other lists can tick or untick its checkbox.
	 */
	public class MyContactListCursorAdapter extends CursorAdapter
	{
		private Map<String, Integer> mapContactToPos = new HashMap<String, Integer>();
		
		public MyContactListCursorAdapter(Context context) 
		{
			// Starts with no cursor and no flags; the loader supplies cursors through swapCursor.
			super(context, null , 0);
		}

		public void clearContactToPosMap()
		{
			mapContactToPos.clear();
		}
		
		/**
		 * Unticks the row for a data ID if it has been bound; a position of -1 means unknown, and
		 * nothing happens.
		 */
		public void RemoveSelStatusInCurPos(String strContactDataID)
		{			
			int position = GetPosAccordToDataID(strContactDataID);
			// The recorded cursor position less the first visible position is the child index in
			// lvContacts; a row out of view has no child and gets its state when it is bound.
			View view = lvContacts.getChildAt(position - lvContacts.getFirstVisiblePosition());
			if(position >= 0 && view != null)
			{
				CheckBox cb_contact = (CheckBox) view.findViewById(R.id.cb_contact);
				if(cb_contact.isChecked() == true)
				{
					cb_contact.setChecked(false);
				}
			}
		}
		
		public void AddSelStatusInCurPos(String strContactDataID)
		{
			int position = GetPosAccordToDataID(strContactDataID);
			View view = lvContacts.getChildAt(position - lvContacts.getFirstVisiblePosition());
			if(position >= 0 && view != null)
			{
				CheckBox cb_contact = (CheckBox) view.findViewById(R.id.cb_contact);
				if(cb_contact.isChecked() == false)
				{

					cb_contact.setChecked(true);
				}
			}
		}	
		
		/**
		 * Returns the recorded position only while it is below the adapter's current count; an
		 * entry of 7 after a search cut the list to 5 rows gives -1.
		 */
		public int GetPosAccordToDataID(String strDataID)
		{
			if(mapContactToPos.containsKey(strDataID))
			{
				if(mapContactToPos.get(strDataID) < mContactsAdapter.getCount())
				{
					int iPos = mapContactToPos.get(strDataID);
					return iPos;
				}
			}
			
			return -1;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {	
			
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			
			ContactInfo curContactInfo = GetContactInfoFromCursor(cursor);
			holder.btn.setVisibility(View.GONE);

			holder.textName.setText(curContactInfo.StrDisplayName);
			// Shows the number for phone rows and the address for email rows;
			// GetContactInfoFromCursor fills exactly one of them.
			if(curContactInfo.StrNumber != null && !curContactInfo.StrNumber.isEmpty()) // a mail contact's number is ""
			{
				holder.textDetail.setText(curContactInfo.StrNumber);
			}
			else if(curContactInfo.StrEmail != null)
			{
				holder.textDetail.setText(curContactInfo.StrEmail);
			}

			int iCurPos = cursor.getPosition();
			// Each bind overwrites the data ID's entry with the latest cursor position.
			mapContactToPos.put(curContactInfo.StrDataID, iCurPos);
			
			if(mlstSelContactInfo != null)
			{
				// Ticks the box only when the selection holds this data ID, so a rebound row never
				// keeps an old state.
				boolean isChecked = false;
				Iterator<ContactInfo> contactIter = mlstSelContactInfo.iterator();
				while(contactIter.hasNext())
				{
					ContactInfo curComparedContact = contactIter.next();
			
					if(curContactInfo.StrDataID.equals(curComparedContact.StrDataID))
					{
						isChecked = true;
					}
				}
				holder.checkBox.setChecked(isChecked);
			}	
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			View view = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_contact, null);
			ContactViewHolder holder = new ContactViewHolder();
			holder.textName =(TextView) view.findViewById(R.id.text_name);
			holder.textDetail = (TextView) view.findViewById(R.id.text_detail);
			holder.checkBox= (CheckBox) view.findViewById(R.id.cb_contact);
			holder.btn = (Button) view.findViewById(R.id.btn_deleted_sel_contact);
			
			view.setTag(holder);	
			return view;
		}		

		public class ContactViewHolder {
			public ImageView imageView;
			public TextView textName;
			public TextView textDetail;
			public CheckBox checkBox;
			public Button btn;
		}
	}

	/**
	 * Same scheme as the contact adapter, keyed by user ID and ticking cb_sendapps rows in
	 * lvUsers.
	 */
	public class MyUserListCursorAdapter extends CursorAdapter
	{
		private Map<String, Integer> mapUserIDToPos = new HashMap<String, Integer>();
		
		public MyUserListCursorAdapter(Context context, Cursor c) 
		{
			super(context, c);	
			// The users header is set only here from the first cursor; UpdateUserList does not
			// change it later.
			if(c != null && c.getCount() != 0)
			{
				mTxtYijianFriends.setVisibility(View.VISIBLE);
			}
			else
			{
				mTxtYijianFriends.setVisibility(View.GONE);
			}
		}
		
		public void clearUserToPosMap()
		{
			mapUserIDToPos.clear();
		}
		
		public void RemoveSelStatusInCurPos(String strUserID)
		{			
			int position = GetPosAccordToUserID(strUserID);
			View view = lvUsers.getChildAt(position - lvUsers.getFirstVisiblePosition());
			if(position >= 0 && view != null)
			{
				CheckBox cb_contact = (CheckBox) view.findViewById(R.id.cb_sendapps);
				if(cb_contact.isChecked() == true)
				{
					cb_contact.setChecked(false);
				}
			}
		}
		
		public void AddSelStatusInCurPos(String strUserID)
		{
			int position = GetPosAccordToUserID(strUserID);
			View view = lvUsers.getChildAt(position - lvUsers.getFirstVisiblePosition());
			if(position >= 0 && view != null)
			{
				CheckBox cb_contact = (CheckBox) view.findViewById(R.id.cb_sendapps);
				if(cb_contact.isChecked() == false)
				{

					cb_contact.setChecked(true);
				}
			}
		}	
		
		/**
		 * Same bound check as GetPosAccordToDataID, against mUserSelAdapter's count.
		 */
		public int GetPosAccordToUserID(String strUserID)
		{
			if(mapUserIDToPos.containsKey(strUserID))
			{
				if(mapUserIDToPos.get(strUserID) < mUserSelAdapter.getCount())
				{
					int iPos = mapUserIDToPos.get(strUserID);
					return iPos;
				}
			}
			
			return -1;
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{	
			ZhiweiUserViewHolder holder = (ZhiweiUserViewHolder) view.getTag();
			
			User curUser = new User();
			mUserDB.GetUserFromCursor(cursor, curUser);
			// Each bound row shows the user's photo, with online or offline state taken from
			// mIsOffline.
			holder.imageView.setImageBitmap(UserPhotoManager.GetUserPhoto(SelectFriendsActivity.this, curUser.mUserID, curUser.mUserType));
			String strState = null;
			if(curUser.mIsOffline)
			{
				strState = getString(R.string.user_offline);
			}
			else
			{
				strState = getString(R.string.user_online);
			}
			holder.textName.setText(curUser.mUserNickName);
			holder.textUserState.setText(strState);
			holder.btn.setVisibility(View.GONE);

			int iCurPos = cursor.getPosition();
			mapUserIDToPos.put(curUser.mUserID, iCurPos);
			
			if(mlstSelUser != null)
			{
				boolean isChecked = false;
				Iterator<String> selIter = mlstSelUser.iterator();
				while(selIter.hasNext())
				{
					String strID = selIter.next();
					if(strID.equals(curUser.mUserID))
					{
						isChecked = true;
					}
				}
				holder.checkBox.setChecked(isChecked);
			}	
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			
			View view = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_zhiwei_user, null);
			ZhiweiUserViewHolder holder = new ZhiweiUserViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.send_app_image);
			holder.textName = (TextView) view.findViewById(R.id.send_app_name);
			holder.textUserState = (TextView) view.findViewById(R.id.text_user_state);
			holder.checkBox= (CheckBox) view.findViewById(R.id.cb_sendapps);
			holder.btn = (Button) view.findViewById(R.id.btn_deleted_sel_app);
			
			view.setTag(holder);
			return view;
		}

		public class ZhiweiUserViewHolder {
			public ImageView imageView;
			public TextView textName;
			public TextView textUserState;
			public CheckBox checkBox;
			public Button btn;
		}
		
	}
	
	/**
	 * Expects a cursor on a row that has the Contacts_projection columns; DATA1 goes to StrNumber
	 * for phone rows and to StrEmail for every other MIME type.
	 */
	public Contact.ContactInfo GetContactInfoFromCursor(Cursor cursor)
	{
		Contact.ContactInfo info = new Contact.ContactInfo();
		info.StrDataID = cursor.getString(cursor.getColumnIndex(Data._ID));
		info.StrDisplayName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
		info.strDataType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
		
		if(info.strDataType.equals(Phone.CONTENT_ITEM_TYPE))
		{
			info.StrNumber = cursor.getString(cursor.getColumnIndex(Data.DATA1));
		}
		else
		{
			info.StrEmail = cursor.getString(cursor.getColumnIndex(Data.DATA1));
		}

		return info;
	}
	
	/**
	 * Rows are inflated fresh for each call and convertView is ignored, since a row's layout
	 * depends on the entry type.
	 */
	public class MyRecentContactsListAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() 
		{
			// The header depends on the full recent list, so it can stay visible while a search
			// shows no rows.
			if(mlstRecentContact != null && mlstRecentContact.size() != 0)
			{
				mTxtRecentContacts.setVisibility(View.VISIBLE);
			}
			else
			{
				mTxtRecentContacts.setVisibility(View.GONE);
			}
			return mlstCurRecentInList.size();
		}

		@Override
		public Object getItem(int position) {
			return mlstCurRecentInList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Contact curRecentContact = mlstCurRecentInList.get(position);
			View curView = null;
			// App entries reuse the user row layout with the state line hidden.
			if(curRecentContact.GetType() == ContactType.APP)
			{
				curView = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_zhiwei_user, null);
				ImageView imgView = (ImageView) curView.findViewById(R.id.send_app_image);				
				TextView textName = (TextView) curView.findViewById(R.id.send_app_name);
				TextView textUserState = (TextView) curView.findViewById(R.id.text_user_state);
				CheckBox checkBox= (CheckBox) curView.findViewById(R.id.cb_sendapps);
				Button btn = (Button) curView.findViewById(R.id.btn_deleted_sel_app);				
				btn.setVisibility(View.GONE);
				textUserState.setVisibility(View.GONE);

				AppInfo curAppInfo = (AppInfo) curRecentContact.getObject();
	
				imgView.setImageBitmap(curAppInfo.getAppIcon());
				textName.setText(curAppInfo.getAppName());
				
				if(mSelAppInfo != null)
				{			
					if(mSelAppInfo.getAppLauncherClassName().equals(curAppInfo.getAppLauncherClassName()) && 
							mSelAppInfo.getAppPkgName().equals(curAppInfo.getAppPkgName()))
					{
						checkBox.setChecked(true);
					}
					else
					{
						checkBox.setChecked(false);
					}
				}
				else
				{
					checkBox.setChecked(false);
				}
			}
			else if(curRecentContact.GetType() == ContactType.USER)
			{
				curView = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_zhiwei_user, null);
				ImageView imgView = (ImageView) curView.findViewById(R.id.send_app_image);				
				TextView textName = (TextView) curView.findViewById(R.id.send_app_name);
				TextView textUserState = (TextView) curView.findViewById(R.id.text_user_state);
				CheckBox checkBox= (CheckBox) curView.findViewById(R.id.cb_sendapps);
				Button btn = (Button) curView.findViewById(R.id.btn_deleted_sel_app);				
				btn.setVisibility(View.GONE);
				
				String strUserID = (String) curRecentContact.getObject();
				User curUser = new User();
				// Loads the user's nickname, type and state from the database for each row.
				mUserDB.GetUserFromID(strUserID, curUser);
				String strState = null;
				if(curUser.mIsOffline)
				{
					strState = getString(R.string.user_offline);
				}
				else
				{
					strState = getString(R.string.user_online);
				}
				
				textUserState.setText(strState);
				imgView.setImageBitmap(UserPhotoManager.GetUserPhoto(SelectFriendsActivity.this, strUserID, curUser.mUserType));
				textName.setText(curUser.mUserNickName);
			
				if(mlstSelUser != null)
				{
					boolean isChecked = false;
					Iterator<String> selIter = mlstSelUser.iterator();
					while(selIter.hasNext())
					{
						String strID = selIter.next();
						if(strID.equals(strUserID))
						{
							isChecked = true;
						}
					}
					checkBox.setChecked(isChecked);
				}
			}
			else
			{
				curView = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_contact, null);
				TextView textName =(TextView) curView.findViewById(R.id.text_name);
				TextView textDetail = (TextView) curView.findViewById(R.id.text_detail);
				CheckBox checkBox= (CheckBox) curView.findViewById(R.id.cb_contact);
				Button btn = (Button) curView.findViewById(R.id.btn_deleted_sel_contact);
				btn.setVisibility(View.GONE);

				ContactInfo curContactInfo = (ContactInfo) curRecentContact.getObject();
				
				// Hand-typed entries may have no name, so the name line is hidden.
				if(curContactInfo.StrDisplayName.isEmpty() == true)
				{
					textName.setVisibility(View.GONE);
				}
				else
				{
					textName.setText(curContactInfo.StrDisplayName);
					textName.setVisibility(View.VISIBLE);
				}							

				if(curContactInfo.StrNumber != null && !curContactInfo.StrNumber.isEmpty()) // a mail contact's number is ""
				{
					textDetail.setText(curContactInfo.StrNumber);
				}
				else if(curContactInfo.StrEmail != null)
				{
					textDetail.setText(curContactInfo.StrEmail);
				}
	
				if(mlstSelContactInfo != null)
				{
					boolean isChecked = false;
					Iterator<ContactInfo> contactIter = mlstSelContactInfo.iterator();
					while(contactIter.hasNext())
					{
						ContactInfo curComparedContact = contactIter.next();
				
						// email contacts have no number
						if(curContactInfo.StrDataID.equals(curComparedContact.StrDataID)
								&& (curContactInfo.StrNumber == null
										? curComparedContact.StrNumber == null
										: curContactInfo.StrNumber.equals(curComparedContact.StrNumber)))
						{
							isChecked = true;
						}
					}
					checkBox.setChecked(isChecked);
				}	
			}
			
			return curView;
		}	
	}
	
	/**
	 * Flattens the three picks into one list: contacts first, then users, then the app last; with
	 * 2 contacts, 1 user and an app the count is 4, and positions 0–1, 2 and 3 map to them.
	 */
	public class MySelectedFriendsListAdapter extends BaseAdapter 
	{
		public MySelectedFriendsListAdapter()
		{
		}
		
		@Override
		public int getCount() 
		{
			int iCount = 0;

			// Null lists are replaced here so getItem and getView can index them without checks.
			if(mlstSelContactInfo != null)
			{
				iCount += mlstSelContactInfo.size(); 
			}
			else
			{
				mlstSelContactInfo = new ArrayList<ContactInfo>();
			}
			
			if(mlstSelUser != null)
			{
				iCount += mlstSelUser.size();
			}
			else
			{
				mlstSelUser = new ArrayList<String>();
			}

			if(mSelAppInfo != null)
			{
				iCount++;
			}
			
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			
			// Position ranges follow the order used in getCount.
			if(position < mlstSelContactInfo.size())
			{
				return mlstSelContactInfo.get(position);
			}
			else if(position < mlstSelContactInfo.size() + mlstSelUser.size())
			{
				return mlstSelUser.get(position - mlstSelContactInfo.size());
			}
			else
			{
				return mSelAppInfo;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View curView = null;
			
			if(position < mlstSelContactInfo.size())
			{
				View view = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_contact, null);
				TextView textName =(TextView) view.findViewById(R.id.text_name);
				TextView textDetail = (TextView) view.findViewById(R.id.text_detail);
				CheckBox checkBox= (CheckBox) view.findViewById(R.id.cb_contact);
				checkBox.setVisibility(View.GONE);
				Button btn = (Button) view.findViewById(R.id.btn_deleted_sel_contact);

				final ContactInfo curContactInfo = mlstSelContactInfo.get(position);
				
				if(curContactInfo.StrDisplayName.isEmpty() == true)
				{
					textName.setVisibility(View.GONE);
				}
				else
				{
					textName.setText(curContactInfo.StrDisplayName);
					textName.setVisibility(View.VISIBLE);
				}											

				if(curContactInfo.StrNumber != null && !curContactInfo.StrNumber.isEmpty()) // a mail contact's number is ""
				{
					textDetail.setText(curContactInfo.StrNumber);
				}
				else if(curContactInfo.StrEmail != null)
				{
					textDetail.setText(curContactInfo.StrEmail);
				}

				// The row's index is captured when the row is built; the delete button removes by
				// that index and then redraws the whole list.
				final int iPos = position;
				final View itemView =  view;
				curView = view;
				
				
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {						
						
						Contact.ContactInfo contactInfo = mlstSelContactInfo.get(iPos);
						mlstSelContactInfo.remove(iPos);
						
						UpdateSelFriendsViewStatus();
						mRecentContactAdapter.notifyDataSetChanged();
						mSelFriendsAdapter.notifyDataSetChanged();
						// Unticks the contact's row in the phone list if that row is bound.
						mContactsAdapter.RemoveSelStatusInCurPos(contactInfo.StrDataID);
						// Sizes the dim background to the frame height plus the removed row's
						// height and one divider.
						DynamicAssignImgViewSize(true, itemView.getHeight() + lvSelectedFriends.getDividerHeight());
					}
				});					
			}
			else if (position < mlstSelContactInfo.size() + mlstSelUser.size())
			{
				View view = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_zhiwei_user, null);
				ImageView imgView = (ImageView) view.findViewById(R.id.send_app_image);				
				TextView textName = (TextView) view.findViewById(R.id.send_app_name);
				TextView textUserState = (TextView) view.findViewById(R.id.text_user_state);
				CheckBox checkBox= (CheckBox) view.findViewById(R.id.cb_sendapps);
				checkBox.setVisibility(View.GONE);
				Button btn = (Button) view.findViewById(R.id.btn_deleted_sel_app);
				
				// Index inside mlstSelUser, found by subtracting the contacts that come first.
				final int posInSelUserList = position - mlstSelContactInfo.size();
				String strUserID = mlstSelUser.get(posInSelUserList);
				User curUser = new User();
				mUserDB.GetUserFromID(strUserID, curUser);
				String strState = null;
				if(curUser.mIsOffline)
				{
					strState = getString(R.string.user_offline);
				}
				else
				{
					strState = getString(R.string.user_online);
				}
				
				textUserState.setText(strState);
				imgView.setImageBitmap(UserPhotoManager.GetUserPhoto(SelectFriendsActivity.this, strUserID, curUser.mUserType));
				textName.setText(curUser.mUserNickName);

				final View itemView = view;
				curView = view;
				
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {						
						String strUserID = mlstSelUser.get(posInSelUserList);
						mlstSelUser.remove(posInSelUserList);
						
						UpdateSelFriendsViewStatus();
						mRecentContactAdapter.notifyDataSetChanged();
						mSelFriendsAdapter.notifyDataSetChanged();
						
						mUserSelAdapter.RemoveSelStatusInCurPos(strUserID); 
						DynamicAssignImgViewSize(true,  itemView.getHeight() + lvSelectedFriends.getDividerHeight());
					}
				});				
			}
			
			else if(position == mlstSelContactInfo.size() + mlstSelUser.size())
			{
				View view = LayoutInflater.from(SelectFriendsActivity.this).inflate(R.layout.list_item_zhiwei_user, null);
				ImageView imgView = (ImageView) view.findViewById(R.id.send_app_image);				
				TextView textName = (TextView) view.findViewById(R.id.send_app_name);
				TextView textUserState = (TextView) view.findViewById(R.id.text_user_state);
				CheckBox checkBox= (CheckBox) view.findViewById(R.id.cb_sendapps);
				checkBox.setVisibility(View.GONE);
				Button btn = (Button) view.findViewById(R.id.btn_deleted_sel_app);
				 
				textUserState.setVisibility(View.GONE);
				imgView.setImageBitmap(mSelAppInfo.getAppIcon());
				textName.setText(mSelAppInfo.getAppName());
					
				final View itemView =  view;
				curView = view;
				
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {						
						mSelAppInfo = null;
						
						UpdateSelFriendsViewStatus();
						mRecentContactAdapter.notifyDataSetChanged();
						mSelFriendsAdapter.notifyDataSetChanged();
						mSendAppsAdapter.notifyDataSetChanged();
						DynamicAssignImgViewSize(true, itemView.getHeight() + lvSelectedFriends.getDividerHeight());
					}
				});
			}

			return curView;
		}	
	}

	@Override
	protected void onDestroy() {
		// The current user cursor is owned by the activity and closed when it is destroyed.
		if(mUserCursor != null)
		{
			mUserCursor.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets a list's height to the sum of its row heights plus dividers, or 0 when it is empty;
	 * three 60px rows with a 2px divider give 180 + 2 × 2 = 184.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView, boolean isCountAll) {     
		ListAdapter listAdapter = listView.getAdapter();        
		if (listAdapter == null) {         
			return;      
		}   
		ViewGroup.LayoutParams params = listView.getLayoutParams();      
		if(listAdapter.getCount() != 0)
		{
			int totalHeight = 0;    
			if(isCountAll)
			{
				for (int i = 0; i < listAdapter.getCount(); i++) 
				{      
					View listItem = listAdapter.getView(i, null, listView);           
					// A measure spec of 0 is UNSPECIFIED, so each row reports its natural size.
					listItem.measure(0, 0);           
					totalHeight += listItem.getMeasuredHeight();      
				}
				
			}
			else
			{		
				View listItem = listAdapter.getView(0, null, listView);           
				listItem.measure(0, 0);
				// Assumes every row is as tall as the first one.
				totalHeight = listItem.getMeasuredHeight() * listAdapter.getCount();
			}

			params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);      	
		}
		else
		{
			params.height = 0;
		}
		
		listView.setLayoutParams(params);      
	}
	
	/**
	 * Recounts every pick for the badge, closes the panel when the count drops to 0, and
	 * invalidates the menu so onCreateOptionsMenu sets the OK state again.
	 */
	@SuppressWarnings("deprecation")
	private void UpdateSelFriendsViewStatus()
	{
		TextView txtSelectedFriends = (TextView) findViewById(R.id.selected_friends_count);
		int iCount = 0;
		if(mlstSelContactInfo != null)
		{
			iCount += mlstSelContactInfo.size();
		}

		if(mlstSelUser != null)
		{
			iCount += mlstSelUser.size();
		}
		
		if(mSelAppInfo != null)
		{
			iCount++;
		}
		txtSelectedFriends.setText(String.valueOf(iCount));
		
		if(iCount == 0)
		{
			if(isShownBottomList)
			{
				TextView txtView = (TextView) findViewById(R.id.view_change);
				txtView.setBackgroundDrawable(getResources().getDrawable(R.drawable.expander_close_holo_light));
				
				lvSelectedFriends.setVisibility(View.GONE);				
				imgViewbg.setVisibility(View.GONE);
				isShownBottomList = false;
			}
		}
		
		supportInvalidateOptionsMenu();
	}

	/**
	 * Sizes the dim background to the frame layout, adding the given height when isAddOneLine is
	 * true.
	 */
	public void DynamicAssignImgViewSize(boolean isAddOneLine,int height)
	{
		ViewGroup.LayoutParams imgparams = imgViewbg.getLayoutParams();			
		imgparams.height = fLayout.getHeight();
		
		if(isAddOneLine)
		{
			imgparams.height += height;
		}

		imgparams.width = fLayout.getWidth();
		imgViewbg.setLayoutParams(imgparams);
	}	
	
	/**
	 * Sets the exact size sent by the resize listener.
	 */
	public void DynamicAssignImgViewSize(int w, int h)
	{
		ViewGroup.LayoutParams imgparams = imgViewbg.getLayoutParams();			
		imgparams.height = h;
		imgparams.width = w;
		imgViewbg.setLayoutParams(imgparams);
	}
	
	/**
	 * Builds the contact query from strSearch: all phone and email rows when the search is empty,
	 * otherwise rows whose name or DATA1 contains the text.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				
		String strSelection = "";
		String[] selectionArgs = null;
		
		if(strSearch.isEmpty() == true)
		{			
			strSelection = 
			Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
			+ " OR " + 
			Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";
		}
		else
		{
			// A third LIKE term matches the separator-free form, so "555 12" also finds a stored
			// "55512"; the arguments become "%555 12%", "%555 12%" and "%55512%".
			String strPhoneNo = PhoneNumberUtils.stripSeparators(strSearch);
			if(strPhoneNo != null && strPhoneNo.length() > 0)
			{
				strSelection = 
				"(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
				+ " OR " + 
				Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'"
				+ ")"
				+ " AND " + 
				"(" + Data.DISPLAY_NAME + " LIKE ?"
				+ " OR " + 
				Data.DATA1 + " LIKE ?"
				+ " OR " + 
				Data.DATA1 + " LIKE ?" + ")";
				selectionArgs = new String[] {"%" + strSearch + "%", "%" + strSearch + "%", "%" + strPhoneNo + "%"};
			}
			else
			{
				// When stripping leaves nothing to match, only the name and raw DATA1 terms are
				// used.
				strSelection = 
				"(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
				+ " OR " + 
				Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'"
				+ ")"
				+ " AND " + 
				"(" + Data.DISPLAY_NAME + " LIKE ?"
				+ " OR " + 
				Data.DATA1 + " LIKE ?" + ")";
				selectionArgs = new String[] {"%" + strSearch + "%", "%" + strSearch + "%"};
			}
		}
		
		
		// Sorted by the primary sort key, ascending; the search text goes in as selection
		// arguments, never into the selection string.
		CursorLoader cursorLoader = new CursorLoader(this,
		Data.CONTENT_URI,
		Contacts_projection,
		strSelection,
		selectionArgs,
		Contacts.SORT_KEY_PRIMARY + " asc");
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter returns its old cursor; closing it here frees it, and the header and list
		// height follow the new row count.
		Cursor oldCursor = mContactsAdapter.swapCursor(cursor);
		
		if(oldCursor != null)
		{
			oldCursor.close();
		}
		
		if(cursor != null && cursor.getCount() != 0)
		{
			mTxtPhoneContacts.setVisibility(View.VISIBLE);
		}
		else
		{
			mTxtPhoneContacts.setVisibility(View.GONE);
		}
		
		this.setListViewHeightBasedOnChildren(lvContacts, false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader's data is no longer valid.
		mContactsAdapter.swapCursor(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back saves the current picks, even an empty set, and finishes with result code
		// SELECT_FRIEND and no extras; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(bAddFriend == true)
			{
				CacheFile.SetSelectedContactsForAddFriends(this, mlstSelContactInfo, mSelAppInfo);
			}
			else
			{
				CacheFile.SetCurSelectedFriends(this, mlstSelUser , mlstSelContactInfo, mSelAppInfo, isSelectForShare);       	
			}
			
			setResult(Constants.SELECT_FRIEND);
			finish();
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Accepts text that strips to at least 3 characters and contains only digits, spaces and
	 * hyphens; "12-3" passes, "12" is too short and "+123" fails on the plus sign.
	 */
	private boolean CheckIfPhoneNo(String strContent)
	{
		String strPhoneNo = PhoneNumberUtils.stripSeparators(strContent);	
		if(strPhoneNo == null || strPhoneNo.length() < 3)
		{
			return false;
		}
		else
		{
			for (int i = strContent.length() - 1; i >= 0; i--) 
			{
				char cTmp = strContent.charAt(i);
				if (!Character.isDigit(cTmp)
					&& cTmp != ' ' && cTmp != '-') 
				{
					return false;
				}
			}	
		}	
		
		return true;
	}
	
	/**
	 * Runs again after each supportInvalidateOptionsMenu call, so the OK state tracks the picks.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu)
	{
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate( R.menu.common, menu );
        final MenuItem menuOk = menu.findItem( R.id.action_OK);

        try 
        {
        	RelativeLayout layout=(RelativeLayout)MenuItemCompat.getActionView(menuOk);
        	TextView title=(TextView)layout.findViewById(R.id.text_ok);

        	// In plain share mode OK is hidden, and picks are saved only by leaving through Back
        	// or Home.
        	if(isSelectForShare == true && bAddFriend == false)
			{
				menuOk.setVisible(false);
				layout.setVisibility(View.INVISIBLE);
			}
			else
			{
				menuOk.setTitle(this.getResources().getString(R.string.send_request));
				
				// OK is enabled and its label turns white only while at least one contact, user or
				// app is picked.
				if (mlstSelContactInfo.size() == 0 && mSelAppInfo == null && mlstSelUser.size() <= 0)
				{
					menuOk.setEnabled(false);
					title.setTextColor(getResources().getColor(R.color.gray));
				} 
				else
				{
					menuOk.setEnabled(true);
					title.setTextColor(getResources().getColor(R.color.white));
				}
			}
        	
            // The menu item uses a custom action view, so taps arrive here rather than through
            // onOptionsItemSelected.
            layout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	if(mlstSelContactInfo != null && mlstSelContactInfo.size() > 0 || mSelAppInfo != null || (mlstSelUser != null && mlstSelUser.size() > 0))
                	{
                		if(bAddFriend == true)
                		{
                			CacheFile.SetSelectedContactsForAddFriends(SelectFriendsActivity.this, mlstSelContactInfo, mSelAppInfo);
                		}
                		else
                		{
                			CacheFile.SetCurSelectedFriends(SelectFriendsActivity.this, mlstSelUser, mlstSelContactInfo, mSelAppInfo, isSelectForShare);
							// Outside add-friend mode, the confirmed picks are also stored as
							// recent contacts for next time.
							CacheFile.SaveRecentContacts(SelectFriendsActivity.this, mlstSelUser, mlstSelContactInfo, mSelAppInfo, isSelectForShare, app.mUserMgr);
                		}					
						Intent intent = new Intent();
						// The "app_selected" extra sets an OK finish apart from Back, which sets
						// result SELECT_FRIEND with no data.
						intent.putExtra("app_selected",true);
						setResult(Constants.SELECT_FRIEND,intent);	
						finish();
                	}
                	else
                	{
						// With nothing picked, the stored selection of this mode is cleared and the
						// activity stays open.
						if(bAddFriend == true)
							CacheFile.SetSelectedContactsForAddFriends(SelectFriendsActivity.this, null, null);
						else
							CacheFile.SetCurSelectedFriends(SelectFriendsActivity.this, null, null, null, false);
                	}
                }
            });
                    
        } 
        catch (Exception e)
	    {
	    	e.printStackTrace();
	    }

        return true;
    }
	
	/**
	 * Saves the picks for the current mode and finishes with result SELECT_FRIEND; used by the
	 * action bar's up button and the Home item.
	 */
	private void GoBack() {
		if (bAddFriend == true) {
			CacheFile.SetSelectedContactsForAddFriends(this, mlstSelContactInfo,
					mSelAppInfo);
		} else {
			CacheFile.SetCurSelectedFriends(this, mlstSelUser,
					mlstSelContactInfo, mSelAppInfo, isSelectForShare);
		}

		setResult(Constants.SELECT_FRIEND);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		 switch( item.getItemId() )
		 {
		 case android.R.id.home:
			GoBack();
			break;
		 case R.id.action_OK:
			 	// Same confirm logic as the action view click, except that an empty selection
			 	// clears the store matching the current mode.
			 	if(mlstSelContactInfo != null && mlstSelContactInfo.size() > 0 || mSelAppInfo != null || (mlstSelUser != null && mlstSelUser.size() > 0))
             	{
					if(bAddFriend == true)
					{
						CacheFile.SetSelectedContactsForAddFriends(this, mlstSelContactInfo, mSelAppInfo);
					}
					else
					{						
						CacheFile.SetCurSelectedFriends(this, mlstSelUser, mlstSelContactInfo, mSelAppInfo, isSelectForShare);
						CacheFile.SaveRecentContacts(this, mlstSelUser, mlstSelContactInfo, mSelAppInfo, isSelectForShare, app.mUserMgr);
					}
				
					Intent intent = new Intent();
					intent.putExtra("app_selected",true);
					setResult(Constants.SELECT_FRIEND,intent);	
					finish();
             	}
             	else
             	{   		
             		if(bAddFriend == true)
					{
             			CacheFile.SetSelectedContactsForAddFriends(this, null, null);
					}
					else
					{
						CacheFile.SetCurSelectedFriends(this, null, null, null, false);
					}
             	}
				 break;
			default:
			
		 }
		 
		 return true;
	 }  

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);

	}
	
	/**
	 * Refreshes cached app entries with the installed app's icon, intent type, name and package,
	 * removes apps no longer installed, and removes users GetUserFromID does not return 0 for;
	 * contacts are kept.
	 */
	private void UpdateRecentContact()
	{
		Iterator<Contact> recentIter = mlstRecentContact.iterator();
		while(recentIter.hasNext())
		{
			Contact curRecentContact = recentIter.next();
			if(curRecentContact.GetType() == ContactType.APP)
			{
				AppInfo curAppInfo = (AppInfo) curRecentContact.getObject();
				Iterator<AppInfo> appIter = mlstAppInfos.iterator();
				boolean isExistInAppList = false;
				while(appIter.hasNext())
				{
					AppInfo compAppInfo = appIter.next();
					if(curAppInfo.getAppLauncherClassName().equals(compAppInfo.getAppLauncherClassName()) 
							&& curAppInfo.getAppPkgName().equals(compAppInfo.getAppPkgName()))
					{
						isExistInAppList = true;
						// refresh the cached app info from the installed app.
						curAppInfo.setAppIconFromBitmap(compAppInfo.getAppIcon());
						curAppInfo.setAppIntentType(compAppInfo.getAppIntentType());
						curAppInfo.setAppName(compAppInfo.getAppName());
						curAppInfo.setAppPkgName(compAppInfo.getAppPkgName());
					}
				}
				if(isExistInAppList == false)
				{
					recentIter.remove();
				}
			}
			else if(curRecentContact.GetType() == ContactType.USER)
			{
				String strUserID = (String) curRecentContact.getObject();
				User curuser = new User();
				if(mUserDB.GetUserFromID(strUserID, curuser) != 0)
				{
					recentIter.remove();
				}
			}
		}
	}
	
	private void UpdateLstSelUser()
	{
		// Removes selected user IDs for which GetUserFromID does not return 0, so the panel and
		// count list only known users.
		Iterator<String> selIter = mlstSelUser.iterator();
		while(selIter.hasNext())
		{
			String strID = selIter.next();
			User user = new User();
			if(mUserDB.GetUserFromID(strID, user) != 0)
			{
				selIter.remove();
			}
		}
	}
}
