/*
 * Sends messages to the Android log, with a separate on/off flag for each level. e, i and v put
 * the calling thread's id in brackets before the text. t logs at info level, prefixed with the
 * uptime in milliseconds.
 */
package com.almero.app.multitasking.util;

import android.os.SystemClock;
import android.util.Log;

public class DMsg {
	
	/**
	 * Master flag. Only setA and set write it, and the logging methods never read it directly.
	 */
	public static boolean LOGA = true;
	/**
	 * These copy LOGA when the class loads, and again on each setA, which switches every level.
	 */
	public static boolean LOGE = LOGA;
	public static boolean LOGI = LOGA;
	public static boolean LOGV = LOGA;
	public static boolean LOGT = LOGA;
	
	public static void setA(boolean onOff){
		LOGA = onOff;
		LOGE = LOGI = LOGV = LOGT = onOff;
	}
	
	public static void setE(boolean onOff){
		LOGE = onOff;
	}
	
	public static void setI(boolean onOff){
		LOGI = onOff;
	}
	
	public static void setV(boolean onOff){
		LOGV = onOff;
	}
	
	public static void setT(boolean onOff){
		LOGT = onOff;
	}
	
	/**
	 * Each flag is set on its own here, so LOGA can disagree with the level flags afterwards.
	 */
	public static void set(boolean all, boolean err, boolean info, boolean verbose, boolean time){
		LOGA = all;
		LOGE = err; 
		LOGI = info;
		LOGV = verbose;
		LOGT = time;
	}
	
	public static void e(String TAG, String msg){
		if(LOGE) {
			String ids = "[" + Thread.currentThread().getId() + "]";
			Log.e(TAG, ids + msg);
		}
	}
	
	public static void i(String TAG, String msg){
		if(LOGI) {
			String ids = "[" + Thread.currentThread().getId() + "]";
			Log.i(TAG, ids + msg);
		}
	}
	
	public static void v(String TAG, String msg){
		if(LOGV) {
			String ids = "[" + Thread.currentThread().getId() + "]";
			Log.v(TAG, ids + msg);
		}
	}
	
	public static void t(String TAG,String msg){
		if(LOGT) {
			Log.i(TAG, "[" + SystemClock.uptimeMillis() + "], " + msg);
		}
	}
	
}
