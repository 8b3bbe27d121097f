/*
 * Drives the multitasking widget through a launcher that places widgets by width, sends broadcasts
 * and taps views. It then checks the running count, layout, toasts, force-stops and colours. Each
 * test calls device(...) first and creates the launcher after it; the @After method closes it.
 * Widget ids come from place(), and count(id) and view(id) read that widget's current views, so
 * each assert follows the send or tap it checks.
 */
package com.almero.appwidget.multitasking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.almero.app.multitasking.AppTest;
import com.almero.app.multitasking.R;
import com.almero.app.multitasking.activity.MultiTaskingActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.StandInLauncher;

public class MultiTaskingAppWidget2Test extends AppTest {

    /**
     * Three running apps; the first is the protected one that end-all leaves running.
     */
    private static final String[] DEVICE = {
        "app | com.kakao.talk | KakaoTalk | launcher", "app | com.example.alpha | Alpha | launcher",
        "app | com.example.beta | Beta | launcher",
        "task | 2 | com.kakao.talk", "task | 3 | com.example.alpha", "task | 4 | com.example.beta",
        "process | com.kakao.talk", "process | com.example.alpha", "process | com.example.beta",
    };

    private StandInLauncher launcher;

    @After
    public void closeLauncher() {
        launcher.close();
    }

    /** Count, layout by width, refreshes, tap opens the task manager, end-all with its toasts. */
    @Test
    public void widgetShowsTheCountAndEndsUnprotectedApps() throws Exception {
        device(DEVICE);
        launcher = new StandInLauncher();
        // Width 74 lays the fifth child out vertically, width 150 horizontally.
        int small = launcher.place(74);
        int wide = launcher.place(150);
        assertEquals("3", launcher.count(small));
        assertEquals("3", launcher.count(wide));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ((ViewGroup) launcher.view(small)).getChildAt(4)).getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ((ViewGroup) launcher.view(wide)).getChildAt(4)).getOrientation());

        // Each pass cuts the task list before a refresh broadcast: 2 tasks with USER_PRESENT, then
        // 1 with HOME_ON_TOP, then all 3 with CHANGE_DMBAOT. Each action must recount, and the
        // last pass checks a rise as well as a fall.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(device.activityManager().getRunningTasks(9));
        String[] refreshes = {Intent.ACTION_USER_PRESENT, "com.almero.intent.action.HOME_ON_TOP", "android.intent.action.CHANGE_DMBAOT"};
        for (int shown = 2; shown >= 0; shown--) {
            shadowOf(device.activityManager()).setTasks(new ArrayList<>(tasks.subList(0, shown == 0 ? 3 : shown)));
            app.sendBroadcast(new Intent(refreshes[2 - shown]));
            launcher.run();
            assertEquals(refreshes[2 - shown], String.valueOf(shown == 0 ? 3 : shown), launcher.count(wide));
        }

        // Tapping the background starts an intent that resolves to MultiTaskingActivity.
        launcher.tap(small, R.id.widget_bg);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiTaskingActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // End-all from the wide widget spares the protected app, so the small widget's count drops
        // to 1 too; a second press reports that only protected apps are left.
        launcher.tap(wide, R.id.btn_widget_end_all_task);
        assertEquals(app.getString(R.string.widget_kill_all_tasks_except_protected_item), ShadowToast.getTextOfLatestToast());
        assertEquals("1", launcher.count(small));
        assertFalse(device.tasks().isPackageForceStopped("com.kakao.talk"));
        launcher.tap(wide, R.id.btn_widget_end_all_task);
        assertEquals(app.getString(R.string.nothing_running_program_except_protect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endAllWithNothingProtectedOrNothingRunning() throws Exception {
        device("app | com.example.alpha | Alpha | launcher", "task | 3 | com.example.alpha", "process | com.example.alpha");
        launcher = new StandInLauncher();
        int id = launcher.place(74);
        // With no protected app, CLEAR_ALL_TASKS ends everything with the plain toast and count 0;
        // a second send finds no tasks and shows the no-tasks toast, not the except-protected one.
        launcher.send(new Intent("com.almero.intent.action.CLEAR_ALL_TASKS"));
        assertEquals(app.getString(R.string.widget_kill_all_tasks), ShadowToast.getTextOfLatestToast());
        assertEquals("0", launcher.count(id));
        launcher.send(new Intent("com.almero.intent.action.CLEAR_ALL_TASKS"));
        assertEquals(app.getString(R.string.widget_kill_no_tasks), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the theme intent; as the asserts below show, update_target 3 sets background and
     * text, while 0 sets the background only.
     */
    private Intent theme(int widgetId, boolean applyAll, int target, int background, int text) {
        return new Intent(MyWidgetManager.ACTION_MYWIDGET_UPDATE).putExtra("widget_id", widgetId)
                .putExtra("applyall", applyAll).putExtra("update_target", target)
                .putExtra("bg1_color", background).putExtra("text1_color", text);
    }

    private int background(int widgetId) {
        // The widget root's background is a ColorDrawable here, so its colour is read directly.
        return ((ColorDrawable) launcher.view(widgetId).getBackground()).getColor();
    }

    private int textColor(int widgetId) {
        return ((TextView) launcher.view(widgetId).findViewById(R.id.widget_running_task_count)).getCurrentTextColor();
    }

    /** A theme broadcast recolours one widget, or all; the colours are kept for later updates. */
    @Test
    public void themeBroadcastRecoloursWidgets() throws Exception {
        device(DEVICE);
        launcher = new StandInLauncher();
        int first = launcher.place(74);
        int second = launcher.place(150);
        assertEquals(MyWidgetManager.DEFAULT_BG1_COLOR, background(first));

        launcher.send(theme(first, false, 3, 0xff112233, 0xffffee00));
        assertEquals(0xff112233, background(first));
        assertEquals(0xffffee00, textColor(first));
        assertEquals(MyWidgetManager.DEFAULT_BG1_COLOR, background(second));

        // Target 0 changes only the background; the text keeps the colour set before.
        launcher.send(theme(first, false, 0, 0xff445566, 0xff000000));
        assertEquals(0xff445566, background(first));
        assertEquals(0xffffee00, textColor(first));

        // applyall recolours every widget, even when given an id that was never placed, and leaves
        // count and layout as they were.
        launcher.send(theme(99, true, 3, 0xff778899, 0xff00ff00));
        assertEquals(0xff778899, background(first));
        assertEquals(0xff778899, background(second));
        assertEquals("3", launcher.count(second));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ((ViewGroup) launcher.view(second)).getChildAt(4)).getOrientation());

        // A standard update for both ids redraws with the stored colours, not the defaults.
        launcher.send(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {first, second}));
        assertEquals(0xff778899, background(second));
        assertEquals(0xff00ff00, textColor(second));
    }
}
