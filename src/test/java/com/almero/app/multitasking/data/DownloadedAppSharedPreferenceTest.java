/*
 * Checks the Downloaded tab's stored settings on a fresh device and the rule that decides when an
 * app counts as unused.
 */
package com.almero.app.multitasking.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almero.app.multitasking.AppTest;
import org.junit.Test;
import standin.StandInDevice;

/** First-run defaults, alarm terms and the unused-app timeout the Downloaded tab rests on. */
public class DownloadedAppSharedPreferenceTest extends AppTest {

    @Test
    public void firstRunDefaultsAndAlarmTerms() throws Exception {
        device();
        DownloadedAppSharedPreference pref = DownloadedAppSharedPreference.getInstance(app);
        assertEquals(3, pref.getAlarmTerm());
        assertEquals(1, pref.getSettingPeriod());
        assertTrue(pref.getShowAlertDialog());
        long now = System.currentTimeMillis();
        // Times get one minute of slack because now is read apart from the preference's own clock
        // reading.
        assertEquals(now + 30 * StandInDevice.DAY, pref.getNextSettingAlarm(), 60000);
        // Terms 0 to 5 give 0, 7, 14, 30, 60 and 90 days ahead, so the default term 3 matches the
        // 30-day first alarm; term 6 is out of range and gives 0.
        long[] days = {0, 7, 14, 30, 60, 90};
        for (int term = 0; term < days.length; term++) {
            assertEquals("term " + term, now + days[term] * StandInDevice.DAY, pref.calNextSettingAlarm(term), 60000);
        }
        assertEquals(0, pref.calNextSettingAlarm(6));
    }

    @Test
    public void appTimesOutOnlyPastThePeriod() {
        DownloadedAppResumeInfo info = new DownloadedAppResumeInfo();
        long period = 30 * StandInDevice.DAY;
        long now = System.currentTimeMillis();
        // The timeout is strict: one second past the 30-day period times out, one second short of
        // it does not.
        assertTrue(info.checkAppTimeout(now - period - 1000, period));
        assertFalse(info.checkAppTimeout(now - period + 1000, period));
    }
}
