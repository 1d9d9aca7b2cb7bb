package com.teltelio.myclub.parcel;

parcelable UserParcel;
