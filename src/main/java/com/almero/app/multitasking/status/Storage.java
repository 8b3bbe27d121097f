/*
 * Reports storage capacity: total and used bytes of the internal data partition, and {total, used}
 * pairs for the first external card and, where the platform provides it, a second one. Two static
 * initializers run at class load. One looks up get2ndExternalStorageState by reflection and sets
 * USED_2ND_EXTERNAL_MEMORY. The other computes totalInternalStorage once, and
 * getUsedInternalStorage later subtracts free space from it. The two card-size methods share
 * is_readOnly, and each resets it on entry. getInstance creates one shared instance, whose cal
 * methods store the latest results in the public static arrays.
 */
package com.almero.app.multitasking.status;

import android.os.Binder;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.almero.app.multitasking.util.DMsg;

import java.io.File;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class Storage
{
	private static final String TAG 	= "Storage";
	private static final File procMemInfo     = new File("/proc/meminfo");
	private static final Pattern TOTAL_MEM_PARSER = Pattern.compile("memtotal:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Fixed at class load; since it is final and computed once, later changes in partition size
	 * are not reflected.
	 */
	public static final long totalInternalStorage;
	private static Storage mStorage 	= null;
	public static boolean USED_2ND_EXTERNAL_MEMORY;

	public static long[] ExternalStorageSize;
	public static long[] SecondExternalStorageSize;

	// Declare method for second external memory
	private static Method get2ndExternalStorageState = null;
	
	/**
	 * Shared by both card-size methods; set to true only for a card mounted read-only.
	 */
	private static boolean is_readOnly = false;

	/**
	 * Sets USED_2ND_EXTERNAL_MEMORY only when Environment has get2ndExternalStorageState. The
	 * second-card size methods call it through reflection and read a missing one as no card.
	 */
	static
	{

		// Get Method
		try 
		{
			if (get2ndExternalStorageState == null)
				get2ndExternalStorageState = Environment.class.getMethod("get2ndExternalStorageState");
		} 
		catch (NoSuchMethodException e1) 
		{
			Log.d(TAG, "get2ndExternalStorageState() not exist : NoSuchMethodException");
		}	
		// Check method
		if(get2ndExternalStorageState == null)
		{
			Log.d(TAG, "get2ndExternalStorageState() FALSE");
			USED_2ND_EXTERNAL_MEMORY = false;
		}
		else
		{
			Log.d(TAG, "get2ndExternalStorageState() TRUE");
			USED_2ND_EXTERNAL_MEMORY = true;
		}
		
	}

	static 
	{
        // Get the Internal total capacity of device.
		File path = Environment.getDataDirectory();
        String strPath =path.getPath();
        StatFs stat = new StatFs(strPath);
        
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        
        // Block count times block size; for example, 1,000,000 blocks of 4096 bytes gives
        // 4,096,000,000 bytes.
        totalInternalStorage = totalBlocks * blockSize;
	}

	public static Storage getInstance() 
	{
		DMsg.v("TAG", "calling pid: " + Binder.getCallingPid());
		
		// Created on the first call and returned unchanged on every later call.
		if( mStorage == null )
		{
			mStorage	= new Storage();
			DMsg.v(TAG, "Create New Storage");
		}
		
		return mStorage;
	}

	public static long getUsedInternalStorage()
	{
		File path = Environment.getDataDirectory();
        String strPath =path.getPath();
        StatFs stat = new StatFs(strPath);
        
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableInternalStorage = availableBlocks * blockSize;
		
        // Used space is the load-time total minus current free blocks times block size. With
        // 250,000 free 4096-byte blocks against the total above, this gives 3,072,000,000.
        return (totalInternalStorage - availableInternalStorage);
	}
	
	public static long[] getExternalStorageSize()
	{
		// Get the External total size of first SDcard.		
		String currentState = Environment.getExternalStorageState();
		
		long sdTotalSize = -1;
		long sdAvailableBlocks = -1;
		long sdBlockSize = -1;
		long sdSize = -1;
		long sdAvail = -1;
		long  sdInUsedSize = -1;
		// Returned as {-1, -1} when the card is not mounted writable or StatFs throws
		// IllegalArgumentException. Otherwise index 0 holds total bytes and index 1 holds used
		// bytes.
		long[] sdcardSize = new long[] {-1, -1};
		is_readOnly = false;
		
		// A read-only card is mapped to MOUNTED but flagged, so the check below still rejects it
		// and the result stays {-1, -1}.
		if ( currentState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) )
		{
			currentState = Environment.MEDIA_MOUNTED;
			is_readOnly = true;			
		} 

		if ( currentState.equals(Environment.MEDIA_MOUNTED) && !is_readOnly )
		{
			try
			{
				File mExtSDcard = Environment.getExternalStorageDirectory();

				StatFs stat = new StatFs(mExtSDcard.getPath());
				sdBlockSize = stat.getBlockSize();
				sdTotalSize = stat.getBlockCount();
				sdAvailableBlocks = stat.getAvailableBlocks();
				
				sdSize = sdTotalSize * sdBlockSize;
				sdAvail = sdAvailableBlocks * sdBlockSize;
				sdInUsedSize = sdSize - sdAvail;
				
				sdcardSize[0] = sdSize;
				sdcardSize[1] = sdInUsedSize;
			}
			catch (IllegalArgumentException e)
			{

			}
		}

		return sdcardSize; 

	}
	
	public static  long[] get2ndExternalStorageSize()
	{
		// Get the External total size of second SDcard.		
		String currentState = Environment.MEDIA_REMOVED;
		// If the lookup found no method or the call throws, the state stays MEDIA_REMOVED and the
		// method returns {-1, -1}.
		try { currentState = (String) get2ndExternalStorageState.invoke(null); } catch (Exception e) { }
		
		long sdTotalSize = -1;
		long sdAvailableBlocks = -1;
		long sdBlockSize = -1;
		long sdSize = -1;
		long sdAvail = -1;
		long sdInUsedSize = -1;
		long[] sdcardSize = new long[] {-1, -1};
		is_readOnly = false;
				
		if ( currentState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) )
		{
			currentState = Environment.MEDIA_MOUNTED;
			is_readOnly = true; 
		}
		
		if ( currentState.equals(Environment.MEDIA_MOUNTED) && !is_readOnly )
		{
			try
			{
				// The directory is also fetched by reflection; a failed lookup or call is caught
				// below and leaves {-1, -1}.
				File mExt2ndSDcard = (File) Environment.class.getMethod("get2ndExternalStorageDirectory").invoke(null);

				StatFs stat = new StatFs(mExt2ndSDcard.getPath());
				sdBlockSize = stat.getBlockSize();
				sdTotalSize = stat.getBlockCount();
				sdAvailableBlocks = stat.getAvailableBlocks();
				
				sdSize = sdTotalSize * sdBlockSize;
				sdAvail = sdAvailableBlocks * sdBlockSize;
				sdInUsedSize = sdSize - sdAvail;
				
				sdcardSize[0] = sdSize;
				sdcardSize[1] = sdInUsedSize;
			}
			catch (IllegalArgumentException | ReflectiveOperationException e)
			{

			}
		}

		return sdcardSize; 

	}
	public void cal2ndExternalStorageSize()
	{
		// Overwrites the shared static array, so each call replaces the previous reading for every
		// caller.
		SecondExternalStorageSize = Storage.get2ndExternalStorageSize();
		DMsg.v(TAG, "cal2ndExternalStorageSize: "+SecondExternalStorageSize[0]);
	}
	
	public void calExternalStorageSize()
	{
		ExternalStorageSize = Storage.getExternalStorageSize();
		DMsg.v(TAG, "calExternalStorageSize: "+ExternalStorageSize[0]);
	}
	
}
