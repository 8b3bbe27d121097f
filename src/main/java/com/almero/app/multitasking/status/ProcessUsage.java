/*
 * Estimates CPU usage per process from the change in each process's CPU time between calls to
 * update. pidToCpuTime keeps the last CPU time seen for each pid across calls. pidToUsage is
 * rebuilt on every accepted update and read by getUsage. reset clears both maps, so every pid must
 * then be sampled twice more before it has a usage.
 */
package com.almero.app.multitasking.status;

import com.almero.app.multitasking.data.ProcessInfo;
import com.almero.app.multitasking.util.DMsg;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessUsage {
    private static final String TAG = "ProcessUsage";
    
    /**
     * Entries are replaced but never removed for pids missing from later updates; only reset
     * clears them.
     */
    private static final Map <Integer, Integer> pidToCpuTime = new HashMap <Integer, Integer>();
    private static final Map <Integer, Float>   pidToUsage   = new HashMap <Integer, Float>();
    private static final int MINIMUM_INTERVAL   = 1000; /* 1000ms */
    private static long lastReadTime            = 0L;
    
    public static float getUsage( int pid ) {
        Float usage = pidToUsage.get( pid );
        
        // Pids with no usage from the last update, including ones seen only once, read as 0.
        return ( usage == null ? 0f : usage );
    }
    
    public static void reset() {
        try {
            pidToCpuTime.clear();
            pidToUsage.clear();
        } catch ( UnsupportedOperationException e ) {
            e.printStackTrace();
        }
    }
    
    public static synchronized void update( Collection <Integer> pids ) {
        long now    = System.currentTimeMillis();
        float diff  = now - lastReadTime;
        int consumeCpuTime,
            lastCpuTime,
            newCpuTime;
        
        // Calls within 1000 ms of the last accepted one are ignored. lastReadTime starts at 0, so
        // the first call always proceeds.
        if ( diff < MINIMUM_INTERVAL ) {
            return;
        }
        
        lastReadTime = now;
        pidToUsage.clear();
        
        Iterator <Integer> itr = pids.iterator();
        while ( itr.hasNext()) {
            Integer pidKey = itr.next();
            int pid = pidKey;
            ProcessInfo processInfo = new ProcessInfo( pid );
            // Only processes with status STATUS_OK are counted. A pid gets a usage only after two
            // such samples.
            if ( processInfo.getStatus() == ProcessInfo.STATUS_OK ) {
                newCpuTime              = processInfo.getCpuTimeMs();
                Integer oldCpuTimeObj   = pidToCpuTime.get( pidKey );
                
                pidToCpuTime.put( pidKey, newCpuTime );
                
                if ( oldCpuTimeObj != null ) {                  
                    lastCpuTime     = oldCpuTimeObj;
                    // CPU ms times 1000 over elapsed ms; for example, 250 ms of CPU time in a 1000
                    // ms window gives 250.
                    consumeCpuTime   = ( newCpuTime - lastCpuTime ) * 1000; 
                    float usage     = consumeCpuTime / diff;
                    
                    DMsg.v( TAG, " ----------> pid (" + pid + ") = " + processInfo.getProcessName() + ", usage = " + usage ); 
                    pidToUsage.put( pidKey, usage );
                }

            }
        }
    }
    
    
}
