/*
 * Counts the started activities of the main process as a foreground indicator. start needs a
 * context whose application context is an Application; it caches the process name, returns early
 * in any process not named after the package, and registers the single INSTANCE as lifecycle
 * callback once while the registered flag stays set. Right after registering it sets the count to
 * 1 if the process already reports foreground importance, and onActivityStarted and
 * onActivityStopped then move the count up and down, never below zero.
 */
package com.zalrolin.daram.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.zalrolin.daram.util.Logger;

/**
 * 记录应用是否处于前台（按已启动的 Activity 计数）。
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public static final ForegroundTracker INSTANCE = new ForegroundTracker();

    /**
     * Guards the single registration through compareAndSet; reset to false when registration
     * throws.
     */
    public static final AtomicBoolean registered = new AtomicBoolean();

    /**
     * 前台 Activity 计数，volatile 保证可见性。
     */
    public volatile int foregroundCount;

    /**
     * 缓存的当前进程名。
     */
    public static volatile String processName;

    /**
     * 注册前后台监听并缓存进程信息。幂等：重复调用仅初始化一次。
     * 只在主进程注册，其他进程不统计。
     */
    public static void start(Context context) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (!(appContext instanceof Application)) {
            Logger.info("foreground tracker skipped: not an Application context");
            return;
        }

        // 缓存进程名：API 28+ 用系统 API，低版本按 pid 从运行进程列表里取。
        if (processName == null) {
            String name = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                name = Application.getProcessName();
            } else {
                try {
                    ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                        if (procs != null) {
                            int pid = android.os.Process.myPid();
                            for (ActivityManager.RunningAppProcessInfo p : procs) {
                                if (p != null && p.pid == pid) {
                                    name = p.processName;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
            // An empty or missing name leaves processName null, so the next start repeats the
            // lookup and skips registration until it succeeds.
            if (name != null && !name.isEmpty()) {
                processName = name;
            }
        }

        // 只在主进程（进程名等于包名）注册。
        if (processName == null || !processName.equals(appContext.getPackageName())) {
            Logger.info("foreground tracker skipped: not main process");
            return;
        }

        // compareAndSet lets only one of several repeated or concurrent start calls register
        // INSTANCE.
        if (registered.compareAndSet(false, true)) {
            try {
                ((Application) appContext).registerActivityLifecycleCallbacks(INSTANCE);
            } catch (Throwable e) {
                registered.set(false); // 注册失败回退状态，允许再次尝试
                Log.e("HMDLog", "foreground tracker register failed: " + e.getMessage());
                return;
            }
            // 注册前已启动的 Activity 不会回调 onActivityStarted，进程已在前台时计数补 1。
            // importance==100 即 foreground。
            try {
                ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(myProcessInfo);
                if (myProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Assigns 1 rather than incrementing, to count the activity that was already
                    // visible before registration.
                    INSTANCE.foregroundCount = 1;
                }
            } catch (Exception ignore) {
                // 异常时保持原计数
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each started activity adds one, so in a handoff A started (1), B started (2), A stopped
        // (1) the count stays above zero throughout.
        foregroundCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at zero covers stops of activities that started before registration when no
        // seed was applied: a count of 0 plus a stop stays 0.
        if (foregroundCount > 0) {
            foregroundCount--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
