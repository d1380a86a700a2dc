/*
 * Builds a menu whose rows each open another screen through the host activity's
 * startActivityForResult. Because the activity makes the call, results come back to the activity's
 * onActivityResult and not to this fragment. mActivity is captured in onAttach, which runs before
 * onCreateView, so every click handler has it. A listener can be stored through SetCallback, but
 * its interface declares no methods and the fragment never calls it.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MenuFragment extends Fragment {
	/**
	 * Set through SetCallback and cleared in onDetach.
	 */
	private MenuFragment.OnMenuFragmentListener mListener;
	
	private Activity mActivity;
    private LinearLayout mLayoutCreateRequest;
    private LinearLayout mLayoutCreateShare;
    private LinearLayout mLayoutCreateLoc;
	private LinearLayout mLayoutAddFriend;
    
    public static MenuFragment newInstance() {
    	MenuFragment fragment = new MenuFragment();
        // An empty Bundle is attached, so getArguments returns non-null even though no arguments
        // are read.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    public MenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        
        mLayoutAddFriend = (LinearLayout)view.findViewById(R.id.layout_add_friend);
        
        // The add-friend row starts hidden, but its click handler is still wired, so showing the
        // row is enough to enable it.
        mLayoutAddFriend.setVisibility(View.GONE);
        mLayoutAddFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intentSelectFriend = new Intent(mActivity, SelectFriendsActivity.class);
				// The add-friend row and the request row both open SelectFriendsActivity. This row
				// passes "AddFriend" true, while the request row passes "SHARE" false.
				intentSelectFriend.putExtra("AddFriend", true);
				// Request code USER_ADD_FRIEND lets the activity tell the add-friend pick apart from
				// the other menu actions, which all use USER.
				mActivity.startActivityForResult(intentSelectFriend, Constants.USER_ADD_FRIEND);
			}
		});
        
        mLayoutCreateShare = (LinearLayout)view.findViewById(R.id.layout_share);
        mLayoutCreateShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentShare = new Intent(mActivity, ShareActivity.class);
                // ShareActivity is started with no extras.
                mActivity.startActivityForResult(intentShare, Constants.USER);
			}
		});
        
        mLayoutCreateRequest = (LinearLayout)view.findViewById(R.id.layout_request);
        mLayoutCreateRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentRequest = new Intent(mActivity, SelectFriendsActivity.class);
                intentRequest.putExtra("SHARE", false);
                mActivity.startActivityForResult(intentRequest, Constants.USER);
			}
		});
		
		mLayoutCreateLoc = (LinearLayout)view.findViewById(R.id.layout_static_loc);
		mLayoutCreateLoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// setClass targets the activity just as the Intent(Context, Class) constructor
				// used by the other rows does.
				intent.setClass(mActivity,CreateStaticLocationActivity.class);
				mActivity.startActivityForResult(intent, Constants.USER);
			}
		});
        
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Kept as a field so the row click handlers can build intents and start activities through
        // the host.
        mActivity = activity;
    }

    public void SetCallback(MenuFragment.OnMenuFragmentListener listener) {
        mListener = listener;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach stops the fragment from holding a callback into an
        // activity it no longer belongs to.
        mListener = null;
    }

    public interface OnMenuFragmentListener {
    }

}
