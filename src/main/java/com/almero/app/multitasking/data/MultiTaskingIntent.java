/*
 * Collects the string constants used as intent actions and a category in the multitasking code, so
 * senders and receivers match on the same values.
 */
package com.almero.app.multitasking.data;

/**
 * MultiTasking에서 쓰여지는 Intent 값들을 Intent Action 별로 구분함
 */

public class MultiTaskingIntent {

    public static final String  ACTION_UPDATE_SYSTEM
                                = "com.almero.intent.action.MULTISKING.UPDATE_SYSTEM";
    public static final String CATEGORY_MULTITASK
                                = "com.almero.intent.category.MULTITASK";
    //이지스위치
    public static final String EASY_SWITCH_SECRETMODE
                                = "com.almero.settings.secret.switch.action.EASY.SWITCH_SECRETMODE";
    public static final String CHANGE_SHOWING_FRAGMENT_DOWNLOADED
                                = "com.almero.intent.action.MULTISKING.CHANGE_SHOWING_FRAGMENT_DOWNLOADED";
    public static final String CHANGE_SHOWING_FRAGMENT_PROTECTED
                                = "com.almero.intent.action.MULTISKING.CHANGE_SHOWING_FRAGMENT_PROTECTED";
    /**
     * Unlike the other constants, this value has no package-style prefix.
     */
    public static final String DELETE_DOWNLOADED_APP_NOTI
                                = "DeleteIntent";
    /**
     * Uses the android.intent.action prefix rather than the app's own namespace.
     */
    public static final String CHANGE_DMBAOT
                                = "android.intent.action.CHANGE_DMBAOT";
}
