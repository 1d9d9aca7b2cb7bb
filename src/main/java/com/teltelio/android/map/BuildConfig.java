package com.teltelio.android.map;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
