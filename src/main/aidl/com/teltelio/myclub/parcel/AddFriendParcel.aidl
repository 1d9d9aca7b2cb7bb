package com.teltelio.myclub.parcel;

parcelable AddFriendParcel;
