/*
 * Pins the exact texts the Util size, rate and float formatters produce.
 */
package com.almero.app.multitasking.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The size and rate texts the Running and System tabs show. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void sizesAndRatesAreFormattedByTheirUnitSteps() {
        // US locale keeps the decimal separator a dot.
        Locale.setDefault(Locale.US);
        assertEquals("900B", Util.formatFileSizeSuffix(900));
        assertEquals("1KB", Util.formatFileSizeSuffix(1024));
        // 1.5 MiB shows as 1MB but 1.5 GiB as 1.5GB: one decimal appears only from GB up.
        assertEquals("1MB", Util.formatFileSizeSuffix(1572864));
        assertEquals("1.5GB", Util.formatFileSizeSuffix(1610612736L));
        assertEquals("2.0TB", Util.formatFileSizeSuffix(2L << 40));
        assertEquals("1", Util.formatFileSize(1000000));
        assertEquals("900.0", Util.formatNetwork(900));
        // Rates: 1000 gives 1.0K, and 1,024,000 gives 1.0M.
        assertEquals("1.0K", Util.formatNetwork(1000));
        assertEquals("1.0M", Util.formatNetwork(1000 * 1024));
        assertEquals("0B", Util.formatDataUsage(0));
        // formatDataUsage rounds: 1536 bytes gives 2KB, and 305152 bytes is exactly 298KB.
        assertEquals("2KB", Util.formatDataUsage(1536));
        assertEquals("298KB", Util.formatDataUsage(305152));
        assertEquals("0.50", Util.formatFloat2(0.5f));
    }
}
