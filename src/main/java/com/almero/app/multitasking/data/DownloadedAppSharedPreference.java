/*
 * Keeps the unused-app settings in one private SharedPreferences file behind a lazily created
 * singleton. The settings are the alarm term code, the unused period in months, whether to show
 * the warning dialog, and the next alarm time in epoch milliseconds. Each getter rereads its key
 * from the file and caches the value in a static field. Each setter writes through the shared
 * editor and commits at once. Setting the alarm term also recomputes and stores the next alarm
 * time through calNextSettingAlarm.
 */
package com.almero.app.multitasking.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.almero.app.multitasking.util.DMsg;

import java.util.Date;

public class DownloadedAppSharedPreference {

    private static final String TAG = "DownloadedAppSharedPreference";

    //----------------- unused app shared preference ----------------//
    private static final String DOWNLOADED_PREFS = "com.almero.app.multitasking.downloaded_preference";

    /**
     * Both are set once in init and then reused, so every setter writes through this one editor.
     */
    private static SharedPreferences downloadedAppPref;
    private static SharedPreferences.Editor downloadedAppPrefEdit;

    //Key값 공통 사용 - 미사용 앱 설정, 미사용 앱리스트 최초 설정 시간
    private static long nextSettingAlarm;
    //Key값 - 미사용 앱 설정에서 사용 - 알람 설정
    private static long alarmTerm;
    //Key값 - 미사용 앱 설정에서 사용 - 미사용 기준
    private static long settingPeriod;
    //Key값 - 미사용 앱 설정에서 사용 - 미사용 직전 경고 다이얼로그 보여줌/안보여줌 설정
    private static boolean showAlertDialog;

    private static DownloadedAppSharedPreference downloadedAppSharedPreference = null;
    private static Context mContext = null;

    private DownloadedAppSharedPreference() {
    }

    /**
     * The context is stored only on the first call; later calls return the existing instance and
     * ignore their argument. The instance is assigned before init runs because init calls the
     * setters through this static reference.
     */
    public static synchronized DownloadedAppSharedPreference getInstance(Context context) {
        if (downloadedAppSharedPreference == null) {
            mContext = context;
            downloadedAppSharedPreference = new DownloadedAppSharedPreference();
            downloadedAppSharedPreference.downloadedAppSharedPreference_init();
        }

        return downloadedAppSharedPreference;
    }

    private void downloadedAppSharedPreference_init() {
        Log.i(TAG, "downloadedAppSharedPreference_init()");
        downloadedAppPref = mContext.getSharedPreferences(DOWNLOADED_PREFS, Context.MODE_PRIVATE);
        // A missing NextSettingAlarm key reads as 0, which is treated as a first run.
        // setAlarmTerm(3) then stores a nonzero next alarm time, now plus 30 days, so later inits
        // skip the defaults.
        nextSettingAlarm = downloadedAppPref.getLong("NextSettingAlarm", 0);
        downloadedAppPrefEdit = downloadedAppPref.edit();

        // 최초 실행 시 기본값 설정: 알람 기간 1개월, 미사용 기준 1개월, 경고 다이얼로그 보여줌
        if (nextSettingAlarm == 0) {
            DMsg.v(TAG, "unUsedSharedPreference_default_setting");
            downloadedAppSharedPreference.setAlarmTerm(3L);
            downloadedAppSharedPreference.setSettingPeriod(1L);
            downloadedAppSharedPreference.setShowAlertDialog(true);
        }
    }

    public SharedPreferences getDownloadedAppSharedPref() {
        return downloadedAppPref;
    }

    public long getNextSettingAlarm() {

        nextSettingAlarm = downloadedAppPref.getLong("NextSettingAlarm", 0);

        return nextSettingAlarm;
    }

    //현재 알람 기간으로 다음 알람 시간을 계산하여 Pref에 저장함
    public void setNextSettingAlarm() {

        // Reads the term from the file rather than from the cached field, so the value from the
        // last setAlarmTerm is used.
        long currentAlarmTerm = downloadedAppSharedPreference.getAlarmTerm();
        long mNextSettingAlarmTime;
        mNextSettingAlarmTime = calNextSettingAlarm(currentAlarmTerm);
        downloadedAppPrefEdit.putLong("NextSettingAlarm", mNextSettingAlarmTime);
        downloadedAppPrefEdit.commit();

        nextSettingAlarmLog(mNextSettingAlarmTime);
    }

    public long getAlarmTerm() {

        alarmTerm = downloadedAppPref.getLong("AlarmTerm", 0);

        return alarmTerm;
    }

    //알람 기간과 다음 알람 시간을 Pref에서 관리함
    public void setAlarmTerm(long _alarmTerm) {
        long mNextSettingAlarmTime;
        mNextSettingAlarmTime = calNextSettingAlarm(_alarmTerm);

        // The term and the next alarm time derived from it go out in the same commit, so the
        // stored pair stays consistent.
        downloadedAppPrefEdit.putLong("AlarmTerm", _alarmTerm);
        downloadedAppPrefEdit.putLong("NextSettingAlarm", mNextSettingAlarmTime);
        downloadedAppPrefEdit.commit();

        Date tDate = new Date(downloadedAppSharedPreference.getNextSettingAlarm());
        DMsg.v(TAG, "AlarmTerm: " + downloadedAppSharedPreference.getAlarmTerm() + " NextSettingAlarmTime" + tDate);
    }

    public long getSettingPeriod() {

        // Defaults to 1 when the key is absent, unlike AlarmTerm, which defaults to 0.
        settingPeriod = downloadedAppPref.getLong("SettingPeriod", 1);

        return settingPeriod;
    }

    //미사용 기준 설정 (개월 단위), 기본 1개월
    public void setSettingPeriod(long _settingPeriod) {

        downloadedAppPrefEdit.putLong("SettingPeriod", _settingPeriod);
        DMsg.v(TAG, "UnusedApp SettingPeriod Set To: " + _settingPeriod + "month(s)");
        downloadedAppPrefEdit.commit();
    }

    // 알람 기간: 0 = 즉시, 1 = 1주, 2 = 2주, 3 = 30일, 4 = 60일, 5 = 90일
    public long calNextSettingAlarm(long _alarmTerm) {
        // Starts at 0, so an alarm term outside 0 to 5 returns 0. Example: term 1 gives now plus
        // 604800000 ms, that is 7 × 86400000 ms, and term 3 adds 2592000000 ms, which is 30 days.
        long mNextSettingAlarmTime = 0;
        if (_alarmTerm == 0L) {
            mNextSettingAlarmTime += System.currentTimeMillis();
        } else if (_alarmTerm == 1L) {
            mNextSettingAlarmTime += System.currentTimeMillis() + 604800000L;
        } else if (_alarmTerm == 2L) {
            mNextSettingAlarmTime += System.currentTimeMillis() + 1209600000L;
        } else if (_alarmTerm == 3L) {
            mNextSettingAlarmTime += System.currentTimeMillis() + 2592000000L;
        } else if (_alarmTerm == 4L) {
            mNextSettingAlarmTime += System.currentTimeMillis() + 5184000000L;
        } else if (_alarmTerm == 5L) {
            mNextSettingAlarmTime += System.currentTimeMillis() + 7776000000L;
        }

        return mNextSettingAlarmTime;
    }

    //---------------- 미사용 앱 직전 경고 다이얼로그 보여줄지 여부 설정 --------------//

    public boolean getShowAlertDialog() {
        // Defaults to true when never written, matching the first-run default.
        showAlertDialog = downloadedAppPref.getBoolean("ShowAlertDialog", true);

        return showAlertDialog;
    }

    public void setShowAlertDialog(boolean _showAlertDialog) {

        downloadedAppPrefEdit.putBoolean("ShowAlertDialog", _showAlertDialog);
        downloadedAppPrefEdit.commit();
    }

    private void nextSettingAlarmLog(long _nextSettingAlarm) {
        Date tDate = new Date(_nextSettingAlarm);
        DMsg.v(TAG, "UnusedApp NextSettingAlarmTime: " + tDate);
    }

}
