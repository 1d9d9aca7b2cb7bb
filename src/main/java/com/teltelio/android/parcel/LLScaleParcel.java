/*
 * Carries an int mSacle and two longs mCX and mCY across a Parcel, written and read back in that
 * same order.
 */
package com.teltelio.android.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class LLScaleParcel implements Parcelable {
	public int mSacle;
	public long mCX;
	public long mCY;

	public LLScaleParcel() {
	}

	public LLScaleParcel(int sacle, long cx, long cy) {
		this.mSacle = sacle;
		this.mCX = cx;
		this.mCY = cy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSacle);
		dest.writeLong(mCX);
		dest.writeLong(mCY);
	}

	public static final Parcelable.Creator<LLScaleParcel> CREATOR = new Creator<LLScaleParcel>() {

		@Override
		public LLScaleParcel createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the int and then the two longs are read
			// in the order writeToParcel wrote them; reordering either side would misread the
			// values.
			return new LLScaleParcel(source.readInt(), source.readLong(),
					source.readLong());
		}

		@Override
		public LLScaleParcel[] newArray(int size) {
			return new LLScaleParcel[size];
		}
	};
}
