package com.almero.app.multitasking.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CheckEnableProtectSetApp {

	private static final String TAG = "CheckEnableProtectSetApp";
	
	/**
	 * Orders labels with a first character from the Hangul syllable range before those starting
	 * from ASCII 'A' up to Hangul (Latin, and the scripts coded between them), so that the order
	 * stays transitive. Every other pair is compared with compareToIgnoreCase. Labels must be
	 * non-empty, since charAt(0) throws on an empty string.
	 */
	class NameComparator implements Comparator<ProtectSetupInfo> {

		@Override
		public int compare(ProtectSetupInfo lhs, ProtectSetupInfo rhs) {
			String strA = lhs.getLabel();
				
			String strB = rhs.getLabel();
				
			char strAstart = strA.charAt(0);
			char strBstart = strB.charAt(0);
				
			//1. 한글 - 영문 비교
			if (strAstart >= '\uac00' && strAstart <= '\ud7a3') { //한글일 경우
				if (strBstart >= 'A' && strBstart < '\uac00') { //영문 등 한글 앞 코드일 경우
					return -1;
				}
			}
			else if (strAstart >= 'A' && strAstart < '\uac00') { //영문 등 한글 앞 코드일 경우
				if (strBstart >= '\uac00' && strBstart <= '\ud7a3') { //한글일 경우
					return 1;
				}
			}
			// Reached for same-script pairs and for pairs the checks above skip, such as digit
			// versus Hangul.
			DMsg.i(TAG, "Result: " + strA.compareToIgnoreCase(strB));
			return (strA.compareToIgnoreCase(strB));
		}
	};
	
	///< Singleton
	private static CheckEnableProtectSetApp checkEnableProtectSetApp = null;
	private static Context mContext;
	private static PackageManager pkgMgr;
	private static NameComparator mNameComparator;
	
	private static SecretAppContentList mSecretAppContentList;
	
	// Create Instance
	public static synchronized CheckEnableProtectSetApp getInstance(Context context) {
		if(checkEnableProtectSetApp == null) {
			mContext = context;
			pkgMgr = mContext.getPackageManager();
			mSecretAppContentList = SecretAppContentList.getInstance(mContext);
			checkEnableProtectSetApp = new CheckEnableProtectSetApp();
		}
		
		return checkEnableProtectSetApp;
	}
	
	// Return Protect-able &Set up Application List 
	public List<ProtectSetupInfo> getEnableProtectSetAppList() {
		List<ProtectSetupInfo> enableProtectSetAppList = new ArrayList<ProtectSetupInfo>();
	
		// Must be assigned before the sort below, because enableProtectSetAppComparator only
		// returns this field.
		mNameComparator = new NameComparator();
		
		boolean isSecretMode = mSecretAppContentList.isSecretMode();
		
		List<ApplicationInfo> allInstalledAppInfo = pkgMgr.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		
		//PackageName
		HashSet<String> mExcludedPackages = Util.getPackageNamesPreference(mContext);						//사용자 Protect Setup 예외처리 packages
		HashSet<String> mDefaultExcludePackages = DefaultExcludedPackages.getExceptionPackages(mContext);   //Default 예외처리 packages
		HashSet<String> mProtectedExceptionHardCodingPackages = DefaultExcludedPackages.getProtectedExceptionHardCodingPackages(); //Protected App 예외처리 packages

		//Secret App
		ArrayList<String> mSecretAppContentPackages = null; //Secret App contents
		// Secret-app packages are loaded only outside secret mode, so the secret-mode branch below
		// must not read this list, which stays null there.
		if(!isSecretMode) //if not Secret mode
			mSecretAppContentPackages = mSecretAppContentList.getSecretAppsList(false);
		
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null );
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfo_in_AllApps = pkgMgr.queryIntentActivities(mainIntent, 0);
        
        // A package with several launcher activities adds the same ApplicationInfo object more
        // than once, and the set keeps one. Set order is arbitrary, so the list is sorted before
        // returning.
        HashSet<ApplicationInfo> enableProtectAppInfoHashSet = new HashSet<ApplicationInfo>();
        
        // 앱 정보 중 LAUNCHER Activity 없는 경우 배제 해야하는 항목 구분해서 추가한다.
        for(ResolveInfo appResolveInfo : resolveInfo_in_AllApps) {
        	for(ApplicationInfo appInfo : allInstalledAppInfo) {
        		if(appInfo.packageName.equals(appResolveInfo.activityInfo.applicationInfo.packageName)) {
        			enableProtectAppInfoHashSet.add(appInfo);
        		}
        	}
        }
		
		Iterator<ApplicationInfo> enableProtectAppInfoHashSet_It = enableProtectAppInfoHashSet.iterator();
				
		while(enableProtectAppInfoHashSet_It.hasNext()) {
			ApplicationInfo appInfo = enableProtectAppInfoHashSet_It.next();
			String packageName_for_check = appInfo.packageName;
		
			// A package is listed only if it is in none of the user, default or hard-coded
			// exclusion sets. Outside secret mode, secret-app packages are also left out.
			if(!isSecretMode){
    			DMsg.i(TAG, "CheckEnableProctectApp and not SecretMode");
    			if( !(mExcludedPackages.contains(packageName_for_check)) // 기존 Exclusion
       	    				&& !(mDefaultExcludePackages.contains(packageName_for_check)) //DefaultEnableException
       	    				&& !(mProtectedExceptionHardCodingPackages.contains(packageName_for_check)) //HardCodingEnableException
       	    				&& !(mSecretAppContentPackages.contains(packageName_for_check))) { //SecretApp
       	       		enableProtectSetAppList.add(new ProtectSetupInfo(pkgMgr, appInfo));
       	       		DMsg.v(TAG, "Add Protect App Setup list: " 
       	       				+ appInfo.loadLabel(pkgMgr) + " : " + appInfo.packageName);
     			} else {
    				DMsg.v(TAG, "Except Protect App Setup list: " + appInfo.packageName);
    			}
    		} else if(isSecretMode) {
    			DMsg.i(TAG, "CheckEnableProctectApp and SecretMode");
    			if( !(mExcludedPackages.contains(packageName_for_check)) // 기존 Exclusion
       	    				&& !(mDefaultExcludePackages.contains(packageName_for_check)) //DefaultEnableException
       	    				&& !(mProtectedExceptionHardCodingPackages.contains(packageName_for_check))) {
       	       		enableProtectSetAppList.add(new ProtectSetupInfo(pkgMgr, appInfo));
       	       		DMsg.v(TAG, "Add Protect App Setup list: " 
       	       				+ appInfo.loadLabel(pkgMgr) + " : " + appInfo.packageName);
     			} else {
    				DMsg.v(TAG, "Except Protect App Setup list: " + appInfo.packageName);
    			}
    		}
    		
    	}
		
    	//Sort Apps
		Collections.sort(enableProtectSetAppList, enableProtectSetAppComparator());
		
		return enableProtectSetAppList;		
	}

	private Comparator<ProtectSetupInfo> enableProtectSetAppComparator(){
		return mNameComparator;
	}
}
