package com.bradevik.bittersam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
