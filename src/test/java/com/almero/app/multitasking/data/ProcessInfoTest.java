/*
 * Checks ProcessInfo against the host's own /proc files, so it needs a Linux host.
 */
package com.almero.app.multitasking.data;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RAM from /proc/<pid>/statm and CPU time from /proc/<pid>/stat. */
@RunWith(RobolectricTestRunner.class)
public class ProcessInfoTest {

    @Test
    public void memoryAndCpuTimeAreParsedFromProc() throws Exception {
        String[] statm = new String(Files.readAllBytes(Paths.get("/proc/1/statm"))).trim().split(" ");
        // Memory is resident pages minus shared pages (statm fields 2 and 3) times 4096-byte
        // pages, read here for pid 1.
        assertEquals((Integer.parseInt(statm[1]) - Integer.parseInt(statm[2])) * 4096, new ProcessInfo(1).getMemory());

        int pid = (int) ProcessHandle.current().pid();
        ProcessInfo info = new ProcessInfo(pid);
        assertEquals(ProcessInfo.STATUS_OK, info.getStatus());
        String[] stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat"))).split(" ");
        // CPU time is stat fields 14 and 15 (user plus system); 200 apart is allowed because the
        // process keeps running between the two reads.
        assertEquals(Integer.parseInt(stat[13]) + Integer.parseInt(stat[14]), info.getCpuTimeMs(), 200);

        // A pid with no /proc entry reads as zero memory and zero CPU, with the not-parsed status.
        ProcessInfo gone = new ProcessInfo(Integer.MAX_VALUE);
        assertEquals(0, gone.getMemory());
        assertEquals(ProcessInfo.STATUS_NOT_PARSED, gone.getStatus());
        assertEquals(0, gone.getCpuTimeMs());
    }
}
