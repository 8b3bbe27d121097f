/*
 * Reports device memory and external storage sizes through static helpers. The static initializer
 * looks up a second-storage state method on Environment by reflection, recording whether it
 * exists, and reads the total memory once from /proc/meminfo. getUsedMemory() subtracts the
 * ActivityManager's available memory from that cached total. The two storage methods each return
 * total and used bytes for a writable mount, or {-1, -1} otherwise, and both reset and set the
 * shared is_readOnly flag.
 */
package com.almero.app.multitasking.status;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Memory{
	private static final String TAG = "Memory";
    /**
     * True only when Environment has a public get2ndExternalStorageState method, as found by
     * reflection when the class loads.
     */
    public static boolean USED_2ND_EXTERNAL_MEMORY;
	/** The maximum amount of memory the device has, regardless of how much is free. */
	public static long totalMemory = 0L;

	// For getting the external storage state.
	private static Method get2ndExternalStorageState = null;
	private static boolean is_readOnly;

	/**
	 * Case-insensitive, and applied to the first line of /proc/meminfo only, so a total listed on
	 * any later line is not found.
	 */
	private static final Pattern TOTAL_MEM_PARSER=Pattern.compile("memtotal:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
	private static final File procMemInfo = new File("/proc/meminfo");

    static {
    	Log.i(TAG , "StatFs");
    	try {
    	    if (get2ndExternalStorageState == null)
    		get2ndExternalStorageState = Environment.class.getMethod("get2ndExternalStorageState");
    	}catch (NoSuchMethodException e) {
    	    Log.d(TAG, "get2ndExternalStorageState() not exist : NoSuchMethodException");
    	}

    	if (get2ndExternalStorageState == null) {
    	    Log.d(TAG, "get2ndExternalStorageState() FALSE" );
    	    USED_2ND_EXTERNAL_MEMORY = false;
    	}else {
    	    Log.d(TAG, "get2ndExternalStorageState() TRUE" );
    	    USED_2ND_EXTERNAL_MEMORY = true;
    	}
    	
        final String memInfoLine;
        long memoryKb = 0;
        FileReader fileReader = null;
        BufferedReader readerBuffer = null;
        try {
            if( procMemInfo.exists() && procMemInfo.canRead() ) {
                fileReader = new FileReader(procMemInfo);
                readerBuffer = new BufferedReader(fileReader, 132);
    
                memInfoLine = readerBuffer.readLine();
                if (memInfoLine != null) {
                    final Matcher memInfoMatcher=TOTAL_MEM_PARSER.matcher(memInfoLine);
                    if( memInfoMatcher.find() ) {
                        // The kB figure is scaled to bytes, so memoryKb holds bytes; for example
                        // 2048000 becomes 2097152000.
                        memoryKb = Long.parseLong(memInfoMatcher.group(1)) * 1024;
                    }
                }
            }
        } catch (final java.io.FileNotFoundException e) {
            e.printStackTrace();
        }catch(final java.io.IOException e) {
            e.printStackTrace();
        } finally {
            // Assigned in finally so totalMemory is set even after an I/O error, staying 0 when
            // nothing was parsed.
            totalMemory = memoryKb;
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (readerBuffer != null) {
                try {
                    readerBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    	is_readOnly = false;
    }
	
    /**
     * Returns bytes; when the total could not be read it is 0 and the result is negative.
     */
    public static long getUsedMemory(Context ctx) {
        return totalMemory - getAvailMemory(ctx);
    }
    
    private static long getAvailMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Returns {total, used} in bytes for the primary external storage when it is mounted
     * read-write.
     */
    public static long[] getExternalStorageSize(){
	String state = android.os.Environment.getExternalStorageState();

    	// A read-only mount sets a static flag, shared with get2ndExternalStorageSize(); each call
    	// clears it first, so only a card read-only now returns {-1, -1}.
	is_readOnly = false;
    	if( state.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)) {
	    state = android.os.Environment.MEDIA_MOUNTED;
    	    is_readOnly = true;
    	}
		
	long[] ret = { -1, -1 };
	if (state.equals(android.os.Environment.MEDIA_MOUNTED) && !is_readOnly){
	    try{
	    	File path = android.os.Environment.getLegacyExternalStorageDirectory();
	    	// An IllegalArgumentException from StatFs is swallowed and leaves the result at {-1,
	    	// -1}.
	    	StatFs stat = new StatFs(path.getPath());
	    	long blockSize = stat.getBlockSize();
	    	long totalBlocks = stat.getBlockCount();
	    	long availableBlocks = stat.getAvailableBlocks();
	    	// Example: 4096-byte blocks, 1000 total and 250 available give {4096000, 3072000}.
	    	long sdSize = totalBlocks * blockSize;
	    	long sdAvail = availableBlocks * blockSize;
	    	Log.i(TAG, "total: " + sdSize);
	    	Log.i(TAG, "avail: " + sdAvail);
	    	ret[0] = sdSize;
	    	ret[1] = sdSize - sdAvail;
	    	
	    } catch ( IllegalArgumentException e ){
	    }
	}
	return ret;
    }
	
    /**
     * Gives the same {total, used} or {-1, -1} result as getExternalStorageSize(), but for the
     * second storage, reached wholly by reflection.
     */
    public static long [] get2ndExternalStorageSize(){
	String state = android.os.Environment.MEDIA_REMOVED;
	// Any failure of this call, including a NullPointerException when the method was never found,
	// keeps MEDIA_REMOVED and so returns {-1, -1}.
	try { state = (String) get2ndExternalStorageState.invoke(null); } catch (Exception e) { }
	is_readOnly = false;

    	if( state.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)) {
	    state = android.os.Environment.MEDIA_MOUNTED;
    	    is_readOnly = true;
    	}

	long[] ret = { -1, -1 };
	if (state.equals(android.os.Environment.MEDIA_MOUNTED) && !is_readOnly){
	    try{
	    	// The directory method is looked up by name on every call; if it is absent, the
	    	// ReflectiveOperationException is caught and {-1, -1} is returned.
	    	File path = (File) Environment.class.getMethod("get2ndExternalStorageDirectory").invoke(null);
	    	StatFs stat = new StatFs(path.getPath());
	    	long blockSize = stat.getBlockSize();
	    	long totalBlocks = stat.getBlockCount();
	    	long availableBlocks = stat.getAvailableBlocks();
	    	long sdSize = totalBlocks * blockSize;
	    	long sdAvail = availableBlocks * blockSize;
	    	ret[0] = sdSize;
	    	ret[1] = sdSize - sdAvail;
	    	
	    } catch ( IllegalArgumentException | ReflectiveOperationException e ){
	    }
	}
	return ret;
    }
    
}
