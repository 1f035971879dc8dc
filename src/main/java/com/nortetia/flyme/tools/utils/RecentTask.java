/*
 * Each call reads up to 32 running tasks from ActivityManager, most recent first with the current
 * task at index 0, and brings one other task to the front. Failures of the move are logged and
 * turned into false rather than thrown.
 */
package com.nortetia.flyme.tools.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * Switches between running tasks, as the home key's "previous" and "next" task actions. Tasks come
 * most recent first: recentL goes back to the task used before the current one, recentR goes on
 * to the least recent one, so repeated presses walk the list either way.
 */
public class RecentTask {
    private static final int MAX_TASKS = 32;
    private final Context context;
    private final Handler handler;

    public RecentTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** @return false when there is no other task to switch to */
    public boolean recentL() {
        List<ActivityManager.RunningTaskInfo> tasks = getTasks();
        // With tasks A, B, C this moves B to the front; with only the current task the && stops
        // before any move.
        return tasks.size() > 1 && moveToFront(tasks.get(1));
    }

    /** @return false when there is no other task to switch to */
    public boolean recentR() {
        List<ActivityManager.RunningTaskInfo> tasks = getTasks();
        // With tasks A, B, C this moves C; the last entry is the oldest of at most MAX_TASKS, so
        // when more tasks run the oldest ones cannot be reached.
        return tasks.size() > 1 && moveToFront(tasks.get(tasks.size() - 1));
    }

    private List<ActivityManager.RunningTaskInfo> getTasks() {
        return getActivityManager().getRunningTasks(MAX_TASKS);
    }

    private ActivityManager getActivityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private boolean moveToFront(final ActivityManager.RunningTaskInfo task) {
        try {
            // Catching Throwable turns a SecurityException from a missing permission, or any other
            // failure, into false.
            getActivityManager().moveTaskToFront(task.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
            return true;
        } catch (Throwable t) {
            Log.w("RecentTask", "moveTaskToFront " + task.id, t);
            return false;
        }
    }
}
