package com.solnemex.android.beauty;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
