/*
 * Estimates system-wide CPU usage by sampling the aggregate cpu line of /proc/stat and comparing
 * it with the previous sample. A static initializer reads the maximum clock of the first core
 * once. Each calculateUsage() call skips calls that come too soon, saves the last counters, asks
 * updateCpuUsage() for a new sample and turns the differences into usage values scaled by ten. All
 * state is static and shared, so the first call after loading or after reset() only records a
 * baseline. A read error stops all further sampling for the life of the class.
 */
package com.almero.app.multitasking.status;

import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cpu {
	private static final String TAG = "Cpu";
    
    private static final File PROC_STAT = new File("/proc/stat");
    /**
     * Matches only the aggregate line, because "cpu" must be followed directly by whitespace;
     * per-core lines such as "cpu0" fail the pattern. The seven groups are the first seven
     * counters, in the order the group constants below name them.
     */
    private static final Pattern CPU_PARSER = Pattern.compile("cpu\\s+(\\d+)\\s+(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)");
    private static final int CPU_PARSER_GROUP_USER       = 1;
    private static final int CPU_PARSER_GROUP_USER_NICE  = 2;
    private static final int CPU_PARSER_GROUP_SYSTEM     = 3;
    private static final int CPU_PARSER_GROUP_IDLE       = 4;
    private static final int CPU_PARSER_GROUP_IOWAIT     = 5;
    private static final int CPU_PARSER_GROUP_IRQ        = 6;
    private static final int CPU_PARSER_GROUP_SOFTIRQ    = 7;
    
    /**
     * Calls closer together than this to the last sample are skipped by calculateUsage(), so very
     * short intervals never become the divisor.
     */
    private static final int MINIMUM_INTERVAL = 500;  // ms
    /**
     * Elapsed milliseconds are multiplied by this fixed core count to form the divisor; it is not
     * read from the device.
     */
    private static final int CPU_COUNT = 2;
    
    /**
     * Wall-clock milliseconds of the last successful sample. Zero means no baseline yet, which
     * both lets the next call pass the interval check and makes that call only record counters.
     */
    private static long cpuTime = 0;
    private static long cpuUserJiffies = 0;
    private static long cpuUserNiceJiffies = 0;
    private static long cpuSystemJiffies = 0;
    private static long cpuIdleJiffies = 0;
    private static long cpuIOWaitJiffies = 0;
    private static long cpuIrqJiffies = 0;
    private static long cpuSoftIrqJiffies = 0;
    
    private static long cpuNonIdleJiffies = 0;
    private static long cpuTotalJiffies = 0;
    
    /**
     * Set by failCpuRead() and never cleared, not even by reset(), so one failed read stops all
     * later sampling.
     */
    private static boolean cpuReadFailed = false;
    private static long cpuUserUsage, cpuSystemUsage;
    private static int cpuUserNiceUsage;
    /**
     * Usage scaled by ten, for example 453 for 45.3 percent; it keeps its last value when a call
     * is skipped or no new sample arrives.
     */
    public static int cpuTotalUsage;

    /**
     * The first line of the max-frequency file divided by 1000 with integer division; 0 when the
     * file is missing, unreadable, empty or not an integer.
     */
    public static final int cpuClock; 
    private static final int cpuCount;

    static {
        int clock = 0;
        File cpu_max_clock = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        FileReader fileReader = null;
        BufferedReader bufferReader = null;
        try {
            if( cpu_max_clock.exists() && cpu_max_clock.canRead() ) {
                fileReader = new FileReader(cpu_max_clock);
                bufferReader = new BufferedReader(fileReader, 132);
                final String line = bufferReader.readLine();
                if (line != null)
                    clock = Integer.parseInt(line) / 1000;
            }
        }catch(final java.io.IOException e) {
            // Only the clock is lost; the usage read from /proc/stat goes on.
            e.printStackTrace();
        }catch(final RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        cpuClock = clock;
        cpuCount = CPU_COUNT;
    }
    
    /**
     * Marks reading as failed for good; updateCpuUsage() then returns at once, cpuTime stops
     * changing, and calculateUsage() keeps its last results.
     */
    private static void failCpuRead(final Exception e) {
        cpuReadFailed = true;
        DMsg.v(TAG, "CPU read failed, canceling future reads.");
        if(e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing cpuTime makes the next calculateUsage() run at once but only take a fresh baseline,
     * so usage reads 0 until the call after that.
     */
    public static void reset() {
        cpuTime = 0;
        cpuTotalUsage = 0;
    }
    
    public static void calculateUsage() {
        if ((System.currentTimeMillis()-cpuTime) < MINIMUM_INTERVAL) {
            DMsg.v(TAG, "MINIMUM_INTERVAL return");
            return;
        }
        // The previous counters must be copied before updateCpuUsage() overwrites the shared
        // fields; prev_cpuTotalJiffies holds the non-idle sum, not the total that includes idle.
        long prev_cpuTime    = cpuTime;
        long prev_cpuTotalJiffies = cpuNonIdleJiffies;
        long prev_cpuUserJiffies      = cpuUserJiffies;
        long prev_cpuUserNiceJiffies  = cpuUserNiceJiffies;
        long prev_cpuSystemJiffies    = cpuSystemJiffies;

        updateCpuUsage();
        
        // A failed or unmatched read leaves cpuTime as it was, and no time has passed to divide by.
        if(prev_cpuTime != 0 && cpuTime != prev_cpuTime) {
            int usedTotalJiffies    = (int)(cpuNonIdleJiffies - prev_cpuTotalJiffies);
            int usedUserJiffies     = (int)(cpuUserJiffies - prev_cpuUserJiffies);
            int usedUserNiceJiffies = (int)(cpuUserNiceJiffies - prev_cpuUserNiceJiffies);
            int usedSystemJiffies   = (int)(cpuSystemJiffies - prev_cpuSystemJiffies);
            // Worked example: 1000 ms between samples gives 2 * 1000 = 2000; with 90 non-idle
            // jiffies used, 90 * 1000 * 10 / 2000 = 450, logged as 45.0.
            int timeJiffies       = cpuCount * (int)(cpuTime - prev_cpuTime);
            // Elapsed time is in milliseconds; the extra factor of 10 keeps
            // one decimal place of the usage value.
            cpuTotalUsage   = (usedTotalJiffies    * 1000 * 10) / timeJiffies;
            cpuUserUsage        = (usedUserJiffies     * 1000 * 10) / timeJiffies;
            cpuUserNiceUsage    = (usedUserNiceJiffies * 1000 * 10) / timeJiffies;
            cpuSystemUsage      = (usedSystemJiffies   * 1000 * 10) / timeJiffies;
            DMsg.v(TAG, "!!! cpuTotalUsage = " + Util.formatFloat2((float)cpuTotalUsage/10));
        }
    }
    
    /**
     * Reads only the first line of /proc/stat; when it is absent or does not match, no field
     * changes, cpuTime included.
     */
    private static void updateCpuUsage() {
        if( cpuReadFailed ) {
            return;
        }
        FileReader stat = null;
        BufferedReader statBuffer = null;
        try {
            stat = new FileReader(PROC_STAT);
            statBuffer = new BufferedReader(stat, 1024);
            final String cpuStatLine = statBuffer.readLine();
            if( cpuStatLine != null) {
                final Matcher cpuStatMatcher = CPU_PARSER.matcher(cpuStatLine);
                if( cpuStatMatcher.find() ) {
                    // The timestamp is taken only on a match, so cpuTime always belongs to the
                    // counters parsed with it.
                    cpuTime = System.currentTimeMillis();
                    cpuUserJiffies      = Long.parseLong(cpuStatMatcher.group(CPU_PARSER_GROUP_USER));
                    cpuUserNiceJiffies  = Long.parseLong(cpuStatMatcher.group(CPU_PARSER_GROUP_USER_NICE));
                    cpuSystemJiffies    = Long.parseLong(cpuStatMatcher.group(CPU_PARSER_GROUP_SYSTEM));
                    cpuIdleJiffies      = Long.parseLong(cpuStatMatcher.group(CPU_PARSER_GROUP_IDLE));
                    cpuIOWaitJiffies    = Long.parseLong(cpuStatMatcher.group(CPU_PARSER_GROUP_IOWAIT));
                    cpuIrqJiffies       = Long.parseLong(cpuStatMatcher.group(CPU_PARSER_GROUP_IRQ));
                    cpuSoftIrqJiffies   = Long.parseLong(cpuStatMatcher.group(CPU_PARSER_GROUP_SOFTIRQ));
                    
                    // Iowait, irq and softirq count as busy time here; only the idle counter is
                    // left out.
                    cpuNonIdleJiffies   = cpuUserJiffies + cpuUserNiceJiffies + cpuSystemJiffies +
                                               cpuIOWaitJiffies + cpuIrqJiffies + cpuSoftIrqJiffies;
                    cpuTotalJiffies     = cpuNonIdleJiffies + cpuIdleJiffies;
                }
            }
        } catch(final java.io.FileNotFoundException e) {
            failCpuRead(e);
        } catch(final java.io.IOException e) {
            failCpuRead(e);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (statBuffer != null) {
                try {
                    statBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
