/*
 * Reads how many mobile-data bytes one app uid has received and sent in the current billing cycle,
 * split into background and foreground traffic. A single shared instance is created on the first
 * getInstance call. That call connects to the network stats and network policy system services,
 * opens a stats session and runs updateDetailData once for the given uid. updateDetailData takes
 * the cycle start day from the mobile policy and builds the cycle window around today. It then
 * stores the two byte totals in static fields, which the getters return. Later getInstance calls
 * return the same instance without refreshing the totals.
 */
package com.almero.app.multitasking.data;

import android.content.Context;
import android.net.INetworkPolicyManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.almero.app.multitasking.util.DMsg;

import java.util.Calendar;
import java.util.Date;

public class DataUsageInfo {
	/**
	 * Shared instance, created once under the class lock by getInstance and never reset.
	 */
	static public DataUsageInfo dataUsageInfo = null;
	private static String TAG = "DataUsageInfo";
	
	/**
	 * Totals from the latest updateDetailData; they keep their previous values, 0 at first, when a
	 * step fails before setting them.
	 */
	private static long backgroundBytes;
	private static long foregroundBytes;
	private static Context mContext;
	
	private INetworkStatsService mStatsService;
	private INetworkPolicyManager mPolicyService;
	private INetworkStatsSession mStatsSession;
	
	public static synchronized DataUsageInfo getInstance(int Uid){
		// Requires that the two-argument overload ran first, since it is the only place mContext
		// is set.
		return getInstance(mContext,Uid);
	}

	public static synchronized DataUsageInfo getInstance(Context context ,int Uid){
		if(dataUsageInfo == null) {
			mContext = context;
			dataUsageInfo = new DataUsageInfo();
			// The services and session are set up before the first update because updateDetailData
			// uses them; if opening the session failed, the update fails inside its own catch and
			// returns false.
			dataUsageInfo.dataUsageInfo_init();
			try {
				DMsg.v(TAG,"CREATE DATAUSAGEINFO");
				// The boolean result is not checked, so an instance whose first update failed is
				// still kept, with totals of 0.
				dataUsageInfo.updateDetailData(Uid);
			} catch (RemoteException e) {	
				e.printStackTrace();
			}				
		}
		return dataUsageInfo;
	}
	
	private DataUsageInfo() {
		
	}
	
	private void dataUsageInfo_init(){
		Log.i(TAG,"DataUsageInfo init");
		mStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
		try {
			// On failure the session stays null, and every later updateDetailData call ends in its
			// general catch and returns false.
			mStatsSession = mStatsService.openSession();
			Log.i(TAG,"INetworkStatsSession open Success");
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"INetworkStatsSession open fail cause by RemoteException");
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG,"INetworkStatsSession open fail cause by IllegalStateException");
		}
		mPolicyService = INetworkPolicyManager.Stub.asInterface(ServiceManager.getService(Context.NETWORK_POLICY_SERVICE));
	}

	public boolean updateDetailData(int Uid) throws RemoteException {
		boolean dataUsage = true;
		try {
			// Asks the stats service to record pending counts so the query below sees recent
			// traffic; a failure is only logged, and the older data is used.
			mStatsService.forceUpdate();
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG,"updateDetailData fail cause by RemoteException");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG,"updateDetailData fail cause by IllegalStateException");
		}
		int recv_cycleDay;
		NetworkStatsHistory mBackgroundHistory = null;
		NetworkStatsHistory mForegroundHistory = null;
		NetworkStatsHistory.Entry backgroundEntry = null;
		NetworkStatsHistory.Entry foregroundEntry = null;

		TelephonyManager mTelephonyManager = TelephonyManager.from(mContext);
		
		// Matches all mobile traffic for the current subscriber id; it must equal a stored
		// policy's template for getPolicy to find the cycle day.
		NetworkTemplate mTemplate = NetworkTemplate.buildTemplateMobileAll(mTelephonyManager.getSubscriberId());
		Log.i(TAG, "NetworkTemplate's MatchRule : MobileAll");
		
		Time mTimer = new Time();
		mTimer.setToNow();
		int nowDay = mTimer.monthDay;
		try {
			try {
				// With no matching policy, or a policy without a cycle start, this chain throws
				// NullPointerException, and the method returns false without querying any history.
				recv_cycleDay = getPolicy(mTemplate).cycleRule.start.getDayOfMonth();
			} catch (NullPointerException e1){
				return dataUsage =  false;
			}			
			DMsg.v(TAG,"DataUsage CycleDay: "+recv_cycleDay);
					
			Calendar startCalendar = Calendar.getInstance();
			Calendar endCalendar = Calendar.getInstance();
			startCalendar.set(Calendar.HOUR_OF_DAY, 00);
			startCalendar.set(Calendar.MINUTE, 00);
			startCalendar.set(Calendar.SECOND, 00);
			endCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endCalendar.set(Calendar.MINUTE, 59);
			endCalendar.set(Calendar.SECOND, 59);
			Date dataInfo = new Date();	

			// Example with cycle day 15. On the 20th the window runs from the 15th of this month
			// at 00:00:00 to the 14th of next month at 23:59:59. On the 10th it runs from the 15th
			// of last month to the 14th of this month.
			if(dataInfo.getDate() >= recv_cycleDay) {
				startCalendar.set(Calendar.DAY_OF_MONTH, recv_cycleDay);
				DMsg.v(TAG, "DataInfo startCalendar: " + startCalendar.get(Calendar.YEAR) + "/" + 
						(startCalendar.get(Calendar.MONTH) + 1) + "/" + startCalendar.get(Calendar.DAY_OF_MONTH)
						+ " " + startCalendar.get(Calendar.HOUR_OF_DAY) + ":" + startCalendar.get(Calendar.MINUTE) + ":" + 
								startCalendar.get(Calendar.SECOND));
				
				endCalendar.add(Calendar.MONTH, 1);
				// For cycle day 1, the lenient Calendar turns day 0 into the last day of the
				// previous month. So on the 5th the window ends on the last day of the current
				// month.
				endCalendar.set(Calendar.DAY_OF_MONTH, recv_cycleDay - 1);
				DMsg.v(TAG, "DataInfo endCalendar: " + endCalendar.get(Calendar.YEAR) + "/" + 
						(endCalendar.get(Calendar.MONTH) + 1) + "/" + endCalendar.get(Calendar.DAY_OF_MONTH)
						+ " " + endCalendar.get(Calendar.HOUR_OF_DAY) + ":" + endCalendar.get(Calendar.MINUTE) + ":" + 
								endCalendar.get(Calendar.SECOND));						
			} else if(dataInfo.getDate() < recv_cycleDay) {
				startCalendar.add(Calendar.MONTH, -1);
				startCalendar.set(Calendar.DAY_OF_MONTH, recv_cycleDay);
				DMsg.v(TAG, "DataInfo startCalendar: " + startCalendar.get(Calendar.YEAR) + "/" + 
						(startCalendar.get(Calendar.MONTH) + 1) + "/" + startCalendar.get(Calendar.DAY_OF_MONTH)
						+ " " + startCalendar.get(Calendar.HOUR_OF_DAY) + ":" + startCalendar.get(Calendar.MINUTE) + ":" +
								startCalendar.get(Calendar.SECOND));

				endCalendar.set(Calendar.DAY_OF_MONTH, recv_cycleDay - 1);
				DMsg.v(TAG, "DataInfo endCalendar: " + endCalendar.get(Calendar.YEAR) + "/" + 
						(endCalendar.get(Calendar.MONTH) + 1) + "/" + endCalendar.get(Calendar.DAY_OF_MONTH)
						+ " " + endCalendar.get(Calendar.HOUR_OF_DAY) + ":" + endCalendar.get(Calendar.MINUTE) + ":" + 
								endCalendar.get(Calendar.SECOND));	
			}	

			// get long value
			long nowMillis = System.currentTimeMillis();
			long startCalendarMillis = startCalendar.getTimeInMillis();
			long endCalendarMillis = endCalendar.getTimeInMillis();

			// SET_DEFAULT and SET_FOREGROUND split the uid's traffic into background and
			// foreground counts; both queries ask only for received and sent bytes, with no socket
			// tag.
			mBackgroundHistory = mStatsSession.getHistoryForUid(mTemplate, Uid,
					NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
					NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);
			Log.i(TAG,"Background UID: "+ Uid);
			mForegroundHistory = mStatsSession.getHistoryForUid(mTemplate, Uid,
					NetworkStats.SET_FOREGROUND, NetworkStats.TAG_NONE,
					NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);
			Log.i(TAG,"Foreground UID: "+ Uid);
			
			backgroundEntry = mBackgroundHistory.getValues(startCalendarMillis,
							endCalendarMillis, nowMillis, backgroundEntry);
			try {
				// Each total is received plus sent bytes; a null entry is caught here, so the
				// previous total stays.
				backgroundBytes = backgroundEntry.rxBytes + backgroundEntry.txBytes;
				Log.i(TAG,"UID: "+ Uid +" backgroundBytes: "+backgroundBytes);
			} catch (NullPointerException e){
				e.printStackTrace();
			}
			
			foregroundEntry = mForegroundHistory.getValues(startCalendarMillis,
							endCalendarMillis, nowMillis, foregroundEntry);
			try {
				foregroundBytes = foregroundEntry.rxBytes + foregroundEntry.txBytes;
				Log.i(TAG,"UID: "+ Uid +" foregroundBytes: "+foregroundBytes);
			} catch (NullPointerException e){
				e.printStackTrace();
			}
			// Closing only drops the session's cached stats; later calls on it read them afresh.
			mStatsSession.close();
		} catch (Exception e) {
			// Any other failure, such as a null session left by init, lands here and is reported
			// as false; the background total may already have been updated by then.
			dataUsage = false;
			e.printStackTrace();
			Log.e(TAG, "Exception error");
		}
		return dataUsage;
	}
		
	private NetworkPolicy getPolicy(NetworkTemplate r) {
		// Builds a policy manager over the stored policy service on each call, then scans every
		// policy for one whose template equals the requested one; returns null when none matches.
		NetworkPolicyManager mPolicyManager = new NetworkPolicyManager(mContext, mPolicyService);
		NetworkPolicy[] mNetworkPolicys = mPolicyManager.getNetworkPolicies();
		for(NetworkPolicy p : mNetworkPolicys) {
			if(p.template.equals(r)) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Returns the background total stored by the latest updateDetailData, for whichever uid that
	 * call was given.
	 */
	public long getBackgroundBytes(int uid){
		return backgroundBytes; 
	}
	
	/**
	 * Returns the foreground total stored by the latest updateDetailData, for whichever uid that
	 * call was given.
	 */
	public long getForegroundBytes(int uid){
		return foregroundBytes;
	}	
	
}
