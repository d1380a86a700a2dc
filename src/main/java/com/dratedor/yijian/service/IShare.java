package com.dratedor.yijian.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parcelable copy of a server Share, nesting a list of IRequest. Writing and reading must stay
 * field-for-field in the same order, or every later field is misread.
 */
public class IShare implements Parcelable {
	public static final Parcelable.Creator<IShare> CREATOR = new Parcelable.Creator<IShare>() {
        public IShare createFromParcel(Parcel in) {
            return new IShare(in);
        }
 
        public IShare[] newArray(int size) {
            return new IShare[size];
        }
    };

	public IUser mUser = new IUser();
	public String mShareID;
	public long mCreateTime;
	public int mExpireTime;
	public long mExpireAt;
	
	public int destLocCoorType;
	public double destLocGeoPtLat;
	public double destLocGeoPtLon;
	public String mDestName;
	
	/**
	 * Defaults to true until a Share or parcel sets it.
	 */
	public boolean bUpdateLocation = true;
	public int curLocCoorType;
	public double curLocGeoPtLat;
	public double curLocGeoPtLon;
	public float mLocationRadius = (float) 0.0;
	public float mSpeed = (float) 0.0;
	
	public String mMessage;
	public boolean mBeAccepted;
	public List<IRequest> mlstRequest = new ArrayList<IRequest>();
	
	public IShare() {
		
	}
	
	public IShare(Parcel in) {
        readFromParcel(in);
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		mUser.writeToParcel(parcel, flags);
		parcel.writeString(mShareID);
		parcel.writeLong(mCreateTime);
		parcel.writeInt(mExpireTime);
		parcel.writeLong(mExpireAt);
		parcel.writeInt(destLocCoorType);
		parcel.writeDouble(destLocGeoPtLat);
		parcel.writeDouble(destLocGeoPtLon);
		parcel.writeString(mDestName);
		// Booleans are sent as int 1 or 0, and any positive value reads back as true.
		parcel.writeInt(bUpdateLocation ? 1 : 0);
		parcel.writeInt(curLocCoorType);
		parcel.writeDouble(curLocGeoPtLat);
		parcel.writeDouble(curLocGeoPtLon);
		parcel.writeFloat(mLocationRadius);
		parcel.writeFloat(mSpeed);
		parcel.writeString(mMessage);
		parcel.writeInt(mBeAccepted ? 1 : 0);
		// The count prefix sets how many nested IRequest records follow; each one writes its own
		// nested share list too.
		parcel.writeInt(mlstRequest.size());
		for (IRequest iRequest: mlstRequest) {
			iRequest.writeToParcel(parcel, flags);
		}
	}
	  
    public void readFromParcel(Parcel in) {
    	mUser.readFromParcel(in);
    	mShareID = in.readString();
    	mCreateTime = in.readLong();
    	mExpireTime = in.readInt();
    	mExpireAt = in.readLong();
    	destLocCoorType = in.readInt();
    	destLocGeoPtLat = in.readDouble();
    	destLocGeoPtLon = in.readDouble();
    	mDestName = in.readString();
    	bUpdateLocation = in.readInt() > 0 ? true: false;
    	curLocCoorType = in.readInt();
		curLocGeoPtLat = in.readDouble();
		curLocGeoPtLon = in.readDouble();
		mLocationRadius = in.readFloat();
		mSpeed = in.readFloat();
		mMessage = in.readString();
		mBeAccepted = in.readInt() > 0 ? true : false;
		int listsize = in.readInt();
		for (int i = 0; i < listsize; i++) {
			// Each nested request reads its own fields, including its share list, straight from
			// the same parcel position.
			IRequest iRequest = new IRequest(in);
			// Requests are appended, so reading twice into one object duplicates entries.
			mlstRequest.add(iRequest);
		}
    }
    
    
	public void Set(Share share) {
		if (share != null) {
			mUser.Set(share.mUser);
			mShareID = share.mShareID;
			mCreateTime = share.mCreateTime.getTime();
			mExpireTime = share.mExpireTime;
			mExpireAt = share.mExpireAt;
			// mDestPt and mCurLocPt must be non-null, or these field reads throw.
			destLocCoorType = share.mDestPt.coorType;
			destLocGeoPtLat = share.mDestPt.dGeoPtLat;
			destLocGeoPtLon = share.mDestPt.dGeoPtLon;
			mDestName = share.mDestName;
			bUpdateLocation = share.bUpdateLocation;
			curLocCoorType = share.mCurLocPt.coorType;
			curLocGeoPtLat = share.mCurLocPt.dGeoPtLat;
			curLocGeoPtLon = share.mCurLocPt.dGeoPtLon;
			mLocationRadius = share.mLocationRadius;
			mSpeed = share.mSpeed;
			mMessage = share.mMessage;
			mBeAccepted = share.mBeAccepted;
			for (Request request: share.mRequestMap.values()) {
				IRequest iRequest = new IRequest();
				iRequest.Set(request);
				mlstRequest.add(iRequest);
			}
			
		}
	}
	
	public void Get(Share share) {
		if (share != null) {
			mUser.Get(share.mUser);
			share.mShareID = mShareID;
			share.mCreateTime = new Date(mCreateTime);
			share.mExpireTime = mExpireTime;
			share.mExpireAt = mExpireAt;
			// The points are rebuilt as new MyGeoPoint objects from the flattened lat, lon and
			// coordinate type.
			share.mDestPt = new MyGeoPoint(destLocGeoPtLat, destLocGeoPtLon, destLocCoorType);
			share.mDestName = mDestName;
			share.bUpdateLocation = bUpdateLocation;
			share.mCurLocPt = new MyGeoPoint(curLocGeoPtLat, curLocGeoPtLon, curLocCoorType);
			share.mLocationRadius = mLocationRadius;
			share.mSpeed = mSpeed;
			share.mMessage = mMessage;
			share.mBeAccepted = mBeAccepted;
			for (IRequest iRequest: mlstRequest) {
				Request request = new Request();
				iRequest.Get(request);
				// Requests sharing an ID keep only the last one in the map.
				share.mRequestMap.put(request.mRequestID, request);
			}
		}
	}
	
	
}
