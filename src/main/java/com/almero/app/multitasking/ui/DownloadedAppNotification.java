/*
 * Keeps one status-bar notification that counts downloaded apps past the configured period and
 * updates it as that count changes. showNoti posts the notification and registers a receiver on
 * the application context. The receiver forwards user-present and secret-mode broadcasts to a
 * handler, which recounts the timed-out apps and passes the total to changeNoti to refresh or
 * cancel the notice. Dismissing the notification fires its delete broadcast; that broadcast,
 * notiClicked and a zero count in changeNoti each queue an unregister message. showNoti must run
 * before changeNoti, because changeNoti reuses the manager, notification and pending intent that
 * showNoti stores.
 */
package com.almero.app.multitasking.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.almero.app.multitasking.R;
import com.almero.app.multitasking.activity.MultiTaskingActivity;
import com.almero.app.multitasking.data.DownloadedAppResumeInfo;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.data.MultiTaskingIntent;
import com.almero.app.multitasking.util.DMsg;

import java.util.ArrayList;

public class DownloadedAppNotification {
    private String TAG = "DownloadedAppNotification";
    /**
     * The singleton and its context are static, so the first context passed to getInstance or to
     * the constructor is the one that all later work uses.
     */
    private static DownloadedAppNotification downloadedAppNotification; 
    private static  Context mContext;
    /**
     * A fixed id lets each notify replace the same notification and lets cancel remove it.
     */
    private static int downloadedAppNotiID = 6521;
    private long settingPeriod;
    
    private static final int MSG_CHANGE_SECRETMODE = 0;
    private static final int MSG_UNREGISTER_RECEIVER = 1;
    private static final int MSG_INTENT_ACTION_USER_PRESENT = 2;

    NotificationManager mNotification;
    PendingIntent notiPendingIntent;
    Notification noti;

    DownloadedAppSharedPreference downloadedAppSharedPreference;

    /**
     * Created without an explicit looper, so the handler runs on the looper of the thread that
     * built this object, and the receiver's work moves onto that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            // Both triggers are handled the same way: a fresh count of timed-out apps decides
            // whether to refresh or cancel.
            case MSG_CHANGE_SECRETMODE:
            case MSG_INTENT_ACTION_USER_PRESENT : 
                ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo> recvAllTimeoutDownloadAppInfo = new ArrayList<DownloadedAppResumeInfo.AllDownloadAppInfo>();
                DownloadedAppResumeInfo downloadedAppResumeInfo = new DownloadedAppResumeInfo();
                
                recvAllTimeoutDownloadAppInfo.addAll(downloadedAppResumeInfo.getAllTimeoutDownloadAppInfo(mContext));
                int changeAppCount = recvAllTimeoutDownloadAppInfo.size();
                changeNoti(changeAppCount);
                
                break;
            case MSG_UNREGISTER_RECEIVER : 
                try {
                    // Unregistering twice throws IllegalArgumentException, which happens when both
                    // a dismissal and a click queue this message; the catch just logs it.
                    mContext.getApplicationContext().unregisterReceiver(mIntentReceiver);
                }catch (IllegalArgumentException e) {
                    DMsg.e(TAG,"IllegalArgumentException MSG_UNREGISTER_RECEIVER");
                }
                break;
          }
        } 
    };
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action == null) {
                return;
            }
            
            
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                DMsg.i(TAG,"Intent.ACTION_USER_PRESENT");
                // Removing pending messages of the same kind first collapses bursts of broadcasts
                // into at most one queued message each.
                mHandler.removeMessages(MSG_INTENT_ACTION_USER_PRESENT);
                mHandler.sendEmptyMessage(MSG_INTENT_ACTION_USER_PRESENT);
            } else if(action.equals(MultiTaskingIntent.EASY_SWITCH_SECRETMODE)) {
                DMsg.i(TAG,"EASY_SWITCH_SECRETMODE");
                mHandler.removeMessages(MSG_CHANGE_SECRETMODE);
                mHandler.sendEmptyMessage(MSG_CHANGE_SECRETMODE);
            }else if(action.equals(MultiTaskingIntent.DELETE_DOWNLOADED_APP_NOTI)) {
               DMsg.i(TAG,"DeleteIntent");
               mHandler.removeMessages(MSG_UNREGISTER_RECEIVER);
               mHandler.sendEmptyMessage(MSG_UNREGISTER_RECEIVER);
            }
        }
    };
    
    
    /**
     * Synchronized so that concurrent first calls still create just one instance; later calls
     * ignore their context argument.
     */
    public static synchronized DownloadedAppNotification getInstance(Context context) {
        if (downloadedAppNotification == null) {
            mContext = context;
            downloadedAppNotification = new DownloadedAppNotification(mContext);
        }

        return downloadedAppNotification;
    }
    
    /**
     * Being public, the constructor lets extra instances be made, and each one overwrites the
     * static context.
     */
    public DownloadedAppNotification(Context context) {
        mContext = context;
        downloadedAppSharedPreference = DownloadedAppSharedPreference.getInstance(mContext);
    }

    public void showNoti(int appCount) {
        String downloadedApp_Noti_Title = getNotiTitle(appCount);
        String downloadedApp_Noti_Content = getNotiContent();
        
        mNotification = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is also passed as the ticker text shown when the notification first arrives.
        noti = new Notification(R.drawable.stat_sys_warning, downloadedApp_Noti_Title, System.currentTimeMillis());

        Intent notiIntent = new Intent(mContext,MultiTaskingActivity.class);
        notiIntent.putExtra("startedByNoti", true);
        notiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent and
        // refreshes its extras.
        notiPendingIntent = PendingIntent.getActivity(mContext, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        noti.setLatestEventInfo(mContext, downloadedApp_Noti_Title, downloadedApp_Noti_Content, notiPendingIntent);

        // Dismissal broadcasts DELETE_DOWNLOADED_APP_NOTI, which the receiver registered below
        // turns into an unregister message.
        noti.deleteIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(MultiTaskingIntent.DELETE_DOWNLOADED_APP_NOTI),0);  
        mNotification.notify(downloadedAppNotiID, noti);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(MultiTaskingIntent.EASY_SWITCH_SECRETMODE);
        filter.addAction(MultiTaskingIntent.DELETE_DOWNLOADED_APP_NOTI);
        
        // Registering on the application context keeps the receiver alive independently of any
        // activity context that was passed in.
        mContext.getApplicationContext().registerReceiver(mIntentReceiver, filter);
    }
    
    /**
     * A positive count rebuilds the title and content on the existing notification, zero cancels
     * it, and a negative count changes nothing.
     */
    public void changeNoti(int changeAppCount) {
        String downloadedApp_Noti_Title;
        String downloadedApp_Noti_Content;
        
        if(changeAppCount > 0) {
            downloadedApp_Noti_Title = getNotiTitle(changeAppCount);
            downloadedApp_Noti_Content = getNotiContent();
            noti.setLatestEventInfo(mContext, downloadedApp_Noti_Title, downloadedApp_Noti_Content, notiPendingIntent);
            mNotification.notify(downloadedAppNotiID, noti);
        }else if(changeAppCount == 0) { 
            mNotification.cancel(downloadedAppNotiID);
            // A cancel sends no delete intent, so the receiver is let go here as on a dismissal.
            mHandler.removeMessages(MSG_UNREGISTER_RECEIVER);
            mHandler.sendEmptyMessage(MSG_UNREGISTER_RECEIVER);
        }
    }

    /**
     * The count both selects the plural form and fills its placeholder; for example, 3 gives the
     * plural wording with 3 substituted.
     */
    public String getNotiTitle(int appCount) {
        String downloadedApp_Noti_Title = String.format(mContext.getResources().getQuantityString(R.plurals.downloaded_noti_title, appCount), appCount);
        return downloadedApp_Noti_Title;
    }
    
    public String getNotiContent() {
        // Rereads the period on every call and keeps it in settingPeriod, so the content follows
        // preference changes.
        settingPeriod = downloadedAppSharedPreference.getSettingPeriod();
        String downloadedApp_Noti_Content = String.format(mContext.getResources().getQuantityString(R.plurals.downloaded_noti_content, (int) settingPeriod), settingPeriod);
        return downloadedApp_Noti_Content;
    }
    
    /**
     * Lets go of the receiver once the user has opened the notification, just as a dismissal does.
     */
    public void notiClicked() {
        DMsg.i(TAG, "notiClicked");
        mHandler.removeMessages(MSG_UNREGISTER_RECEIVER);
        mHandler.sendEmptyMessage(MSG_UNREGISTER_RECEIVER);
    }
}
