/*
 * Handler that forwards each message to a callback it holds only weakly, so a queued message does
 * not keep the callback alive. Once the callback is collected, messages are logged and dropped.
 * createThreadLooper starts a named HandlerThread and returns its looper for such handlers.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private WeakReference<Callback> callbackRef;

    public WeakHandler(Looper looper, Callback callback) {
        super(looper);
        callbackRef = new WeakReference<>(callback);
    }

    public static Looper createThreadLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {

        Callback callback = callbackRef.get();
        if (callback != null)
            callback.handleMessage(msg);
        else
            AppLog.info("weakhandler", "callback is null");
    }
}
