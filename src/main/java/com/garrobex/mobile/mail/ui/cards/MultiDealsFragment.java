/*
 * Shows a list of deal cards read through a cursor loader, either for one thread of one account or
 * across all accounts and threads, always leaving out the card whose local thread id equals
 * ignoreCardThreadId. newInstance fills the fields, onCreateView restores them after recreation,
 * and onActivityCreated builds the adapter, starts the loader and wires the toolbar; the loader
 * runs buildCardQuery and the finished cursor is swapped into the adapter. A card tap goes through
 * routeCardClick, which either opens the card at once through the host activity or first asks the
 * session whether the thread is active. In that second case the tap's ids wait in the pending
 * fields until resultSubscriber receives the answer and calls openCardDetails. The host activity
 * supplies the dashboard, card-update and collapse callbacks in onAttach.
 */
package com.garrobex.mobile.mail.ui.cards;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.adapters.DashboardAdapter2;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.CollapseListener;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.ReservationGroupCard;
import com.garrobex.mobile.mail.cards3.DealsCardRules;
import com.garrobex.mobile.mail.event.ActiveStatusEvent;
import com.garrobex.mobile.mail.models.CardAction;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.ui.dashboard.DashboardContainer;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.HashMap;

public class MultiDealsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * accountId and cardThreadId restrict the query only when viewAllDeals is false, while
   * ignoreCardThreadId is excluded in both modes.
   */
  private int accountId;
  private String cardThreadId;
  private String ignoreCardThreadId;

  /**
   * Built in onActivityCreated and read only by ToolbarColors.applyStackColors to color the
   * toolbar.
   */
  private DrawerItem cardFilter;
  private String title;
  private ItemPosition priorViewInfo;
  private RecyclerView cardHolder;
  private LinearLayoutManager layoutManager;
  private Toolbar toolbar;
  private TextView toolbarTitle;
  private DashboardAdapter2 adapter;
  private ProgressBar progressBar;
  private DashboardContainer.DashboardListener dashboardCallbacks;
  private CardUpdateListener dealsCallback;
  private CollapseListener navigationListener;
  private boolean viewAllDeals = false;

  /**
   * Guards destroyLoader so that onDestroy tears down loader 13 at most once per instance.
   */
  private boolean loaderDestroyed = false;

  /**
   * Ids of the last tapped card, kept between fetchAndOpenCard and the ActiveStatusEvent; a second
   * tap before the answer overwrites them, so the answer opens the latest tap.
   */
  private int pendingAccountId;
  private int pendingGroupId;
  private String pendingFolderName;
  private String pendingThreadId;

  /**
   * Registered only in fetchAndOpenCard and removed again on its first event and in onDestroy, so
   * each thread check opens at most one card and no answer reaches a destroyed fragment.
   */
  @SuppressWarnings("unchecked")
  EventListener<ActiveStatusEvent> resultSubscriber = new EventListener<ActiveStatusEvent>(ActiveStatusEvent.class)
  {
    @Override
    public boolean onEvent(ActiveStatusEvent data)
    {
      // Removing the listener before opening the card means later ActiveStatusEvents are ignored
      // until another tap registers it again.
      AppGlobals.getSession().getEventBus().removeListener(resultSubscriber);
      openCardDetails(data.isActive());
      return true;
    }
  };

  /**
   * Get new instance of multi deals fragment
   * 
   * @param message
   *          message for which deals to be shown
   * @param pos
   *          prior view info used to color the toolbar
   * @param showAll
   *          true to show deals of all threads
   * @return new instance of multi deals fragment
   */
  public static MultiDealsFragment newInstance(MessageRecord message, ItemPosition pos, boolean showAll)
  {
    MultiDealsFragment fragment = new MultiDealsFragment();
    fragment.accountId = message.getAid();
    fragment.cardThreadId = message.getCardInfo();
    fragment.priorViewInfo = pos;

    // The cast requires the message's card model to be a ReservationGroupCard; any other model
    // throws ClassCastException here.
    fragment.ignoreCardThreadId = ((ReservationGroupCard)message.getCardModel()).getSelectedTitle();

    // With showAll the sender is skipped, so the title stays empty and the generic deals string is
    // used. Otherwise the sender name is used, falling back to the email, and a non-empty
    // formatted date D is appended, giving for example "Shop | D".
    String title = "";
    if(!showAll)
    {
      title = message.getFromName();
      if(TextUtils.isEmpty(title))
      {
        title = message.getFromEmail();
      }
    }

    // These values are set on fields, not in an arguments bundle, so after recreation they come
    // back only through onSaveInstanceState and onCreateView.
    fragment.viewAllDeals = showAll;

    if(TextUtils.isEmpty(title))
    {
      fragment.title = AppGlobals.getString2(R.string.deals_toolbar_title);
    }
    else
    {
      String desc = CardUtils.formatDealDate(message.getDate());
      fragment.title = title;
      if(!TextUtils.isEmpty(desc))
      {
        fragment.title += " | " + desc;
      }
    }

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.multi_deal_fragment_layout, container, false);
    cardHolder = (RecyclerView)rootView.findViewById(R.id.dashboard_card_holder);
    progressBar = (ProgressBar)rootView.findViewById(R.id.deals_progress_bar);
    layoutManager = new LinearLayoutManager(getContext());
    cardHolder.setLayoutManager(layoutManager);
    toolbar = (Toolbar)rootView.findViewById(R.id.deals_toolbar);
    toolbarTitle = (TextView)rootView.findViewById(R.id.toolbar_title);

    if(savedInstanceState != null)
    {
      // Reads the nested bundle written by onSaveInstanceState; the outer key and every inner key
      // must stay identical in both methods.
      Bundle data = savedInstanceState.getBundle("MultiDealsFragmentSavedInstanceState");

      accountId = data.getInt("MultiDealsFragmentSavedInstanceState_aid");
      cardThreadId = data.getString("MultiDealsFragmentSavedInstanceState_card_thread_id");
      ignoreCardThreadId = data.getString("MultiDealsFragmentSavedInstanceState_ignore_card_thread_id");
      title = data.getString("MultiDealsFragmentSavedInstanceState_title");
      priorViewInfo = data.getParcelable("MultiDealsFragmentSavedInstanceState_prior_view_info");

      // A missing key restores viewAllDeals as true, which drops the account and thread filters
      // from the query.
      viewAllDeals = data.getBoolean("MultiDealsFragmentSavedInstanceState_viewAllDeals", true);
    }

    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    toolbar.setNavigationIcon(R.drawable.stack_nav_close);

    toolbarTitle.setText(title);
    // The progress bar stays visible until onCardsLoaded hides it.
    setProgressVisible(true);

    // Image sizes are computed before the adapter binds any card, and they are computed again in
    // onConfigurationChanged.
    DealsCardRules.initImageSize();

    adapter = new DashboardAdapter2(getContext(), new DashboardAdapter.CardCallbacks()
    {
      @Override
      public void onCardAction(int accountId, int groupId,
          int action, String folderName, String actionData, CardAction actionDetails)
      {
        // routeCardClick calls dashboardCallbacks without a null check, so when no host listener
        // is attached the tap is only logged. actionData is passed on as the card thread id.
        if(dashboardCallbacks != null)
        {
          routeCardClick(accountId, groupId, folderName, actionData);
        }
        else
        {
          Logger2.error("MultiDealsFragment", "Null callback found. Can't open message.");
        }
      }

      @Override
      public void onReload()
      {

      }

      @Override
      public HashMap<Pair<Integer, Integer>, SelectedMessage> getCardMap()
      {
        return AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();
      }
    }, dealsCallback);

    cardHolder.setAdapter(adapter);

    // Loader id 13 also appears in onCreateLoader, onCardsLoaded, onLoaderReset and onDestroy, so
    // all of them must change together. initLoader reuses an existing loader with this id and
    // delivers its last cursor again rather than creating a new one.
    if(getContext() != null && getContext() instanceof FragmentActivity)
    {
      FragmentActivity activity = (FragmentActivity)getContext();
      activity.getSupportLoaderManager().initLoader(13, null, this);
    }

    cardFilter = new DrawerItem(accountId, title, 15);

    if(priorViewInfo != null)
    {
      ToolbarColors.applyStackColors(priorViewInfo, cardFilter, toolbar, getActivity(), -1);
    }

    //add navigation listener
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Without a CollapseListener host the close icon does nothing.
        if(navigationListener != null)
        {
          navigationListener.onCollapse();
        }
      }
    });
  }

  @Override
  public void onDestroy()
  {
    AppGlobals.getSession().getEventBus().removeListener(resultSubscriber);

    if(!loaderDestroyed)
    {
      loaderDestroyed = true;
      getActivity().getSupportLoaderManager().destroyLoader(13);
    }

    super.onDestroy();
  }

  /**
   * Handle action when card is clicked from a stack.
   *
   * @param aid          account id
   * @param gid          groupid
   * @param folderName   folder name
   * @param cardThreadId card thread id
   */
  private void routeCardClick(int aid, int gid, String folderName, String cardThreadId)
  {
    // A thread with several messages opens by thread id. An empty id, an id starting with "-", or
    // an offline session opens the details by folder without asking the session. Any other case
    // asks first: for example, online with a single message and id "abc" goes to fetchAndOpenCard,
    // while id "-5" opens the details at once.
    boolean hasMultipleMessages = DbQueryHelper.hasMultipleMessagesForThread(getContext(), cardThreadId);

    if(hasMultipleMessages || TextUtils.isEmpty(cardThreadId) || cardThreadId.startsWith("-") ||
        !AppGlobals.getSession().isOnline())
    {
      if(hasMultipleMessages)
      {
        dashboardCallbacks.openCardById(aid, gid, cardThreadId);
      }
      else
      {
        dashboardCallbacks.openCardDetails(aid, gid, folderName);
      }
    }
    else
    {
      // fetch the thread before opening the card
      fetchAndOpenCard(aid, gid, folderName, cardThreadId);
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Each interface is checked on its own, so the host may implement any subset; callbacks it
    // lacks stay null.
    Context context = getContext();
    if(context instanceof DashboardContainer.DashboardListener)
    {
      dashboardCallbacks = (DashboardContainer.DashboardListener)context;
    }

    if(context instanceof CardUpdateListener)
    {
      dealsCallback = (CardUpdateListener)context;
    }

    if(context instanceof CollapseListener)
    {
      navigationListener = (CollapseListener)context;
    }
  }

  private void fetchAndOpenCard(int aid, int gid, String folder, String threadId)
  {
    // The progress bar shows while the session answers; openCardDetails hides it again.
    setProgressVisible(true);
    pendingThreadId = threadId;
    pendingAccountId = aid;
    pendingGroupId = gid;
    pendingFolderName = folder;

    // The listener is added before checkThreadActive starts, so an answer delivered during that
    // call is still received.
    AppGlobals.getSession().getEventBus().addListener(resultSubscriber);
    AppGlobals.getSession().checkThreadActive(aid, threadId);
  }

  /**
   * Handle post action when thread is active or in-active
   *
   * @param isActive
   *          becomes true when thread is in valid and active in framework
   */
  protected void openCardDetails(boolean isActive)
  {
    setProgressVisible(false);
    // An inactive thread always opens details by folder, and an active one repeats the
    // multi-message test from routeCardClick. Metrics are recorded after either branch for the
    // pending account.
    if(!isActive)
    {
      dashboardCallbacks.openCardDetails(pendingAccountId, pendingGroupId, pendingFolderName);
    }
    else
    {
      if(DbQueryHelper.hasMultipleMessagesForThread(getContext(), pendingThreadId))
      {
        dashboardCallbacks.openCardById(pendingAccountId, pendingGroupId, pendingThreadId);
      }
      else
      {
        dashboardCallbacks.openCardDetails(pendingAccountId, pendingGroupId, pendingFolderName);
      }
    }
    Metrics.trackAction("Card in Dashboard - Open Details", AppGlobals.getSession().getAccountManager().findAccountById(pendingAccountId));
  }

  public String buildCardQuery()
  {
    // now is fixed when the query is built, so a deal whose date of interest passes while the list
    // is shown stays until the query is built again.
    long now = System.currentTimeMillis();

    StringBuilder querySelectClause = new StringBuilder("SELECT");

    querySelectClause.append("  messages.cid, ")
        .append("messages.lid, ")
        .append("messages.aid, ")
        .append("messages.gid, ")
        .append("messages.date, ")
        .append ("messages.folder_name, ")
        .append("messages.subject, ")
        .append("messages.convCount, ")
        .append("messages.seen, ")
        .append("max(messages.flagged) as flagged, ")
        .append("messages.draft, ")
        .append("messages.answered, ")
        .append("messages.forwarded, ")
        .append("messages.is_pending, ")
        .append("messages.official, ")
        .append("messages.certified, ")
        .append("messages.from_me, ");

    querySelectClause.append("cards.thread_id, ")
        .append("cards.local_card_thread_id, ")
        .append("cards.date_of_interest, ")
        .append("cards.date_of_interest_expiry_time, ")
        .append("cards._id as _id, ")
        .append("cards.card_info as card_info, ")
        .append("cards.asset_id, ")
        .append("cards.card_type as card_type ");

    querySelectClause.append("FROM cards ");

    // Cards are left-joined to messages on account and group id, so one card can match several
    // message rows before the GROUP BY.
    querySelectClause.append("LEFT JOIN ")
        .append("messages ")
        .append("ON ")
        .append("messages.aid = cards.aid AND messages.gid = cards.gid ");

    querySelectClause.append("WHERE cards.valid = 1 ")

        // Card Type
        .append(" AND ")
        .append("cards.card_type = 1001 ")

        // Hide
        .append("AND ")
        .append("cards.hide=0 ")

        // Hide until
        .append("AND ")
        .append("cards.hide_until" + "= 0 ");

    // Ignore currently selected card from this list
    querySelectClause.append("AND ")
        .append("cards.local_card_thread_id<> " + DatabaseUtils.sqlEscapeString(String.valueOf(ignoreCardThreadId)));

    querySelectClause.append(" AND cards.date_of_interest >= " + now);

    // Because these filters test messages.aid, cards with no matching message row are dropped in
    // single-thread mode even though the join is LEFT.
    if(!viewAllDeals)
    {
      querySelectClause.append(" AND messages.aid=" + accountId + " AND cards.thread_id = "
          + DatabaseUtils.sqlEscapeString(String.valueOf(cardThreadId)) + " ");
    }

    // One row per local card thread; max(messages.flagged) marks a row flagged when any of its
    // joined messages is flagged.
    querySelectClause.append(" GROUP BY cards.local_card_thread_id");

    // Earliest date of interest first, with ties broken by extra_sort_info, then by message date,
    // and finally by thread id.
    querySelectClause
        .append(" ORDER BY cards.date_of_interest ASC, " +
            "cards.extra_sort_info ASC, " +
            "messages.date ASC, " +
            "cards.local_card_thread_id ASC");

    Logger2.debug("MultiDealsFragment", "cardSorting query " + querySelectClause.toString());
    return querySelectClause.toString();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    Loader<Cursor> loader = null;
    switch(id)
    {
      case 13:
        // The whole raw query built above is passed as the selection, with no selection arguments.
        // Any id other than 13 returns a null loader.
        loader = new CursorLoader(getContext(), MailProviderContract.MessageColumns.contentUri,
            null, buildCardQuery(), null, "date_of_interest ASC");
        break;
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    onCardsLoaded(loader, cursor);
  }

  public void onCardsLoaded(Loader<Cursor> loader, Cursor cursor)
  {
    // The progress bar is hidden for every loader, before the id is checked.
    setProgressVisible(false);
    switch(loader.getId())
    {
      case 13:
        // Every result is taken, an empty one too: the loader closes the cursor it replaces.
        adapter.swapCursor(cursor);
    }
  }

  @Override
  public void onLoaderReset(Loader loader)
  {
    switch(loader.getId())
    {
      case 13:
        // Clearing the adapter's cursor here stops it from reading the cursor once the loader has
        // released it.
        adapter.swapCursor(null);
        break;
    }
  }

  void setProgressVisible(boolean visible)
  {
    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Sizes are recomputed for the new configuration and then every row is rebound. The adapter
    // null check covers a change that arrives before onActivityCreated has created the adapter.
    DealsCardRules.initImageSize();
    if(adapter != null)
    {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    Utils.logIfEnabled("MultiDealsFragment:onSaveInstanceState()", Log.VERBOSE);

    // All fields go in one nested bundle under a single key, and onCreateView reads them back with
    // the same keys.
    Bundle data = new Bundle();
    data.putInt("MultiDealsFragmentSavedInstanceState_aid", accountId);
    data.putString("MultiDealsFragmentSavedInstanceState_card_thread_id", cardThreadId);
    data.putString("MultiDealsFragmentSavedInstanceState_ignore_card_thread_id", ignoreCardThreadId);
    data.putParcelable("MultiDealsFragmentSavedInstanceState_prior_view_info", priorViewInfo);
    data.putString("MultiDealsFragmentSavedInstanceState_title", title);
    data.putBoolean("MultiDealsFragmentSavedInstanceState_viewAllDeals", viewAllDeals);
    outState.putBundle("MultiDealsFragmentSavedInstanceState", data);
    super.onSaveInstanceState(outState);
  }
}
