/*
 * Binds message list rows from a cursor, choosing for each row a card type that selects both the
 * layout inflated in newView and the MessageCardHolder subclass built for it. The holder is stored
 * as the view's tag and reused by bindView, which builds a MessageRecord from the cursor row and
 * hands it to the holder. The adapter also serves as the ViewState the holders query: folder flags
 * derived in setFolder, selection, loading, preview and the measured row heights. displayMode,
 * read from the session, feeds the card type lookup, while lastPosition and lastAnimTime control
 * the slide animation of rebound rows.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.LoadListener;
import com.garrobex.mobile.mail.callbacks.ResultListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageListEvent;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.messagelist.card.CalendarInviteHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.DealCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.DealCardHolder2;
import com.garrobex.mobile.mail.ui.messagelist.card.EventCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.GenericCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.MessageCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.MessageItemHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.MultiCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.PlainCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.TravelCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.TypeLCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.FlightCardHolder;
import com.garrobex.mobile.mail.ui.messagelist.card.HotelCardHolder;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.MessageCardTypeUtil;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.MessageListItemLayout;
import com.garrobex.mobile.mail.widget.MessageListSwipeListener;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.Date;
import java.util.HashMap;

public class MessageListAdapter extends CursorAdapter implements ViewState {

	/* Entity */
	protected boolean loading;
	protected boolean spam = false;
	protected boolean deleted = false;
	protected boolean sent = false;
	protected boolean archived = false;
	protected String folder = "";
	protected boolean previewEnabled = false;
	protected int filter = 0;
	protected boolean cardMode = false;
	
	/* local */
    protected MessageListEvent sortOrder;
    String searchQuery;
    private ResultListener actionListener;
	/**
	 * The map is taken from the session's edit messages manager when the adapter is built, and
	 * getSelectedMessages hands it out unchanged.
	 */
	private HashMap<Pair<Integer, Integer>, SelectedMessage> conversationMap = AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();
	private boolean preferencesOn = AppGlobals.getSession().isPreferencesOn();
	/**
	 * Cursor position of the last bound row. -1 means nothing has been bound yet, so the first
	 * bind never animates.
	 */
	int lastPosition = -1;
	/**
	 * Starts one second after construction, so shouldAnimate returns false for about the first
	 * second; -1 turns animation off entirely.
	 */
	long lastAnimTime = System.currentTimeMillis()+1000;	
	private MessageListSwipeListener footerView;
	private boolean selectionEnabled;
	
	private Context context;
	
	/* control */
	protected DataModel appContext;
	int colorText;
	int colorFucsia;
	boolean twoLine;	
	private String convCountLabel;
	private String loadingText;
	private int colorTime;
	private int colorBackground;
	
	//style:
	private boolean useTypes;		
	
	/**
	 * Filled only by measureRowHeights; they stay 0 until it is called.
	 */
	private int titleLineHeight,previewLineHeight,maxTitleHeight,maxPreviewHeight;
	
	private CardUpdateListener holderCallback;

	static void log(String msg){
		Logger2.logger.log(msg);
	}
	
	public MessageListAdapter(Context context, Cursor c, int flags, ResultListener listener, String folder, boolean twoLine, boolean useTypes, CardUpdateListener holderCallback) {
		super(context, c, flags);

		this.context = context;
		this.actionListener = listener;
		setFolder(folder);
		appContext = AppGlobals.getSession();
		colorText = this.context.getResources().getColor(R.color.message_list_item_text_color);
		colorFucsia = this.context.getResources().getColor(R.color.fucsia);
		this.twoLine = twoLine;
		this.convCountLabel = this.context.getResources().getString(R.string.message_list_conv_count);
		this.loadingText = this.context.getResources().getString(R.string.loading_string);
		previewEnabled = AppGlobals.getSession().getPreferences(context).getPreviewEnabled(false);
		colorTime = context.getResources().getColor(R.color.gray_time_text_color);
		int messageListItemThemeId = ThemeManager.getMessageListTimeColor();
		colorBackground = context.getResources().getColor(messageListItemThemeId);
		this.useTypes = useTypes;
		
		this.holderCallback = holderCallback;
		Logger2.logger.setEnabled(true);
	}

	/**
	 * This constructor always uses card types and reads displayMode from the session. The other
	 * constructor keeps displayMode at its default of true until reloadRows.
	 */
	public MessageListAdapter(Context context, Cursor c, int flags, ResultListener listener, String folder, boolean twoLine, CardUpdateListener holderCallback) {
		this(context, c, flags, listener, folder, twoLine, true, holderCallback);		
		loadDisplaySettings();
	}

	@Override
	public String getConvCountLabel() {
		return convCountLabel;
	}

	@Override
	public boolean isTwoLine() {
		return twoLine;
	}

	@Override
	public HashMap<Pair<Integer, Integer>, SelectedMessage> getSelectedMessages() {
		return conversationMap;
	}

	@Override
	public ResultListener getListener() {
		return actionListener;
	}

	public void refreshPreferences() {
		preferencesOn = AppGlobals.getSession().isPreferencesOn();
	}

	public void setFilterType(int type) {
		filter = type;
	}

	public void setFooterView(MessageListSwipeListener aFooterListView) {
		footerView = aFooterListView;
	}
	public int getHighlightColor(){
		return colorFucsia;
	}
	
	public void setSearchQuery(String q){
		searchQuery = q;
	}

	@Override
	public String getSearchQuery() {
		return searchQuery;
	}

	/**
	 * The folder the rows belong to, as given to setFolder.
	 */
	public String getFilterText() {
		return folder;
	}

	/**
	 * Folder names are compared ignoring case. DRAFTS counts as sent, and Archive or AllMail count
	 * as archived. A null folder clears every flag.
	 */
	public void setFolder(String newFolder) {
		this.folder = newFolder;
		this.spam = (folder != null) && this.folder.equalsIgnoreCase("SPAM");
		this.deleted = (folder != null) && this.folder.equalsIgnoreCase("DELETED");
		this.sent = ((folder != null) && this.folder.equalsIgnoreCase("SENT"))
				|| ((folder != null) && this.folder.equalsIgnoreCase("DRAFTS"));
		this.archived = (folder != null) && (this.folder.equalsIgnoreCase("Archive") || this.folder.equalsIgnoreCase("AllMail"));
		this.preferencesOn = AppGlobals.getSession().isPreferencesOn();
	}

	@Override
	public boolean isSpam() {
		return spam;
	}

	@Override
	public boolean isSent() {
		return sent;
	}

	/**
	 * A change in loading state also holds off slide animations for 500 ms from now and redraws
	 * the list.
	 */
	public void setLoading(boolean status) {
		this.loading = status;
		setLastAnimTime(500);
		notifyDataSetChanged();
	}

	@Override
	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	public void setSortOrder(MessageListEvent event) {
		this.sortOrder = event;
	}

	@Override
	public boolean isSynced() {
		// Reported synced only when an active account exists and has sync enabled.
		Account selectedAccount = AppGlobals.getSession().getActiveAccount(true);
		return selectedAccount != null && selectedAccount.isSyncEnabled();
	}

	public void setSelectionMode(boolean status) {
		this.selectionEnabled = status;
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean isPreviewEnabled() {
		return previewEnabled;
	}

	@Override
	public MessageListSwipeListener getFooterView() {		
		return footerView;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public String getLoadingText() {
		return loadingText;
	}
	
	/**
	 * Inflates a plain list item and measures it. The base height fills both line heights. It is
	 * then measured with the attachment row visible, and again with attachments hidden and the
	 * preview at its maximum line count. The larger of the two becomes each maximum.
	 */
	public void measureRowHeights(){
		
		MessageListItemLayout sentView = (MessageListItemLayout) LayoutInflater.from(context).inflate(R.layout.message_list_item, null);
		prepareLayout(sentView);
		
		MessageItemHolder mih = new MessageItemHolder(sentView, context, this);
		
		titleLineHeight = measureHeight(sentView);
		previewLineHeight = measureHeight(sentView);
		
		mih.getAttachmentsLayout().setVisibility(View.VISIBLE);
		mih.getAttachmentText().setVisibility(View.VISIBLE);
		
		int t1 = measureHeight(sentView);
		int p1 = measureHeight(sentView);
		
		mih.getAttachmentsLayout().setVisibility(View.GONE);
		mih.getAttachmentText().setVisibility(View.GONE);
		mih.getSnippetView().setLines(context.getResources().getInteger(R.integer.message_list_item_preview_max_lines));
		
		int t2 = measureHeight(sentView);
		int p2 = measureHeight(sentView);
		
		maxTitleHeight = Math.max(t1, t2);
		maxPreviewHeight = Math.max(p1, p2);
	}
	
	private void prepareLayout(MessageListItemLayout v){
	}
	
	/**
	 * Replaces the card container's left, right and bottom margins with the dimension values and
	 * keeps its top margin. Layouts without that container are left alone.
	 */
	private void applyCardMargins(MessageListItemLayout v){
		RelativeLayout cardContentLayout = (RelativeLayout) v.findViewById(R.id.card_content_container);
		if(cardContentLayout!=null){
			int cardMarginLeft = context.getResources().getDimensionPixelSize(R.dimen.message_card_margin_left);
			int cardMarginRight = context.getResources().getDimensionPixelSize(R.dimen.message_card_margin_right);
			int cardMarginBottom = context.getResources().getDimensionPixelSize(R.dimen.message_card_margin_bottom);
			RelativeLayout.LayoutParams marginParams = ((RelativeLayout.LayoutParams)cardContentLayout.getLayoutParams());
			marginParams.setMargins(cardMarginLeft, marginParams.topMargin, cardMarginRight, cardMarginBottom);
			cardContentLayout.setLayoutParams(marginParams);
		}
	}

	@Override
	public boolean isCardMode() {
		return cardMode;
	}

	public void setCardMode(boolean status){
		cardMode=status;
	}
	public void setPreviewEnabled(boolean status){
		previewEnabled=status;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		log("bindView");
		MessageListItemLayout container = (MessageListItemLayout) view;
		
		// The tag is the holder set by newView. When it is missing, the row is neither bound nor
		// animated.
		MessageCardHolder v =  (MessageCardHolder) container.getTag();
		
		MessageRecord rec = new MessageRecord(context, cursor, AppGlobals.getSession().isCardsInListEnabled());
		if(v!=null){
			// With the A list enabled, the holder is given the id of the message on screen; a
			// failure here is logged and binding continues.
			if(AppGlobals.getSession().isAListEnabled()){
				try{
					if(AppGlobals.getSession().getCurrentView()!=null){
						v.setPosition(AppGlobals.getSession().getCurrentView().getMessageOnScreen());
					}
				}catch(Exception e){
					Logger2.error("AolMail - MessageListAdapter", "alist getCurrentViewOnScreen().getMessageOnScreen() e:"+e.toString());
				}
			}						
			v.bind(rec);
			animateSlide(container,cursor.getPosition());			
		}		
		// Reports to the benchmarker only on the first bind in the adapter's life.
		if(!firstBind){
			firstBind = true;			
			AppBenchmarker.getInstance().logFirstBind();
		}
		log("end bindView");
	}

	private void animateSlide(final MessageListItemLayout container, int position) {
		// A slide needs an earlier bind at a different position. Moving from 3 to 4 slides in from
		// the bottom, and moving from 4 to 3 slides in from the top. lastPosition is updated even
		// when no animation runs.
		if(lastPosition >= 0 && lastPosition != position){
			if(shouldAnimate(position)){
				int id;
				if(lastPosition < position)
					id = R.anim.msg_list_slide_in_from_bottom;
				else
					id = R.anim.msg_list_slide_in_from_top;
				
				Animation animation = AnimationUtils.loadAnimation(context, id);
				
				container.startAnimation(animation);
			}			
		}
		lastPosition = position;
	}

	boolean firstBind;
	boolean shouldAnimate(int position){
		long currentTime = new Date().getTime();
		// True once the current time has passed lastAnimTime. For example, after
		// setLastAnimTime(500) at time T, rows bound before T+500 do not animate.
		return lastAnimTime != -1 && position>=0 && (currentTime - lastAnimTime) > 0; 
	}

	public void setLastAnimTime(int value){
		// -1 is stored as is and turns animation off. Any other value is a delay in milliseconds
		// added to the current time.
		lastAnimTime = value!=-1?System.currentTimeMillis() + value:value;		
	}
	

	private int measureHeight(View v){
		
		Utils.measureView(v);
		
		return v.getMeasuredHeight();
	}

	@Override
	public boolean isSelectedAt(int position) {
		
		final Account myAccount = AppGlobals.getSession().getAccountManager().findAccountById(position);
		if(myAccount!=null && !myAccount.isStatusOk()){
			if(context instanceof LoadListener){
				((LoadListener)context).onLoadCompleted(myAccount);
			}
			return true;
		}
		
		return false;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		int lid = cursor.getInt(cursor.getColumnIndex("lid"));
		Logger2.logger.mark();
		log("start new view for:"+lid);
		
		// Without useTypes every row uses type 0, the plain list item. Otherwise the type comes
		// from the cursor row and displayMode, and that same type picks the layout.
		int cardType = useTypes? MessageCardTypeUtil.getCardTypeFromCursor(cursor, displayMode):0;		
		int layout = MessageCardTypeUtil.getLayoutId(cardType);
		MessageListItemLayout v = (MessageListItemLayout) LayoutInflater.from(context).inflate(layout, null);		
		
		// type 0 is the plain list item, every other type is a card
		if(cardType == 0) prepareLayout(v);		
		else applyCardMargins(v);
		
		// The holder gets the adapter's own context and the adapter itself as its ViewState.
		MessageCardHolder holder =  createViewHolder(this.context, v, cardType, this, holderCallback);
		v.setTag(holder);
		
		// The item layout is wired to the holder's content, actions button and actions view, so
		// swiping and checking act on the holder's views.
		v.setSwipeViewLayout(holder.getContentLayout());
		v.setCheckbox(holder.getActionsButton());
		v.setActionsView(holder.getActionsView());
				
		log("end new view");
		return v;
	}
	
	static MessageCardHolder createViewHolder(Context context, View view, int viewType, ViewState viewState, CardUpdateListener callback) {
		MessageCardHolder vh;
		log("create new Holder");
		
		// Types 9 and 10 share GenericCardHolder. Type 0 and any value outside 1 to 12 get a
		// MessageItemHolder, the only holder built without the update callback.
		switch(viewType){
		case 1:
			vh = new FlightCardHolder(view, context, viewState, callback);
			break;
		case 2:
			vh = new TravelCardHolder(view, context, viewState, callback);
			break;
		case 3:
			vh = new PlainCardHolder(view, context, viewState, callback);
			break;
		case 4:
			vh = new HotelCardHolder(view, context, viewState, callback);
			break;
		case 5:
			vh = new TypeLCardHolder(view, context, viewState, callback);
			break;			
		case 6:
			vh = new MultiCardHolder(view, context, viewState, callback);
			break;
		case 7:
			vh = new DealCardHolder(view, context, viewState, callback);
			break;	
		case 8:
			vh = new DealCardHolder2(view, context, viewState, callback);
			break;	
		case 9:
		case 10:
			vh = new GenericCardHolder(view, context, viewState, callback);
			break;
		case 11:
			vh = new EventCardHolder(view, context, viewState, callback);
			break;
		case 12:
			vh = new CalendarInviteHolder(view, context, viewState, callback);
			break;
		default:
			vh = new MessageItemHolder(view, context, viewState);
		}
		
		log("end new Holder");
		return vh;
	}

	private boolean displayMode = true;
	/**
	 * Rereads whether cards are enabled, which can change the card type of rows, then redraws.
	 */
	public void reloadRows() {
		loadDisplaySettings();
		notifyDataSetChanged();		
	}

	@Override
	public int getMaxTitleHeight() {
		return maxTitleHeight;
	}
	
	@Override
	public int getTitleLineHeight() {
		return titleLineHeight;
	}

	@Override
	public int getMaxPreviewHeight() {
		return maxPreviewHeight;
	}

	@Override
	public int getPreviewLineHeight() {
		return previewLineHeight;
	}

	private int getViewTypeFromCursor(Cursor cursor){
		return MessageCardTypeUtil.getCardTypeFromCursor(cursor, displayMode);
	}
	
	@Override
	public int getItemViewType(int position) {
		// getItem returns the cursor moved to that position, so the type comes from that row
		// through the same lookup newView uses.
		return (getViewTypeFromCursor((Cursor) getItem(position)));				
	}
	
	@Override
	public int getViewTypeCount() {
		// The thirteen types cover card types 0 to 12 as handled in createViewHolder.
		// getItemViewType must stay in that range for the list to recycle views by type.
		return 13;
	}

	@Override
	public boolean areSwipeActionsEnabled() {
		// Swipe actions are off in spam, deleted, sent and drafts folders, and otherwise follow
		// the session setting.
		return !(spam || deleted || sent) && appContext.areSwipeActionsEnabled();
	}

	@Override
	public boolean canArchive() {		
		return !(archived);
	}

	@Override
	public void reset() {
		// Clears the selection, tells the listener it is done, then redraws; a listener is
		// required here.
		AppGlobals.getSession().getEditMessagesManager().clearSelection(true);
		
		actionListener.onDone();		
		notifyDataSetChanged();		
	}

	@Override
	public boolean containsAttachment(SelectedMessage item) {
		// Matches the item against the sortOrder event: both must exist and share the account id.
		// In conversation mode the conversation ids are compared ignoring case, otherwise the
		// message ids.
		if(sortOrder == null || item == null){
			return false;
		}
		if(sortOrder.getAccountId() != item.getAccountId()){
			return false;
		}
		if(AppGlobals.getSession().isConversationMode()){
			return sortOrder.getConversationId().equalsIgnoreCase(item.getCid());
		}
		return sortOrder.getMessageId() == item.getMessageId();	
	}

	@Override
	public void selectItem(MessageRecord rec) {
		actionListener.onItemSelected(rec);
	}

	private void loadDisplaySettings(){		
		// displayMode feeds every card type lookup in newView and getItemViewType.
		displayMode = AppGlobals.getSession().areCardsEnabled();
	}
}
