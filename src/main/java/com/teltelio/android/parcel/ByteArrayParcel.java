/*
 * Wraps one byte array so it can cross a Parcel. CREATOR rebuilds the object from createByteArray,
 * so a null array written out comes back as null.
 */
package com.teltelio.android.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteArrayParcel implements Parcelable {
	private byte[] mpByte = null;

	public ByteArrayParcel() {
	}

	/**
	 * Keeps the caller's array reference without copying, so later changes to that array show
	 * through this object.
	 */
	public ByteArrayParcel(byte[] pByte) {
		mpByte = pByte;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(mpByte);
	}

	public static final Parcelable.Creator<ByteArrayParcel> CREATOR = new Creator<ByteArrayParcel>() {

		@Override
		public ByteArrayParcel createFromParcel(Parcel source) {
			byte[] mpByte = source.createByteArray();
			return new ByteArrayParcel(mpByte);
		}

		@Override
		public ByteArrayParcel[] newArray(int size) {
			return new ByteArrayParcel[size];
		}

	};

	public byte[] getByteArray() {
		return mpByte;
	}

	public void setByteArray(byte[] pByte) {
		this.mpByte = pByte;
	}
}
