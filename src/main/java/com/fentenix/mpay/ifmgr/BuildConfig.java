package com.fentenix.mpay.ifmgr;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
