package com.dratedor.yijian.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parcelable copy of a server Request. Its shares are flattened into a list, and each IShare in
 * turn carries its own list of IRequest.
 */
public class IRequest implements Parcelable {
	public IUser mUser = new IUser();
	public String mRequestID;
	public long mCreateTime;
	public boolean mBeAccepted;
	public List<IShare> mlstShare = new ArrayList<IShare>();
	
	public IRequest() {
		
	}
	
	public IRequest(Parcel in) {
        readFromParcel(in);
    }
	
	public static final Parcelable.Creator<IRequest> CREATOR = new Parcelable.Creator<IRequest>() {
        public IRequest createFromParcel(Parcel in) {
            return new IRequest(in);
        }
 
        public IRequest[] newArray(int size) {
            return new IRequest[size];
        }
    };
    
    @Override
	public int describeContents() {
		return 0;
	}
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    	// The user goes first and is written inline rather than as a Parcelable object, so
    	// readFromParcel has to read it first in the same way.
    	mUser.writeToParcel(parcel, flags);
    	parcel.writeString(mRequestID);
    	parcel.writeLong(mCreateTime);
    	parcel.writeInt(mBeAccepted ? 1 : 0);
    	// A count prefix tells the reader how many IShare records follow; an empty list writes 0
    	// and nothing else.
    	parcel.writeInt(mlstShare.size());
    	for (IShare iShare : mlstShare) {
    		iShare.writeToParcel(parcel, flags);
    	}
	}
    
  
    public void readFromParcel(Parcel in) {
    	mUser.readFromParcel(in);
    	mRequestID = in.readString();
    	mCreateTime = in.readLong();
    	// Any positive int means true, so only the 1 or 0 written above round-trips exactly.
    	mBeAccepted = ( in.readInt() > 0 ? true : false ); 
    	int listsize = in.readInt();
		for (int i = 0; i < listsize; i++) {
			IShare iShare = new IShare(in);
			// Items are appended to the existing list, so reading into an object that already
			// holds shares keeps the old ones as well.
			mlstShare.add(iShare);
		}
    }
    
	public void Set(Request request) {
		if (request != null) {
			mUser.Set(request.mUser);
			mRequestID = request.mRequestID;
			// Stored as epoch milliseconds; a null mCreateTime on the request throws here.
			mCreateTime = request.mCreateTime.getTime();
			mBeAccepted = request.mBeAccepted;
			// Share order follows the map's iteration order, and items are added to whatever the
			// list already holds.
			for (Share share : request.mShareMap.values()) {
				IShare iShare = new IShare();
				iShare.Set(share);
				mlstShare.add(iShare);
			}
			
		}
	}
	
	public void Get(Request request) {
		if (request != null) {
			mUser.Get(request.mUser);
			request.mRequestID = mRequestID;
			request.mCreateTime = new Date(mCreateTime);
			request.mBeAccepted = mBeAccepted;
			for (IShare iShare : mlstShare) {
				Share share = new Share();
				iShare.Get(share);
				// Shares with equal IDs collapse to a single map entry, the last one written
				// winning.
				request.mShareMap.put(share.mShareID, share);
			}
		}
	}
	
}
