/*
 * Keeps one process-wide stack of activities in the order they were pushed, with the bottom as the
 * first pushed and the top as the newest, so any code can find the top activity, trim entries
 * above one, or finish groups of them. Entries are added by pushActivity and dropped by
 * removeActivity or by the finish methods, which call Activity.finish() and then remove the entry.
 * Changes to the stack lock on the class object. The logging loops and hasActivity read it without
 * that lock.
 */
package com.wh2007.mvp.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Stack;

public class AppActivityManager {

    /**
     * Volatile, so getInstance's double-checked locking never hands out a reference to a
     * half-built manager.
     */
    private static volatile AppActivityManager instance;

    private Stack<Activity> activityStack = new Stack<>();

    private AppActivityManager() {
    }

    public static AppActivityManager getInstance() {
        if (instance == null) {
            synchronized (AppActivityManager.class) {
                if (instance == null) {
                    instance = new AppActivityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Removes top entries one at a time, without finishing them, until the given activity is on
     * top or the stack is empty. For example, [A, B, C] with A gives [A], first dropping C and
     * then B. If the activity is not in the stack at all, the stack ends up empty.
     */
    public void popTopActivity(Activity activity) {
        Activity current = getCurrentActivity();
        if (current == null) {
            return;
        }
        if (current == activity) {
            return;
        }
        if (activityStack.size() <= 0) {
            return;
        }
        activityStack.remove(activityStack.size() - 1);
        popTopActivity(activity);
    }

    /**
     * Logs the argument and every entry, then drops the first occurrence. Returns false for null
     * or for an activity not in the stack.
     */
    public boolean removeActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        String logStr = "activity--: " + activity.toString();
        Log.e("AppActManager", logStr);
        for (int i = 0; i < activityStack.size(); i++) {
            logStr = "activity------1: " + activityStack.get(i).toString();
            Log.e("AppActManager", logStr);
        }
        synchronized (AppActivityManager.class) {
            return activityStack.remove(activity);
        }
    }


    /**
     * Walks from the top down, finishing and removing each activity until target is reached.
     * Removing the top each time keeps index i - 1 valid. If target is absent, every activity is
     * finished.
     */
    public void finishActivitiesAbove(Activity target) {
        if (target == null) {
            return;
        }
        synchronized (AppActivityManager.class) {
            for (int i = activityStack.size(); i > 0; i--) {
                Activity activity = activityStack.get(i - 1);
                if (activity == target) {
                    return;
                }
                activity.finish();
                activityStack.remove(activity);
            }
        }
    }

    /**
     * A null target finishes everything. Otherwise every entry except target is finished. Removing
     * at i - 1 leaves the lower indices untouched, so the downward walk stays in range.
     */
    public void finishActivitiesExcept(Activity target) {
        if (target == null) {
            synchronized (AppActivityManager.class) {
                for (int i = activityStack.size(); i > 0; i--) {
                    Activity activity = activityStack.get(i - 1);
                    activity.finish();
                    activityStack.remove(activity);
                }
            }
        } else {
            synchronized (AppActivityManager.class) {
                for (int i = activityStack.size(); i > 0; i--) {
                    Activity activity = activityStack.get(i - 1);
                    if (activity != target) {
                        activity.finish();
                        activityStack.remove(activity);
                    }
                }
            }
        }
    }

    /**
     * Returns the top (last pushed) entry, or null when the stack is empty.
     */
    public Activity getCurrentActivity() {
        for (int i = 0; i < activityStack.size(); i++) {
            String logStr = "currentActivity------1: " + activityStack.get(i).toString();
            Log.e("AppActManager", logStr);
        }
        synchronized (AppActivityManager.class) {
            Activity activity = null;
            if (!activityStack.empty()) {
                activity = activityStack.lastElement();
            }
            return activity;
        }
    }

    public void pushActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (AppActivityManager.class) {
            activityStack.add(activity);
        }
    }

    public void finishAllActivities() {
        finishActivitiesNotOfClass(null);
    }

    /**
     * Takes the bottom entry once per original entry. Activities whose exact runtime class differs
     * from cls are finished, and matching ones are re-added in their old order. For example,
     * [A(X), B(Y), C(X)] with X finishes B and leaves [A, C]. A null cls matches nothing, so all
     * are finished.
     */
    public void finishActivitiesNotOfClass(Class<?> cls) {
        Stack<Activity> failActivities = new Stack<>();
        synchronized (AppActivityManager.class) {
            for (int i = activityStack.size(); i > 0; i--) {
                Activity activity = activityStack.firstElement();
                if (activity != null) {
                    if (!activity.getClass().equals(cls)) {
                        activity.finish();
                    } else {
                        failActivities.add(activity);
                    }
                }
                activityStack.remove(activity);
            }
            activityStack.addAll(failActivities);
        }
    }

    public void startActivityWithFade(Activity activity, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        // REORDER_TO_FRONT brings an existing instance of cls forward instead of creating another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Compares exact classes, so subclasses of cls do not count.
     */
    public boolean hasActivity(Class<?> cls) {
        for (int i = 0; i < activityStack.size(); i++) {
            if (activityStack.get(i).getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }
}
