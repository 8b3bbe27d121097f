/*
 * Tests the Downloaded tab (tab 2) of MultiTaskingActivity, its settings activity, and the alarm,
 * boot and unlock broadcasts that drive the unused-app notification. Each test loads a device in
 * which installed= and used= count days back from now. It then reads the list rows, the dialogs,
 * the shadowed AlarmManager and NotificationManager, or the stored preferences. Overriding
 * ro.carrier switches the list to grouped rows and turns on the notification and alarm; without
 * the override, the alarm receiver does neither.
 */
package com.almero.app.multitasking.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;
import com.almero.app.multitasking.AppTest;
import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.DownloadedAppSharedPreference;
import com.almero.app.multitasking.service.DownloadedAppAlarmReceiver;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import standin.StandInDevice;

public class DownloadedTest extends AppTest {

    /**
     * The system app is never listed. Viewer has no launcher entry, so it is listed but cannot be
     * started. The apps without a used value show their install day, as the expected rows show.
     */
    private static final String[] DEVICE = {
        "app | com.android.chrome | Chrome | system launcher used=1",
        "app | com.example.alpha | Alpha | launcher installed=200 used=10",
        "app | com.example.beta | 베타 | launcher installed=100",
        "app | com.example.gamma | Gamma | launcher installed=300 used=40",
        "app | com.example.viewer | Viewer | installed=5",
    };

    /**
     * Formats now minus daysAgo days as yyyy.MM.dd, the form the rows show, in the default time
     * zone.
     */
    private static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() - daysAgo * StandInDevice.DAY));
    }

    private MultiTaskingActivity openDownloaded() {
        MultiTaskingActivity activity = launch(2);
        // Dismisses any dialog the tab opened on start, such as the automatic-time alert, so it
        // does not cover the list.
        if (dialog() != null && dialog().isShowing()) {
            dialog().dismiss();
        }
        return activity;
    }

    private static ListView list(MultiTaskingActivity activity) {
        return (ListView) page(activity, 2).findViewById(R.id.download_listview);
    }

    /** Downloaded apps with last use, the sorts, SKT-KOR's groups, uninstall and launch. */
    @Test
    public void downloadedTabListsAppsByLastUse() throws Exception {
        device(DEVICE);
        MultiTaskingActivity activity = openDownloaded();
        // The default order is by last use, oldest first: 100, 40, 10, then 5 days ago.
        assertEquals(Arrays.asList("베타 | Last used: " + day(100) + " | Uninstall", "Gamma | Last used: " + day(40) + " | Uninstall",
                "Alpha | Last used: " + day(10) + " | Uninstall", "Viewer | Last used: " + day(5) + " | Uninstall"),
                rows(list(activity)));
        // Resuming empties the list and reloads it off the main thread. After 500 ms of real time
        // with no looper idling the adapter is still empty, and only settle brings the four rows
        // back.
        controller(activity).pause().resume();
        Thread.sleep(500);
        assertEquals(0, list(activity).getAdapter().getCount());
        settle();
        assertEquals(4, list(activity).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_download_sort);
        // Sort choice 1 orders by name, with Hangul labels before Latin ones.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(list(activity)).toString().matches("\\[베타 .*, Alpha .*, Gamma .*, Viewer .*\\]"));
        shadowOf(activity).clickMenuItem(R.id.menu_download_sort);
        // Neither a cancelled pick nor a plain OK changes the name order.
        choose(0, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.menu_download_sort);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(list(activity)).toString().matches("\\[베타 .*, Alpha .*, Gamma .*, Viewer .*\\]"));

        // In name order, row 1 is Alpha; its uninstall button starts ACTION_DELETE for
        // package:com.example.alpha.
        list(activity).getChildAt(1).findViewById(R.id.app_uninstall).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.alpha", uninstall.getAction() + " " + uninstall.getData());
        // Row 3 is Viewer, which has no launcher entry, so a toast shows instead of a launch.
        list(activity).performItemClick(null, 3, 3);
        assertEquals(app.getString(R.string.cannot_start_this_activity), ShadowToast.getTextOfLatestToast());

        // With the carrier override the list gains separator rows. Apps unused for over a month
        // (100 and 40 days) go under the first, and apps used within a month (10 and 5 days) under
        // the second.
        ShadowSystemProperties.override("ro.carrier", "SKT-KOR");
        activity = openDownloaded();
        assertEquals(Arrays.asList("Not used for 1 month", "베타", "Gamma", "Used within 1 month", "Alpha", "Viewer"),
                labels(list(activity)));
    }

    @Test
    public void downloadedTabShowsTheEmptyStateAndOneGroupAlone() throws Exception {
        device("app | com.android.chrome | Chrome | system launcher");
        MultiTaskingActivity activity = openDownloaded();
        assertEquals(android.view.View.VISIBLE, page(activity, 2).findViewById(R.id.not_exist_download_app).getVisibility());

        ShadowSystemProperties.override("ro.carrier", "SKT-KOR");
        device("app | com.example.alpha | Alpha | launcher used=3");
        activity = openDownloaded();
        // An app used 3 days ago fills only the within-a-month group, and the empty group's
        // separator is left out.
        assertEquals(Arrays.asList("Used within 1 month", "Alpha"), labels(list(activity)));
    }

    /** The alert only while Settings' automatic time is off, and its "don't show again" only with OK. */
    @Test
    public void automaticTimeAlertUntilDisabled() throws Exception {
        String settings = "app | com.android.settings | Settings | system launcher";
        device(settings, "autotime | on");
        launch(2);
        // With automatic time on, no dialog has been shown yet, so dialog() is still null.
        assertNull(dialog());
        device(settings, "autotime | off");
        launch(2);
        AlertDialog alert = dialog();
        assertEquals(app.getString(R.string.downloaded_alert_dialog_title), shadowOf(alert).getTitle());
        ((CheckBox) alert.findViewById(R.id.downloaded_alert_dialog_disable_checkbox)).setChecked(true);
        // Cancel ignores the checked box, so the next launch shows a new alert.
        alert.cancel();
        launch(2);
        assertNotSame(alert, dialog());
        alert = dialog();
        ((CheckBox) alert.findViewById(R.id.downloaded_alert_dialog_disable_checkbox)).setChecked(true);
        // OK with the box checked stores the choice. The next launch shows no dialog, so the
        // latest dialog is still this alert.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launch(2);
        assertTrue(alert == dialog());
    }

    /** The unused period and alarm term settings, a dialog restored in a new process, and home. */
    @Test
    public void settingsStorePeriodAndAlarmTerm() throws Exception {
        device(DEVICE);
        DownloadedAppSettingPreferenceActivity settings = launch(DownloadedAppSettingPreferenceActivity.class,
                new Intent(app, DownloadedAppSettingPreferenceActivity.class));
        DownloadedAppSharedPreference pref = DownloadedAppSharedPreference.getInstance(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Row 0 is the unused period. Choice 3 stores 6 months and updates the summary, while a
        // cancelled choice leaves 6.
        settings.getListView().performItemClick(null, 0, 0);
        settle();
        choose(3, DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, pref.getSettingPeriod());
        assertEquals("Apps not used for 6 months", settings.findPreference("unused_setting_period_id").getSummary());
        settings.getListView().performItemClick(null, 0, 0);
        settle();
        choose(1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(6, pref.getSettingPeriod());

        settings.getListView().performItemClick(null, 1, 1);
        settle();
        // Row 1 is the alarm term. Choice 1 stores term 1 and schedules DownloadedAppAlarmReceiver
        // about seven days ahead, within a minute.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, pref.getAlarmTerm());
        long week = System.currentTimeMillis() + 7 * StandInDevice.DAY;
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - week) < 60000);
        assertEquals(DownloadedAppAlarmReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        settings.getListView().performItemClick(null, 1, 1);
        settle();
        Bundle state = new Bundle();
        // The term dialog is open when state is saved. Relaunching from this bundle with a
        // reloaded device brings it back with row 1 checked.
        controller(settings).saveInstanceState(state).pause().stop().destroy();
        device(DEVICE);
        settings = launch(DownloadedAppSettingPreferenceActivity.class, null, state);
        assertEquals(app.getString(R.string.option_downloaded_alarm_term_title), shadowOf(dialog()).getTitle());
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        // Term 0 clears the scheduled alarm.
        choose(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, pref.getAlarmTerm());
        assertNull(alarms.peekNextScheduledAlarm());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiTaskingActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private Notification notification() {
        // The posted unused-app notification, or null when none is posted or it was cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6521);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm posts the unused-app notification on SKT-KOR and schedules the next alarm. */
    @Test
    public void alarmNotifiesUnusedAppsAndReschedules() throws Exception {
        device(DEVICE);
        // Without the carrier override the receiver posts nothing and schedules no next alarm.
        app.sendBroadcast(new Intent(app, DownloadedAppAlarmReceiver.class));
        settle();
        assertNull(notification());
        assertNull(alarms().peekNextScheduledAlarm());

        ShadowSystemProperties.override("ro.carrier", "SKT-KOR");
        app.sendBroadcast(new Intent(app, DownloadedAppAlarmReceiver.class));
        settle();
        // The two are the apps unused for over a month (100 and 40 days). The next alarm is set
        // about 30 days ahead.
        assertEquals("2 unused apps", shadowOf(notification()).getContentTitle());
        long month = System.currentTimeMillis() + 30 * StandInDevice.DAY;
        assertTrue(Math.abs(alarms().peekNextScheduledAlarm().triggerAtTime - month) < 60000);
    }

    @Test
    public void alarmWithNoUnusedAppsOnlyReschedules() throws Exception {
        ShadowSystemProperties.override("ro.carrier", "SKT-KOR");
        device("app | com.example.alpha | Alpha | launcher used=3");
        app.sendBroadcast(new Intent(app, DownloadedAppAlarmReceiver.class));
        settle();
        assertNull(notification());
        // Nothing is unused, yet the next alarm is still set a month ahead.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 29 * StandInDevice.DAY);
    }

    private void boot(long nextAlarmFromNow) {
        // Stores the next alarm time as now plus the offset, which is negative for a missed alarm,
        // before the boot broadcast reads it.
        DownloadedAppSharedPreference.getInstance(app).getDownloadedAppSharedPref().edit()
                .putLong("NextSettingAlarm", System.currentTimeMillis() + nextAlarmFromNow).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /** Boot reschedules, notifying first when the alarm was missed by up to 90 days. */
    @Test
    public void bootReschedulesAndNotifiesForARecentlyMissedAlarm() throws Exception {
        ShadowSystemProperties.override("ro.carrier", "SKT-KOR");
        device(DEVICE);
        // An alarm still in the future is kept at its stored time, and nothing is posted.
        boot(5 * StandInDevice.DAY);
        assertNull(notification());
        assertTrue(Math.abs(alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis() - 5 * StandInDevice.DAY) < 60000);

        // Missed by 100 days, beyond the 90-day limit: no notification, only a new alarm a month
        // on. This case runs before the 10-day case, which does post, so the null check is not
        // hidden by an earlier notification.
        boot(-100 * StandInDevice.DAY);
        assertNull(notification());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 29 * StandInDevice.DAY);

        boot(-10 * StandInDevice.DAY);
        assertEquals("2 unused apps", shadowOf(notification()).getContentTitle());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 29 * StandInDevice.DAY);
    }

    /** The notification's texts, its click, its recount on unlock, and its dismissal. */
    @Test
    public void notificationOpensDownloadedAndRecountsOnUnlock() throws Exception {
        ShadowSystemProperties.override("ro.carrier", "SKT-KOR");
        device(DEVICE);
        // The second load adds Delta (installed 60 days ago) to the first device's apps, as the
        // count of three shows.
        device("app | com.example.delta | Delta | launcher installed=60");
        app.sendBroadcast(new Intent(app, DownloadedAppAlarmReceiver.class));
        settle();
        assertEquals("3 unused apps", shadowOf(notification()).getContentTitle());
        assertEquals("Not used for 1 month. Tap to review.", shadowOf(notification()).getContentText());

        shadowOf(app.getPackageManager()).deletePackage("com.example.gamma");
        // Unlock recounts, and with Gamma deleted the title drops to two.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals("2 unused apps", shadowOf(notification()).getContentTitle());

        // Once the notification is dismissed, unlock no longer updates it: deleting Delta leaves
        // the title at two.
        notification().deleteIntent.send();
        settle();
        shadowOf(app.getPackageManager()).deletePackage("com.example.delta");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals("2 unused apps", shadowOf(notification()).getContentTitle());

        // A new alarm recounts. Only one unused app is left, so the title is singular.
        app.sendBroadcast(new Intent(app, DownloadedAppAlarmReceiver.class));
        settle();
        assertEquals("1 unused app", shadowOf(notification()).getContentTitle());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MultiTaskingActivity.class.getName(), open.getComponent().getClassName());
        // The content intent opens MultiTaskingActivity on tab 2, and opening it cancels the
        // notification.
        assertEquals(2, launch(MultiTaskingActivity.class, open).getActionBar().getSelectedNavigationIndex());
        assertNull(notification());
    }

    @Test
    public void notificationIsCancelledWhenNoUnusedAppIsLeft() throws Exception {
        ShadowSystemProperties.override("ro.carrier", "SKT-KOR");
        device(DEVICE);
        app.sendBroadcast(new Intent(app, DownloadedAppAlarmReceiver.class));
        settle();
        shadowOf(app.getPackageManager()).deletePackage("com.example.beta");
        shadowOf(app.getPackageManager()).deletePackage("com.example.gamma");
        // Unlock with no unused app left cancels the notification rather than showing a count of
        // zero.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertNull(notification());
    }
}
