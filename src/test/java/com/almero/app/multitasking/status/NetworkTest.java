/*
 * Checks that loopback traffic stays out of the download rate Network works out from /proc/net/dev
 * between two calculateUsage calls.
 */
package com.almero.app.multitasking.status;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Network rates from /proc/net/dev, loopback left out. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void loopbackTrafficIsNotCounted() throws Exception {
        // This first calculateUsage sets the baseline; 16 MiB then crosses loopback.
        Thread.sleep(600);
        Network.calculateUsage();
        long start = System.currentTimeMillis();
        int sent = 16 << 20;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket peer = server.accept()) {
            Thread reader = new Thread(() -> {
                try (InputStream in = peer.getInputStream()) {
                    byte[] buffer = new byte[1 << 16];
                    // The reader drains until read returns -1, which happens once the client's
                    // output stream is closed below.
                    while (in.read(buffer) > 0) {
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            reader.start();
            try (OutputStream out = client.getOutputStream()) {
                out.write(new byte[sent]);
            }
            reader.join();
        }
        // Pads the gap between the two samples to at least 600 ms.
        Thread.sleep(Math.max(0, 600 - (System.currentTimeMillis() - start)));
        Network.calculateUsage();
        // Loopback rate in bits per second is 8000 times bytes over ms: 16 MiB in 600 ms is about
        // 224 Mbit/s, and the reported rate must stay under half of that.
        long loopbackBps = 8000L * sent / (System.currentTimeMillis() - start);
        assertTrue(Network.getDownBps() + " bps", Network.getDownBps() < loopbackBps / 2);
    }
}
