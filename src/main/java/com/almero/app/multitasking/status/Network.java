/*
 * Samples /proc/net/dev to estimate network throughput in bits per second, leaving out the
 * loopback interface. calculateUsage is the entry point. At most once per 500 ms it saves the
 * previous byte totals and sample time, calls updateNet to re-read the file, and turns the change
 * into download and upload rates that the two getters return. All state is static and shared, and
 * the first sample only primes the totals. Any read failure goes through failRead, which zeroes
 * everything and sets a flag that stops all later reads.
 */
package com.almero.app.multitasking.status;

import com.almero.app.multitasking.util.DMsg;
import com.almero.app.multitasking.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Network {
    private static final String TAG = "Network";
    /**
     * Group 1 is the interface name, group 2 the first counter after the colon and group 3 the
     * ninth. The seven counters between them are matched but not captured.
     */
    private static final Pattern NET_PARSER = Pattern.compile(
            "^\\s*([a-z0-9_]*)\\s*:\\s*(\\d+)\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*(\\d+)",
            Pattern.CASE_INSENSITIVE);
    
    private static final File procNetDev    = new File("/proc/net/dev");;
    /**
     * Set only by failRead and never cleared; while it is true, updateNet returns at once.
     */
    private static boolean netReadFailed    = false;
    private static final int INTERVAL       = 500;
    /**
     * Time of the latest read in ms. It stays 0 until the first read, and calculateUsage uses that
     * to skip computing a rate.
     */
    private static long  netTime            = 0;
    private static long  netDownBytes       = 0;
    private static long  netUpBytes         = 0;

    private static int  netDownBps           = 0;
    private static int  netUpBps             = 0;
    
    static {
        // Checks the file at class load, so a missing or unreadable file disables reading before
        // the first call.
        try {
            if (!procNetDev.exists() || !procNetDev.canRead()) {
                throw new IOException();
            }
        } catch ( Exception e ) {
            failRead( e );
        }

    }

    /**
     * Re-reads the whole file and sums received bytes (first counter) and sent bytes (ninth
     * counter) over every matching line other than lo, then stores the sums as the new totals. The
     * totals are replaced only after the whole file has been read. Lines that don't match, such as
     * the headers, add nothing.
     */
    private static void updateNet() {
        if (netReadFailed) {
            return;
        }

        FileReader netReader  = null;
        BufferedReader netIn  = null;
        String      netStr    = null;
        long downBytes        = 0;
        long upBytes          = 0;

        try {
            if (!procNetDev.exists() || !procNetDev.canRead()) {
                throw new IOException();
            }

            netReader = new FileReader( procNetDev );
            netIn     = new BufferedReader( netReader, 132 );

            Matcher m;
            if ( null != netIn ) {
                // The timestamp is taken before reading, so the rate period runs from one read
                // start to the next.
                netTime = System.currentTimeMillis();
                netStr  = netIn.readLine();
                while ( null != netStr ) {
                    m = NET_PARSER.matcher( netStr );
                    if ( m.find() ) {
                        // Skip the loopback interface
                        if ( !m.group( 1 ).toLowerCase().equals( "lo" )) {
                            downBytes += Long.parseLong( m.group( 2 ));
                            upBytes   += Long.parseLong( m.group( 3 ));
                        }
                    }
                    netStr  = netIn.readLine();
                }

                netDownBytes   = downBytes;
                netUpBytes     = upBytes;
            }
        } catch ( FileNotFoundException e ) {
            failRead( e );
        } catch ( IOException e ) {
            failRead( e );
        } finally {
            if ( null != netReader ) {
                try {
                    netReader.close();
                } catch ( IOException e ) {
                    failRead( e );
                }
            }
            
            if ( null != netIn ) {
                try {
                    netIn.close();
                } catch ( IOException e ) {
                    failRead( e );
                }
            }
        }
    }

    public static void calculateUsage() {
        try {
            long now = System.currentTimeMillis();
            // Throttles sampling: a call less than INTERVAL ms after the last read leaves the
            // rates as they are.
            if ((now - netTime) >= INTERVAL) {
                long oldTime    = netTime;
                long oldDown    = netDownBytes;
                long oldUp      = netUpBytes;
    
                updateNet();
    
                if (oldTime != 0) {
                    long down = netDownBytes - oldDown;
                    long up = netUpBytes - oldUp;
                    int period = (int) (netTime - oldTime);
                    // Bytes times 8 gives bits, and times 1000 over a period in ms gives bits per
                    // second. For example, 64,000 bytes in 500 ms gives 1,024,000, which is logged
                    // as 1000.0 Kbps.
                    netDownBps = (int) ((float)(1000 * down * 8) / period);
                    netUpBps   = (int) ((float)(1000 * up * 8) / period);
                    
                    DMsg.v(TAG, "down  = " + Util.formatFloat1(netDownBps / 1024f) + "Kbps , up= " + Util.formatFloat1(netUpBps / 1024f) + "Kbps");
                }
            }
        } catch (RuntimeException ex) {
            failRead(ex);
        }
    }
    
    public static int getDownBps() {
        
        // Clamped to 0 so that a drop in the summed counters between samples, which yields a
        // negative rate, reads as no traffic.
        return (netDownBps < 0 ? 0 : netDownBps);
    }
    
    public static int getUpBps() {
        return (netUpBps < 0 ? 0 : netUpBps);
    }
    
    private static void failRead( Exception e ) {
        netReadFailed  = true;
        netDownBytes   = 0;
        netUpBytes     = 0;
        netDownBps     = 0;
        netUpBps       = 0;
        
        System.err.println("Network read failed.");
       
        if (null != e) {
            e.printStackTrace();
        }
    }
  
}
