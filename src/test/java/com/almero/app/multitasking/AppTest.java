/*
 * Base for the Robolectric tests. A test loads a device description through StandInDevice, then
 * starts activities as a user would. Every activity started through launch keeps its controller in
 * a list, so tests can drive its life cycle and the @After method can tear it down. settle
 * alternates real sleeps with main-looper idling, which lets background loading and posted delays
 * finish before the test asserts anything. The row readers lay a ListView out at a fixed size and
 * flatten each shown row's visible texts into one string. The dialog helpers act on the latest
 * dialog shown.
 */
package com.almero.app.multitasking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.almero.app.multitasking.activity.MultiTaskingActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInDevice;

/** Runs the app on the stand-in device, as a user starts it, and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInDevice device;
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Joins the given lines with newlines into one text for StandInDevice.load, and keeps the
     * result in device for the test.
     */
    protected StandInDevice device(String... lines) throws Exception {
        device = StandInDevice.load(String.join("\n", lines));
        return device;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return launch(type, intent, null);
    }

    /** Starts the activity, restored from saved state when state is given. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent, Bundle state) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        (state == null ? controller.setup() : controller.setup(state)).visible();
        // Recorded here so controller() can find it and closeActivities can tear it down after the
        // test.
        started.add(controller);
        settle();
        return controller.get();
    }

    protected MultiTaskingActivity launch(int tab) {
        MultiTaskingActivity activity = launch(MultiTaskingActivity.class, new Intent(app, MultiTaskingActivity.class));
        // The tests use these tab indices: 0 Running, 1 Protected, 2 Downloaded, 3 System. settle
        // lets the pager switch and the page's fragment load.
        activity.getActionBar().setSelectedNavigationItem(tab);
        settle();
        return activity;
    }

    /** The controller of an activity that launch started, to drive its life cycle as the system does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controller(T activity) {
        // Matches by identity. An activity built directly with Robolectric.buildActivity is not in
        // the list and raises IllegalArgumentException.
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new IllegalArgumentException("not launched here: " + activity);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) {
            // Activities a test already destroyed through its controller are skipped, so their
            // life cycle is not driven a second time.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper past the app's delays and lets its worker threads finish. */
    protected static void settle() {
        // Six rounds, each a 40 ms real sleep and 500 ms of looper time, about 3 s of app time in
        // all. The sleep lets worker threads post their results, and the idle then runs them along
        // with delayed messages. Work posted after one idle only runs in a later round.
        for (int i = 0; i < 6; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than silently cutting the wait short.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    protected static View page(Activity activity, int tab) {
        // Finds the page by the tag "pager:<pager id>:<tab>". A page whose fragment has not been
        // created gives null here, and getView then throws a NullPointerException.
        return activity.getFragmentManager().findFragmentByTag("pager:" + R.id.pager + ":" + tab).getView();
    }

    /** The texts of each shown row, the visible TextViews of a row joined by " | ". */
    protected static List<String> rows(ListView list) {
        // A fixed 360 by 2000 layout makes the ListView create children for the rows that fit.
        // getChildCount then counts those shown rows, not the adapter's items.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // For example, a row holding a label, a date and a button text gives "Alpha | Last
            // used: ... | Uninstall".
            rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }
        return rows;
    }

    /** The first text of each shown row: the app's label, or a separator's text. */
    protected static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (String row : rows(list)) {
            // The separator is escaped because split takes a regular expression.
            labels.add(row.split(" \\| ")[0]);
        }
        return labels;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            // Checked before TextView because a CheckBox is a TextView: a check box gives "[x]" or
            // "[ ]" and never its own label. Invisible views, their subtrees and empty TextViews
            // add nothing.
            if (view instanceof CheckBox) {
                out.add(((CheckBox) view).isChecked() ? "[x]" : "[ ]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    protected static AlertDialog dialog() {
        // The last dialog shown, or null when none has been shown. It may already be dismissed, so
        // callers check isShowing where that matters.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the showing single-choice dialog, then presses its button. */
    protected static void choose(int row, int button) {
        // Clicks the row with both position and id set to row and no view, then presses the
        // button.
        dialog().getListView().performItemClick(null, row, row);
        press(button);
    }

    /** Presses a button of the showing dialog. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }
}
