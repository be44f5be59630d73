/*
 * Hosts a two-tab pager whose pages come from a list of tab fragments built when the view is
 * created. The adapter serves pages from that list and swaps in the instances the child fragment
 * manager restores. The list then carries state loading, saving and events to each tab, so callers
 * must wait until the view exists.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvodor.ui.BaseServiceActivity;

import java.util.ArrayList;

import locat.im.R;

public class TabFragment extends Fragment  {
    private static String TAG = "gi";
    /**
     * Pager order follows this list; getItem reads it and instantiateItem updates it.
     */
    private ArrayList<BaseTabFragment> fragments;

    public TabLayout tabLayout;
    public ViewPager viewPager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.trace(TAG);

        fragments = new ArrayList<>();
        fragments.add(new HistoryTab());
        fragments.add(new ContactsTab());

        for(BaseTabFragment f : fragments){
            // The cast throws ClassCastException unless the host activity is a
            // BaseServiceActivity.
            f.serviceActivity = (BaseServiceActivity) getActivity();
        }

        View root = inflater.inflate(R.layout.tab_layout, null);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        viewPager = (ViewPager)root.findViewById(R.id.viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Linking the tabs to the pager is queued on the TabLayout and runs after onCreateView
        // returns, once the adapter is set.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        return root;
    }

    //--- public interface
    public void selectTab(int index) {
        // With two tabs, index 2 is rejected and only logged.
        if(index >= 0 && index < fragments.size()) {
            final int position = index;
            // The switch runs about 100 ms later and is animated; position is captured as a final
            // for the Runnable.
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position, true);
                }
            }, 100);
        }
        else{
            AppLog.warning(TAG,"too big index");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Every start reloads all tabs with a null bundle, so each tab's onLoadState must accept
        // null.
        restoreState(null);
    }
    public void saveState(Bundle bundle) {
        AppLog.trace(TAG);
        // One try wraps the whole loop, so the first tab that throws is logged and the tabs after
        // it are skipped.
        try {
            if (fragments.size() > 0) {
                for (BaseTabFragment f : fragments) {
                    f.handleBundle(bundle);
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "failed", e);
        }
    }

    public void restoreState(Bundle state) {
        AppLog.trace(TAG);
        try {
            if (fragments.size() > 0) {
                for (BaseTabFragment f : fragments) {
                    f.onLoadState(state);
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "failed", e);
        }
    }

    public void handleEvent(ChatMessage message) {
        // No catch here, so an exception from a tab reaches the caller.
        if (fragments.size() > 0) {
            for (BaseTabFragment f : fragments) {
                f.onEvent(message);
            }
        }
    }

    //adapter
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            if(index < fragments.size()) {
                return fragments.get(index);
            }
            return null;
        }

        /**
         * When the view is rebuilt, the pager shows the tab that the child fragment manager kept
         * rather than the new one; the list takes that tab, so events and state reach it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            BaseTabFragment f = (BaseTabFragment) super.instantiateItem(container, index);
            // A restored instance never passed through the loop in onCreateView, so it is given
            // the activity here.
            f.serviceActivity = (BaseServiceActivity) getActivity();
            fragments.set(index, f);
            return f;
        }

        @Override
        public int getCount() {
            // The count follows the list, so adding a tab in onCreateView adds a page.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int index) {
            if(index < fragments.size()) {
                return fragments.get(index).getTitle();
            }
            return null;
        }
    }

}
