/*
 * A service that serves storage sizes to bound clients and sends an update broadcast every 3
 * seconds from a background thread. onCreate calculates the second external and external storage
 * sizes through the Storage singleton, then sets mRunning and starts the thread. onDestroy clears
 * mRunning, so the loop stops after its current sleep. The binder methods return Storage's static
 * values and flag.
 */
package com.almero.app.multitasking.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.almero.app.multitasking.aidl.IStorageInfo;
import com.almero.app.multitasking.data.MultiTaskingIntent;
import com.almero.app.multitasking.status.Storage;
import com.almero.app.multitasking.util.DMsg;

public class UpdateService extends Service implements Runnable {
	
	private static final String TAG = "UpdateService";
	private static UpdateService mUpdateService;
	private static final int TIMER_PERIOD = 3000; /* 3 sec */ 
	/**
	 * Volatile so the worker thread sees the false that onDestroy writes on the main thread.
	 */
	private volatile boolean mRunning;
	public static boolean USED_2ND_EXTERNAL_MEMORY;
	private Storage mStorage;
	
	IStorageInfo.Stub mStorageInfo = new IStorageInfo.Stub() {
		
		@Override
		public long[] getExternalStorageSize() {
			
			return Storage.getExternalStorageSize();
		}
	
		@Override
		public long[] getSecondExternalStorageSize() {
			return Storage.get2ndExternalStorageSize();
		}

		@Override
		public boolean usedSecondExternalStorage() {
			return Storage.USED_2ND_EXTERNAL_MEMORY;
		}	
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return mStorageInfo;
	}

	@Override
	public void onCreate() {
		DMsg.v(TAG, "onCreate()");
		super.onCreate();
		DMsg.v(TAG, "Storage.getInstance()");
		mStorage = Storage.getInstance();
		// Calculated once, when the service is created; nothing in this service calculates them
		// again.
		mStorage.cal2ndExternalStorageSize();
		mStorage.calExternalStorageSize();
		
		
		// Must be set before the thread starts, or the loop would exit at once.
		mRunning = true;

		Thread thread = new Thread(null , this , "UpdateServiceThread");
		thread.start();		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DMsg.v(TAG, "onStartCommand()");
		super.onStartCommand(intent, flags, startId);
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		DMsg.v(TAG, "onDestroy()");
		super.onDestroy();
		mRunning = false;
	}

	@Override
	public void run() {
		// One broadcast per pass, about every TIMER_PERIOD ms, until mRunning turns false.
		while(mRunning) {
			DMsg.v(TAG, "update status run()");	
	        Intent intent = new Intent(MultiTaskingIntent.ACTION_UPDATE_SYSTEM); //Update Intent cyclly
	        intent.addCategory(MultiTaskingIntent.CATEGORY_MULTITASK);
	        sendBroadcast(intent);
	        
	    	try {
	    		Thread.sleep(TIMER_PERIOD);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
		}
	}
}
