/*
 * Shows the photo attachments of a stack in a swipeable pager, with a footer giving the current
 * image's file name, size and a collapsible list of messages linked to that image. onCreateView
 * reads its inputs from the arguments or saved state, starts loader 6 and subscribes three
 * event-bus listeners. onCreateLoader builds a MessageListModel whose cursor onCursorLoaded hands
 * to the StackPagerAdapter, and it then selects a page through showPosition. showPosition copies
 * the page's asset into the shared fields assetKey, assetData and currentMessageId and calls
 * loadMessages, which either asks the session to fetch the linked messages (answered later by an
 * AssetMessagesEvent) or reads them from the database. releaseResources undoes the subscriptions,
 * the adapter and the loader once per view, and share and download act on the page at
 * currentPosition.
 */
package com.garrobex.mobile.mail.stack;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AssetMessagesAdapter;
import com.garrobex.mobile.mail.adapters.StackPagerAdapter;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.callbacks.DataProvider;
import com.garrobex.mobile.mail.callbacks.FragmentListener;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.event.AssetMessagesEvent;
import com.garrobex.mobile.mail.event.FolderEvent;
import com.garrobex.mobile.mail.event.PingEvent;
import com.garrobex.mobile.mail.event.SettingsEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.AttachmentGalleryItemFragment;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.ZoomOutPageTransformer;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo stack image viewer
 */
public class PhotoStackImageViewerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, LifecycleListener, DataProvider, AttachmentGalleryItemFragment.AttachmentCallback {
    private static final String LOGTAG = "PhotoStackImageViewerFragment";
    /**
     * Used both as argument keys and as saved-state keys, so onCreateView, restoreState and
     * onSaveInstanceState read and write the same entries.
     */
    public final static String EXTRA_ACCOUNT_ID = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.EXTRA_ACCOUNT_ID";
    public final static String EXTRA_SEARCH_TERM = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.EXTRA_SEARCH_TERM";
    public final static String EXTRA_USERSTACK_NAME = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.EXTRA_USERSTACK_NAME";
    public final static String EXTRA_USERSTACK_ID = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.EXTRA_USERSTACK_ID";
    public final static String EXTRA_USERSTACK_SENDER_LIST = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.EXTRA_USERSTACK_SENDER_LIST";
    public final static String EXTRA_USERSTACK_RECIP_LIST = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.EXTRA_USERSTACK_RECIP_LIST";
    public final static String EXTRA_USERSTACK_KEYWORD_LIST = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.EXTRA_USERSTACK_KEYWORD_LIST";
    public final static String ASSET_DATA = "com.garrobex.mobile.mail.stack.PhotoStackImageViewerFragment.ASSET_DATA";

    private static final String TAG = "PhotoStackImageViewerFragment";
    /**
     * Saved-state only key for the selected pager page, so recreation returns to the same image.
     */
    private static final String CURRENT_POSITION = "PhotoStackImageViewerFragment.currentPosition";
    private static final String HIDE_ACTION_BAR_ONLY = "PhotoStackImageViewerFragment.hideActionBarOnly";
    /**
     * Id of the message owning the asset now shown; starts as messageId and is replaced by
     * showPosition on each page change, then passed to loadMessages.
     */
    int currentMessageId;

    MailAttachment assetData;
    TextView filenameView;
    TextView sizeView;
    TextView msgCountView;
    ImageView arrowView;
    Space bottomSpacer;
    View footerView;
    View listDividerView;
    View associatedInfoView;
    String userStackName;
    String userStackId;
    ArrayList<String> senderList;
    ArrayList<String> recipientList;
    ArrayList<String> keywordList;
    StackPagerAdapter pagerAdapter;
    Account account;
    /**
     * assetKey holds the hash of the current asset and is what AssetMessagesEvent ids are compared
     * against; assetId is only used with messageId to locate the first page.
     */
    String assetId, assetKey;
    private String searchTerm;
    /**
     * Taken from the starting asset and used, with assetId, by findPosition to pick the first page
     * when no position is known.
     */
    int messageId;
    /**
     * -1 means no page chosen yet; onCursorLoaded then computes one, and showPosition does nothing
     * while it stays negative.
     */
    int currentPosition = -1;
    ProgressBar loadingBar;
    boolean restoredFromState = false;
    /**
     * Set by releaseResources and reset in onCreateView, so teardown happens once per created
     * view.
     */
    boolean destroyed = false;
    protected DrawerItem screenInfo;
    boolean hideActionBarOnly = false;
    boolean loadFinished = false;
    /**
     * True while a footer slide is running; animateFooter ignores new requests until the slide
     * ends.
     */
    boolean footerAnimating = false;
    protected ListView messagesListView;
    protected AssetMessagesAdapter messagesAdapter;
    private int stackType;
    /**
     * Weak references do not keep the activity reachable; both are nulled in releaseResources and
     * rebuilt in onAttach or onResume.
     */
    private WeakReference<ViewHost> attachmentListener;
    private WeakReference<FragmentListener> stackListener;
    private ViewPager imagePager;

    /**
     * Only type 2 events are handled, whether or not they succeeded; onAssetMessagesEvent then
     * decides whether the event concerns the asset on screen.
     */
    EventListener<AssetMessagesEvent> assetEventListener = new EventListener<AssetMessagesEvent>(AssetMessagesEvent.class) {
        @Override
        public boolean onEvent(AssetMessagesEvent event) {
            Logger2.info(TAG, "onEvent event " + event.getAssetId());
            if (event.getType() == 2) {
                if (event.isSuccess()) {
                    Logger2.info(TAG, "Successful AssetMessagesListEvent for Image");
                }
                onAssetMessagesEvent(event);
                return true;
            }
            return false;
        }
    };

    /**
     * Removes itself on the first PingEvent, so each subscription made in onCreateView reacts at
     * most once, forwarding onPause2 to the stack listener if it is still alive.
     */
    EventListener<PingEvent> accountLoadedListener = new EventListener<PingEvent>(PingEvent.class) {
        public boolean onEvent(PingEvent event) {
            AppGlobals.getSession().getEventBus().removeListener(accountLoadedListener);
            if (stackListener != null) {
                FragmentListener listener = stackListener.get();
                if (listener != null) listener.onPause2();
            }
            return true;
        }
    };

    /**
     * Acts only while the fragment is attached and the event is type 2, and always returns false
     * whatever it does.
     */
    EventListener<SettingsEvent> listAssetsListener = new EventListener<SettingsEvent>(SettingsEvent.class) {
        @Override
        public boolean onEvent(SettingsEvent event) {
            if (!isDetached() && isAdded() && event.getType() == 2) {
                if (event.isActive()) {
                    Logger2.debug(TAG, "Successful ListAssetsEvent for Images");
                }
                onListAssetsResult(event);
            }
            return false;
        }
    };

    public PhotoStackImageViewerFragment() {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    protected int getLayoutId() {
        return R.layout.photo_stack_image_viewer_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoredFromState = true;
            // A missing account id reads as -1 and is rejected with IllegalArgumentException, so
            // saved state must always carry one.
            int accountId = savedInstanceState.getInt(EXTRA_ACCOUNT_ID, -1);
            if (accountId > -1) {
                account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
            } else {
                throw new IllegalArgumentException();
            }
            // Restoring the position means onCursorLoaded keeps this page instead of searching for
            // the starting asset.
            currentPosition = savedInstanceState.getInt(CURRENT_POSITION);
            hideActionBarOnly = savedInstanceState.getBoolean(HIDE_ACTION_BAR_ONLY);

            assetData = savedInstanceState.getParcelable(ASSET_DATA);

            userStackName = savedInstanceState.getString(EXTRA_USERSTACK_NAME, "");
            userStackId = savedInstanceState.getString(EXTRA_USERSTACK_ID, "");
            senderList = savedInstanceState.getStringArrayList(EXTRA_USERSTACK_SENDER_LIST);
            recipientList = savedInstanceState.getStringArrayList(EXTRA_USERSTACK_RECIP_LIST);
            keywordList = savedInstanceState.getStringArrayList(EXTRA_USERSTACK_KEYWORD_LIST);
        } else {
            Bundle extras = getArguments();
            if (extras != null) {
                assetData = extras.getParcelable(ASSET_DATA);
                // No default is given here, so a missing key reads as 0 and passes the check
                // below.
                int accountId = extras.getInt(EXTRA_ACCOUNT_ID);
                if (accountId > -1) {
                    account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
                } else {
                    throw new IllegalArgumentException();
                }
                // Arguments must contain ASSET_DATA; a null parcelable fails on this line.
                assetId = assetData.getAssetId();
                messageId = assetData.getAccountId();
                assetKey = assetData.getHash();
                currentMessageId = messageId;

                searchTerm = extras.getString(EXTRA_SEARCH_TERM);

                userStackName = extras.getString(EXTRA_USERSTACK_NAME, "");
                userStackId = extras.getString(EXTRA_USERSTACK_ID, "");
                senderList = extras.getStringArrayList(EXTRA_USERSTACK_SENDER_LIST);
                recipientList = extras.getStringArrayList(EXTRA_USERSTACK_RECIP_LIST);
                keywordList = extras.getStringArrayList(EXTRA_USERSTACK_KEYWORD_LIST);
            }
        }

        // Both calls need the fields set above: initScreenInfo needs account, and the loader
        // callback onCreateLoader reads account, userStackId and searchTerm.
        initScreenInfo();
        initLoader();

        View view = inflater.inflate(getLayoutId(), container, false);
        footerView = view.findViewById(R.id.footer);
        filenameView = (TextView) view.findViewById(R.id.attachment_filename);
        sizeView = (TextView) view.findViewById(R.id.attachment_size);
        msgCountView = (TextView) view.findViewById(R.id.msgCount);
        associatedInfoView = view.findViewById(R.id.associatedMsgInfo);
        imagePager = (ViewPager) view.findViewById(R.id.image_viewpager);
        arrowView = (ImageView) view.findViewById(R.id.msgListArrow);
        listDividerView = view.findViewById(R.id.msgs_list_view_divider);
        bottomSpacer = (Space) view.findViewById(R.id.msgs_list_bottom_spacer);
        // The footer only animates when attachmentListener is set, which onAttach has normally
        // done by now.
        if (hideActionBarOnly) {
            setHideActionBar(true);
        } else {
            setHideActionBar(false);
        }

        loadingBar = (ProgressBar) view.findViewById(R.id.loading_progressbar);
        // These subscriptions are undone once per view in releaseResources.
        destroyed = false;
        AppGlobals.getSession().getEventBus().addListener(listAssetsListener);
        AppGlobals.getSession().getEventBus().addListener(assetEventListener);
        AppGlobals.getSession().getEventBus().addListener(accountLoadedListener);

        messagesListView = (ListView) view.findViewById(R.id.msgs_list_view);
        // With true and an online session this fetches from the server instead of the database, so
        // the list stays empty until the matching AssetMessagesEvent arrives.
        loadMessages(assetKey, currentMessageId, true);

        imagePager.setPageTransformer(true, new ZoomOutPageTransformer());
        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Every scroll state change forwards onResume2 to the stack listener, as most user
                // actions in this class do.
                onStart2();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page changes load with loadMsg true, so swiping to an image asks the server for
                // its messages when online.
                currentPosition = position;
                showPosition(position, true);
            }

        });

        return view;
    }

    /**
     * When includactivity is true and the session is online, only a server fetch is started and
     * the list is left empty; otherwise the linked messages come from the database. A fresh
     * adapter replaces the old one on every call.
     */
    void loadMessages(String assetKey, int messageId, boolean includactivity) {
        List msgList = new ArrayList<>();
        if (includactivity && AppGlobals.getSession().isOnline()) {
            // The account passed to fetchAssets is looked up by the id given as messageId.
            Account assetAccount = AppGlobals.getSession().getAccountManager().findAccountById(messageId);
            AppGlobals.getSession().fetchAssets(assetAccount, 2, assetKey, true);
            messagesListView.setVisibility(View.GONE);
            arrowView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
        } else {
            msgList = DbQueryHelper.getMessagesForAsset(getActivity(), assetKey, messageId, 2, AppGlobals.getSession().isIncludeAll());

        }
        messagesAdapter = new AssetMessagesAdapter(getActivity(), R.layout.asset_message_item, R.id.msg_from , msgList);
        // An empty list hides the whole linked-messages area, so nothing can be expanded for it.
        if (msgList.size() > 0) {
            msgCountView.setText("" + msgList.size());
            associatedInfoView.setVisibility(View.VISIBLE);
            int[] screensize = Utils.getScreenSize(AppGlobals.appContext);
            int currentHeight = screensize[1];

            ViewGroup.LayoutParams params = messagesListView.getLayoutParams();
            // Over six messages cap the list at 38 percent of screen height; on a 1920 pixel tall
            // screen that is (int)(1920*0.38) = 729 pixels. Six or fewer use MATCH_PARENT.
            if (msgList.size() > 6) {
                params.height = (int)(currentHeight*0.38);
            } else {
                params.height = AbsListView.LayoutParams.MATCH_PARENT;
            }
            messagesListView.setLayoutParams(params);
            associatedInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStart2();
                    // Toggles the list, its divider, spacer and arrow together, so all four always
                    // agree.
                    if (messagesListView.getVisibility() == View.GONE) {
                        listDividerView.setVisibility(View.VISIBLE);
                        bottomSpacer.setVisibility(View.VISIBLE);
                        messagesListView.setVisibility(View.VISIBLE);
                        arrowView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
                    } else {
                        listDividerView.setVisibility(View.GONE);
                        bottomSpacer.setVisibility(View.GONE);
                        messagesListView.setVisibility(View.GONE);
                        arrowView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
                    }
                }
            });
        } else {
            listDividerView.setVisibility(View.GONE);
            bottomSpacer.setVisibility(View.GONE);
            associatedInfoView.setVisibility(View.GONE);
        }
        messagesListView.setAdapter(messagesAdapter);
        messagesListView.setOnItemClickListener(messageItemClickListener);
    }

    private void onAssetMessagesEvent(AssetMessagesEvent assetEvent) {
        if (assetEvent.getAssetId() != null) {
            String activityForAssetKey = assetEvent.getAssetId();
            // Events for other assets, such as a page already swiped away, are ignored; a match
            // re-reads from the database with includactivity false.
            if (activityForAssetKey.equals(assetKey)) {
                loadMessages(assetKey, currentMessageId, false);
            }
        }
    }

    /**
     * get the activity's ViewHost, which is used to handle attachments
     */
    ViewHost getAttachmentListener() {
        // Created lazily from the activity; the cast is not caught here, so an activity that is
        // not a ViewHost throws ClassCastException.
        if (attachmentListener == null) {
            if (getActivity() != null) {
                attachmentListener = new WeakReference<ViewHost>((ViewHost) getActivity());
            }
        }
        ViewHost viewHost = null;
        if (attachmentListener != null) {
            viewHost = attachmentListener.get();
        }
        // Null when the fragment is detached or the activity has been collected.
        return viewHost;
    }

    void initPagerAdapter() {
        if (imagePager != null) {
            // Only called once the pager view exists; onCursorLoaded creates it on the first
            // non-empty cursor.
            pagerAdapter = StackPagerAdapter.create(getChildFragmentManager(), this);
            imagePager.setAdapter(pagerAdapter);
        }
    }

    /**
     * get the position from the pager adapter
     */
    int findPosition(int messageId, String assetId) {
        if (pagerAdapter != null) {
            return pagerAdapter.findPosition(messageId, assetId);
        } else {
            // Without an adapter the first page is assumed.
            return 0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // releaseResources nulls both references when the view goes away, and onAttach is not
        // repeated when only the view is rebuilt, so they are restored here.
        if (attachmentListener == null || stackListener == null) {
            try {
                attachmentListener = new WeakReference<ViewHost>((ViewHost) getActivity());
                stackListener = new WeakReference<FragmentListener>((FragmentListener) getActivity());
            } catch (ClassCastException e) {
                Logger2.errorWithCause(TAG, getActivity().toString() + " must implement listeners!", e);
                Utils.logException(e);
            }
        }
        // Refreshes the footer from the database only; with currentPosition -1 nothing happens.
        showPosition(currentPosition, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled(TAG + ":onSaveInstanceState()", Log.VERBOSE);
        // account must be set by now, or this line throws.
        outState.putInt(EXTRA_ACCOUNT_ID, account.getAccountId());
        outState.putInt(CURRENT_POSITION, currentPosition);
        outState.putBoolean(HIDE_ACTION_BAR_ONLY, hideActionBarOnly);
        outState.putParcelable(ASSET_DATA, assetData);
        outState.putString(EXTRA_USERSTACK_NAME, userStackName);
        outState.putString(EXTRA_USERSTACK_ID, userStackId);
        outState.putStringArrayList(EXTRA_USERSTACK_SENDER_LIST, senderList);
        outState.putStringArrayList(EXTRA_USERSTACK_RECIP_LIST, recipientList);
        outState.putStringArrayList(EXTRA_USERSTACK_KEYWORD_LIST, keywordList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // onDestroy usually follows onDestroyView, so this guard and the one in releaseResources
        // stop the second call from repeating the work.
        if (!destroyed) {
            releaseResources();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (!destroyed) {
            releaseResources();
        }
        super.onDestroy();
    }

    /**
     * Synchronized, and it re-checks destroyed, so the teardown runs once per view. The flag is
     * reset when the view is created again.
     */
    public synchronized void releaseResources() {
        if (!destroyed) {
            destroyed = true;

            // The three removals match the three addListener calls in onCreateView.
            AppGlobals.getSession().getEventBus().removeListener(listAssetsListener);
            AppGlobals.getSession().getEventBus().removeListener(assetEventListener);
            AppGlobals.getSession().getEventBus().removeListener(accountLoadedListener);

            if (imagePager != null) {
                imagePager.setAdapter(null);
            }
            imagePager = null;
            if (pagerAdapter != null) {
                // The adapter owns the loader's cursor, so closing it here releases the database
                // cursor before the loader is destroyed.
                pagerAdapter.closeCursor();
            }
            pagerAdapter = null;
            attachmentListener = null;
            stackListener = null;
            // Uses the same loader id 6 as initLoader and restartLoader. getActivity() must
            // still be non-null here.
            getActivity().getSupportLoaderManager().destroyLoader(6);
        }
    }

    /**
     * Show the current position in the pager
     *
     * @param position
     */
    protected void showPosition(final int position, boolean loadMsg) {
        // Requires a chosen page and an adapter; otherwise the footer keeps its previous content.
        if (position > -1 && pagerAdapter != null) {
            AssetRecordAttachment assetRec = pagerAdapter.getPageStack(position);

            if (assetRec != null) {
                // The page's record becomes the current asset, so later share, download and event
                // matching use this page.
                assetKey = assetRec.getAssetRecord().getHash();
                assetData = assetRec.getAssetRecord();
                currentMessageId = assetRec.getAssetRecord().getMessageId();
                filenameView.setText(assetRec.getAssetRecord().getFileName());
                String size = "";
                // A size of zero or less leaves sizeView with whatever text it had before.
                if (assetRec.getSize() > 0) {
                    size = Utils.formatFileSize(assetRec.getSize());

                }
                if (!TextUtils.isEmpty(size)) {
                    sizeView.setText(size);
                }
                if (AppGlobals.isTabletLayout()) {
                    // post the current asset on the handler queue
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (PhotoStackImageViewerFragment.this.isAdded()) {
                                if (assetData != null) {
                                    AppGlobals.getSession().getEventBus().dispatchEvent(new FolderEvent(assetData, position));
                                }
                            }
                        }
                    });
                }
                // loadMsg decides whether this is a server fetch or a database read.
                loadMessages(assetRec.getAssetRecord().getHash(), assetRec.getAssetRecord().getMessageId(), loadMsg);
            }
            // The divider and spacer are hidden on every call, even when the page has no record.
            listDividerView.setVisibility(View.GONE);
            bottomSpacer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the first cast succeeds and the second fails, attachmentListener is set while
        // stackListener keeps its earlier value.
        try {
            attachmentListener = new WeakReference<ViewHost>((ViewHost) activity);
            stackListener = new WeakReference<FragmentListener>((FragmentListener) activity);
        } catch (ClassCastException e) {
            Logger2.errorWithCause(TAG, activity.toString() + " must implement listeners!", e);
            Utils.logException(e);
        }
    }

    @Override
    public void onFragmentAttached() {
        setHideActionBar(false);
    }

    @Override
    public void onSwipeLeft() {
        // A left swipe shows the footer, a right swipe hides it.
        onStart2();
        setHideActionBar(false);
    }

    @Override
    public void onSwipeRight() {
        onStart2();
        setHideActionBar(true);
    }

    public void setHideActionBar(boolean isHide) {
        // Stored even when no animation runs, so the saved state keeps the intended footer state.
        hideActionBarOnly = isHide;
        if (attachmentListener != null)
            animateFooter(isHide);
    }

    public void animateFooter(boolean isHide) {
        //check if animating
        if (footerView != null) {
            if (!footerAnimating) {
                footerAnimating = true;
                // Hiding slides the footer down by its own height; a 120 pixel footer gets
                // translationY 120, and showing returns it to 0.
                int hideSize = footerView.getHeight();
                int ypos;
                if (isHide) {
                    ypos = hideSize;
                } else {
                    ypos = 0;
                }

                // A show requested during the 300 ms hide is dropped rather than queued, because
                // footerAnimating is still true.
                footerView.animate().translationY(ypos).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        footerAnimating = false;
                    }

                });
            }
        }
    }

    /**
     * share an asset
     */
    void shareAsset() {
        onStart2();
        // Needs the fragment attached; the page at currentPosition is shared.
        if (pagerAdapter != null && isAdded()) {
            AttachmentLink attachment = pagerAdapter.getPageStack(currentPosition);
            if (attachment != null) {
                // The page's cached file is shared; a page not cached yet only starts its download.
                AttachmentLink cached = AttachmentDownloadManager.getInstance().downloadAttachment2(getActivity(), attachment, attachment.getAccountId(), false);
                if (cached != null && !TextUtils.isEmpty(cached.getAlias()))
                    AppGlobals.getSession().getAttachmentManager().shareFile(new File(cached.getAlias()), getActivity());
            }
        }
    }

    void downloadAsset() {
        onStart2();
        if (pagerAdapter != null) {
            final AttachmentLink attachmentLink = pagerAdapter.getPageStack(currentPosition);
            if (attachmentLink != null) {
                // With storage permission granted the save happens at once; otherwise the ViewHost
                // gets a callback that saves once it completes, and nothing happens when no
                // ViewHost is available.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    saveAsset(attachmentLink);
                } else {
                    ViewHost viewHost = getAttachmentListener();
                    if (viewHost != null) {
                        viewHost.onItemAdded(new ViewHost.CompletionListener() {
                            @Override
                            public void onComplete() {
                                saveAsset(attachmentLink);
                            }
                        });
                    }
                }
            } else {
                // No page at currentPosition shows an error toast; a null adapter does nothing at
                // all.
                Utils.logException(new Exception("Photo stack: Unable to download attachment"));
                Toast.makeText(getActivity(), getResources().getString(R.string.error_photo_stack_data), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveAsset(AttachmentLink attachmentLink) {
        if (attachmentLink != null) {
            // The true flag asks for the saving download; the toast follows as soon as this call
            // returns.
            AttachmentDownloadManager.getInstance().downloadAttachment2(getActivity(), attachmentLink, attachmentLink.getAccountId(), true);
            Toast.makeText(getActivity(), getResources().getString(R.string.image_has_been_downloaded), Toast.LENGTH_SHORT).show();
        } else {
            Utils.logException(new Exception("Photo stack: Unable to download attachment"));
            Toast.makeText(getActivity(), getResources().getString(R.string.error_photo_stack_data), Toast.LENGTH_SHORT).show();
        }
    }

    public void shareCurrent() {
        shareAsset();
    }

    public void downloadCurrent() {
        downloadAsset();
    }

    /**
     * call back when api complete
     *
     * @param settingsEvent
     */
    protected void onListAssetsResult(SettingsEvent settingsEvent) {
        // A failed listing shows the offline message for the primary type and the generic assets
        // error otherwise; success requeries the photo stack.
        if (!settingsEvent.isActive()) {
            String msg = settingsEvent.isPrimaryType() ? getString(R.string.offline_error) : getString(R.string.error_assets);
            Utils.showToast(getActivity(), msg,500);
            Logger2.error(TAG, "Exception : " + settingsEvent.getMessage());
        } else {
            restartLoader();
        }
    }

    protected void initLoader() {
        // initLoader reuses a loader already registered under id 6, while restartLoader discards
        // it and makes onCreateLoader run again.
        getActivity().getSupportLoaderManager().initLoader(6, null, this);
    }

    public void restartLoader() {
        getActivity().getSupportLoaderManager().restartLoader(6, null, this);
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            assetData = savedInstanceState.getParcelable(ASSET_DATA);
            // As with arguments, no default is given, so a missing key reads as 0.
            int accountId = savedInstanceState.getInt(EXTRA_ACCOUNT_ID);
            if (accountId > -1) {
                account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
            } else {
                throw new IllegalArgumentException();
            }
            assetId = assetData.getAssetId();
            messageId = assetData.getAccountId();
            assetKey = assetData.getHash();
            currentMessageId = messageId;

            searchTerm = savedInstanceState.getString(EXTRA_SEARCH_TERM);

            userStackName = savedInstanceState.getString(EXTRA_USERSTACK_NAME, "");
            userStackId = savedInstanceState.getString(EXTRA_USERSTACK_ID, "");
            senderList = savedInstanceState.getStringArrayList(EXTRA_USERSTACK_SENDER_LIST);
            recipientList = savedInstanceState.getStringArrayList(EXTRA_USERSTACK_RECIP_LIST);
            keywordList = savedInstanceState.getStringArrayList(EXTRA_USERSTACK_KEYWORD_LIST);
        }

        // Clearing the position makes onCursorLoaded search again for the page holding messageId
        // and assetId.
        currentPosition = -1;
        restartLoader();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {

        Logger2.debug(LOGTAG, "onCreateLoader ");
        // Falls back to the session's active account when none was resolved from the inputs.
        if (account == null) {
            account = AppGlobals.getSession().getActiveAccount(true);
        }

        loadFinished = false;
        stackType = AppGlobals.getSession().getStackType(account, 8);
        // Stack type 1 is treated as type 2 for this query.
        if (stackType == 1) {
            stackType = 2;
        }

        MessageListModel model;
        // A user stack id takes precedence over a search term; with neither, the default photo
        // stack titled by the photo_stack string is listed.
        if (!TextUtils.isEmpty(userStackId)) {
            model = new MessageListModel(8, account.getAccountId(), userStackName, userStackId, true);
        } else if (!TextUtils.isEmpty(searchTerm)) {
            model = new MessageListModel(8, account.getAccountId(), stackType, searchTerm);
        } else {
            model = new MessageListModel(8, account.getAccountId(), getString(R.string.photo_stack), stackType);
        }

        return model.createLoader(getActivity(), arg0, args, null, false);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        Logger2.debug(LOGTAG, "onLoadFinished " + (cursor != null ? cursor.getCount() : 0));
        // Set even for a null or empty cursor; in that case the loading bar stays visible and the
        // pager keeps its old data.
        loadFinished = true;
        if (!isDetached() && cursor != null && cursor.getCount() > 0 && imagePager != null) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            if (pagerAdapter == null) {
                initPagerAdapter();
            }
            pagerAdapter.setCursor(cursor);
            pagerAdapter.notifyDataSetChanged();
            // Only searched when no page is known, so a restored or user-chosen position survives
            // requeries.
            if (currentPosition < 0) {
                currentPosition = findPosition(messageId, assetId);
            }
            // If this changes the selected page, the page change listener also runs showPosition
            // with loadMsg true.
            imagePager.setCurrentItem(currentPosition);
            showPosition(currentPosition, false);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Closes the adapter's cursor so it no longer reads from data the loader is releasing.
        if (pagerAdapter != null) {
            pagerAdapter.closeCursor();
        }
    }

    @Override
    public DrawerItem getCurrentFolder() {
        return screenInfo;
    }

    protected void initScreenInfo() {
        // Without an account screenInfo stays null, which getCurrentFolder then returns.
        if (account != null) {
            screenInfo = new DrawerItem(account.getAccountId(), "", 7);
        }
    }

    @Override
    public Flags getCurrentItem() {
        return null;
    }

    @Override
    public void onReload() {

    }
    @Override
    public void onStart2() {
        // Used by most user actions here to forward onResume2 to the stack listener, if it is
        // still alive.
        if (stackListener != null) {
            FragmentListener listener = stackListener.get();
            if (listener != null) listener.onResume2();
        }
    }
    public void notifyStackListener() {
        if (stackListener != null) {
            FragmentListener listener = stackListener.get();
            // Passes this fragment itself to the listener's onFragmentAttached.
            if (listener != null) listener.onFragmentAttached(this);
        }
    }
    /**
     * Click listener for msgs list
     */
    private AdapterView.OnItemClickListener messageItemClickListener = new AdapterView.OnItemClickListener () {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            onStart2();
            // Items in the messages adapter must be AssetMessageInfo, or this cast throws.
            AssetMessageInfo listItem = (AssetMessageInfo) messagesListView.getAdapter().getItem(pos);
            ViewHost listener = getAttachmentListener();
            if (listener != null) {
                // Opens the clicked message through the ViewHost using its account id, label id
                // and folder name; with no ViewHost the click only forwards onResume2.
                listener.onItemAction(listItem.getAccountId(), listItem.getLabelId(),listItem.getFolderName(), 1, false);
            }
        }
    };
}
