package unnamed;

import android.app.ActivityManager;

import java.util.List;

public final class ActivityManagerCompat {
  /**
   * The recorded exits of the given process, newest first.
   */
  public static List getExitInfos(ActivityManager activityManager, String packageName, int pid) {
    return activityManager.getHistoricalProcessExitReasons(packageName, pid, 1);
  }
}
