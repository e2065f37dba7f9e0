/*
 * Helper checks for the VoIP SDK. It reads the current user name from the VoipManager singleton as
 * a device id, asks ActivityManager whether a service with a given class name is running, and
 * decides whether the calling process is the app's main process. The first two checks are static
 * and keep no state. isMainProcess is an instance method that stores its answer in a per-instance
 * field once ActivityManager returns a process list, so each object queries the system only until
 * then.
 */
package com.aldelin.appcloud.voip.sdk.util;

import android.app.ActivityManager;
import android.content.Context;

import com.aldelin.appcloud.voip.sdk.VoipManager;
import com.aldelin.message.common.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class VoipCheckUtil {
    /**
     * Stays null until isMainProcess gets a non-null process list; after that it holds the answer
     * returned by every later call on this instance.
     */
    private Boolean _isMainProcess;
    private static String getDeviceIdInCache() {
        return VoipManager.getInstance().getUserName();
    }

    /**
     * Any value that TextUtil.isBlank accepts becomes null, so callers only need a null check;
     * other values are returned unchanged.
     */
    public static String getDeviceId() {
        String deviceIdInCache = VoipCheckUtil.getDeviceIdInCache();
        if(TextUtil.isBlank(deviceIdInCache)){
            return null;
        }
        return deviceIdInCache;
    }

    /**
     * Compares each running service's fully qualified class name exactly with ServiceName;
     * Integer.MAX_VALUE asks for every entry rather than a capped list.
     */
    public static boolean isServiceWorked(Context context, String ServiceName) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString()
                    .equals(ServiceName)) {
                return true;
            }
        }
        return false;
    }

    // The result is cached; the ":remote", ":process1" and ":process2" processes are not the main process.
    public boolean isMainProcess(Context context) {
        // A cached answer skips the ActivityManager query entirely.
        if (_isMainProcess != null) {
            return _isMainProcess;
        } else {
            ActivityManager am = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE));
            // With no ActivityManager the process counts as main, and nothing is cached, so a
            // later call tries again.
            if(am == null) return true;
            List<ActivityManager.RunningAppProcessInfo> processInfos = am
                    .getRunningAppProcesses();
            int pid = android.os.Process.myPid();

            String mainProcessName = null;
            if (processInfos != null) {
                // The default is true once a list exists. A process named neither the package nor
                // one of the three suffixed names still counts as main, so "pkg:push" gives true.
                // This default stays cached even if this pid is missing from the list.
                _isMainProcess = true;
                mainProcessName = context.getPackageName();
                for (int i = 0; i < processInfos.size(); i++) {
                    // Only the entry whose pid equals this process's pid decides the result, and
                    // the method returns on that first match.
                    if (processInfos.get(i).pid == pid) {
                        String processName = processInfos.get(i).processName;
                        if (processName != null
                                && processName.equalsIgnoreCase(mainProcessName)) {
                            _isMainProcess = true;
                        } else if (processName != null
                                && (processName.equalsIgnoreCase(mainProcessName + ":remote") || processName
                                .equalsIgnoreCase(mainProcessName + ":process1")
                                || processName.equalsIgnoreCase(mainProcessName + ":process2"))) {
                            _isMainProcess = false;
                        }
                        return _isMainProcess;
                    }
                }

            }
            // Reached when there is no process list or no entry for this pid.
            return true;
        }
    }
}
