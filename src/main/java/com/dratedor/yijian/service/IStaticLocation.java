package com.dratedor.yijian.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.server.StaticLocation;

import java.util.Date;

/**
 * Parcelable copy of a server StaticLocation: a fixed destination with a name and message and no
 * location updates.
 */
public class IStaticLocation implements Parcelable {
	 
	public String mStaticLocID;
	public IUser mUser = new IUser();
	public long mCreateTime;
	public int destLocCoorType;
	public double destLocGeoPtLat;
	public double destLocGeoPtLon;
	public String mDestName;
	public String mMsg;
	
	public IStaticLocation() {
		
	}
	
	private IStaticLocation(Parcel in) {
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<IStaticLocation> CREATOR = new Parcelable.Creator<IStaticLocation>() {
        public IStaticLocation createFromParcel(Parcel in) {
            return new IStaticLocation(in);
        }
 
        public IStaticLocation[] newArray(int size) {
            return new IStaticLocation[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The user is written first and inline, so readFromParcel must also consume it first.
		mUser.writeToParcel(parcel, flags);
		parcel.writeString(mStaticLocID);
		parcel.writeLong(mCreateTime);
		parcel.writeInt(destLocCoorType);
		parcel.writeDouble(destLocGeoPtLat);
		parcel.writeDouble(destLocGeoPtLon);
		parcel.writeString(mDestName);
		// mMsg is the last field; any new field has to be added to both write and read at the same
		// position.
		parcel.writeString(mMsg);
		
	}
	
	public void readFromParcel(Parcel in) {
    	mUser.readFromParcel(in);
    	mStaticLocID = in.readString();
    	mCreateTime = in.readLong();
    	destLocCoorType = in.readInt();
    	destLocGeoPtLat = in.readDouble();
    	destLocGeoPtLon = in.readDouble();
    	mDestName = in.readString();
    	mMsg = in.readString();
    }
    
	public void Set(StaticLocation sLocation) {
		if (sLocation != null) {
			mUser.Set(sLocation.mUser);
			mStaticLocID = sLocation.mStaticLocID;
			// Epoch milliseconds; a null mCreateTime or mDestPt throws in this method.
			mCreateTime = sLocation.mCreateTime.getTime();
			destLocCoorType = sLocation.mDestPt.coorType;
			destLocGeoPtLat = sLocation.mDestPt.dGeoPtLat;
			destLocGeoPtLon = sLocation.mDestPt.dGeoPtLon;
			mDestName = sLocation.mDestName;
			mMsg = sLocation.mMsg;
			
		}
	}
	
	public void Get(StaticLocation sLocation) {
		if (sLocation != null) {
			mUser.Get(sLocation.mUser);
			sLocation.mStaticLocID = mStaticLocID;
			sLocation.mCreateTime = new Date(mCreateTime);
			// The destination point is rebuilt from lat, lon and coordinate type, replacing any
			// point the target already held.
			sLocation.mDestPt = new MyGeoPoint(destLocGeoPtLat, destLocGeoPtLon, destLocCoorType);
			sLocation.mDestName = mDestName;
			sLocation.mMsg = mMsg;
		}
	}

}
