/*
 * Builds an entry for each installed app without FLAG_SYSTEM, holding the time it was last used,
 * then flags entries unused for too long and sorts them by that time or by label.
 * getAllDownloadAppInfo first collects the apps into installAppList and sets pkgMgr, then calls
 * getAppLastResumeTime, which reads both. That method takes last-used times from usage stats
 * aggregated since the epoch, only for packages with a launcher activity, and falls back to first
 * install time for apps with no record. The two lists are joined by app label, and listed packages
 * are skipped before entries are made.
 */
package com.almero.app.multitasking.data;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;
import android.util.Log;

import com.almero.app.multitasking.util.DMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadedAppResumeInfo {
	public static final int SORT_RESUME_TIME = 0;
	public static final int SORT_NAME = 1;

	public static final String TAG = "DownloadedAppResumeInfo";

	Context mContext;
	NameComparator mNameComparator;
	ResumeTimeComparator mResumeTimeComparator;
	PackageManager pkgMgr;
	/**
	 * Static, so the instance fetched by the latest call is shared by every object of this class.
	 */
	private static SecretAppContentList mSecretAppContentList;

	/**
	 * Filled by getAllDownloadAppInfo and read by getAppLastResumeTime. Calling the latter first
	 * sees whatever the last fill left, or an empty list.
	 */
	ArrayList<InstallAppInfo> installAppList = new ArrayList<InstallAppInfo>();

	public ArrayList<AllDownloadAppInfo> getAllDownloadAppInfo(Context mContext){

		// Defaults to ordering by last-use time, oldest first.
		return getAllDownloadAppInfo(mContext, SORT_RESUME_TIME);	
	}

	public ArrayList<AllDownloadAppInfo> getAllDownloadAppInfo(Context mContext, int mSortOrder){		
		// The comparators are rebuilt on each call. NameComparator reads pkgMgr, which is set just
		// below, before any sort happens.
		mNameComparator = new NameComparator();
		mResumeTimeComparator = new ResumeTimeComparator();

		pkgMgr = mContext.getPackageManager();
		DownloadedAppSharedPreference unusedSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
		// GET_ACTIVITIES only adds detail to each entry. The list includes system apps, which the
		// loop below filters out.
		List<ApplicationInfo> allInstalledAppInfo = pkgMgr.getInstalledApplications(PackageManager.GET_ACTIVITIES);

		ArrayList<String> preloadExceptList = new ArrayList<String>();
		preloadExceptList.clear();

		ArrayList<String> mSecretAppContentPackages = new ArrayList<String>();
		mSecretAppContentPackages.clear();

		// The carrier property defaults to "unknown" when unset, so only devices reporting the
		// shown value add this one package to the skip list.
		if(SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR")){

			preloadExceptList.add("com.skt.skaf.OA00018282");
			DMsg.i(TAG,"SKT Preload App add exception list");
		}

		// Secret Mode App List
		mSecretAppContentList = SecretAppContentList.getInstance(mContext);

		// Secret-app packages are skipped only while secret mode is off. When it is on, nothing is
		// added here and none are skipped.
		if(!mSecretAppContentList.isSecretMode()){

			mSecretAppContentPackages.addAll(mSecretAppContentList.getSecretAppsList(false));
		}


		// Refilled on each call, so a second call on this instance lists each app once.
		installAppList.clear();
		for(int i=0; i<allInstalledAppInfo.size(); i++){
			ApplicationInfo installedAppInfo = allInstalledAppInfo.get(i);
			// Masking with FLAG_SYSTEM and comparing keeps only apps whose flags lack that bit.
			if((installedAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM){
				installAppList.add(new InstallAppInfo(installedAppInfo));
				DMsg.i(TAG, "installed App List: " + installedAppInfo.loadLabel(pkgMgr).toString());
			}
		}

		ArrayList<AllDownloadAppInfo> allDownloadAppInfoList = new ArrayList<AllDownloadAppInfo>();

		// Must come after installAppList is filled and pkgMgr is set, since getAppLastResumeTime
		// reads both.
		ArrayList<AppLastResumeTime> appLastResumeTimeInfo = getAppLastResumeTime(mContext);
		long settingPeriodVal = unusedSharedPreference.getSettingPeriod();
		// Converts the setting, in units of 30 days, to milliseconds. A setting of 1 gives
		// 30*1*24*60*60*1000 = 2,592,000,000 ms. Because settingPeriodVal is long, the product is
		// computed in long arithmetic.
		long monthPeriodVal = 30*settingPeriodVal*24*60*60*1000L;
		boolean isSKT = SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR");

		for(InstallAppInfo fAppInfo: installAppList){
			for(AppLastResumeTime fResumeTime: appLastResumeTimeInfo){					
				try {					
					// Joined by label, not package name, so each installed app matches every usage
					// record whose label equals its own.
					if(fResumeTime.getAppName().equals(fAppInfo.getAppInfo().loadLabel(pkgMgr).toString())){
						if(!preloadExceptList.contains(fAppInfo.getAppInfo().packageName) && !mSecretAppContentPackages.contains((fAppInfo.getAppInfo().packageName))){
							long lastAppResumeTime = fResumeTime.getLastResumeTime();
							// The timeout flag is set true only on this carrier. Elsewhere every
							// entry gets false, so getAllTimeoutDownloadAppInfo returns an empty
							// list there.
							if( isSKT ) {
								if (checkAppTimeout(lastAppResumeTime, monthPeriodVal)){
									allDownloadAppInfoList.add(new AllDownloadAppInfo(fAppInfo.getAppInfo(), lastAppResumeTime, true, false));
									Date lastresume_or_install_time = new Date(lastAppResumeTime);
									DMsg.i(TAG,"This app is unused app : " + fAppInfo.getAppInfo().packageName + " - " + lastresume_or_install_time);
								} else {
									allDownloadAppInfoList.add(new AllDownloadAppInfo(fAppInfo.getAppInfo(), lastAppResumeTime, false, false));
									DMsg.i(TAG,"This app is not unused app : " + fAppInfo.getAppInfo().packageName + " - " + lastAppResumeTime);
								}
							} else {
								allDownloadAppInfoList.add(new AllDownloadAppInfo(fAppInfo.getAppInfo(), lastAppResumeTime, false, false));
								DMsg.i(TAG,"This app is not unused app : " + fAppInfo.getAppInfo().packageName + " - " + lastAppResumeTime);
							} 
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		}

		// Both comparators sort ascending, so in resume-time order the least recently used app
		// comes first.
		Collections.sort(allDownloadAppInfoList, downloadedAppComparator(mSortOrder));

		return allDownloadAppInfoList;
	}

	/**
	 * Runs the full default query, then keeps only entries whose timeout flag is true, still in
	 * last-use order.
	 */
	public ArrayList<AllDownloadAppInfo> getAllTimeoutDownloadAppInfo(Context context){
		ArrayList<AllDownloadAppInfo> allTimeoutDownloadAppList = new ArrayList<AllDownloadAppInfo>();
		ArrayList<AllDownloadAppInfo> allDownloadAppList = new ArrayList<AllDownloadAppInfo>();

		allDownloadAppList.addAll(getAllDownloadAppInfo(context));

		for(AllDownloadAppInfo downloadApp: allDownloadAppList){
			if(downloadApp.getTimeoutInfo() == true){
				allTimeoutDownloadAppList.add(downloadApp);
			}
		}

		return allTimeoutDownloadAppList;
	}

	/**
	 * Any value other than the two constants falls back to resume-time order.
	 */
	private Comparator<AllDownloadAppInfo> downloadedAppComparator(int sortOrder) {
		if(sortOrder == SORT_RESUME_TIME) return mResumeTimeComparator;
		else if (sortOrder == SORT_NAME) return mNameComparator;

		return mResumeTimeComparator;
	}

	class ResumeTimeComparator implements Comparator<AllDownloadAppInfo> {
		@Override
		public final int compare(AllDownloadAppInfo comparedAppResume1, AllDownloadAppInfo comparedAppResume2) {
			long lastResumeTimeA = comparedAppResume1.getLastAppResumeTime();
			long lastResumeTimeB = comparedAppResume2.getLastAppResumeTime();
			int resultVal = 0;

			DMsg.i(TAG, "AllDownloadAppInfo A's ResumeTime: " + lastResumeTimeA + " " + "AllDownloadAppInfo B's ResumeTime: " + lastResumeTimeB);

			// Only the sign of the difference is used. For example, times 1000 and 400 give 600,
			// so the result is 1; equal times give 0.
			long compareResumeTime = lastResumeTimeA - lastResumeTimeB; 

			if(compareResumeTime == 0) resultVal = 0;
			else if(compareResumeTime > 0) resultVal = 1;
			else if(compareResumeTime < 0) resultVal = -1;

			return resultVal;
		}
	}

	/**
	 * Reads the first character of each label, so a label must not be empty. Hangul first letters
	 * come before those from 'A' up to Hangul (Latin, and the scripts coded between them), so the
	 * order stays transitive. All other pairs use case-insensitive string order.
	 */
	class NameComparator implements Comparator<AllDownloadAppInfo> {
		@Override
		public final int compare(AllDownloadAppInfo a, AllDownloadAppInfo b) {
			// Labels are loaded through pkgMgr on every comparison, not cached, so a sort reloads
			// each label many times.
			String strA = a.getAllDownloadAppInfo().loadLabel(pkgMgr).toString();
			String strB = b.getAllDownloadAppInfo().loadLabel(pkgMgr).toString();			

			char strAstart = strA.charAt(0);
			char strBstart = strB.charAt(0);

			// Hangul labels sort before Latin labels, and before the scripts coded between them
			if(strAstart >= '가' && strAstart <= '힣'){
				// The range from 'A' up to Hangul covers Latin and every script coded between them.
				if(strBstart >= 'A' && strBstart < '가'){
					return -1;
				}
			} else if (strAstart >= 'A' && strAstart < '가'){
				if(strBstart >= '가' && strBstart <= '힣'){
					return 1;
				}
			}

			DMsg.i(TAG, "Result: " + strA.compareToIgnoreCase(strB));

			return strA.compareToIgnoreCase(strB);
		}
	}

	/**
	 * Returns an entry with no ApplicationInfo and time 0, marked by separatorInfo true so list
	 * users can tell it apart from real apps.
	 */
	public AllDownloadAppInfo getSeparatorAppInfo(boolean isTimeout){
		return new AllDownloadAppInfo(null, 0, isTimeout, true);
	}

	public class AllDownloadAppInfo{
		ApplicationInfo allDownloadAppInfo;
		long lastAppResumeTime;
		boolean timeoutInfo; // true == 대기 시간 초과, false == 대기 시간 초과 X
		boolean separatorInfo; // true == separator, false == non-separator

		public AllDownloadAppInfo(ApplicationInfo _allDownloadAppInfo, long _lastAppResumeTime, boolean _timeoutInfo, boolean _separatorInfo){
			allDownloadAppInfo = _allDownloadAppInfo;
			lastAppResumeTime = _lastAppResumeTime;
			timeoutInfo = _timeoutInfo;
			separatorInfo = _separatorInfo;
		}

		public ApplicationInfo getAllDownloadAppInfo(){
			return allDownloadAppInfo;
		}

		public long getLastAppResumeTime(){
			return lastAppResumeTime;
		}

		public boolean getTimeoutInfo(){
			return timeoutInfo;
		}

		public boolean getSeparatorInfo(){
			return separatorInfo;
		}

		public void setSeparatorInfo(boolean separatorInfo){
			this.separatorInfo = separatorInfo;
		}
	} 

	public class InstallAppInfo{
		ApplicationInfo appInfo;

		public InstallAppInfo(ApplicationInfo _appInfo){
			appInfo = _appInfo;
		}

		public ApplicationInfo getAppInfo(){
			return appInfo;
		}
	}

	/**
	 * Pairs an app label with a millisecond timestamp. The label is the key that
	 * getAllDownloadAppInfo joins on.
	 */
	public class AppLastResumeTime{
		String appName;
		long lastResumeTime;

		public AppLastResumeTime(String _appName, long _lastResumeTime){
			appName = _appName;
			lastResumeTime = _lastResumeTime;
		}

		public String getAppName(){
			return appName;
		}

		public long getLastResumeTime(){
			return lastResumeTime;
		}
	}

	public ArrayList<AppLastResumeTime> getAppLastResumeTime(Context mContext){
		ArrayList<AppLastResumeTime> appLastResumeInfo = new ArrayList<AppLastResumeTime>();

		UsageStatsManager usageStatsManager = (UsageStatsManager)mContext.getSystemService(Context.USAGE_STATS_SERVICE);
		PackageManager pm = mContext.getPackageManager();

		// Aggregates from time 0 to now, giving one UsageStats per package name.
		Map<String, UsageStats> pkgUsage = usageStatsManager.queryAndAggregateUsageStats(0, System.currentTimeMillis());

		Map<String, Map<String, Long>> lastLaunchInfo = new HashMap<String, Map<String, Long>>();

		for(UsageStats pkgUsageStats: pkgUsage.values()){
			// Each inner map holds a single entry keyed by the package itself, so the max loop
			// below just yields getLastTimeUsed.
			lastLaunchInfo.put(pkgUsageStats.getPackageName(), Collections.singletonMap(pkgUsageStats.getPackageName(), pkgUsageStats.getLastTimeUsed()));
		}

		Iterator<String> lastLaunchInfoKey = lastLaunchInfo.keySet().iterator();

		String applicationName = "";

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
		// Uses the pkgMgr field, not the local pm, so getAllDownloadAppInfo must have set it
		// first.
		List<ResolveInfo> resolveInfo_in_AllApps = pkgMgr.queryIntentActivities(mainIntent, 0);

		ArrayList<String> inAllAppPkgList = new ArrayList<String>();  
		for(ResolveInfo info : resolveInfo_in_AllApps){
			inAllAppPkgList.add(info.activityInfo.applicationInfo.packageName);
		}

		while(lastLaunchInfoKey.hasNext()){
			String pkgName = lastLaunchInfoKey.next();
			// Only packages with a launcher activity get a usage record. contains scans the list
			// linearly.
			if(inAllAppPkgList.contains(pkgName)){

				ApplicationInfo appInfo = null;

				try{
					appInfo = pm.getApplicationInfo(pkgName, 0);
				}catch(PackageManager.NameNotFoundException e){
					e.printStackTrace();
					DMsg.e(TAG,"ApplicationInfo null!!");
				}

				try{
					// When the ApplicationInfo lookup failed, the record is kept under the literal
					// placeholder label instead of a real one.
					applicationName = (appInfo != null ? pm.getApplicationLabel(appInfo).toString() : "(unknownapp"); 
				}catch(Exception e){
					e.printStackTrace();
					DMsg.e(TAG,"ApplicationLabel null!!");
				}

				Map<String, Long> lastResumeTime = lastLaunchInfo.get(pkgName);
				Iterator<String> lastResumeTimeKey = lastResumeTime.keySet().iterator();

				// Because the max starts at 0, a stored time of 0 or less leaves it at 0.
				long rlastResumeTime = 0;
				while(lastResumeTimeKey.hasNext()){
					String launchedPkgName = lastResumeTimeKey.next();
					long tlastResumeTime =  lastResumeTime.get(launchedPkgName);
					if(rlastResumeTime < tlastResumeTime) rlastResumeTime = tlastResumeTime; 
				}
				appLastResumeInfo.add(new AppLastResumeTime(applicationName, rlastResumeTime));
				Log.i(TAG, "add appLastResumeAppList AppName: " + applicationName);
			}

		}

		// installed apps with no usage record fall back to their first install time
		for(InstallAppInfo fAppInfo: installAppList){
			boolean existLastResumeInfo = false;
			for(AppLastResumeTime time: appLastResumeInfo){
				try {
					if(time.getAppName().equals(fAppInfo.getAppInfo().loadLabel(pkgMgr).toString())){
						existLastResumeInfo = true;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}		
			}

			// The install time stands in for last use, so an app never opened is judged from when
			// it was installed.
			if(existLastResumeInfo != true){

				String insertAppName = fAppInfo.getAppInfo().loadLabel(pkgMgr).toString();
				PackageInfo insertInstallTimePkgInfo;
				try {
					insertInstallTimePkgInfo = pkgMgr.getPackageInfo(fAppInfo.getAppInfo().packageName, 0);
					long insertInstallTime = insertInstallTimePkgInfo.firstInstallTime;
					appLastResumeInfo.add(new AppLastResumeTime(insertAppName, insertInstallTime));

				} catch (PackageManager.NameNotFoundException e) {
					// If the package can't be found, no record is added, and the app gets no entry
					// in the final list.
					e.printStackTrace();
				} 
			}
		}
		return appLastResumeInfo;
	}

	/**
	 * The comparison is strict, so elapsed time exactly equal to period is not a timeout. With
	 * period 2,592,000,000, an elapsed 2,592,000,000 gives false and one millisecond more gives
	 * true.
	 */
	public boolean checkAppTimeout(long lastResumeTime, long period){
		long currentTime = System.currentTimeMillis(); 
		if(currentTime - lastResumeTime > period){
			return true;
		} else return false;
	}
}
