package com.fenvotix.cityguide.wz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
