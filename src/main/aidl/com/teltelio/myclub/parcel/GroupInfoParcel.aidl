package com.teltelio.myclub.parcel;

parcelable GroupInfoParcel;
