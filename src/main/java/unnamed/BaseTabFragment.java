/*
 * Abstract base for tab fragments. In onCreate it builds a per-tab event tracker and preference
 * tracker from the subclass title and tab id. Subclass loading runs through LoadTask:
 * loadInBackground on a worker thread, then onLoadFinished on the UI thread, with progressBar
 * shown in between. forwardAction passes actions on to the host activity's service. Subclasses
 * supply the title, tab id, state and event hooks, and set progressBar and tabView from their own
 * views; load hooks they leave alone only log.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garvodor.ui.BaseServiceActivity;

public abstract class BaseTabFragment extends Fragment
{
    /**
     * Simple name of the runtime subclass, so each tab logs under its own name.
     */
    public String tag = this.getClass().getSimpleName();
    protected ProgressBar progressBar;
    protected View tabView;
    protected BaseServiceActivity serviceActivity;
    static
    {
        // Runs once when the class loads and applies to the whole process, so every tab's layouts
        // can use vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected void loadInBackground()
    {
        AppLog.info(tag,"unconsumed");
    }

    protected void onLoadFinished()
    {
        AppLog.info(tag,"unconsumed");
    }

    public void handleBundle(Bundle bundle)
    {
        AppLog.error(tag,"unconsumed");
    }

    /**
     * Returns the service's answer only when the host activity is a BaseServiceActivity. With no
     * activity, another activity type, or a throwable while sending, it returns false, and the
     * throwable is logged and reported.
     */
    public boolean forwardAction(int action, int arg1, int arg2, Bundle bundle)
    {
        boolean result = false;
        try
        {
            if (null != this.getActivity() && this.getActivity() instanceof BaseServiceActivity)
            {
                result = ((BaseServiceActivity)this.getActivity()).sendToService(action,arg1,arg2,bundle);
            }
        }
        catch (Throwable ex)
        {
            AppLog.error(tag,"failed",ex);
            CrashReporter.logException(ex);
        }
        return result;
    }

    abstract void onLoadState(final Bundle source);

    abstract void onEvent(final ChatMessage message);

    abstract @NonNull String getTitle();

    abstract @NonNull String getTabId();

    protected UiEventTracker analytics;
    protected TabTracker tracker = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so getTitle and getTabId here see only what a
        // subclass has set up to this point.
        analytics = new UiEventTracker(this.getActivity(),this.getTitle());
        tracker = new TabTracker(this.getActivity(),this.getTabId());
    }

    public View inflateTab(int resId, LayoutInflater layoutInflater, ViewGroup parent)
    {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container itself.
        return layoutInflater.inflate(resId, parent, false);
    }

    /**
     * An AsyncTask instance can execute only once, so each load needs a new LoadTask. As an inner
     * class it reaches the fragment's progressBar and hooks.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void>
    {
        protected LoadTask()
        {
        }

        @Override
        protected void onPreExecute()
        {
            if (null != progressBar)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void[] params)
        {
            // Runs on the worker thread, so loadInBackground has to post any view changes to the
            // UI thread.
            return doLoad(params);
        }

        @Override
        protected void onPostExecute(Void param)
        {
            onLoaded(param);
        }

        protected Void doLoad(Void[] v)
        {
            loadInBackground();
            return null;
        }

        protected void onLoaded(Void v)
        {
            if (null != progressBar)
            {
                progressBar.setVisibility(View.GONE);
            }
            onLoadFinished();
        }
    }

    /**
     * Preference store named by the tab id, so each tab keeps its own settings.
     */
    class TabTracker extends EncryptedPreferences
    {
        public TabTracker(@NonNull Context ctx, String name)
        {
            super(ctx,name);
        }
    }

    public void onTabStart()
    {
        Bundle bundle = new Bundle();
        bundle.putString("ui_tag",tag);

        analytics.logEvent("tab_start_" + getTitle());
    }

    public void onTabStop()
    {
        Bundle bundle = new Bundle();
        bundle.putString("ui_tag",tag);

        analytics.logEvent("tab_stop_" + getTitle());
    }

    public void onTabClick(final String eventName)
    {
        Bundle bundle = new Bundle();
        bundle.putString("ui_tag", tag);
        analytics.logClick("tab_click_" + eventName);
    }

    protected final @ColorInt int getColor(int resId)
    {
        return ContextCompat.getColor(getActivity(),resId);
    }
}
