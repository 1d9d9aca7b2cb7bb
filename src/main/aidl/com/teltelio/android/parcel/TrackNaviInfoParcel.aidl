package com.teltelio.android.parcel;

parcelable TrackNaviInfoParcel;
