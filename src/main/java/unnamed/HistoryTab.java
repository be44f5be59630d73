/*
 * Tab showing saved chat history from HistoryStore. The list is rebuilt as a fresh HistoryAdapter
 * on every start, with warning buttons for missing network or location and a message when the list
 * is empty. An incoming message first tries to update the adapter in place and falls back to a
 * full reload. Tapping a row opens that chat, flagged as admin when its label is on the remote
 * admin list. Starting or becoming visible clears the message notification.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvodor.ui.ChatActivity;

import java.util.ArrayList;

import locat.im.R;

public class HistoryTab extends BaseTabFragment implements ChatItemTouchListener.ItemClickCallback
{
    private HistoryAdapter chatsAdapter;
    private HistoryStore chatStore;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView chatsList;
    private TextView emptyView;
    private ChatItemTouchListener touchListener;

    private Button noGpsButton;
    private Button noNetworkButton;

    private LinearLayout footerLayout;

    private String title = null;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup parent,
                             final Bundle savedInstanceState)
    {
        AppLog.debug(tag,"new");

        title = getContext().getString(R.string.ui_tab_history_title);

        layoutManager = new LinearLayoutManager(getContext());

        // Inflated without a parent, so layout params on the XML root are not applied; the
        // framework attaches the returned view.
        final View v = layoutInflater.inflate(R.layout.history_tab, null);

        emptyView = (TextView)v.findViewById(R.id.chats_empty);

        noNetworkButton = (Button)v.findViewById(R.id.chats_warning_no_network);
        noNetworkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppUtils.openWirelessSettings(tag,getContext());
            }
        });

        noGpsButton = (Button)v.findViewById(R.id.chats_warning_no_gps);
        noGpsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        chatsList = (RecyclerView)v.findViewById(R.id.chats_list);

        chatsList.setLayoutManager(layoutManager);
        chatsList.setItemAnimator(new DefaultItemAnimator());

        touchListener = new ChatItemTouchListener(this.getContext(),chatsList,this);
        // Row taps arrive through this listener at onItemClick below; long presses are ignored.
        chatsList.addOnItemTouchListener(touchListener);

        footerLayout = (LinearLayout)v.findViewById(R.id.chats_footer_ll);

        if (!GlobalFlags.enabled) footerLayout.setVisibility(View.GONE);

        chatStore = HistoryStore.getInstance(getContext());

        // Logs the tab-start event each time the view is created; the stop event is logged in
        // onDestroy.
        onTabStart();
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AppLog.trace(tag);
        // Each start clears the message notification and rebuilds the list from the store, so new
        // history always shows.
        Notifications.cancelMessageNotification(getContext().getApplicationContext());
        reloadChats();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each warning button shows while its condition holds.
        noNetworkButton.setVisibility(ConnectivityLiveData.isConnected(getContext()) ? View.GONE : View.VISIBLE);
        noGpsButton.setVisibility(LocationTracker.isLocationEnabled(getContext().getApplicationContext()) ? View.GONE : View.VISIBLE);
    }

    private void reloadChats()
    {
        AppLog.trace(tag);

        final ArrayList<HistoryStore.HistoryEntry> historyList = chatStore.getAll();
        // The empty message is set before the adapter is built, so it matches the store even if
        // building fails.
        if (historyList.size()==0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        try
        {
            // If building the adapter throws, the error is logged and reported, and the list keeps
            // its previous adapter.
            chatsAdapter = new HistoryAdapter(getContext(),historyList);
            chatsList.setAdapter(chatsAdapter);
        }
        catch (Exception ex)
        {
            AppLog.error(tag,"failed",ex);
            CrashReporter.logException(ex);
        }
    }

    @Override
    public void onDestroy()
    {
        // chatsList is null when no view was ever created.
        if (chatsList != null)
        {
            chatsList.removeOnItemTouchListener(touchListener);
            chatsList.setAdapter(null);
        }
        if (chatsAdapter != null) chatsAdapter.reset();
        chatsAdapter = null;
        onTabStop();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    String getTabId() { return "tb_01"; }

    @Override
    String getTitle()
    {
        return title!=null?title:"History";
    }

    @Override
    void onLoadState(final Bundle source)
    {
        AppLog.trace(tag);
    }

    @Override
    void onEvent(final ChatMessage message)
    {
        boolean reload = false;
        if (chatsAdapter!=null)
        {
            // When markReceived reports a change, the rows are redrawn in place. A false result,
            // like a null adapter, leads to a full reload from the store.
            boolean updated = chatsAdapter.markReceived(message.getJid());
            if (updated)
            {
                AppLog.error(tag,"notify");
                chatsAdapter.notifyDataSetChanged();
            }
            else reload = true;
        }
        else
        {
            AppLog.info(tag,"adapter is null");
            reload = true;
        }
        if (reload)
        {
            // fallback
            chatsList.setAdapter(null);
            reloadChats();
        }
    }

    @Override
    public void onItemClick(View childView, int position)
    {
        AppLog.trace(tag,"pos = "+position);

        // The position indexes a fresh getAll() list, which relies on the store returning entries
        // in the order the adapter was built with.
        final HistoryStore.HistoryEntry chat = chatStore.getAll().get(position);

        boolean isAdmin = false;
        final String[] admins = RemoteSettings.getInstance(getContext()).getAdmList();
        if (admins!=null && admins.length>0)
        {
            for (String admin : admins)
            {
                // Empty admin entries are skipped, and a match needs the whole label to be equal.
                if (StringUtils.isNotEmpty(admin) && admin.equals(chat.label))
                {
                    isAdmin = true;
                    break;
                }
            }
        }

        final Intent intent = ChatActivity.createIntent(this.getContext(),true, chat.label,isAdmin);
        // Request code 100; onActivityResult only passes the result on to the superclass.
        startActivityForResult(intent,100);
    }

    @Override
    public void onItemLongClick(View childView, int position)
    {
        // Nothing
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The context check matters because the hint can be set before the fragment is attached.
        if (isVisibleToUser && (getContext() != null))
        {
            Notifications.cancelMessageNotification(getContext().getApplicationContext());
        }
    }
}
