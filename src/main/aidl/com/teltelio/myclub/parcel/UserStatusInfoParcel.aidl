package com.teltelio.myclub.parcel;

parcelable UserStatusInfoParcel;
