package com.teltelio.myclub.parcel;

parcelable QueryCondParcel;
