package com.nortetia.flyme.tools.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps through the recent tasks from system_server: recentL goes to the task used before the
 * current one, recentR comes back towards the newest. The order is taken when a run of steps
 * starts, so bringing a task to the front does not reorder the run.
 */
public class RecentTask {
    private final Context context;
    private final Handler handler;
    private final List<Integer> taskIds = new ArrayList<>();
    private int position;

    public RecentTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public boolean recentL() {
        return step(1);
    }

    public boolean recentR() {
        return step(-1);
    }

    /**
     * False when there is no task in that direction.
     */
    private boolean step(int direction) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> running = activityManager.getRunningTasks(1);
        int topId = running == null || running.isEmpty() ? -1 : running.get(0).id;
        // A new run starts unless the front task is the one this run brought there.
        if (taskIds.isEmpty() || position >= taskIds.size() || taskIds.get(position) != topId) {
            taskIds.clear();
            String home = Simulate.getHomePackage(context);
            for (ActivityManager.RecentTaskInfo info : activityManager.getRecentTasks(32,
                    ActivityManager.RECENT_IGNORE_UNAVAILABLE)) {
                if (info.baseIntent.getComponent() == null
                        || !info.baseIntent.getComponent().getPackageName().equals(home)) {
                    taskIds.add(info.id);
                }
            }
            position = taskIds.indexOf(topId);
        }
        final int target = position + direction;
        if (target < 0 || target >= taskIds.size()) {
            return false;
        }
        position = target;
        final ActivityManager manager = activityManager;
        handler.post(new Runnable() {
            @Override
            public void run() {
                manager.moveTaskToFront(taskIds.get(target), 0);
            }
        });
        return true;
    }
}
