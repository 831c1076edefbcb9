package com.draratro.pwsmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
