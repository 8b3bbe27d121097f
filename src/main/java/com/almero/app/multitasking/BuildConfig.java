package com.almero.app.multitasking;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
