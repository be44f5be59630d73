/*
 * Wraps service starts so that any Throwable from startService is logged and turned into a null
 * result. It also checks whether a service class is running by comparing its name with each
 * running service the ActivityManager reports.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ServiceUtils {

    private static final String TAG = "fv";

    public static ComponentName startServiceSafely(Context context, Intent service) {
        try {
            return context.startService(service);
        } catch (Throwable t) {
            AppLog.error(TAG, "failed", t);
            return null;
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return  true;
            }
        }
        return false;
    }
}
