package com.owncloud.android.lib.resources.shares;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the ownCloud Android library's share: its id, the path shared and who it is shared
 * with.
 */
public class OCShare implements Parcelable {

	/**
	 * Only id, path and shareWith exist and are parcelled. The library's share also has type,
	 * permissions, token and more.
	 */
	private final long mId;
	private final String mPath;
	private final String mShareWith;

	public OCShare(long id, String path, String shareWith) {
		mId = id;
		mPath = path;
		mShareWith = shareWith;
	}

	public long getId() {
		return mId;
	}

	public String getPath() {
		return mPath;
	}

	public String getShareWith() {
		return mShareWith;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mPath);
		dest.writeString(mShareWith);
	}

	public static final Parcelable.Creator<OCShare> CREATOR = new Parcelable.Creator<OCShare>() {
		@Override
		public OCShare createFromParcel(Parcel source) {
			return new OCShare(source.readLong(), source.readString(), source.readString());
		}

		@Override
		public OCShare[] newArray(int size) {
			return new OCShare[size];
		}
	};
}
