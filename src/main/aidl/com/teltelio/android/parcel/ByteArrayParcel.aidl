package com.teltelio.android.parcel;

parcelable ByteArrayParcel;
