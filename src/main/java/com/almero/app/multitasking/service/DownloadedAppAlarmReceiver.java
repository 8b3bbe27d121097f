/*
 * Handles a repeating alarm broadcast, doing work only when the ro.carrier property equals
 * "SKT-KOR" and the stored alarm term is nonzero. It counts the downloaded apps reported as timed
 * out and shows a notification with that count when there is at least one. Then it records the
 * next alarm time and schedules the alarm again.
 */
package com.almero.app.multitasking.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import com.almero.app.multitasking.data.DownloadedAppAlarmManager;
import com.almero.app.multitasking.data.DownloadedAppResumeInfo;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.ui.DownloadedAppNotification;
import com.almero.app.multitasking.util.DMsg;

import java.util.ArrayList;

public class DownloadedAppAlarmReceiver extends BroadcastReceiver{
	private static final String TAG = "UnusedAlarmReceiver";
	
	public DownloadedAppAlarmReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!(SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR")))
		{
			DMsg.v(TAG, "Gap is not SKT-KOR");
		}
		else
		{
			DMsg.v(TAG, "Gap is SKT-KOR");

			DownloadedAppSharedPreference downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(context);
			DownloadedAppAlarmManager downloadedAppAlarmManager = DownloadedAppAlarmManager.getInstance(context);
			
			// With a term of 0L nothing is shown and no further alarm is set, so the repeating
			// cycle stops here.
			if(downloadedAppSharedPreference.getAlarmTerm() != 0L){

				ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo> recvAllTimeoutDownloadAppInfo = new ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo>();
				DownloadedAppResumeInfo downloadedAppResumeInfo = new DownloadedAppResumeInfo();
				recvAllTimeoutDownloadAppInfo.addAll(downloadedAppResumeInfo.getAllTimeoutDownloadAppInfo(context));
				
				int appCount = recvAllTimeoutDownloadAppInfo.size();
				// An empty result shows no notification, but the alarm is still rescheduled below.
				if(!(recvAllTimeoutDownloadAppInfo.isEmpty()))
				{
					
					DownloadedAppNotification downloadedAppNotification = DownloadedAppNotification.getInstance(context);
					downloadedAppNotification.showNoti(appCount);
				}
				
				// Runs whether or not a notification was shown, so the alarm keeps repeating even
				// when no apps have timed out.
				downloadedAppSharedPreference.setNextSettingAlarm();
				downloadedAppAlarmManager.setAlarmTime();
			}
		}
	} 
}
