/*
 * The start: runs the task manager in its host (Robolectric) on the stand-in device, the way a
 * user opens it from the launcher, shows each of the four tabs in turn, prints what each shows and
 * writes target/screens/<tab>.png.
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
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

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
        ActionBar bar = activity.getActionBar();
        for (int tab = 0; tab < TABS.length; tab++) {
            bar.setSelectedNavigationItem(tab);
            settle();
            System.out.println("\n== " + bar.getTabAt(tab).getText() + " tab ==");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                settle();
            }
            View page = activity.getFragmentManager().findFragmentByTag(
                    "pager:" + com.almero.app.multitasking.R.id.pager + ":" + tab).getView();
            print(page);
            screenshot(activity.getWindow().getDecorView(), TABS[tab]);
        }
        controller.pause().stop().destroy();
    }

    /** Lets the app's timers, loader threads and the 3 s refresh run. */
    private static void settle() throws InterruptedException {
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
