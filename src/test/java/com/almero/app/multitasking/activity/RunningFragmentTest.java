/*
 * Drives the Running tab (page 0 of MultiTaskingActivity) against a device described by text
 * lines, then checks the rows, buttons, toasts and the tasks the device records as stopped or
 * moved. Each test calls device(...) before launch(0), and a later device call followed by a new
 * launch starts from the new state. The private helpers look the list up through page(activity, 0)
 * on every call, so after each settle() they see the list as it is now. endButton and the tap test
 * call rows(list()) before getChildAt, which returns null for an index with no child view.
 */
package com.almero.app.multitasking.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import com.almero.app.multitasking.AppTest;
import com.almero.app.multitasking.R;
import com.almero.app.multitasking.data.ProcessInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RunningFragmentTest extends AppTest {

    /**
     * One line per app, task and process: the home app is marked system home, Viewer has no
     * launcher mark, task 3 holds two packages and task 5's package has no app line. The expected
     * first list is four rows in task order, with the home app and the package without an app line
     * left out.
     */
    private static final String[] DEVICE = {
        "app | com.android.launcher | Launcher | system home",
        "app | com.kakao.talk | KakaoTalk | launcher",
        "app | com.example.alpha | Alpha | launcher",
        "app | com.example.viewer | Viewer",
        "app | com.example.beta | 베타 | launcher",
        "task | 1 | com.android.launcher", "task | 2 | com.kakao.talk",
        "task | 3 | com.example.alpha | com.example.viewer", "task | 4 | com.example.beta",
        "task | 5 | com.android.settings",
        "process | com.android.launcher", "process | com.kakao.talk", "process | com.example.alpha",
        "process | com.example.viewer", "process | com.example.beta", "process | com.android.settings",
    };

    /**
     * Set by each test's launch(0); every helper reads its page from it.
     */
    private MultiTaskingActivity activity;

    private ListView list() {
        return (ListView) page(activity, 0).findViewById(R.id.runnig_listview);
    }

    private List<String> labels() {
        return labels(list());
    }

    private View endButton(int row) {
        rows(list());
        return list().getChildAt(row).findViewById(R.id.app_end);
    }

    /**
     * settle() follows the click so the toast and the changed list can be asserted.
     */
    private void endAll() {
        page(activity, 0).findViewById(R.id.btn_end_all_app).performClick();
        settle();
    }

    /** Apps with a running task, not excluded, once each; protected ones dimmed; refresh. */
    @Test
    public void listsRunningAppsAndFollowsTheDevice() throws Exception {
        device(DEVICE);
        activity = launch(0);
        assertEquals(Arrays.asList("KakaoTalk", "Alpha", "Viewer", "베타"), labels());
        // Rows read as the label followed by a RAM figure; row 1 is Alpha in the default order.
        assertTrue(rows(list()).get(1).startsWith("Alpha | RAM:"));
        // Row 0's app is the protected one, so its end button is disabled while row 1's is
        // enabled.
        assertFalse(endButton(0).isEnabled());
        assertTrue(endButton(1).isEnabled());
        View endAll = page(activity, 0).findViewById(R.id.btn_end_all_app);
        assertTrue(endAll.isEnabled());

        // Clearing the task list and waiting 3.2 s lets the tab refresh with no click at all; the
        // list then hides, the empty-state text shows and end-all is disabled because nothing is
        // left to end.
        shadowOf(device.activityManager()).setTasks(new ArrayList<>());
        Thread.sleep(3200);
        settle();
        assertEquals(View.INVISIBLE, list().getVisibility());
        assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.not_exist_runnig_app).getVisibility());
        assertFalse(endAll.isEnabled());
    }

    /** The end button force-stops that app and its companions, and the row goes. */
    @Test
    public void endButtonStopsTheAppAndItsCompanions() throws Exception {
        // Gallery and SNS each run a companion package (lbs.platform, sns.twitter) that has no app
        // line, so it adds no row yet must be stopped along with its app.
        device("app | com.almero.app.socialgallery | Gallery | launcher", "app | com.almero.app.sns | SNS | launcher",
                "app | com.example.alpha | Alpha | launcher",
                "task | 1 | com.almero.app.socialgallery", "task | 2 | com.almero.app.lbs.platform",
                "task | 3 | com.almero.app.sns", "task | 4 | com.almero.app.sns.twitter", "task | 5 | com.example.alpha",
                "process | com.almero.app.socialgallery", "process | com.almero.app.sns", "process | com.example.alpha");
        activity = launch(0);
        assertEquals(Arrays.asList("Gallery", "SNS", "Alpha"), labels());
        // The first click removes Gallery, which makes SNS row 0, so the same index ends the
        // second app.
        endButton(0).performClick();
        settle();
        endButton(0).performClick();
        settle();
        for (String stopped : new String[] {"com.almero.app.socialgallery", "com.almero.app.lbs.platform",
                "com.almero.app.sns", "com.almero.app.sns.twitter"}) {
            assertTrue(stopped, device.tasks().isPackageForceStopped(stopped));
        }
        // Alpha was never clicked, so it must still run and be the only row left.
        assertFalse(device.tasks().isPackageForceStopped("com.example.alpha"));
        assertEquals(Arrays.asList("Alpha"), labels());
    }

    /** End all spares protected apps, with the toast for each outcome. */
    @Test
    public void endAllSparesProtectedAppsWithItsToasts() throws Exception {
        device(DEVICE);
        activity = launch(0);
        // With a protected app running, end-all stops the rest and shows the except-protected
        // toast; the protected row stays.
        endAll();
        assertEquals(app.getString(R.string.widget_kill_all_tasks_except_protected_item), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("KakaoTalk"), labels());
        assertTrue(device.tasks().isPackageForceStopped("com.example.beta"));
        assertFalse(device.tasks().isPackageForceStopped("com.kakao.talk"));
        // A second press finds only protected apps and shows a different toast.
        endAll();
        assertEquals(app.getString(R.string.nothing_running_program_except_protect), ShadowToast.getTextOfLatestToast());

        // A new device with one unprotected app: end-all shows the plain toast and leaves the
        // empty-state view showing.
        device("app | com.example.alpha | Alpha | launcher", "task | 3 | com.example.alpha", "process | com.example.alpha");
        activity = launch(0);
        endAll();
        assertEquals(app.getString(R.string.widget_kill_all_tasks), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.not_exist_runnig_app).getVisibility());
    }

    /** Each sort order from the dialog, confirmed with OK; Cancel changes nothing. */
    @Test
    public void sortDialogReordersTheRows() throws Exception {
        device(DEVICE);
        activity = launch(0);
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        // Option 1 gives this order; Cancel on option 0 and a bare OK then both leave it, so only
        // a confirmed new choice changes the sort.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("베타", "Alpha", "KakaoTalk", "Viewer"), labels());

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        choose(0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("베타", "Alpha", "KakaoTalk", "Viewer"), labels());
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("베타", "Alpha", "KakaoTalk", "Viewer"), labels());

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        // Option 2 orders by RAM, which differs from run to run, so only the descending order of
        // each adjacent pair is checked.
        choose(2, DialogInterface.BUTTON_POSITIVE);
        for (int i = 1; i < list().getCount(); i++) {
            assertTrue(((ProcessInfo) list().getItemAtPosition(i - 1)).getMemory()
                    >= ((ProcessInfo) list().getItemAtPosition(i)).getMemory());
        }

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        // Option 0 brings back the default task order.
        choose(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("KakaoTalk", "Alpha", "Viewer", "베타"), labels());
    }

    /** Data use this billing cycle from the network stats service, or the cannot-read text. */
    @Test
    public void detailInfoShowsDataUseOfTheBillingCycle() throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(DEVICE));
        // Only Alpha has data use, and cycleday 1 gives a billing cycle to count within.
        lines.addAll(Arrays.asList("data | com.example.alpha | fg=305152 bg=1024", "cycleday | 1"));
        device(lines.toArray(new String[0]));
        activity = launch(0);
        shadowOf(activity).clickMenuItem(R.id.menu_detail_info);
        // Detail option 1 shows data use: 305152 bytes is 298 KB and 1024 bytes is 1 KB, while the
        // Korean-labelled app has no data line and shows 0B for both.
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alpha | Main:298KB Background:1KB | End", rows(list()).get(1));
        assertEquals("베타 | Main:0B Background:0B | End", rows(list()).get(3));

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        // In data mode the sort dialog offers Data use at index 2, and choosing it puts Alpha, the
        // only app with traffic, first.
        assertEquals("Data use", dialog().getListView().getAdapter().getItem(2).toString());
        choose(2, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alpha", labels().get(0));

        // Option 0 returns to RAM; Cancel on option 1 and a bare OK then keep RAM.
        shadowOf(activity).clickMenuItem(R.id.menu_detail_info);
        choose(0, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(list()).get(0).contains("RAM:"));
        shadowOf(activity).clickMenuItem(R.id.menu_detail_info);
        choose(1, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.menu_detail_info);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(list()).get(0).contains("RAM:"));

        // Without a cycleday line the data cannot be read, and the row shows that text in place of
        // the figures.
        device(DEVICE);
        activity = launch(0);
        shadowOf(activity).clickMenuItem(R.id.menu_detail_info);
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alpha | " + app.getString(R.string.cannot_read_datainfo) + " | End", rows(list()).get(1));
    }

    /** A tap brings the app's task to front; a row whose task can't run does nothing. */
    @Test
    public void tapBringsTheTaskToFront() throws Exception {
        device(DEVICE);
        activity = launch(0);
        rows(list());
        // Row 1 (Alpha, task 3) moves task 3 to front; row 2 (Viewer, no launcher mark) adds
        // nothing, so the record holds task 3 once.
        list().performItemClick(list().getChildAt(1), 1, 1);
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertEquals(Arrays.asList(3), device.tasks().movedToFront);
    }
}
