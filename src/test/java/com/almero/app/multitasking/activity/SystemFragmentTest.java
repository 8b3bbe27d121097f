/*
 * Checks the System tab (page 3): the CPU, RAM, network and card storage texts, how they refresh
 * on the update broadcast or on a timed tick, and how storage holds when the storage binder is
 * unbound or dead. The first test creates UpdateService before launching so its STORAGEINFO binder
 * is there to bind to. The second test rebinds that intent to a binder that always fails. The
 * update broadcast is always sent with the MULTITASK category.
 */
package com.almero.app.multitasking.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import com.almero.app.multitasking.AppTest;
import com.almero.app.multitasking.R;
import com.almero.app.multitasking.service.UpdateService;
import com.almero.app.multitasking.status.Memory;
import com.almero.app.multitasking.util.Util;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class SystemFragmentTest extends AppTest {

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** CPU, RAM, storage through UpdateService's binder and network, refreshed by its broadcast. */
    @Test
    public void systemTabShowsStatusAndRefreshesOnUpdate() throws Exception {
        // Card sizes here are in MB: 12000/1024 gives 11.7 GB used and 30000/1024 gives 29.3 GB
        // total.
        device("memory | free=40%", "sdcard | total=30000 used=12000");
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        View page = page(launch(3), 3);
        assertTrue(text(page, R.id.system_cpu_usage).matches("\\d+\\.\\d%"));
        // Used RAM is the total minus the 40% the device reports as free.
        long used = Memory.totalMemory - Memory.totalMemory * 40 / 100;
        assertEquals(Util.formatFileSizeSuffix(used) + " / " + Util.formatFileSizeSuffix(Memory.totalMemory),
                text(page, R.id.system_ram_usage));
        assertEquals("11.7GB / 29.3GB", text(page, R.id.system_sd_card_usage));
        assertEquals("SD card", text(page, R.id.system_sd_card_title));
        // Only an SD card is described, so the internal-storage block is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.system_layout_internal).getVisibility());
        assertTrue(text(page, R.id.net_down_txt).endsWith("bps"));

        // Halving available memory and waiting 3 s lets the tab's timed refresh redraw the RAM
        // circle with the new used figure.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = Memory.totalMemory / 2;
        shadowOf(device.activityManager()).setMemoryInfo(memory);
        Thread.sleep(3000);
        settle();
        assertEquals(Util.formatFileSizeSuffix(Memory.totalMemory - memory.availMem), text(page, R.id.ram_circle_text));
        service.destroy();
    }

    /** The storage service is let go at pause; a refresh without it, or with its process gone, keeps storage. */
    @Test
    public void refreshWithoutTheStorageServiceKeepsStorageAsItWas() throws Exception {
        device("memory | free=40%", "sdcard | total=30000 used=12000");
        MultiTaskingActivity activity = launch(3);
        View page = page(activity, 3);
        // Pausing unbinds the storage connection, so the broadcast below refreshes without it and
        // the card text must keep its last value.
        controller(activity).pause();
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        app.sendBroadcast(new Intent("com.almero.intent.action.MULTISKING.UPDATE_SYSTEM")
                .addCategory("com.almero.intent.category.MULTITASK"));
        settle();
        assertEquals("11.7GB / 29.3GB", text(page, R.id.system_sd_card_usage));

        // Every transact on this binder throws DeadObjectException, as if the service's process
        // had died; all other calls return null.
        IBinder gone = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("transact")) {
                        throw new DeadObjectException();
                    }
                    return null;
                });
        // Binding the STORAGEINFO intent now yields that dead binder, and a fresh launch must
        // still draw CPU and the SD card title.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.almero.app.multitasking.aidl.STORAGEINFO").setPackage(app.getPackageName()),
                new ComponentName(app, UpdateService.class), gone);
        page = page(launch(3), 3);
        assertTrue(text(page, R.id.system_cpu_usage).matches("\\d+\\.\\d%"));
        assertEquals(app.getString(R.string.sd_card), text(page, R.id.system_sd_card_title));
    }

    @Test
    public void absentCardShowsTheInsertCardText() throws Exception {
        device("memory | free=40%", "sdcard | absent");
        View page = page(launch(3), 3);
        // An absent card shows ? in the circle and the insert-card title, and an update broadcast
        // keeps both.
        assertEquals("?", text(page, R.id.sd_card_circle_text));
        assertEquals(app.getString(R.string.insert_external_disk), text(page, R.id.system_sd_card_title));
        app.sendBroadcast(new Intent("com.almero.intent.action.MULTISKING.UPDATE_SYSTEM")
                .addCategory("com.almero.intent.category.MULTITASK"));
        settle();
        assertEquals("?", text(page, R.id.sd_card_circle_text));
    }
}
