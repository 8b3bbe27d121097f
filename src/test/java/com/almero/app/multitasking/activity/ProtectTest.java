/*
 * Tests protecting apps. The Protected tab (tab 1) lists the package names stored through Util,
 * ProtectAppSetupActivity offers the remaining launcher apps for adding, and UnprotectListActivity
 * removes the checked ones. Rows are checked by taps, drags across rows, the selection popup and
 * the D-pad. Touches go through touch(), which needs rows() to have laid the list out first.
 * Results are read back from the lists, from Util.getPackageNamesPreference and from the Running
 * tab's end button. Secret apps stay hidden unless the persist.sky.kg.secretmode property is "1".
 */
package com.almero.app.multitasking.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.almero.app.multitasking.AppTest;
import com.almero.app.multitasking.R;
import com.almero.app.multitasking.util.Util;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

public class ProtectTest extends AppTest {

    /** KakaoTalk and Facebook (secret) are default-protected; LINE too, but it is not installed. */
    private static final String[] DEVICE = {
        "app | com.kakao.talk | KakaoTalk | launcher", "app | com.facebook.katana | Facebook | launcher",
        "app | com.twitter.android | 트위터 | launcher", "app | com.android.email | Email",
        "app | com.example.zeta | Zeta | launcher", "app | com.example.alpha | alpha | launcher",
        "app | com.example.beta | 베타 | launcher", "app | com.example.secret | Diary | launcher",
        "app | com.android.settings | Settings | system launcher", "app | com.example.service | Service",
        "task | 2 | com.kakao.talk", "task | 3 | com.example.zeta",
        "process | com.kakao.talk", "process | com.example.zeta",
        "secret | com.facebook.katana", "secret | com.example.secret",
    };

    private static ListView protectedList(Activity activity) {
        return (ListView) page(activity, 1).findViewById(R.id.protect_listview);
    }

    /** Stored apps (uninstalled ones skipped, secret ones hidden outside secret mode), sorts, states. */
    @Test
    public void protectedTabListsTheStoredApps() throws Exception {
        device(DEVICE);
        MultiTaskingActivity activity = launch(1);
        // The default protected apps appear in name order, Hangul first. The secret app and the
        // uninstalled one are absent, and the app with a process shows a Running state.
        assertEquals(Arrays.asList("트위터", "Email", "KakaoTalk"), labels(protectedList(activity)));
        assertEquals("KakaoTalk | Running", rows(protectedList(activity)).get(2));
        // Enabled because unprotected launcher apps remain to be offered.
        assertTrue(page(activity, 1).findViewById(R.id.add_protect_app).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        // On this list, the second sort choice gives the reverse of the name order.
        choose(1, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("KakaoTalk", "Email", "트위터"), labels(protectedList(activity)));

        // Row 1 (Email) has no launcher entry, so a toast shows instead of a launch. Row 0 starts
        // its package.
        protectedList(activity).performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.cannot_start_this_activity), ShadowToast.getTextOfLatestToast());
        protectedList(activity).performItemClick(null, 0, 0);
        assertEquals("com.kakao.talk", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // With secret mode on, the hidden secret app is listed. The property is reset afterwards
        // so later launches hide it again.
        ShadowSystemProperties.override("persist.sky.kg.secretmode", "1");
        activity = launch(1);
        assertTrue(labels(protectedList(activity)).contains("Facebook"));
        ShadowSystemProperties.override("persist.sky.kg.secretmode", "0");

        // Replaces the stored set with one uninstalled package. Nothing can be listed, so the
        // empty-state view shows and the list is INVISIBLE rather than GONE.
        Util.setPreferences(app, new HashSet<String>(Arrays.asList("com.example.gone")));
        activity = launch(1);
        assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.not_exist_protected_app).getVisibility());
        assertEquals(View.INVISIBLE, protectedList(activity).getVisibility());
    }

    @Test
    public void addButtonIsDisabledWhenNoAppCanBeProtected() throws Exception {
        device("app | com.kakao.talk | KakaoTalk | launcher", "app | com.example.secret | Diary | launcher",
                "secret | com.example.secret");
        MultiTaskingActivity activity = launch(1);
        // The only unprotected launcher app is a secret one, so there is nothing to offer and the
        // add button is disabled.
        assertFalse(page(activity, 1).findViewById(R.id.add_protect_app).isEnabled());
    }

    private static void touch(ListView list, int action, int row) {
        // Aims 10 px inside the screen's right edge, at the row's vertical middle. getChildAt
        // needs the list laid out, as rows() does, and reaches only the shown rows.
        int x = list.getResources().getDisplayMetrics().widthPixels - 10;
        View child = list.getChildAt(row);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                x, child.getTop() + child.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
    }

    /** Offered apps; checks by tap, drag, select-all and D-pad; confirm protects, cancel does not. */
    @Test
    public void protectAppSetupProtectsTheCheckedApps() throws Exception {
        device(DEVICE);
        ProtectAppSetupActivity setup = launch(ProtectAppSetupActivity.class, new Intent(app, ProtectAppSetupActivity.class));
        ListView list = (ListView) setup.findViewById(R.id.protect_setup_list);
        // Offered apps are launcher apps that are neither protected, system nor secret. They come
        // Hangul first, then compared without case, so alpha comes before Zeta.
        assertEquals(Arrays.asList("베타 | [ ]", "alpha | [ ]", "Zeta | [ ]"), rows(list));
        View confirm = setup.findViewById(R.id.btn_confirm_protected);
        // Disabled until at least one row is checked.
        assertFalse(confirm.isEnabled());

        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_UP, 0);
        settle();
        assertTrue(rows(list).get(0).contains("[x]"));
        assertTrue(confirm.isEnabled());
        // A drag from row 1 to row 2 checks both rows.
        touch(list, MotionEvent.ACTION_DOWN, 1);
        touch(list, MotionEvent.ACTION_MOVE, 2);
        touch(list, MotionEvent.ACTION_UP, 2);
        settle();
        assertEquals(Arrays.asList("베타 | [x]", "alpha | [x]", "Zeta | [x]"), rows(list));

        setup.getWindow().getDecorView().findViewById(R.id.selection_menu).performClick();
        // Deselect all clears every row. Select all followed by a tap on row 1 unchecks only that
        // row, and the menu button then shows the count.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_deselect_all, 0);
        settle();
        assertEquals(Arrays.asList("베타 | [ ]", "alpha | [ ]", "Zeta | [ ]"), rows(list));
        setup.getWindow().getDecorView().findViewById(R.id.selection_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_select_all, 0);
        touch(list, MotionEvent.ACTION_DOWN, 1);
        touch(list, MotionEvent.ACTION_UP, 1);
        settle();
        assertEquals(Arrays.asList("베타 | [x]", "alpha | [ ]", "Zeta | [x]"), rows(list));
        assertEquals("2 selected", ((android.widget.Button) setup.getWindow().getDecorView()
                .findViewById(R.id.selection_menu)).getText().toString());

        ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null)).setInTouchMode(false);
        // With touch mode off, the list takes focus, and a D-pad center on the selected row 0
        // toggles that row the way a tap would.
        list.requestFocus();
        list.setSelection(0);
        setup.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        settle();
        assertEquals(Arrays.asList("베타 | [ ]", "alpha | [ ]", "Zeta | [x]"), rows(list));

        // Confirm stores the checked app and finishes; Zeta then joins the end of the protected
        // list.
        setup.findViewById(R.id.btn_confirm_protected).performClick();
        assertTrue(setup.isFinishing());
        MultiTaskingActivity activity = launch(1);
        assertEquals(Arrays.asList("트위터", "Email", "KakaoTalk", "Zeta"), labels(protectedList(activity)));
        activity.getActionBar().setSelectedNavigationItem(0);
        settle();
        ListView running = (ListView) page(activity, 0).findViewById(R.id.runnig_listview);
        // Called for its layout, so getChildAt can reach the rows. Both running apps are now
        // protected, so row 1's end button is disabled.
        rows(running);
        assertFalse(running.getChildAt(1).findViewById(R.id.app_end).isEnabled());

        setup = launch(ProtectAppSetupActivity.class, new Intent(app, ProtectAppSetupActivity.class));
        list = (ListView) setup.findViewById(R.id.protect_setup_list);
        // Zeta is no longer offered. An app checked before cancel is not stored.
        assertEquals(Arrays.asList("베타 | [ ]", "alpha | [ ]"), rows(list));
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_UP, 0);
        setup.findViewById(R.id.btn_cancel_protected).performClick();
        assertFalse(Util.getPackageNamesPreference(app).contains("com.example.beta"));
    }

    /** By name, Hangul comes first, then Latin and the scripts coded before Hangul, in one order. */
    @Test
    public void nameOrderHoldsAcrossScripts() throws Exception {
        device("app | com.example.cjk | 中文 | launcher", "app | com.example.latin | Zeta | launcher",
                "app | com.example.hangul | 가나 | launcher", "app | com.example.accent | Émile | launcher",
                "app | com.example.cjk2 | 日本 | launcher", "app | com.example.latin2 | Alpha | launcher",
                "app | com.example.hangul2 | 나다 | launcher", "app | com.example.accent2 | Ñandu | launcher");
        // Replaces the stored set, so the default protected apps are not listed.
        Util.setPreferences(app, new HashSet<String>(Arrays.asList("com.example.cjk", "com.example.latin",
                "com.example.hangul", "com.example.accent")));
        // Hangul comes first, then comparison by code point without case: Z before É (U+00C9)
        // before 中 (U+4E2D). The unprotect and setup lists keep the same order.
        assertEquals(Arrays.asList("가나", "Zeta", "Émile", "中文"), labels(protectedList(launch(1))));
        ListView unprotect = (ListView) launch(UnprotectListActivity.class, new Intent(app, UnprotectListActivity.class))
                .findViewById(R.id.unprotect_list);
        assertEquals(Arrays.asList("가나", "Zeta", "Émile", "中文"), labels(unprotect));
        ListView setup = (ListView) launch(ProtectAppSetupActivity.class, new Intent(app, ProtectAppSetupActivity.class))
                .findViewById(R.id.protect_setup_list);
        assertEquals(Arrays.asList("나다", "Alpha", "Ñandu", "日本"), labels(setup));
    }

    /** Checked apps leave the protected list on confirm; cancel changes nothing. */
    @Test
    public void unprotectRemovesTheCheckedApps() throws Exception {
        device(DEVICE);
        UnprotectListActivity unprotect = launch(UnprotectListActivity.class, new Intent(app, UnprotectListActivity.class));
        ListView list = (ListView) unprotect.findViewById(R.id.unprotect_list);
        // The order matches the Protected tab. A tap followed by cancel leaves the app stored.
        assertEquals(Arrays.asList("트위터 | [ ]", "Email | [ ]", "KakaoTalk | [ ]"), rows(list));
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_UP, 0);
        unprotect.findViewById(R.id.btn_cancel_unprotected).performClick();
        assertTrue(Util.getPackageNamesPreference(app).contains("com.twitter.android"));

        unprotect = launch(UnprotectListActivity.class, new Intent(app, UnprotectListActivity.class));
        list = (ListView) unprotect.findViewById(R.id.unprotect_list);
        // Dragging over rows 0 and 1 checks both, so confirm leaves only the third app listed.
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, 1);
        touch(list, MotionEvent.ACTION_UP, 1);
        settle();
        unprotect.findViewById(R.id.btn_confirm_unprotected).performClick();
        assertTrue(unprotect.isFinishing());
        MultiTaskingActivity activity = launch(1);
        assertEquals(Arrays.asList("KakaoTalk"), labels(protectedList(activity)));
        assertTrue("a hidden secret app stays protected", Util.getPackageNamesPreference(app).contains("com.facebook.katana"));
    }
}
