/*
 * Builds crash-report ProcessInfo records for the app's processes. getRunningProcesses asks the
 * ActivityManager for running processes, keeps those with the app's uid, and maps each to a
 * ProcessInfo. A record is flagged as the default process when its name equals the application's
 * process name. getCurrentProcessInfo searches that list for this process's pid and, when it is
 * absent, builds a fallback record from the current process name. createProcessInfoWithDefaults
 * applies a bit mask that resets chosen fields before building the record.
 */
package crashreporting;

import collections.CollectionUtils;

import report.CrashData;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class ProcessInfoProvider {

  public static final ProcessInfoProvider INSTANCE = new ProcessInfoProvider();

  private ProcessInfoProvider() {}

  /**
   * Mask 8 forces isDefaultProcess to false, while pid and importance pass through unchanged.
   */
  public final CrashData.Session.Application.Process.ProcessInfo createProcessInfo(String processName, int pid, int importance) {

    return createProcessInfoWithDefaults(this,
        processName,
        pid,
        importance,
        false,
        8,
        null);
  }

  public final CrashData.Session.Application.Process.ProcessInfo buildProcessInfo(String processName, int pid, int importance, boolean isDefaultProcess) {
    CrashData.Session.Application.Process.ProcessInfo buildResult = CrashData.Session.Application.Process.ProcessInfo.builder()
        .setProcessName(processName)
        .setPid(pid)
        .setImportance(importance)
        .setDefaultProcess(isDefaultProcess)
        .build();
    return buildResult;
  }

  public final List getRunningProcesses(Context context) {
    int uid = context.getApplicationInfo().uid;
    String currentProcessName = context.getApplicationInfo().processName;

    // A missing or differently typed service yields null, and the process list then falls back to
    // empty.
    Object obtainedService = context.getSystemService("activity");
    ActivityManager userManager = obtainedService instanceof ActivityManager ? (ActivityManager) obtainedService : null;
    Object runningAppProcesses = userManager != null ? userManager.getRunningAppProcesses() : null;
    Iterable iterable = (Iterable) CollectionUtils.requireNoNulls((Iterable)(runningAppProcesses != null ? runningAppProcesses : CollectionUtils.emptyList()));

    Collection resultList = (Collection) new ArrayList();
    for(Object object : iterable) {
      ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) object;
      // Only processes sharing the app's uid are kept.
      if(processInfo.uid == uid) {
        resultList.add(object);
      }
    }
    iterable = (Iterable)resultList;
    Collection collectionsList = (Collection) new ArrayList(CollectionUtils.collectionSizeOrDefault(iterable, 10));
    Object item;
    for(Object object : iterable) {
      item = (Object) object;
      ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) item;
      // isDefaultProcess is true only for the process whose name equals the application's process
      // name.
      CrashData.Session.Application.Process.ProcessInfo mappedProcessInfo = CrashData.Session.Application.Process.ProcessInfo.builder()
          .setProcessName(processInfo.processName)
          .setPid(processInfo.pid)
          .setImportance(processInfo.importance)
          .setDefaultProcess(Objects.equals(processInfo.processName, currentProcessName))
          .build();
      collectionsList.add(mappedProcessInfo);
    }
    return (List)collectionsList;
  }

  public final CrashData.Session.Application.Process.ProcessInfo getCurrentProcessInfo(Context context) {
    int currentPid = android.os.Process.myPid();
    Iterator iterator = ((Iterable) getRunningProcesses(context)).iterator();
    Object object;
    // Linear search for the first entry whose pid matches this process; object ends as null when
    // the list runs out.
    do {
      if(!iterator.hasNext()) {
        object = null;
        break;
      }
      object = iterator.next();
    } while(((CrashData.Session.Application.Process.ProcessInfo) object).getPid() != currentPid);
    CrashData.Session.Application.Process.ProcessInfo mappedProcessInfo = (CrashData.Session.Application.Process.ProcessInfo) object;
    if(mappedProcessInfo != null) {
      return mappedProcessInfo;
    }
    // Fallback with mask 12, which sets bits 4 and 8: importance becomes 0 and isDefaultProcess
    // false, and since bit 2 is clear the pid stays currentPid.
    return createProcessInfoWithDefaults(this, getCurrentProcessName(), currentPid, 0, false, 12, null);
  }

  private String getCurrentProcessName() {
    // API 33 and later ask Process directly; API 28 to 32 use Application.getProcessName with null
    // mapped to an empty string; older versions get an empty string.
    if(Build.VERSION.SDK_INT >= 33) {
      String name = android.os.Process.myProcessName();
      return name;
    }
    String processName = null;
    if(Build.VERSION.SDK_INT >= 28) {
      processName = Application.getProcessName();
      if(processName == null) {
        processName = "";
      }
    } else {
      processName = "";
    }
    return processName;
  }

  /**
   * Each set bit in the mask resets one argument: 2 zeroes pid, 4 zeroes importance, and 8 clears
   * isDefaultProcess. For example, mask 8 with pid 42 keeps 42 and forces false.
   */
  public static CrashData.Session.Application.Process.ProcessInfo createProcessInfoWithDefaults(ProcessInfoProvider provider, String processName, int pid, int importance, boolean isDefaultProcess, int mask, Object unused) {
    if((mask & 2) != 0) {
      pid = 0;
    }
    if((mask & 4) != 0) {
      importance = 0;
    }
    if((mask & 8) != 0) {
      isDefaultProcess = false;
    }
    return provider.buildProcessInfo(processName, pid, importance, isDefaultProcess);
  }
}
