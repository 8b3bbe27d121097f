/*
 * Re-arms the downloaded-app alarm after the device boots, only when ro.carrier is "SKT-KOR" and
 * the stored alarm term is nonzero. onReceive saves the context and posts a message to a
 * main-looper handler, which calls doRecvBootComplete. That method compares the stored next-alarm
 * time with the current clock. A future time is only rescheduled. A time missed within the last 90
 * days first shows the timed-out app notification. A time missed by more than 90 days is moved
 * forward without a notification.
 */
package com.almero.app.multitasking.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import com.almero.app.multitasking.data.DownloadedAppAlarmManager;
import com.almero.app.multitasking.data.DownloadedAppResumeInfo;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.ui.DownloadedAppNotification;
import com.almero.app.multitasking.util.DMsg;

import java.util.ArrayList;

public class MultiTaskingBootCompleteReceiver extends BroadcastReceiver {
	private final static String TAG = "MultiTaskingBootCompleteReceiver";
	private final static int MSG_RECV_BOOT_COMPLETE = 0;
	
	/**
	 * Set in onReceive before the message is posted; doRecvBootComplete reads it when the handler
	 * runs.
	 */
	private Context mContext;
	
	
	public MultiTaskingBootCompleteReceiver() {
	}
	
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECV_BOOT_COMPLETE:
				doRecvBootComplete();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			mContext = context;
			// Removing pending messages first means repeated boot broadcasts to this instance lead
			// to one run, not several.
			mHandler.removeMessages(MSG_RECV_BOOT_COMPLETE);
			mHandler.sendEmptyMessage(MSG_RECV_BOOT_COMPLETE);
			DMsg.v(TAG, "TaskManager Boot Complete Intent Receive");
		}
	}
	
	public void doRecvBootComplete() {
		DMsg.v(TAG, "doRecvBootComplete()");
		if(!(SystemProperties.get("ro.carrier", "unknown").equals("SKT-KOR")))
		{
			DMsg.v(TAG, "Gap is not SKT-KOR");
		}
		else
		{
			DMsg.i(TAG, "Gap is SKT-KOR");
			
			DownloadedAppSharedPreference downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
			DownloadedAppAlarmManager downloadedAppAlarmManager = DownloadedAppAlarmManager.getInstance(mContext);
			
			if(downloadedAppSharedPreference.getAlarmTerm() != 0L) {
				
				// The next alarm is still in the future, so the alarm is set again and no
				// notification is shown.
				if(downloadedAppSharedPreference.getNextSettingAlarm() > System.currentTimeMillis())
				{
					//현재시간보다 다음 알람시간이 미래일때 부팅완료한 경우 
					downloadedAppAlarmManager.setAlarmTime();
					DMsg.i(TAG, "DownloadedApp NextSettingAlarmTime Set Complete");
				}
				else if((downloadedAppSharedPreference.getNextSettingAlarm() <= System.currentTimeMillis()) && 
						((System.currentTimeMillis() - downloadedAppSharedPreference.getNextSettingAlarm())
								<= 7776000000L))
				{
					//현재시간보다 다음 알람시간이 과거일때 3달내에 부팅완료 한경우
					DMsg.i(TAG, "BootComplete's Noti");

					ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo> recvAllTimeoutDownloadAppInfo = new ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo>();
					DownloadedAppResumeInfo downloadedAppResumeInfo = new DownloadedAppResumeInfo();
					recvAllTimeoutDownloadAppInfo.addAll(downloadedAppResumeInfo.getAllTimeoutDownloadAppInfo(mContext));
					
					int appCount = recvAllTimeoutDownloadAppInfo.size();
					if(!(recvAllTimeoutDownloadAppInfo.isEmpty()))
					{
						DownloadedAppNotification downloadedAppNotification = DownloadedAppNotification.getInstance(mContext);
						downloadedAppNotification.showNoti(appCount);
					}
					downloadedAppSharedPreference.setNextSettingAlarm();
					downloadedAppAlarmManager.setAlarmTime();
				}
				else if((System.currentTimeMillis() - downloadedAppSharedPreference.getNextSettingAlarm())
						> 7776000000L)
				{
					//업데이트를 해야되는데 시스템시간이 최초 부팅하는 시간의 3달이내로 되지있지 않는경우
					DMsg.i(TAG, "fail to correctly system's time in first boot");
					downloadedAppSharedPreference.setNextSettingAlarm();
					downloadedAppAlarmManager.setAlarmTime();
				}
				

			}
		}
	}
}
