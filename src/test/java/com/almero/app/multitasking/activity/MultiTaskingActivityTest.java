/*
 * Tests MultiTaskingActivity itself. Its four action-bar tabs stay in step with a ViewPager in
 * both directions, and the selected tab survives recreation. The notification extra opens tab 2,
 * and UpdateService starts and stops with the activity's resume and pause. The activity finishes
 * on the secret-mode switch broadcast, and each tab's menu opens its tip dialog. The device has
 * two launcher apps, each with a task and a process, so the Running tab has rows.
 */
package com.almero.app.multitasking.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import com.almero.app.multitasking.AppTest;
import com.almero.app.multitasking.R;
import com.almero.app.multitasking.service.UpdateService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MultiTaskingActivityTest extends AppTest {

    private static final String[] DEVICE = {
        "app | com.kakao.talk | KakaoTalk | launcher",
        "app | com.example.alpha | Alpha | launcher",
        "task | 2 | com.kakao.talk", "task | 3 | com.example.alpha",
        "process | com.kakao.talk", "process | com.example.alpha",
    };

    /** Four tabs over a pager, each opens, tab and pager follow each other. */
    @Test
    public void tabsAndPagerFollowEachOther() throws Exception {
        device(DEVICE);
        MultiTaskingActivity activity = launch(0);
        ActionBar bar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, bar.getTabCount());
        assertEquals("Running Protected Downloaded System", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText()
                + " " + bar.getTabAt(2).getText() + " " + bar.getTabAt(3).getText());
        // The first running row starts with the app label, followed by its RAM text.
        assertTrue(rows((ListView) page(activity, 0).findViewById(R.id.runnig_listview)).get(0).startsWith("KakaoTalk | RAM:"));
        for (int tab = 0; tab < 4; tab++) {
            // Selecting a tab moves the pager. settle is needed because the page switch and its
            // fragment go through the main looper.
            bar.setSelectedNavigationItem(tab);
            settle();
            assertEquals(tab, pager.getCurrentItem());
            assertTrue(page(activity, tab).isShown());
        }
        // The other direction: paging selects the matching tab.
        pager.setCurrentItem(1);
        settle();
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void selectedTabSurvivesRecreation() throws Exception {
        device(DEVICE);
        // Built directly rather than through launch so it can be recreated. It is destroyed by
        // hand at the end because closeActivities only knows launched activities.
        ActivityController<MultiTaskingActivity> controller =
                Robolectric.buildActivity(MultiTaskingActivity.class).setup();
        controller.get().getActionBar().setSelectedNavigationItem(3);
        settle();
        // recreate saves state and builds a new instance. controller.get() then returns that new
        // instance, which must come back on tab 3 in both the bar and the pager.
        controller.recreate();
        settle();
        assertEquals(3, controller.get().getActionBar().getSelectedNavigationIndex());
        assertEquals(3, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        controller.pause().stop().destroy();
    }

    @Test
    public void notificationOpensDownloadedTab() throws Exception {
        device(DEVICE);
        // startedByNoti set to true selects tab 2 at start, in the bar and the pager alike.
        Intent fromNotification = new Intent(app, MultiTaskingActivity.class).putExtra("startedByNoti", true);
        MultiTaskingActivity activity = launch(MultiTaskingActivity.class, fromNotification);
        assertEquals(2, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void secretModeSwitchClosesItAndUpdateServiceRunsOnlyInFront() throws Exception {
        device(DEVICE);
        ActivityController<MultiTaskingActivity> controller =
                Robolectric.buildActivity(MultiTaskingActivity.class).setup();
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Pausing stops the UpdateService that setup's resume started.
        controller.pause();
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.resume();
        // The secret-mode switch action, sent while the activity is resumed, makes it finish.
        app.sendBroadcast(new Intent("com.almero.settings.secret.switch.action.EASY.SWITCH_SECRETMODE"));
        settle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /** Every tab's tip menu opens its tip dialog. */
    @Test
    public void eachTabsTipMenuOpensItsDialog() throws Exception {
        device(DEVICE);
        MultiTaskingActivity activity = launch(0);
        // Indexed by tab: the Downloaded tab uses its own menu id, and the other tabs share
        // menu_tip.
        int[] menus = {R.id.menu_tip, R.id.menu_tip, R.id.menu_download_tip, R.id.menu_tip};
        int[] titles = {R.string.running_apps_tips_title, R.string.protect_app_tip_title,
            R.string.downloaded_app_tip_title, R.string.system_tips_title};
        for (int tab = 0; tab < 4; tab++) {
            activity.getActionBar().setSelectedNavigationItem(tab);
            settle();
            shadowOf(activity).clickMenuItem(menus[tab]);
            settle();
            assertEquals(app.getString(titles[tab]), shadowOf(dialog()).getTitle());
            dialog().dismiss();
        }
    }
}
