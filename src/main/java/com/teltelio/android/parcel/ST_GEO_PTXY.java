/*
 * Mutable pair of long fields, used as the point in PathTurn.
 */
package com.teltelio.android.parcel;

public class ST_GEO_PTXY {
	public long dx;
	public long dy;
	public ST_GEO_PTXY() {
	}
}
