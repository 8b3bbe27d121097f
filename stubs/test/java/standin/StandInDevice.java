/*
 * Stand-in device for running the task manager under Robolectric: it does the host's part and no
 * more. From a small text file it installs apps (label, system flag, install time, launcher or
 * home activity), running tasks and processes (with pids of processes that exist on this machine,
 * so RAM reads real /proc values), usage stats, memory info, the SD card, the network stats and
 * network policy services (binder stand-ins answering from recorded history and a cycle day) and
 * UpdateService's binder for the STORAGEINFO intent; the task manager's own process always runs.
 * It also clears the app's static state, as a new process on a device would start with none.
 *
 * Lines: "app | package | label | [system] [launcher] [home] [installed=days] [used=days]",
 * "task | id | base package [| top package]", "process | package[,package...]",
 * "memory | free=percent%", "sdcard | total=MB used=MB" or "sdcard | absent",
 * "data | package | fg=bytes bg=bytes [daysago=days]", "cycleday | day", "secret | package",
 * "autotime | on" or "autotime | off" (Settings' automatic time, after the com.android.settings app line).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkPolicyManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkPolicy;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Environment;
import android.telephony.TelephonyManager;
import com.almero.app.multitasking.service.UpdateService;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager;

public final class StandInDevice {
    public static final long DAY = 24L * 60 * 60 * 1000;

    /** Static fields of the app that a new process starts without, and their first values. */
    private static final String[] PROCESS_STATE = {
        "com.almero.app.multitasking.data.DataUsageInfo#dataUsageInfo",
        "com.almero.app.multitasking.data.ProcessInfo#dataUsageInfo",
        "com.almero.app.multitasking.data.CheckEnableProtectSetApp#checkEnableProtectSetApp",
        "com.almero.app.multitasking.data.SecretAppContentList#secretAppContentList",
        "com.almero.app.multitasking.data.DownloadedAppSharedPreference#downloadedAppSharedPreference",
        "com.almero.app.multitasking.data.DownloadedAppAlarmManager#downloadedAppAlarmManager",
        "com.almero.app.multitasking.ui.DownloadedAppNotification#downloadedAppNotification",
        "com.almero.app.multitasking.activity.DownloadedAppSettingPreferenceActivity$MyShowUnUsedDialog#myShowUnUsedTermDialog,mContext",
        "com.almero.appwidget.multitasking.MultiTaskingAppWidget2$MultiTaskingAppWidgetService#msgNotRunning",
        "com.almero.appwidget.multitasking.MultiTaskingAppWidget2#widgetDefault=false",
        "com.almero.app.multitasking.activity.RunningFragment#mSortOrder,mSortBtnCheck,mCheckedItem,mSortCheckedItemBackup,mDetailInfoOrder,mCheckedDetailInfo,mDetailCheckedItemBackup=0",
        "com.almero.app.multitasking.activity.ProtectFragment#mSortOrder,mSortOrderBtn,mSelectedSortOrder=0",
        "com.almero.app.multitasking.activity.DownloadFragment#mSortOrder,mSortBtnCheck,mCheckedItem,mSortCheckedItemBackup,appCount=0",
        "com.almero.app.multitasking.activity.DownloadedAppSettingPreferenceActivity#mSETTING_PERIOD=1L",
        "com.almero.app.multitasking.activity.DownloadedAppSettingPreferenceActivity#mALARM_TERM=0L",
        "com.almero.app.multitasking.activity.DownloadedAppSettingPreferenceActivity#mSETTING_PERIOD_BUTTON,mALARM_TERM_BUTTON,unUsedDiaglog_Flag=0",
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Integer> uids = new HashMap<>();
    private final List<long[]> dataRecords = new ArrayList<>(); // uid, set, bytes, time
    private final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    private final List<Integer> machinePids = machinePids();
    private int cycleDay = 0;
    /** Packages the secret-apps provider lists. */
    public final List<String> secretApps = new ArrayList<>();

    public static StandInDevice loadFile(String path) throws Exception {
        return load(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
    }

    public static StandInDevice load(String text) throws Exception {
        StandInDevice device = new StandInDevice();
        device.freshProcess();
        device.setOwnPackageSystem();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                device.apply(line.split("\\|"));
            }
        }
        device.install();
        return device;
    }

    public ActivityManager activityManager() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The device's ActivityManager part, which records force-stops and tasks brought to front. */
    public StandInActivityManager tasks() {
        return (StandInActivityManager) Shadow.extract(activityManager());
    }

    public int uid(String packageName) {
        return uids.get(packageName);
    }

    private void apply(String[] f) throws Exception {
        String kind = f[0].trim();
        String options = f.length > 1 ? f[f.length - 1].trim() : "";
        switch (kind) {
            case "app":
                addApp(f[1].trim(), f[2].trim(), f.length > 3 ? options : "");
                break;
            case "task":
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.id = Integer.parseInt(f[1].trim());
                task.baseActivity = new ComponentName(f[2].trim(), f[2].trim() + ".Main");
                String top = f.length > 3 ? f[3].trim() : f[2].trim();
                task.topActivity = new ComponentName(top, top + ".Main");
                task.numActivities = 1;
                task.numRunning = 1;
                tasks.add(task);
                break;
            case "process":
                String[] packages = f[1].trim().split(",");
                // Pids are lent in turn from the host's list, the i-th process taking entry i
                // modulo its size, so with more process lines than host pids two apps share one
                // pid, which never happens on Android.
                ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                        packages[0], machinePids.get(processes.size() % machinePids.size()), packages);
                // A process whose first package has no app line runs as uid 1000 rather than under
                // a uid of its own.
                process.uid = uids.getOrDefault(packages[0], 1000);
                processes.add(process);
                break;
            case "memory":
                // Only totalMem and availMem are set, availMem being that percentage of the app's
                // own Memory.totalMemory (free=25% of 2,000,000,000 gives 500,000,000); threshold
                // stays 0 and lowMemory false, whereas Android fills both.
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                memory.totalMem = com.almero.app.multitasking.status.Memory.totalMemory;
                memory.availMem = memory.totalMem * Long.parseLong(option(options, "free").replace("%", "")) / 100;
                shadowOf(activityManager()).setMemoryInfo(memory);
                break;
            case "sdcard":
                if (options.equals("absent")) {
                    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
                } else {
                    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                    long blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
                    int total = (int) (Long.parseLong(option(options, "total")) * blocksPerMb);
                    int free = total - (int) (Long.parseLong(option(options, "used")) * blocksPerMb);
                    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), total, free, free);
                }
                break;
            case "data":
                // Traffic is dated one minute before now, less daysago whole days; when the line
                // has no daysago, the appended "daysago=0" supplies zero.
                long time = System.currentTimeMillis() - 60000 - DAY * Long.parseLong(option(options + " daysago=0", "daysago"));
                int uid = uid(f[1].trim());
                dataRecords.add(new long[] {uid, NetworkStats.SET_FOREGROUND, Long.parseLong(option(options, "fg")), time});
                dataRecords.add(new long[] {uid, NetworkStats.SET_DEFAULT, Long.parseLong(option(options, "bg")), time});
                break;
            case "cycleday":
                cycleDay = Integer.parseInt(options);
                break;
            case "secret":
                secretApps.add(options);
                break;
            case "autotime":
                app.createPackageContext("com.android.settings", 0).getSharedPreferences("com.android.settings_preferences",
                        Context.MODE_PRIVATE).edit().putBoolean("auto_time", options.equals("on")).commit();
                break;
            default:
                throw new IllegalArgumentException("unknown device line: " + String.join("|", f));
        }
    }

    private static String option(String options, String key) {
        for (String token : options.split("\\s+")) {
            if (token.startsWith(key + "=")) {
                return token.substring(key.length() + 1);
            }
        }
        throw new IllegalArgumentException("missing " + key + " in: " + options);
    }

    private void addApp(String packageName, String label, String flags) {
        List<String> words = List.of(flags.split("\\s+"));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = 10001 + uids.size();
        info.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(packageName + "-dataDir").toString();
        info.applicationInfo.flags = words.contains("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
        long now = System.currentTimeMillis();
        for (String word : words) {
            if (word.startsWith("installed=")) {
                info.firstInstallTime = now - DAY * Long.parseLong(word.substring(10));
            } else if (word.startsWith("used=")) {
                long used = now - DAY * Long.parseLong(word.substring(5));
                shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                        UsageStatsManager.INTERVAL_BEST,
                        ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                                .setFirstTimeStamp(used - 3600000).setLastTimeStamp(used).setLastTimeUsed(used).build());
            }
        }
        uids.put(packageName, info.applicationInfo.uid);
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        if (words.contains("launcher")) {
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (words.contains("home")) {
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        // Apps with neither launcher nor home get no activity at all, so no intent resolves to
        // them.
        if (filter.countCategories() > 0) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** This app is preloaded on the device image, so it is a system app there. */
    private void setOwnPackageSystem() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    }

    private void install() {
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), (int) ProcessHandle.current().pid(), new String[] {app.getPackageName()});
        // The task manager's own process, with this JVM's pid, heads the list.
        processes.add(0, own);
        shadowOf(activityManager()).setTasks(tasks);
        shadowOf(activityManager()).setProcesses(processes);
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                (INetworkStatsService) binder(INetworkStatsService.class));
        ShadowServiceManager.addBinderService(Context.NETWORK_POLICY_SERVICE, INetworkPolicyManager.class,
                (INetworkPolicyManager) binder(INetworkPolicyManager.class));
        Intent storageInfo = new Intent("com.almero.app.multitasking.aidl.STORAGEINFO").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storageInfo,
                new ComponentName(app, UpdateService.class), new UpdateService().onBind(storageInfo));
        SecretSettingsProvider.install(secretApps);
    }

    /** The network stats service, its session and the network policy service, as one proxy each. */
    private Object binder(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "openSession":
                    return binder(INetworkStatsSession.class);
                case "getHistoryForUid":
                    NetworkStatsHistory history = new NetworkStatsHistory(3600000);
                    for (long[] record : dataRecords) {
                        // Records match on uid and set only; the template and tag arguments are
                        // ignored, unlike Android, which keeps each network's and tag's traffic
                        // apart. Each record goes in as received bytes over the second before its
                        // time, with nothing sent.
                        if (record[0] == (Integer) args[1] && record[1] == (Integer) args[2]) {
                            history.recordData(record[3] - 1000, record[3], record[2], 0);
                        }
                    }
                    return history;
                case "getNetworkPolicies":
                    NetworkTemplate template = NetworkTemplate.buildTemplateMobileAll(TelephonyManager.from(app).getSubscriberId());
                    // Cycle day 0 gives no policy; otherwise one mobile policy in UTC with no
                    // warning or limit bytes, not metered.
                    return cycleDay == 0 ? new NetworkPolicy[0]
                            : new NetworkPolicy[] {new NetworkPolicy(template, cycleDay, "UTC", -1, -1, false)};
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName() + " stand-in";
                // Every other call returns null, and one with a primitive return type then fails
                // with a NullPointerException, whereas Android's services answer all their calls.
                default:
                    return null;
            }
        });
    }

    /** Pids of processes running on this machine that have resident pages, lowest first. */
    private static List<Integer> machinePids() {
        List<Integer> pids = new ArrayList<>();
        File[] entries = new File("/proc").listFiles();
        for (File entry : entries == null ? new File[0] : entries) {
            try {
                String[] statm = new String(Files.readAllBytes(new File(entry, "statm").toPath())).trim().split(" ");
                // The second and third statm fields are resident and shared pages; only processes
                // with more resident than shared pages are kept.
                if (Long.parseLong(statm[1]) > Long.parseLong(statm[2])) {
                    pids.add(Integer.parseInt(entry.getName()));
                }
            } catch (Exception notAProcess) {
                // not a process folder, or it ended meanwhile
            }
        }
        pids.sort(null);
        if (pids.isEmpty()) {
            pids.add((int) ProcessHandle.current().pid());
        }
        return pids;
    }

    private void freshProcess() throws Exception {
        for (String entry : PROCESS_STATE) {
            String[] parts = entry.split("#");
            Class<?> owner = Class.forName(parts[0]);
            String[] fieldsAndValue = parts[1].split("=");
            for (String name : fieldsAndValue[0].split(",")) {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                String value = fieldsAndValue.length > 1 ? fieldsAndValue[1] : null;
                field.set(null, value == null ? null
                        : value.equals("false") ? Boolean.FALSE
                        : value.endsWith("L") ? (Object) Long.parseLong(value.replace("L", ""))
                        : (Object) Integer.parseInt(value));
            }
        }
    }
}
