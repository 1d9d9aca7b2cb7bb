package com.teltelio.myclub.parcel;

parcelable FriendPoiParcel;
