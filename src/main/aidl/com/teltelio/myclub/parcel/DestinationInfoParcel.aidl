package com.teltelio.myclub.parcel;

parcelable DestinationInfoParcel;
