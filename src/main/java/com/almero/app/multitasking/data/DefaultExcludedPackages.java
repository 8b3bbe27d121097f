/*
 * Keeps two static sets of package names, both filled once by the static initializer when the
 * class is first loaded. The first set also grows at runtime. Each call to getExceptionPackages
 * queries the package manager for every activity that answers a home intent, adds those packages,
 * and then returns the same set object rather than a copy. Every caller therefore shares one
 * mutable set, and anything a caller adds or removes lasts for the process. The second set is
 * fixed after initialization and is returned as is, and nothing in this class ever removes a name.
 */
package com.almero.app.multitasking.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.almero.app.multitasking.util.DMsg;

import java.util.HashSet;
import java.util.List;

public class DefaultExcludedPackages {
	/**
	 * Shared static set, matched by exact, case-sensitive package name because HashSet uses
	 * String.equals. It grows whenever refreshHomeIntent runs and is handed directly to callers.
	 */
	private static HashSet<String> setException;
	/**
	 * Separate second set, returned by getProtectedExceptionHardCodingPackages. Nothing in this
	 * class adds to it after the static initializer, and refreshHomeIntent never touches it.
	 */
	private static HashSet<String> setProtectedExceptionHardCoding;

	static {
		// The initializer runs once per class load, before any static method here can run, so both
		// sets are always non-null when read.
		setException = new HashSet<String>();
		//APK itself.
		setException.add("com.almero.app.multitasking");        		
		//CallCTRL
		setException.add("com.android.phone"); 
		//CallSetting
		setException.add("com.almero.app.callsettings");	
		// MMS
		setException.add("com.almero.app.mms.skt"); 
		// KSVT
		setException.add("com.almero.app.vt"); 
		//DualWindow
		setException.add("com.almero.dualwindow");
		//floating tool
		setException.add("kr.hcilab.diorecogservice");  
		// WeatherWidget
		setException.add("com.almero.weather");
		setException.add("com.almero.app.camerawidget");
		setException.add("com.almero.app.miracast");
		setException.add("com.qualcomm.wfd.service.miracast");

		setException.add("com.almero.app.displaypicker");
		// Wallpaper Picker
		setException.add("com.android.wallpaper.livepicker");
		setException.add("com.almero.wallpaperchooser");
		setException.add("com.almero.app.neonsignwidget");	
		// memo widget
		setException.add("com.almero.app.widgetmemo");
		// world time widget
		setException.add("com.almero.app.widgetworld");
		// calendar widget
		setException.add("com.almero.app.widgetcalendar");
		// dictionary widget
		setException.add("com.almero.app.widgetdict");
		// sky weather widget
		setException.add("com.almero.app.skyweatherwidget");	
		// bookmark widget
		setException.add("com.almero.app.bookmarkwidget");
		// clock widget
		setException.add("com.almero.app.clockwidget");
		// photo frame widget
		setException.add("com.almero.app.widgetphotoframe");
		// sky rank widget
		setException.add("com.almero.app.skyrankwidget");

		setException.add("com.almero.app.skyfriendswidget");
		// This name was already added above, so this call leaves the set unchanged and HashSet.add
		// just returns false.
		setException.add("com.almero.app.skyrankwidget");

		// bluetooth
		setException.add("com.almero.app.bluetooth");
		setException.add("com.android.bluetooth");

		// statusbar
		setException.add("com.android.systemui");

		// "android" is the package name of the core framework itself.
		setException.add("android");

		// VoIP
		setException.add("com.almero.apps.voip");
		// car mode
		setException.add("com.almero.app.skycarmode");
		setException.add("com.almero.carmode");
		setException.add("com.almero.app.WifiDirectSetting");
		// sns widget
		setException.add("com.almero.app.sns.facebook");
		setException.add("com.almero.app.sns.twitter");
		setException.add("com.almero.app.sns.me2day");	
		// location service
		setException.add("com.almero.app.lbs.platform");
		setException.add("com.skt.network.wificm.OA00091307");
		// google setupwizard
		setException.add("com.google.android.setupwizard");			
		setException.add("com.almero.apps.skysettings.defaultapps");

		// dialer and phonebook
		setException.add("com.android.dialer");
		setException.add("com.skt.prod.dialer");
		setException.add("com.skt.prod.phonebook");
		setException.add("com.skt.prod.phone");

		//ime
		setException.add("com.almero.inputmethod.skyime");

		//setupwizard
		setException.add("com.almero.setupwizard");


		//Alarm APK
		if(Build.MODEL.equals("IM-A830S") || Build.MODEL.equals("IM-A830L") || Build.MODEL.equals("IM-A830K") || Build.MODEL.equals("ADR910L")) {
			// Both branches exclude deskclock. Only models outside this list also exclude
			// com.almero.app.clock.
			setException.add("com.android.deskclock");
		} else {
			setException.add("com.android.deskclock");
			setException.add("com.almero.app.clock");
		}

		//Setting alpha
		setException.add("com.almero.app.skysettings");

		//Setting gamma
		setException.add("com.android.settings");

		//Setting omega
		setException.add("com.almero.apps.skysettings.slot");

		//APP-Service
		setException.add("com.almero.apps.tservice");

		//SimpleMode
		setException.add("com.almero.app.skysettings.simplemode"); 

		// android default contacts
		setException.add("com.android.contacts");

		// Vega Lock
		setException.add("com.almero.app.appprotection");
		setException.add("com.almero.app.secret");
		setException.add("com.almero.app.fingerscan");
		setException.add("com.almero.app.skyhold");
		setException.add("com.almero.app.vegasettingsfavorites");

		// lock screen
		setException.add("com.android.keyguard");

		// Created only after every entry of the first set is in place. The two sets are distinct
		// objects, so one name could appear in both.
		setProtectedExceptionHardCoding = new HashSet<String>();
		// NW INFO
		setProtectedExceptionHardCoding.add("com.quicinc.cne.settings");

		//qualcomm
		setProtectedExceptionHardCoding.add("com.qualcomm.qualcommsettings");

		// Developer settings
		setProtectedExceptionHardCoding.add("com.android.development");

		setProtectedExceptionHardCoding.add("qcom.digitalpen");
		setProtectedExceptionHardCoding.add("com.qualcomm.embmstest");
		setProtectedExceptionHardCoding.add("com.qualcomm.secureservices.encryptordecryptor");
		setProtectedExceptionHardCoding.add("com.almero.Log.GetAndroidLog");	//Get AndroidLog
		setProtectedExceptionHardCoding.add("com.qualcomm.presencelist");

		setProtectedExceptionHardCoding.add("com.qualcomm.msapu");
		setProtectedExceptionHardCoding.add("com.android.MultiplePdpTest");				
		setProtectedExceptionHardCoding.add("com.qualcomm.secureservices.otpgenerator");
		setProtectedExceptionHardCoding.add("com.qualcomm.qlogcat");
		setProtectedExceptionHardCoding.add("com.qualcomm.sensors.qsensortest");
		setProtectedExceptionHardCoding.add("com.qualcomm.location.qvtester");
		setProtectedExceptionHardCoding.add("com.almero.sensors");
		setProtectedExceptionHardCoding.add("com.almero.Log.Service");
		setProtectedExceptionHardCoding.add("com.android.speechrecorder");
		setProtectedExceptionHardCoding.add("com.into.stability");
		setProtectedExceptionHardCoding.add("com.android.ultrasound");
		setProtectedExceptionHardCoding.add("com.qualcomm.wfd.client");
		setProtectedExceptionHardCoding.add("com.widevine.demo");
		setProtectedExceptionHardCoding.add("com.almero.apps.SimpleMode");
		setProtectedExceptionHardCoding.add("com.android.voicedialer");
	}

	/**
	 * Public and callable on its own. It only ever adds, so a home app uninstalled later stays in
	 * the set until the process restarts and the class loads again.
	 */
	public static void refreshHomeIntent(Context context) {
		PackageManager pm = context.getPackageManager();

		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);

		// MATCH_DEFAULT_ONLY keeps only activities that also declare CATEGORY_DEFAULT, which a
		// plain home intent can launch. Several can match when more than one home app is
		// installed.
		List<ResolveInfo> excludeHomeLaunchers = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// On a null or empty result nothing is added, and the set keeps only its earlier entries.
		if (excludeHomeLaunchers != null) {
			for (int i=0; i < excludeHomeLaunchers.size(); i++) {
				DMsg.v("DefaultExcludedPackages", " excludepackageName = " + excludeHomeLaunchers.get(i).activityInfo.packageName);
				// Repeated calls add the same launcher packages again, which the set ignores, so
				// its size stays the same between calls unless a new home app appeared.
				setException.add(excludeHomeLaunchers.get(i).activityInfo.packageName);
			}
		}
	}

	/**
	 * The refresh runs on every call, costing one package-manager query each time, and the
	 * returned reference is the live static set.
	 */
	public static HashSet<String> getExceptionPackages(Context context) {
		refreshHomeIntent(context);
		return setException;
	}
	/**
	 * Takes no Context because this set is never refreshed.
	 */
	public static HashSet<String> getProtectedExceptionHardCodingPackages() {
		return setProtectedExceptionHardCoding;
	}
}
