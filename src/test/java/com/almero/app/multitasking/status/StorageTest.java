/*
 * Checks card sizes from Storage and Memory and a round trip of IStorageInfo through its binder.
 */
package com.almero.app.multitasking.status;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.os.IBinder;
import com.almero.app.multitasking.AppTest;
import com.almero.app.multitasking.aidl.IStorageInfo;
import com.almero.app.multitasking.service.UpdateService;
import java.lang.reflect.Proxy;
import org.junit.Test;

/** Card sizes as {total, used}, -1 when absent, and their trip through IStorageInfo's Parcel. */
public class StorageTest extends AppTest {

    @Test
    public void absentCardsReadAsMinusOne() throws Exception {
        // With no card every getter returns {-1, -1}.
        device("sdcard | absent");
        assertArrayEquals(new long[] {-1, -1}, Storage.getExternalStorageSize());
        assertArrayEquals(new long[] {-1, -1}, Storage.get2ndExternalStorageSize());
        assertArrayEquals(new long[] {-1, -1}, Memory.get2ndExternalStorageSize());
    }

    @Test
    public void storageInfoTravelsThroughAParcel() throws Exception {
        device("sdcard | total=2048 used=512");
        // The proxy hands each transact to UpdateService's stub and returns null for everything
        // else. queryLocalInterface therefore gives null, so Stub.asInterface builds the
        // marshalling proxy and every call goes through Parcels.
        IBinder stub = new UpdateService().onBind(null);
        IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> method.getName().equals("transact")
                        ? stub.transact((Integer) args[0], (android.os.Parcel) args[1], (android.os.Parcel) args[2], (Integer) args[3])
                        : null);
        IStorageInfo info = IStorageInfo.Stub.asInterface(remote);
        // 2048 and 512 MB come back in bytes (shifted left by 20); the absent second card stays
        // {-1, -1} and reports as unused.
        assertArrayEquals(new long[] {2048L << 20, 512L << 20}, info.getExternalStorageSize());
        assertArrayEquals(new long[] {-1, -1}, info.getSecondExternalStorageSize());
        assertFalse(info.usedSecondExternalStorage());
    }
}
