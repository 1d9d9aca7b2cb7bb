/*
 * Bundles track-following state (an on-track flag, distances, remaining time and several angles)
 * and sends it across a Parcel. Fields are set through the nine-argument constructor or through
 * individual setters. writeToParcel emits them in declaration order, and CREATOR reads them back
 * in that same order into the same constructor.
 */
package com.teltelio.android.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackNaviInfoParcel implements Parcelable {
	
	private int bOnTrack; // 是否在轨迹上
	private int deviationDist; // 偏轨距离
	private int tourLeftDist; // 剩余路程
	private int tourLeftTime; //剩余时间
	/**
	 * Three of the nine fields (this one, destAngle and targetDirAngle) are floats and the rest
	 * are ints; the parcel layout depends on that exact mix.
	 */
	private float distBeeline; // garmin:直线距离
	private int orgDestAngle; // garmin:出发点与目的点的角度
	private float destAngle; // garmin:目的点与当前点的角度
	private float targetDirAngle; // garmin:车子在轨迹上时的方向
	private int swerveDist; //偏离轨迹的距离
	
	public TrackNaviInfoParcel() {
	}

	/**
	 * Parameter order matches both the declaration order and the parcel layout, which lets CREATOR
	 * pass each read straight in.
	 */
	public TrackNaviInfoParcel(int bOnTrack, int deviationDist, int tourLeftDist, int tourLeftTime, float distBeeline,
			int orgDestAngle, float destAngle, float targetDirAngle, int swerveDist) {
		super();
		this.bOnTrack = bOnTrack;
		this.deviationDist = deviationDist;
		this.tourLeftDist = tourLeftDist;
		this.tourLeftTime = tourLeftTime;
		this.distBeeline = distBeeline;
		this.orgDestAngle = orgDestAngle;
		this.destAngle = destAngle;
		this.targetDirAngle = targetDirAngle;
		this.swerveDist = swerveDist;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The layout is int, int, int, int, float, int, float, float, int. Ints and floats each take
	 * four bytes, so a mismatched read would not fail; it would instead reinterpret the bits as
	 * the wrong type.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(bOnTrack);
		dest.writeInt(deviationDist);
		dest.writeInt(tourLeftDist);
		dest.writeInt(tourLeftTime);
		dest.writeFloat(distBeeline);
		dest.writeInt(orgDestAngle);
		dest.writeFloat(destAngle);
		dest.writeFloat(targetDirAngle);
		dest.writeInt(swerveDist);
	}
	
	public static final Parcelable.Creator<TrackNaviInfoParcel> CREATOR = new Creator<TrackNaviInfoParcel>() {

		@Override
		public TrackNaviInfoParcel createFromParcel(Parcel source) {
			// Java evaluates these arguments left to right, so the reads run in the same order as
			// the writes in writeToParcel.
			return new TrackNaviInfoParcel(source.readInt(),source.readInt(), 
					source.readInt(),source.readInt(), source.readFloat(),source.readInt(), 
					source.readFloat(),source.readFloat(),source.readInt());
		}

		@Override
		public TrackNaviInfoParcel[] newArray(int size) {
			return new TrackNaviInfoParcel[size];
		}
	};

	/**
	 * Returns the flag as the stored int, with no conversion to boolean.
	 */
	public int getbOnTrack() {
		return bOnTrack;
	}

	public void setbOnTrack(int bOnTrack) {
		this.bOnTrack = bOnTrack;
	}

	public int getDeviationDist() {
		return deviationDist;
	}

	public void setDeviationDist(int deviationDist) {
		this.deviationDist = deviationDist;
	}

	public int getTourLeftDist() {
		return tourLeftDist;
	}

	public void setTourLeftDist(int tourLeftDist) {
		this.tourLeftDist = tourLeftDist;
	}

	public int getTourLeftTime() {
		return tourLeftTime;
	}

	public void setTourLeftTime(int tourLeftTime) {
		this.tourLeftTime = tourLeftTime;
	}

	public float getDistBeeline() {
		return distBeeline;
	}

	public void setDistBeeline(float distBeeline) {
		this.distBeeline = distBeeline;
	}

	public int getOrgDestAngle() {
		return orgDestAngle;
	}

	public void setOrgDestAngle(int orgDestAngle) {
		this.orgDestAngle = orgDestAngle;
	}

	public float getDestAngle() {
		return destAngle;
	}

	public void setDestAngle(float destAngle) {
		this.destAngle = destAngle;
	}

	public float getTargetDirAngle() {
		return targetDirAngle;
	}

	public void setTargetDirAngle(float targetDirAngle) {
		this.targetDirAngle = targetDirAngle;
	}

	public int getSwerveDist() {
		return swerveDist;
	}

	public void setSwerveDist(int swerveDist) {
		this.swerveDist = swerveDist;
	}

	@Override
	public String toString() {
		return "TrackNaviInfoParcel [bOnTrack=" + bOnTrack + ", deviationDist=" + deviationDist + ", tourLeftDist="
				+ tourLeftDist + ", tourLeftTime=" + tourLeftTime + ", distBeeline=" + distBeeline + ", orgDestAngle="
				+ orgDestAngle + ", destAngle=" + destAngle + ", targetDirAngle=" + targetDirAngle + ", swerveDist="
				+ swerveDist + "]";
	}

}
