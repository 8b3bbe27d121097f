/*
 * At class load, uses reflection to check whether Environment has a get2ndExternalStorageState
 * method, stores the answer in a public static flag, and computes the total size of the data
 * partition. The service does no work of its own: binding returns null, start requests return
 * START_NOT_STICKY, and run is empty.
 */
package com.almero.app.multitasking.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class StorageCheckService extends Service implements Runnable{

	private static final String TAG = "StorageCheckService";
	public static boolean USED_2ND_EXTERNAL_MEMORY;
	private static Method get2ndExternalStorageState = null;
	public static final long totalInternalStorage;

    static {
        try {
            if (null == get2ndExternalStorageState) {
                // Looked up by reflection so that the class still loads when Environment has no
                // such method; in that case only the flag is set to false.
                get2ndExternalStorageState = Environment.class.getMethod("get2ndExternalStorageState");
            }
        } catch (NoSuchMethodException e) {
    		Log.d(TAG, "get2ndExternalStorageState() not exist : NoSuchMethodException");
        }

        if (null == get2ndExternalStorageState) {
    		Log.d(TAG, "get2ndExternalStorageState() FALSE");
    		USED_2ND_EXTERNAL_MEMORY = false;
        } else {
    		Log.d(TAG, "get2ndExternalStorageState() TRUE");
    		USED_2ND_EXTERNAL_MEMORY = true;
        }
        
        final File dataFile = Environment.getDataDirectory();
        final String path = dataFile.getPath();
        StatFs statfs = new StatFs(path);
        long blockSize = statfs.getBlockSize();
        long blockCount = statfs.getBlockCount();
        // Total bytes = block size × block count; for example, 4096-byte blocks × 1,000,000 blocks
        // = 4,096,000,000 bytes. It is computed once, when the class loads.
        totalInternalStorage = blockSize * blockCount;
    }
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void run() {
	}
}
