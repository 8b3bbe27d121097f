/*
 * Describes one running process by pid. It reads resident memory from /proc/<pid>/statm once at
 * construction and reads CPU times from /proc/<pid>/stat on each loadStatus call, parsing each
 * line with regular expressions built in the static block. It also keeps the app label, icon,
 * package list and importance taken from a RunningAppProcessInfo. Both readers store their Matcher
 * and write the shared status field, so status reflects whichever read ran last. Per-uid
 * foreground and background byte counts come from a DataUsageInfo held in a static field that a
 * forRunningAppProcessInfo call may replace.
 */
package com.almero.app.multitasking.data;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.Log;

import com.almero.app.multitasking.util.DMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessInfo {

    private static final String TAG = "ProcessInfo";

    private String processName;
    private Drawable icon;
    private String label;
    private float usage = 0.0F;
    /**
     * Resident minus shared bytes, computed once in the constructor; it is 0 when statm could not
     * be read or matched, because getMemoryInt then returns 0 for both fields.
     */
    private long memory = 0;
    private int pid;
    private int runOrder;
    private int uid;
    private String[] pkgList;
    private int importance;
    private boolean mExcluded;
    private int taskId;
    private boolean runTaskEnable;
    private boolean protectChecked;

    private long backgroundData;
    private long foregroundData;
   
    // RAM
    private static final Map<String, Integer> PROCESS_STAT_MEMORY_FIELD_MAP;
    private static final Pattern PROCESS_STAT_MEMORY;
    /**
     * Holds the match from a successful statm find and stays null until loadMemory matches;
     * getMemoryInt reads its groups.
     */
    private Matcher statMemoryMatcher;
    /**
     * Set once statm has matched, after which loadMemory returns at once, so memory is not read
     * again.
     */
    private boolean loadMemoryComplete = false;

    // CPU
    private android.os.Process mProcess = new android.os.Process();
    private static final Map<String, Integer> PROCESS_STAT_FIELD_MAP;
    private static final Pattern PROCESS_STAT;
    /**
     * Replaced on each successful loadStatus, so getStatInt reads the most recent stat line.
     */
    private Matcher statMatcher;
   
    public static final int STATUS_OK = 0;
    public static final int STATUS_DOES_NOT_EXIST = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_NOT_PARSED = 3;
   
    /**
     * Static, so all instances share it; dataUsageInfoUpdateData uses whichever instance the
     * latest forRunningAppProcessInfo call stored.
     */
    private static DataUsageInfo dataUsageInfo;

    /**
     * Starts as STATUS_NOT_PARSED and is written by both loadMemory and loadStatus; it is left
     * unchanged when the proc file is missing, unreadable or empty.
     */
    public int status = STATUS_NOT_PARSED;
   
   
    public String getProcessName() {
        return processName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getPid() {
        return pid;
    }
   
    public int getRunOrder() {
        return runOrder;
    }

    public String getLabel() {
        return label;
    }
   
    public float getUsage() {
        return usage;
    }
   
    public void setUsage(float _usage) {
        usage = _usage;
    }
   
    public long getMemory() {
        return memory;
    }
   
    public int getTaskId() {
        return taskId;
    }
   
    public boolean getRunTaskEnable() {
        return runTaskEnable;
    }

    public boolean getProtectChecked() {
        return protectChecked;
    }

    public void setProtectChecked(boolean check) {
        protectChecked = check;
    }

    /**
     * Asks the shared DataUsageInfo to refresh this uid. On success it copies both byte counts,
     * and on failure it stores -1 in each as a marker. On RemoteException it keeps the earlier
     * values, which are 0 before the first success. It relies on dataUsageInfo having been set by
     * forRunningAppProcessInfo.
     */
    public void dataUsageInfoUpdateData() {
        try {
            DMsg.v(TAG, "dataUsageInfoUpdateData!!!");
            if (dataUsageInfo.updateDetailData(uid)) {
                Log.i(TAG, "updateDetailData Success");
                backgroundData = dataUsageInfo.getBackgroundBytes(uid);
                foregroundData = dataUsageInfo.getForegroundBytes(uid);
            } else {
                Log.i(TAG, "updateDetailData fail");
                backgroundData = -1;
                foregroundData = -1;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
       
    }
   
   
    public long getBackgroundData() {
        return backgroundData;
    }
   
    public long getForegroundData() {
        return foregroundData;
    }

    /**
     * Reads memory immediately, so creating the object touches /proc; if the pid's statm is gone,
     * memory ends up 0.
     */
    public ProcessInfo(int _pid) {
        pid = _pid;
        mExcluded = false;
       
        // support: Memory
        memory = getResidentNonSharedMemory();
    }

    /**
     * Builds an instance from the system's process record, using the passed package name as
     * processName rather than the record's own process name. Label and icon come from
     * PackageManager, falling back to "none!!" and the default activity icon when the package is
     * not found.
     */
    public static ProcessInfo forRunningAppProcessInfo(PackageManager pm,
            ActivityManager.RunningAppProcessInfo runningProcessInfo, int runningOrder,
            boolean bExcluded,String runPackageName, int runTaskId, boolean enable, boolean bProtect) {
       
        ProcessInfo processInfo = new ProcessInfo(runningProcessInfo.pid);

        processInfo.processName = runPackageName;
        // Copying the array keeps later changes to the system record's pkgList out of this object.
        processInfo.pkgList = runningProcessInfo.pkgList.clone();
        processInfo.importance = runningProcessInfo.importance;
        processInfo.runOrder = runningOrder;
        processInfo.mExcluded = bExcluded;
        processInfo.taskId = runTaskId;
        processInfo.runTaskEnable=enable;
        processInfo.uid=runningProcessInfo.uid;
        processInfo.protectChecked = bProtect;
       
        // Replaces the shared static instance only when DataUsageInfo already holds one; otherwise
        // the previous value, possibly null, remains.
        if(DataUsageInfo.dataUsageInfo != null) {
            dataUsageInfo = DataUsageInfo.getInstance(processInfo.uid);
            DMsg.i(TAG,"get"+processInfo.processName+"'s DataUsageInfo");
        }
       
        try {
            PackageInfo pInfo;
            pInfo = pm.getPackageInfo(runPackageName, PackageManager.GET_DISABLED_COMPONENTS);

            processInfo.label = pInfo.applicationInfo.loadLabel(pm).toString();
            processInfo.icon = pInfo.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            processInfo.label = "none!!";
            processInfo.icon = pm.getDefaultActivityIcon();
        }


        DMsg.v(TAG, "pid = " + processInfo.pid + "\tname = " + processInfo.processName + "\tlabel = " + processInfo.label + ":\n");
        int i = 0;
        for (String packageName : processInfo.pkgList) {
            DMsg.v(TAG, "\tpackage[" + i + "]= " + packageName);
            i++;
        }

        return processInfo;
    }

    public boolean isExcluded() {
        return mExcluded;
    }
   
    public void setExcluded(boolean excluded) {
        mExcluded = excluded;
    }
   
    /**
     * Maps the stored importance code to a display word; any code not listed gives "empty".
     */
    public String getImportanceString() {
        String text = "";

        DMsg.v(TAG, "runningProcessInfo.importance code : " + importance);
        switch (importance) {
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
            text = "Foreground";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
            text = "Visible";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
            text = "Service";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
            text = "Background";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26:
            text = "Perceptible";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
            text = "emtpy";
            break;
        case ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE:
            text = "Provider in Use";
            break;
        case ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE:
            text = "Service in Use";
            break;
        case ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN:
            text = "Unknown";
            break;
        default:
            text = "empty";
            break;
        }
        return text;
    }


    // resident minus shared memory in bytes, assuming 4 KB pages
    private long getResidentNonSharedMemory() {
        loadMemory();

        long resident = getMemoryInt("resident")*4L*1024;
        long share = getMemoryInt("share")*4L*1024;
        return resident - share;
    }

    /**
     * Looks up the capture group number for key and parses that group of the last statm match. It
     * returns 0 when nothing has matched or the key is unknown. With the map built in the static
     * block, "resident" is group 2 and "share" is group 3.
     */
    private int getMemoryInt(String key) {
        int value = 0;

        if (statMemoryMatcher == null) {
            DMsg.v(TAG, "statMemoryMatcher == null");
        } else if (PROCESS_STAT_MEMORY_FIELD_MAP == null) {
            DMsg.v(TAG, "PROCESS_STAT_MEMORY_FIELD_MAP == null");
        } else {
            Integer field = PROCESS_STAT_MEMORY_FIELD_MAP.get(key);
            if (field == null)
                DMsg.v(TAG, "PROCESS_STAT_MEMORY_FIELD_MAP(" + key + ")  == null");
            else {
                String str = statMemoryMatcher.group(field.intValue());
                value = Integer.parseInt(str);
            }
        }
        return value;
    }

    // for cpu
    public int getCpuTimeMs() {
        // Sums the utime and stime groups, 14 and 15, of the last matched stat line; call
        // getStatus or loadStatus first, or both read as 0.
        return getStatInt("utime") + getStatInt("stime");
    }

    /**
     * Same lookup as getMemoryInt, but against the stat match and its field map.
     */
    private int getStatInt(String key) {
        int value = 0;

        if (statMatcher == null) {
            DMsg.v(TAG, "statMatcher == null");
        } else if (PROCESS_STAT_FIELD_MAP == null) {
            DMsg.v(TAG, "PROCESS_STAT_FIELD_MAP == null");
        } else {
            Integer field = PROCESS_STAT_FIELD_MAP.get(key);
            if (field == null)
                DMsg.v(TAG, "PROCESS_STAT_FIELD_MAP.get(" + key + ")  == null");
            else {
                String str = statMatcher.group(field.intValue());
                value = Integer.parseInt(str);
            }
        }
        return value;
    }

    /**
     * Re-reads /proc/<pid>/stat before returning, so the result reflects the process at this call
     * and the CPU times are refreshed as well.
     */
    public int getStatus() {
        loadStatus();
        return status;
    }

    public void loadMemory() {
        BufferedReader reader = null;
        FileReader in = null;
        boolean found = false;

        if (loadMemoryComplete) {
            return;
        }
        StringBuilder pathBuilder = new StringBuilder();
        String path = pathBuilder.append("/proc/").
            append(pid).append("/statm").toString();

        File file = new File(path);

        // A process that has exited has no /proc entry; returning here leaves loadMemoryComplete
        // false, so a later call tries again.
        if (!file.exists() || !file.canRead()) {
            return;
        }

        try {
            in = new FileReader(file);
            reader = new BufferedReader(in, 1024);
            String line = reader.readLine();

            if (line == null) {
                return;
            } else {
                Matcher m = PROCESS_STAT_MEMORY.matcher(line);
                // Uses find rather than matches, so the three leading numbers are enough and the
                // remaining statm columns are ignored.
                found = m.find();
                if (!found) {
                    status = STATUS_NOT_PARSED;
                    return;
                } else {
                    statMemoryMatcher = m;
                    status = STATUS_OK;
                    loadMemoryComplete = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            status = STATUS_FAIL;
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            status = STATUS_FAIL;
            return;
        } finally {
            // Both are closed in finally so that every return inside try, including the early
            // ones, releases the file.
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return;
    }

     /**
      * Unlike loadMemory, it has no completion flag, so each call reads the file again and
      * replaces statMatcher.
      */
     public void loadStatus() {
        BufferedReader reader = null;
        FileReader in = null;
        boolean found = false;

        StringBuilder pathBuilder = new StringBuilder();
        String path = pathBuilder.append("/proc/").
            append(pid).append("/stat").toString();

        File file = new File(path);
        if (!file.exists() || !file.canRead())
            return;

        try {
            in = new FileReader(file);
            reader = new BufferedReader(in, 1024);
            String line = reader.readLine();

            if (line == null) {
                return;
            } else {
                Matcher m = PROCESS_STAT.matcher(line);
                // The pattern covers only the first 17 whitespace-separated fields of the stat
                // line; later fields are not captured.
                found = m.find();
                if (!found) {
                    status = STATUS_NOT_PARSED;
                    return;
                } else {
                    statMatcher = m;
                    status = STATUS_OK;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            status = STATUS_FAIL;
            return;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            status = STATUS_FAIL;
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins capture groups with \s+ and records each key's group number in the order added,
     * starting at 1. fieldMap is static, and each constructor replaces it with a fresh map.
     */
    public static class PatternBuilder {
        StringBuffer out = new StringBuffer();
        private static Map<String, Integer> fieldMap;
        int fieldNumber;

        private PatternBuilder() {
            fieldNumber = 1;
            fieldMap = new HashMap<String, Integer>();
        }

        void add(String key, String pattern) {
            // No separator is added before the first group, so the regex begins directly with
            // group 1.
            if (fieldNumber > 1) {
                out.append("\\s+");
            }
            out.append("(");
            out.append(pattern);
            out.append(")");
            fieldMap.put(key, Integer.valueOf(fieldNumber));
            fieldNumber++;
        }

        Pattern getPattern() {
            return Pattern.compile(out.toString(), 0);
        }
    }



    static {
        PatternBuilder pBuilder = new PatternBuilder();

        //cpu
        pBuilder.add("pid", "-?\\d+");
        // Group numbers follow the order of the add calls: pid is 1, comm is 2, and so on up to
        // cstime at 17.
        pBuilder.add("comm", "\\S+");
        pBuilder.add("state", "[A-Z]");
        pBuilder.add("ppid", "-?\\d+");
        pBuilder.add("pgrp", "-?\\d+");
        pBuilder.add("session", "-?\\d+");
        pBuilder.add("tty_nr", "-?\\d+");
        pBuilder.add("tpgid", "-?\\d+");
        pBuilder.add("flags", "-?\\d+");
        pBuilder.add("minflt", "-?\\d+");
        pBuilder.add("cminflt", "-?\\d+");
        pBuilder.add("majflt", "-?\\d+");
        pBuilder.add("cmajflt", "-?\\d+");
        pBuilder.add("utime", "-?\\d+");
        pBuilder.add("stime", "-?\\d+");
        pBuilder.add("cutime", "-?\\d+");
        pBuilder.add("cstime", "-?\\d+");

        PROCESS_STAT = pBuilder.getPattern();
        // Captured before the next builder is created, because that constructor replaces the
        // static fieldMap; reading it afterwards would make both constants refer to the memory
        // map.
        PROCESS_STAT_FIELD_MAP = pBuilder.fieldMap;

        // memory
        pBuilder = new PatternBuilder();
        // The first three statm columns give groups 1 to 3 in this order.
        pBuilder.add("size", "-?\\d+");     //(pages)
        pBuilder.add("resident", "-?\\d+");    //(pages)
        pBuilder.add("share", "-?\\d+");    //(pages)

        PROCESS_STAT_MEMORY = pBuilder.getPattern();
        PROCESS_STAT_MEMORY_FIELD_MAP = pBuilder.fieldMap;
    }

}
