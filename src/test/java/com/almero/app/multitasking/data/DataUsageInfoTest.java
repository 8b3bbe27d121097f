/*
 * Checks which daily traffic samples DataUsageInfo adds up for the current billing cycle, set by
 * the cycleday line, and that it reports failure when there is no cycle policy.
 */
package com.almero.app.multitasking.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almero.app.multitasking.AppTest;
import java.util.Calendar;
import org.junit.Test;

/** The billing-cycle window: from the policy's cycle day to the day before the next one. */
public class DataUsageInfoTest extends AppTest {

    private long foregroundBytes(int cycleDay) throws Exception {
        // Foreground samples of 100, 20, 3 and 4000 bytes today and 1, 2 and 40 days back, so each
        // window gives its own total.
        device("app | com.example.alpha | Alpha | launcher",
                "data | com.example.alpha | fg=100 bg=0 daysago=0", "data | com.example.alpha | fg=20 bg=0 daysago=1",
                "data | com.example.alpha | fg=3 bg=0 daysago=2", "data | com.example.alpha | fg=4000 bg=0 daysago=40",
                "cycleday | " + cycleDay);
        int uid = device.uid("com.example.alpha");
        DataUsageInfo info = DataUsageInfo.getInstance(app, uid);
        assertTrue(info.updateDetailData(uid));
        return info.getForegroundBytes(uid);
    }

    @Test
    public void windowStartsOnTheCycleDay() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // On the 10th, cycle day 9 counts 100+20=120, and cycle day 28 starts the window on last
        // month's 28th and counts 100+20+3=123 but not the sample 40 days back; the guards keep
        // each cycle day a real day before or after today.
        assertEquals("cycle day today", 100, foregroundBytes(today));
        if (today > 2) {
            assertEquals("cycle day yesterday", 120, foregroundBytes(today - 1));
        }
        if (today < 28) {
            assertEquals("cycle day on the 28th, after today", 123, foregroundBytes(28));
        }
    }

    @Test
    public void withoutAPolicyNothingCanBeRead() throws Exception {
        // No cycleday line, so updateDetailData returns false.
        device("app | com.example.alpha | Alpha | launcher", "data | com.example.alpha | fg=100 bg=0");
        assertFalse(DataUsageInfo.getInstance(app, 10001).updateDetailData(10001));
    }
}
