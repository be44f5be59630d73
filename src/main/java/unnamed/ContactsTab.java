/*
 * Tab listing phone contacts, with a text filter, a throttled refresh button and a switch that
 * restricts the list to registered users. The list loads the first time the tab becomes visible,
 * again when the switch flips, and when handleBundle receives a buddies update. Each load runs
 * through LoadTask, builds a ContactAdapter on the UI thread, then reapplies the current filter
 * text. Tapping a registered contact opens a chat; tapping an unregistered one offers to send the
 * current location by SMS. Other item actions open the contact card or send an invite SMS.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvodor.ui.ChatActivity;
import com.garvodor.ui.ContactCard;

import locat.im.R;

public class ContactsTab extends BaseTabFragment implements ContactAdapter.ContactActionListener
{
    private RecyclerView contactsList;

    private ContactAdapter contactsAdapter;
    private AppCompatImageView refreshButton;
    private EditText filterInput;
    private LocationTracker locationTracker;
    /**
     * Set when the view is created and after each forwarded refresh; the refresh button measures
     * the wait from it.
     */
    private long lastRefreshTime;
    /**
     * Guards the one-time load in setMenuVisibility. It stays false while serviceActivity is null,
     * so a later visible call can retry.
     */
    private boolean listLoaded = false;
    private RecyclerView.LayoutManager layoutManager = null;

    private String title = null;

    ElasticInterpolator interpolator = new ElasticInterpolator(0.2, 20);

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent,
                             Bundle savedInstanceState)
    {
        AppLog.debug(tag,"create");

        // Localized title that getTitle returns from here on.
        title = getContext().getString(R.string.ui_tab_contacts_title);

        layoutManager = new LinearLayoutManager(getContext());

        lastRefreshTime = System.currentTimeMillis();

        tabView = inflateTab(R.layout.contacts_tab,layoutInflater,parent);

        progressBar = (ProgressBar)tabView.findViewById(R.id.contacts_progress);
        // Doubles the bar's drawn height by scaling, without changing its layout size.
        progressBar.setScaleY(2F);

        locationTracker = LocationTracker.getInstance(getContext());

        contactsAdapter = null;

        contactsList = (RecyclerView)tabView.findViewById(R.id.contacts_list);

        contactsList.setLayoutManager(layoutManager);
        // The list starts empty; an adapter is attached only when a load finishes.
        contactsList.setAdapter(null);
        contactsList.setItemAnimator(new DefaultItemAnimator());

        filterInput = (EditText)tabView.findViewById(R.id.contacts_filter);

        filterInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (contactsAdapter != null)
                {
                    // Filtering works only once a load has built the adapter. Text typed before
                    // then is applied by onLoadFinished.
                    contactsAdapter.getFilter().filter((s == null) ? "" : s);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        refreshButton = (AppCompatImageView)tabView.findViewById(R.id.contacts_refresh);

        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.bounce);
                animation.setInterpolator(interpolator);
                refreshButton.startAnimation(animation);

                // refresh at most once every 3 minutes
                if ((System.currentTimeMillis() - lastRefreshTime) <= TimeIntervals.threeMinutes)
                {
                    // Too fast
                    AppLog.info(tag,"Refresh: too early");
                }
                else
                {
                    onTabClick("contacts_refresh");

                    // Action 12 goes to the service through the host activity. The timer restarts
                    // only here, so ignored taps don't extend the wait. Because the timer also
                    // starts at view creation, a tap two minutes after creation is ignored, a tap
                    // at exactly three minutes still counts as too early, and one just past three
                    // minutes goes through.
                    forwardAction(12,0,0,null);
                    lastRefreshTime = System.currentTimeMillis();
                }
            }
        });

        final SwitchCompat mode = (SwitchCompat)tabView.findViewById(R.id.contacts_filter_reg_switch);

        // The switch starts from the stored value under key "a" in this tab's TabTracker,
        // defaulting to off.
        mode.setChecked(tracker.getBooleanValue("a",false));

        mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // The choice is stored before the reload, so the load reads the new value through
                // isRegistrationFilter.
                setRegistrationFilter(isChecked);
                new LoadTask().execute();
            }
        });

        onLoadState(null);

        return tabView;
    }

    boolean isRegistrationFilter()
    {
        // Returns false while tracker is null, as before onCreate.
        return (tracker!=null)?tracker.getBooleanValue("a",false):false;
    }

    void setRegistrationFilter(boolean mode)
    {
        if (tracker!=null) tracker.putBooleanValue("a",mode);
    }

    @Override
    public void onStart()
    {
        AppLog.trace(tag);

        super.onStart();
    }

    @Override
    public void onStop()
    {
        AppLog.trace(tag);

        super.onStop();
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        AppLog.trace(tag,"arg="+visible);
        super.setMenuVisibility(visible);
        // A visible call loads the list the first time serviceActivity is available; later visible
        // calls do nothing.
        if (visible)
        {
            if (null!=serviceActivity)
            {
                if (!listLoaded)
                {
                    AppLog.error(tag,"call ListLoader");
                    // The old adapter is cleared before loading, so no stale list shows while the
                    // progress bar runs.
                    contactsList.setAdapter(null);
                    new LoadTask().execute();
                }
                listLoaded = true;
            }
            else
            {
                AppLog.warning(tag,"base not ready");
                // The list is left empty and listLoaded stays false, so the next visible call
                // tries again.
                contactsAdapter = null;
                contactsList.setAdapter(null);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The list lets go of the adapter before the adapter is reset.
        contactsList.setAdapter(null);
        if (contactsAdapter != null) contactsAdapter.reset();
        contactsAdapter = null;

        super.onDestroy();
    }

    @Override
    String getTabId() { return "tb_02"; }

    @Override
    String getTitle()
    {
        // Until onCreateView sets title, this returns the fallback text. That includes
        // BaseTabFragment.onCreate, where the event tracker is built.
        return title!=null?title:"Contacts";
    }

    @Override
    void onLoadState(final Bundle source)
    {
        AppLog.trace(tag);
        AppUtils.logBadInput(tag,source);
    }

    @Override
    void onEvent(final ChatMessage message)
    {
        AppLog.trace(tag);
    }

    @Override
    protected void loadInBackground()
    {
        AppLog.trace(tag);

        // Called on the LoadTask worker thread. The adapter, which reads the switch state when it
        // is built, is created in a Runnable posted to the UI thread.
        final ContactLoader loader = ContactLoader.getInstance(getContext().getApplicationContext());
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                contactsAdapter = new ContactAdapter(serviceActivity, loader.getBuddies(isRegistrationFilter()), ContactsTab.this);
            }
        });
    }

    @Override
    protected void onLoadFinished()
    {
        // Runs on the UI thread after the load and attaches the adapter that loadInBackground's
        // posted Runnable created.
        contactsList.setAdapter(contactsAdapter);
        // the new list keeps the text in the filter box
        contactsAdapter.getFilter().filter(filterInput.getText());
    }

    @Override
    public void onItemClick(Contact contact)
    {
        String buddyId = null;
        // A contact counts as registered when its track has a non-null jid.
        if (null!=contact.getTrack())
        {
            if (null!=contact.getTrack().jid) buddyId = contact.getTrack().jid;
        }
        if (null==buddyId)
        {
            final Address address = contact.getAddress();
            // An unregistered contact whose address has a label gets a dialog offering to text it
            // the current location. Without a label, the tap does nothing.
            if (address.label!=null)
            {
                final String message = String.format(
                        getContext().getString(R.string.ui_contact_not_reg_send_text),
                        contact.getName());

                new MaterialDialog.Builder(this.getActivity())
                        .backgroundColorRes(R.color.white)
                        .titleColorRes(R.color.primary_text)
                        .title(R.string.ui_share_ur_location)
                        .contentColorRes(R.color.grey_text)
                        .content(message)
                        .positiveText(R.string.send)
                        .positiveColor(getColor(R.color.primary_accent))
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // The location is read when Send is pressed, not when the dialog
                                // opens.
                                final LocationTracker.LocationState state = locationTracker.getLocation();
                                SmsIntents.sendLocationSms(tag,ContactsTab.this.getActivity().getApplicationContext(),address.label,state.location,state.address);
                            }
                        })
                        .negativeColor(getColor(R.color.primary_accent))
                        .negativeText(R.string.cancel)
                        .build()
                        .show();
            }
        }
        else
        {
            // A registered contact opens a chat keyed by the contact's address text.
            final Intent intent = ChatActivity.createIntent(getContext(),false, contact.getAddressText(),false);
            getContext().startActivity(intent);
        }

    }

    @Override
    public void onSettingsClick(Contact contact)
    {
        analytics.logClick("btn_contact_settings");

        String buddyId = null;
        if (null!=contact.getTrack())
        {
            if (null!=contact.getTrack().jid) buddyId = contact.getTrack().jid;
        }
        // Only registered contacts open the contact card, with the track jid as buddy id. For
        // others, only the click is logged.
        if (null!=buddyId)
        {
            final Intent intent = ContactCard.createIntent(this.getContext(),buddyId,false);
            startActivity(intent);
        }
    }

    @Override
    public void onInviteClick(Contact contact)
    {
        analytics.logClick("btn_contact_invite");
        // Both click events are logged on every invite tap, before the contact is checked.
        analytics.logClick("btn_invite");

        if (null != contact)
        {
            final Address address = contact.getAddress();
            if (null != address)
            {
                // The invite goes to the address label and carries the short link from remote
                // settings. A null contact or address sends nothing.
                SmsIntents.sendInviteSms(tag,this.getActivity().getApplicationContext(),address.label,
                        RemoteSettings.getInstance(getActivity()).getShortLink());
            }
        }
        else
        {
            AppLog.warning(tag,"empty contact");
        }
    }

    @Override
    public void handleBundle(Bundle bundle)
    {
        AppLog.trace(tag);
        if (null!=bundle)
        {
            bundle.containsKey("b_cu");
            // Only the "b_bu" key triggers a reload; the bundle is logged first.
            if (bundle.containsKey("b_bu"))
            {
                AppLog.debug(tag,"update buddies");
                AppUtils.logBadInput(tag,bundle);

                // Posted to the UI thread so the LoadTask starts there, whichever thread delivers
                // the bundle.
                this.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new LoadTask().execute();
                    }
                });
            }
        }
    }
}
