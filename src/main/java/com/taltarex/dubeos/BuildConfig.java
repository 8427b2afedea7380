package com.taltarex.dubeos;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
