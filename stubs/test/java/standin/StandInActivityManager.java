/*
 * Stand-in device part: the ActivityManager of the device. It keeps Robolectric's recorded tasks
 * and processes and, as Android does and Robolectric does not, drops a force-stopped package's
 * tasks and processes; it records which task was brought to the front.
 */
package standin;

import android.app.ActivityManager;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class StandInActivityManager extends ShadowActivityManager {
    /** The task ids brought to the front, oldest first. */
    public final List<Integer> movedToFront = new ArrayList<>();

    @Implementation
    @Override
    protected void forceStopPackage(String packageName) {
        super.forceStopPackage(packageName);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo task : getRunningTasks(Integer.MAX_VALUE)) {
            if (!packageName.equals(task.baseActivity.getPackageName())
                    && !packageName.equals(task.topActivity.getPackageName())) {
                tasks.add(task);
            }
        }
        setTasks(tasks);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo process : getRunningAppProcesses()) {
            if (!Arrays.asList(process.pkgList).contains(packageName)) {
                processes.add(process);
            }
        }
        setProcesses(processes);
    }

    @Implementation
    protected void moveTaskToFront(int taskId, int flags, Bundle options) {
        // Only records the id: the recorded task list keeps its order, whereas Android brings the
        // task to the foreground so that it heads getRunningTasks.
        movedToFront.add(taskId);
    }
}
