package com.teltelio.android.parcel;

parcelable WayPointParcel;
