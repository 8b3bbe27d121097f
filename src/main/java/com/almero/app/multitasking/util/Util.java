/*
 * Keeps a saved set of "protected" package names and reports which apps are running, for a
 * multitasking screen. Each helper that touches the saved set goes through getProtectPreferences,
 * which seeds default names the first time and stores every name under its own numbered string
 * key. The task helpers cross-check ActivityManager's running tasks against running app processes,
 * drop packages from DefaultExcludedPackages, and turn matches into package-name sets or
 * ProcessInfo entries. Standalone formatters turn byte counts and floats into short display
 * strings using the default locale.
 */
package com.almero.app.multitasking.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.almero.app.multitasking.data.DefaultExcludedPackages;
import com.almero.app.multitasking.data.ProcessInfo;
import com.almero.app.multitasking.data.ProtectInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Util {

    /**
     * Log tag passed to every DMsg call in this class.
     */
    private final static String TAG = "Util";
	
	/**
	 * Scales by 1024 while the value is above 900, at most four times, and adds no unit. For
	 * example, 1,000,000 becomes 976.56, then 0.95, which prints as "1".
	 */
	public static String formatFileSize(long byteFileSize) {
		String strRet = "0";

		float fByteFileSize = byteFileSize;
		if (fByteFileSize > 900) {
			fByteFileSize /= 1024;
		}
		if (fByteFileSize > 900) {
			fByteFileSize /= 1024;
		}
		if (fByteFileSize > 900) {
			fByteFileSize /= 1024;
		}
		if (fByteFileSize > 900) {
			fByteFileSize /= 1024;
		}

		// "%.0f" rounds half up rather than truncating.
		strRet = String.format("%.0f", fByteFileSize);
		return strRet;
	}
	
	/**
	 * Shorthand that always appends the unit.
	 */
	public static String formatFileSizeSuffix(long byteFileSize) {
		return formatFileSizeSuffix(byteFileSize, true);
	}
	
	public static String formatFileSizeSuffix(long byteFileSize, boolean isWithSuffix) {
		float fByteFileSize = byteFileSize;
		String strRet = "0";
		String strSuffix = "B";
		
		// Values under 1024 keep this whole-byte text with a "B" unit.
		strRet = String.format("%d", (int)fByteFileSize);
		
		// Each step moves up one unit once the value reaches 1024. KB and MB are truncated to
		// whole numbers, so 1536 gives "1KB". GB and TB keep one decimal, so 3,221,225,472 gives
		// "3.0GB".
		if (fByteFileSize >= 1024) {
			strSuffix = "KB";
			fByteFileSize /= 1024;
			strRet = String.format("%d", (int)fByteFileSize);
		}
		if (fByteFileSize >= 1024) {
			strSuffix = "MB";
			fByteFileSize /= 1024;
			strRet = String.format("%d", (int)fByteFileSize);
		}
		if (fByteFileSize >= 1024) {
			strSuffix = "GB";
			fByteFileSize /= 1024;
			strRet = String.format("%.1f", fByteFileSize);
		}
		if (fByteFileSize >= 1024) {
			strSuffix = "TB";
			fByteFileSize /= 1024;
			strRet = String.format("%.1f", fByteFileSize);
		}

		if (isWithSuffix) {
            strRet = strRet + strSuffix;
		}
		
		return strRet;
	}
	
	/**
	 * Uses a 900 threshold with single-letter units and one decimal. For example, 2048 gives
	 * "2.0K" and 950 gives "0.9K". Values of 900 or below get no unit, so 500 gives "500.0".
	 */
	public static String formatNetwork(long data) {
		String strRet = "";
		String rev = "";
		String strFormat = "%.1f";
		float fData = data;
		
		if (fData > 900) {
			rev = "K";
			fData /= 1024;
		}
		
		if (fData > 900) {
			rev = "M";
			fData /= 1024;
		}
		strRet = String.format(strFormat, fData);
		// The text from the first format has no format specifiers, so formatting it again leaves
		// it unchanged before the unit is added.
		strRet = String.format(strRet, fData) + rev;
		
		return strRet;
	}
	
	/**
	 * Works like formatFileSizeSuffix but rounds every unit to a whole number, so 1536 gives "2KB"
	 * where that method gives "1KB".
	 */
	public static String formatDataUsage(long data) {
		String strRet = "";
		float dataUsageTemp = data;
	
		String strSuffix = "B";
		strRet = String.format("%.0f", dataUsageTemp);
		
		if (dataUsageTemp >= 1024) {
			strSuffix = "KB";
			dataUsageTemp /= 1024;
			strRet = String.format("%.0f", dataUsageTemp);
		}
		if (dataUsageTemp >= 1024) {
			strSuffix = "MB";
			dataUsageTemp /= 1024;
			strRet = String.format("%.0f", dataUsageTemp);
		}
		if (dataUsageTemp >= 1024) {
			strSuffix = "GB";
			dataUsageTemp /= 1024;
			strRet = String.format("%.0f", dataUsageTemp);
		}
		if (dataUsageTemp >= 1024) {
			strSuffix = "TB";
			dataUsageTemp /= 1024;
			strRet = String.format("%.0f", dataUsageTemp);
		}

		strRet = strRet + strSuffix;
		
		return strRet;
	}
	
	public static CharSequence formatFloat1(float value) {
		return String.format("%.1f", value);
	}
	/**
	 * The "0.00" pattern always prints two decimals and at least one integer digit, so 0.5 gives
	 * "0.50".
	 */
	public static CharSequence formatFloat2(float value) {

		String patternStr = "0.00";
		DecimalFormat myFormatter = new DecimalFormat(patternStr);
		String ret = myFormatter.format(value);

		return ret;
	}

	
	
	/**
	 * Builds one ProtectInfo per saved protected package that is still installed. Its running flag
	 * comes from getPackagesInTask.
	 */
	public static ArrayList<ProtectInfo> getProtectList(Context context){
		final HashSet<String> packageNames = getPackageNamesPreference(context);
		PackageManager pm = context.getPackageManager();
		ArrayList<ProtectInfo> ret = new ArrayList<ProtectInfo>();
		boolean isRunning;
		HashSet<String> runnningPackageNames = getPackagesInTask(context);

		for(String packageName : packageNames ){
            // getPackageInfo throws for packages that are no longer installed, and those saved
            // names are skipped without being removed from the preferences.
            try {
                pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
			isRunning = runnningPackageNames.contains(packageName) ;
			ProtectInfo info = new ProtectInfo(pm, packageName, isRunning);
			ret.add(info);
		}
		return ret;
	}

	/**
	 * Returns packages that both belong to a task with at least one running activity and appear in
	 * a running process's package list. Excluded packages are never returned.
	 */
	public static HashSet<String> getPackagesInTask( Context context ) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rProcesslist = am.getRunningAppProcesses();			
		// 256 is the most tasks requested from getRunningTasks.
		List<ActivityManager.RunningTaskInfo> rTaskList = am.getRunningTasks(256);

		HashSet<String> packageNamesRunningTask = new HashSet<String>();

		for (ActivityManager.RunningTaskInfo rTask : rTaskList) {

			// Tasks with no running activity are ignored, so their packages are not reported.
			if(rTask.numRunning > 0){
				packageNamesRunningTask.add(rTask.baseActivity.getPackageName() );	
				packageNamesRunningTask.add(rTask.topActivity.getPackageName());
			}

		}

		// Removing exception packages here means no process can match them below.
		for(String strException : DefaultExcludedPackages.getExceptionPackages(context)) {
			packageNamesRunningTask.remove(strException);
		}

		DMsg.i( TAG, "-------- RunningTaskPackagesNames --------------" );
		HashSet<String> packageNames = new HashSet<String>();
		
		for (ActivityManager.RunningAppProcessInfo processinfo : rProcesslist) {
			boolean isProcessInRunningTask = false;
			int nIndex = 0 ; 
			// Only the first package in each process's pkgList that matches is kept. Later matches
			// in the same process are not added.
			for(nIndex = 0; nIndex < processinfo.pkgList.length; nIndex++)
			{
				isProcessInRunningTask = packageNamesRunningTask.contains(processinfo.pkgList[nIndex]);
				if( isProcessInRunningTask ) break;				
			}

			// If the loop ran to the end without a match, nIndex equals the array length, but the
			// flag keeps that index from being read.
			if(isProcessInRunningTask) packageNames.add(processinfo.pkgList[nIndex]);
		}
		
		return packageNames;
	}

	/**
	 * Unlike getPackagesInTask, this takes the base and top package of every task, even tasks with
	 * no running activity. It does not remove excluded packages or check running processes.
	 */
	public static HashSet<String> getPackagesInTaskNotExclude( Context context ) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);		
		List<ActivityManager.RunningTaskInfo> rTaskList = am.getRunningTasks(256);
		
		HashSet<String> packageNamesRunningTask = new HashSet<String>();

		for (ActivityManager.RunningTaskInfo rTask : rTaskList) {
			if(false == packageNamesRunningTask.contains(rTask.baseActivity.getPackageName()))
				packageNamesRunningTask.add(rTask.baseActivity.getPackageName() );	
			if(false == packageNamesRunningTask.contains(rTask.topActivity.getPackageName()))
				packageNamesRunningTask.add(rTask.topActivity.getPackageName());
			}
		
		return packageNamesRunningTask;
	}
	
	/**
	 * Returns one ProcessInfo per package that is in a running task and in a running process,
	 * ordered by the process list. excludedPackages only sets a flag on each entry and never
	 * filters it out.
	 */
	public static List<ProcessInfo> getProcessInfoInTask( Context context, HashSet<String> excludedPackages ) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rProcesslist = am.getRunningAppProcesses();			
		List<ActivityManager.RunningTaskInfo> rTaskList = am.getRunningTasks(256);
		
		HashSet<String> packageNamesRunningTask = new HashSet<String>();
		HashSet<String> packageNamesAppProcess = new HashSet<String>();
		// When several running tasks share a package, the last task seen overwrites its id here.
		HashMap<String, Integer> packageNameAndTaskId = new HashMap<String,Integer>();
		// Holds only base-activity packages. A package that is only the top activity of a task is
		// reported with its run-task flag off.
		HashMap<String, Integer> decisionRunEnableTask = new HashMap<String, Integer>();

		String str = "";
		for (ActivityManager.RunningTaskInfo rTask : rTaskList) {
			str="";
			str += "tid=" + rTask.id;
			str += "\t numActivity =" + rTask.numActivities;
			str += "\t numRunning=" + rTask.numRunning + "\n";
			str += "base:\t" + rTask.baseActivity.getPackageName() + "/" + rTask.baseActivity.getShortClassName() + "\n";
			str += "top:\t" + rTask.topActivity.getPackageName() + "/" + rTask.topActivity.getShortClassName() + "\n";
			str += "--------------------------------------\n";
			DMsg.i(TAG, str);
			if(rTask.numRunning > 0){
				packageNamesRunningTask.add(rTask.baseActivity.getPackageName());	
				packageNamesRunningTask.add(rTask.topActivity.getPackageName());
				packageNameAndTaskId.put(rTask.baseActivity.getPackageName(), rTask.id);
				packageNameAndTaskId.put(rTask.topActivity.getPackageName(), rTask.id);
				decisionRunEnableTask.put(rTask.baseActivity.getPackageName(), rTask.id);
			}

		}
		// Exception packages leave the name set but stay in the two maps. That is harmless because
		// the maps are only read for names still in the set.
		for(String strException : DefaultExcludedPackages.getExceptionPackages(context)) {
			packageNamesRunningTask.remove(strException);	
		}
		
		DMsg.i( TAG, "-------- RunningTask --------------" );
		PackageManager pm = context.getPackageManager(); 
		List<ProcessInfo> runList = new ArrayList<ProcessInfo>(); 
		// Counts emitted entries from 0, so it matches each entry's index in runList.
		int runningOrder = 0;

		for (ActivityManager.RunningAppProcessInfo processinfo : rProcesslist) {

			for(int nIndex = 0; nIndex < processinfo.pkgList.length; nIndex++)
			{				
				String packageName = processinfo.pkgList[nIndex];
				boolean isProcessInRunningTask = false;

				// A package seen in an earlier process, or earlier in the same list, is never
				// emitted twice.
				if(packageNamesAppProcess.contains(packageName)) {
					isProcessInRunningTask = false;
				} else {
					isProcessInRunningTask = packageNamesRunningTask.contains(packageName);
				}
				if(isProcessInRunningTask){
					boolean packageRunTaskEnable = true;
					if(decisionRunEnableTask.containsKey(packageName) != true){
						packageRunTaskEnable = false;
					} 
					// Unboxing cannot see null, because every name in packageNamesRunningTask was
					// also put into packageNameAndTaskId in the same branch.
					int packageTaskId = packageNameAndTaskId.get(packageName);
					ProcessInfo process = ProcessInfo.forRunningAppProcessInfo(pm, processinfo, runningOrder,
							excludedPackages.contains(packageName), packageName, packageTaskId, packageRunTaskEnable, false);
					DMsg.i( TAG, "show : " + process.getProcessName() );
					runList.add( process );

					runningOrder++;
				}
				// Recorded whether or not it was emitted, so a package is only ever checked once.
				packageNamesAppProcess.add(packageName);
			}

		}
		return runList;
	}

	/**
	 * Same as getProcessInfoInTask, except that saved protected packages are also removed from the
	 * candidates, so they never appear in the result.
	 */
	public static List<ProcessInfo> getProcessInfoInTaskExceptProtectList( Context context, HashSet<String> excludedPackages ) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> rProcesslist = am.getRunningAppProcesses();			
		List<ActivityManager.RunningTaskInfo> rTaskList = am.getRunningTasks(256);

		HashSet<String> packageNamesRunningTask = new HashSet<String>();
		HashSet<String> packageNamesAppProcess = new HashSet<String>();
		HashMap<String, Integer> packageNameAndTaskId = new HashMap<String,Integer>();
		HashMap<String, Integer> decisionRunEnableTask = new HashMap<String, Integer>();

		String str = "";
		for (ActivityManager.RunningTaskInfo rTask : rTaskList) {
			str="";
			str += "tid=" + rTask.id;
			str += "\t numActivity =" + rTask.numActivities;
			str += "\t numRunning=" + rTask.numRunning + "\n";
			str += "base:\t" + rTask.baseActivity.getPackageName() + "/" + rTask.baseActivity.getShortClassName() + "\n";
			str += "top:\t" + rTask.topActivity.getPackageName() + "/" + rTask.topActivity.getShortClassName() + "\n";
			str += "--------------------------------------\n";
			DMsg.i(TAG, str);
			if(rTask.numRunning > 0){
				packageNamesRunningTask.add(rTask.baseActivity.getPackageName());	
				packageNamesRunningTask.add(rTask.topActivity.getPackageName());
				packageNameAndTaskId.put(rTask.baseActivity.getPackageName(), rTask.id);
				packageNameAndTaskId.put(rTask.topActivity.getPackageName(), rTask.id);
				decisionRunEnableTask.put(rTask.baseActivity.getPackageName(), rTask.id);
			}

		}
		for(String strException : DefaultExcludedPackages.getExceptionPackages(context)) {
			packageNamesRunningTask.remove(strException);	
		}

		final HashSet<String> protectPackageNames = getPackageNamesPreference(context);
		for(String strException : protectPackageNames) {
			packageNamesRunningTask.remove(strException);	
		}
		
		DMsg.i( TAG, "-------- RunningTask --------------" );
		PackageManager pm = context.getPackageManager(); 
		List<ProcessInfo> runList = new ArrayList<ProcessInfo>(); 
		int runningOrder = 0;

		for (ActivityManager.RunningAppProcessInfo processinfo : rProcesslist) {

			for(int nIndex = 0; nIndex < processinfo.pkgList.length; nIndex++)
			{				
				String packageName = processinfo.pkgList[nIndex];
				boolean isProcessInRunningTask = false;

				if(packageNamesAppProcess.contains(packageName)) {
					isProcessInRunningTask = false;
				} else {
					isProcessInRunningTask = packageNamesRunningTask.contains(packageName);
				}
				if(isProcessInRunningTask){
					boolean packageRunTaskEnable = true;
					if(decisionRunEnableTask.containsKey(packageName) != true){
						packageRunTaskEnable = false;
					} 
					int packageTaskId = packageNameAndTaskId.get(packageName);
					ProcessInfo process = ProcessInfo.forRunningAppProcessInfo(pm, processinfo, runningOrder,
							excludedPackages.contains(packageName), packageName, packageTaskId, packageRunTaskEnable, false);
					DMsg.i( TAG, "show : " + process.getProcessName() );
					runList.add( process );

					runningOrder++;
				}
				packageNamesAppProcess.add(packageName);
			}
		}
		return runList;
	}
	
	/**
	 * Read-modify-write of the saved set. The lock on Util.class keeps other synchronized Util
	 * methods from interleaving with it. A null name leaves the set unchanged but still rewrites
	 * it.
	 */
	public static synchronized void setPreferences(Context context, String packageName, boolean isAdd){
		final HashSet<String> packageNamesSet = getPackageNamesPreference(context);
		if( packageName != null ) {
			if( isAdd ) {
				packageNamesSet.add(packageName);
			}else {
				packageNamesSet.remove(packageName);
			}
		}

		final SharedPreferences pref = getProtectPreferences( context, PROTECTED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Clearing first drops the old numbered keys, so no stale entry survives when the set
		// shrinks.
		editor.clear();
		int i=0;
		for( String s : packageNamesSet ) {
			DMsg.i( TAG, "saved: " + s);
			// Keys are "0", "1", … in the set's iteration order. Readers ignore the keys and use
			// only the values.
			editor.putString(String.valueOf(i), s);
			i++;
		}
		// commit writes to storage synchronously before returning.
		editor.commit();
	}

	/**
	 * Replaces the whole saved set with packageNames, using the same numbered-key layout.
	 */
	public static synchronized void setPreferences(Context context, Set<String> packageNames ){

		final SharedPreferences pref = getProtectPreferences( context, PROTECTED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		int i = 0;
		for( String s : packageNames ) {
			DMsg.i( TAG, "saved: " + s);
			editor.putString(String.valueOf(i), s);
			i++;
		}
		editor.commit();
	}      
	/**
	 * Name of the SharedPreferences file that holds the protected package set.
	 */
	private final static String PROTECTED_PREFS = "com.almero.app.multitasking.protected_preference";
	
	public static synchronized HashSet<String> getPackageNamesPreference(Context context){
		DMsg.i( TAG, "getPackageNamesPreference: exclude list  --->" );
		SharedPreferences pref = getProtectPreferences( context, PROTECTED_PREFS, Context.MODE_PRIVATE );
		// Assumes every stored value is a String, because the setters only write strings.
		// Duplicate values collapse into one set entry.
		HashMap<String, String> prefMap = (HashMap<String, String>) pref.getAll();
		HashSet<String> packageNamesSet = new HashSet<String>();
		
		for (String s : prefMap.keySet()) {
		    DMsg.i( TAG, s + " : " + prefMap.get(s));
		    packageNamesSet.add( prefMap.get(s) );
		}
		DMsg.i( TAG, " <---getPackageNamesPreference: exclude list" );
		return packageNamesSet;
	}
	
	/**
	 * The prefs and flags arguments are ignored. The file is always PROTECTED_PREFS opened with
	 * MODE_PRIVATE.
	 */
	public static synchronized SharedPreferences getProtectPreferences( Context context, String prefs, int flags) {
		SharedPreferences pref = null;
		// This path is the file the platform writes for the PROTECTED_PREFS preferences, in this
		// app's own data folder, wherever the platform puts that folder.
		File protectPreferenceData = new File(context.getApplicationInfo().dataDir + "/shared_prefs/" + PROTECTED_PREFS + ".xml");
		
		// File existence marks the first run. Once the file exists, the defaults are never written
		// again, even if the user later removes them.
		if(protectPreferenceData.exists()) {
			DMsg.v(TAG, "Already exist protectPreferenceData");
			pref = context.getSharedPreferences( PROTECTED_PREFS, Context.MODE_PRIVATE );
		} else if(!protectPreferenceData.exists()){
			DMsg.v(TAG, "Not exist protectPreferenceData");
			pref = context.getSharedPreferences( PROTECTED_PREFS, Context.MODE_PRIVATE );
			// Seeds six default protected package names under keys "0" to "5", matching the layout
			// the setters write.
			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			editor.putString(String.valueOf(0), "com.android.email");
			editor.putString(String.valueOf(1), "com.almero.app.mms");
			editor.putString(String.valueOf(2), "com.kakao.talk");
			editor.putString(String.valueOf(3), "com.facebook.katana");
			editor.putString(String.valueOf(4), "com.twitter.android");
			editor.putString(String.valueOf(5), "jp.naver.line.android");
			editor.commit();
		}

		return pref;
		
	}

}
