/*
 * Lazily created singleton that schedules or cancels one broadcast alarm aimed at
 * DownloadedAppAlarmReceiver. getInstance keeps the Context from the first call only and runs the
 * init step that fetches the AlarmManager and the shared-preference helper, both of which
 * setAlarmTime needs. setAlarmTime reads the stored alarm term: non-zero schedules an RTC alarm at
 * the stored next time, and zero cancels it.
 */
package com.almero.app.multitasking.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almero.app.multitasking.service.DownloadedAppAlarmReceiver;

public class DownloadedAppAlarmManager {
	private static Context mContext;
	private static AlarmManager am;
	private static DownloadedAppAlarmManager downloadedAppAlarmManager;
	private String TAG = "DownloadedAppAlarmManager";
	
	DownloadedAppSharedPreference downloadedAppSharedPreference;

	private DownloadedAppAlarmManager() { }

	public synchronized static DownloadedAppAlarmManager getInstance(Context context) {
		if (downloadedAppAlarmManager == null) {
			mContext = context;
			downloadedAppAlarmManager = new DownloadedAppAlarmManager();
			downloadedAppAlarmManager.unUsedAlarmManager_init();
		}
		return downloadedAppAlarmManager;
	}
	
	private void unUsedAlarmManager_init(){

		am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
	}
	public void setAlarmTime() {
		Intent alarmIntent = new Intent(mContext, DownloadedAppAlarmReceiver.class);
		// The same intent and request code 0 produce an equal PendingIntent on every call, so set
		// replaces any earlier alarm and cancel matches it.
		PendingIntent unUsedSender = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
		
		if(downloadedAppSharedPreference.getAlarmTerm() != 0) {
			// RTC uses wall-clock time and does not wake the device, so the alarm is delivered
			// when the device next wakes.
			am.set(AlarmManager.RTC, downloadedAppSharedPreference.getNextSettingAlarm(), unUsedSender);
		 
		} else if (downloadedAppSharedPreference.getAlarmTerm() == 0) {
			am.cancel(unUsedSender);
			Log.i(TAG, "UnusedAlarm Cancel");
		}
	}
}
