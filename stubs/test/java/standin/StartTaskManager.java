/*
 * The start: runs the task manager in its host (Robolectric) on the stand-in device, the way a
 * user opens it from the launcher, shows each of the four tabs in turn, prints what each shows and
 * writes target/screens/<tab>.png; then places the widget in a 1x1 and a wide size on the
 * stand-in launcher, taps it, ends all from it and recolours it by a theme broadcast.
 *
 *   mvn test -Dtest=StartTaskManager [-Ddevice=stubs/device.txt] [-Dcarrier=SKT-KOR] [-Dsecretmode=1]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.almero.app.multitasking.activity.MultiTaskingActivity;
import com.almero.appwidget.multitasking.MyWidgetManager;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTaskManager {
    private static final String[] TABS = {"running", "protected", "downloaded", "system"};

    @Test
    public void start() throws Exception {
        ShadowSystemProperties.override("ro.carrier", System.getProperty("carrier", "unknown"));
        ShadowSystemProperties.override("persist.sky.kg.secretmode", System.getProperty("secretmode", "0"));
        StandInDevice.loadFile(System.getProperty("device", "stubs/device.txt"));
        System.out.println("device: " + System.getProperty("device", "stubs/device.txt")
                + ", ro.carrier=" + System.getProperty("carrier", "unknown")
                + ", secret mode=" + System.getProperty("secretmode", "0"));

        ActivityController<MultiTaskingActivity> controller =
                Robolectric.buildActivity(MultiTaskingActivity.class).setup().visible();
        MultiTaskingActivity activity = controller.get();
        StandInLauncher launcher = new StandInLauncher();
        launcher.run(); // starts UpdateService, as Android does on the activity's request
        ActionBar bar = activity.getActionBar();
        for (int tab = 0; tab < TABS.length; tab++) {
            bar.setSelectedNavigationItem(tab);
            settle();
            if (tab == 3) {
                Thread.sleep(3200); // one more UpdateService broadcast, for a second CPU and network sample
                settle();
            }
            System.out.println("\n== " + bar.getTabAt(tab).getText() + " tab ==");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                settle();
            }
            // Finds each page by the FragmentPagerAdapter stub's "pager:" tag, which support-v13's
            // own adapter would not give it.
            View page = activity.getFragmentManager().findFragmentByTag(
                    "pager:" + com.almero.app.multitasking.R.id.pager + ":" + tab).getView();
            print(page);
            screenshot(activity.getWindow().getDecorView(), TABS[tab]);
        }
        controller.pause().stop().destroy();
        widget(launcher);
        launcher.close();
    }

    private static void widget(StandInLauncher launcher) {
        System.out.println("\n== Widget ==");
        int small = launcher.place(74);
        int wide = launcher.place(150);
        System.out.println("1x1 widget " + small + ": " + launcher.count(small) + " running apps; wide widget " + wide
                + ": " + launcher.count(wide) + " running apps");
        launcher.tap(small, com.almero.app.multitasking.R.id.widget_bg);
        android.content.Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("tap opens: " + RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
        launcher.tap(wide, com.almero.app.multitasking.R.id.btn_widget_end_all_task);
        System.out.println("end all: \"" + ShadowToast.getTextOfLatestToast() + "\"; now " + launcher.count(small)
                + " and " + launcher.count(wide) + " running apps");
        launcher.send(new android.content.Intent(MyWidgetManager.ACTION_MYWIDGET_UPDATE).putExtra("widget_id", small)
                .putExtra("update_target", 3).putExtra("bg1_color", 0xff1565c0).putExtra("text1_color", 0xffffeb3b)
                .putExtra("outline1_color", 0xffffeb3b).putExtra("theme", "black"));
        System.out.println("theme for widget " + small + ": " + colours(launcher, small) + "; widget " + wide + ": "
                + colours(launcher, wide));
        launcher.send(new android.content.Intent(MyWidgetManager.ACTION_MYWIDGET_UPDATE).putExtra("widget_id", small)
                .putExtra("applyall", true).putExtra("update_target", 3).putExtra("bg1_color", 0xff2e7d32)
                .putExtra("text1_color", 0xffffffff));
        System.out.println("theme for all from widget " + small + ": " + colours(launcher, small) + "; widget " + wide
                + ": " + colours(launcher, wide));
        for (int id : new int[] {small, wide}) {
            View view = launcher.view(id);
            view.measure(View.MeasureSpec.makeMeasureSpec(id == small ? 80 : 160, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            try {
                screenshot(view, id == small ? "widget_1x1" : "widget_wide");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String colours(StandInLauncher launcher, int id) {
        View view = launcher.view(id);
        return String.format("background #%08x, text #%08x", ((android.graphics.drawable.ColorDrawable) view.getBackground())
                .getColor(), ((TextView) view.findViewById(com.almero.app.multitasking.R.id.widget_running_task_count))
                .getCurrentTextColor());
    }

    /** Lets the app's timers, loader threads and the 3 s refresh run. */
    private static void settle() throws InterruptedException {
        // Eight rounds advance the main looper four seconds in all, half a second each, with 100
        // ms of real time between them for background threads.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(list.getCount() + " rows:");
            // Only rows laid out as children are printed, which may be fewer than the count
            // printed above.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i), new StringBuilder()));
            }
        } else if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "] " + (view.isEnabled() ? "enabled" : "disabled"));
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ");
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (dimmed)").append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screens/" + name + ".png");
    }
}
