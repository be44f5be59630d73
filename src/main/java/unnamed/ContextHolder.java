/*
 * Keeps only the application context of the object it is given, so long-lived subclasses do not
 * hold an activity; after clearContext, getContext returns null.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Holds the application context for a long-lived object until clearContext().
 */
public abstract class ContextHolder {
    protected final String tag = getClass().getSimpleName();
    private Context context;

    protected ContextHolder(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void clearContext() {
        context = null;
    }
}
