/*
 * Plain holder for one turn on a path, with no Parcel support; initPathTurn builds a blank
 * instance with sentinel values.
 */
package com.teltelio.android.parcel;

public class PathTurn {
	public ST_GEO_PTXY pt; // 转向点
	public int direction; // 转向信息
	public int tm; // 预计到达转向点的时间
	public int pos; // 在路径中的位置
	public int angle;
	public String name;
	public String strTurnText;
	public String strTurnTip;
	public float discur;
	public float disrut;
	public int tAng;
	public short byConfusion;
	public short byCircleNum;

	public PathTurn() {
	}

	/**
	 * Unlike the bare constructor, gives pt a non-null point at 0,0 and sets direction, angle,
	 * byConfusion and byCircleNum to -1; name, the text strings and tAng keep Java defaults.
	 */
	public static PathTurn initPathTurn() {
		PathTurn curPathTurn = new PathTurn();
		ST_GEO_PTXY pt = new ST_GEO_PTXY();
		pt.dx = 0;
		pt.dy = 0;
		curPathTurn.pt = pt;
		curPathTurn.direction = -1;
		curPathTurn.tm = 0;
		curPathTurn.pos = 0;
		curPathTurn.angle = -1;
		curPathTurn.discur = 0.0f;
		curPathTurn.disrut = 0.0f;
		curPathTurn.byConfusion = -1;
		curPathTurn.byCircleNum = -1;
		return curPathTurn;
	}
}
