/*
 * Dialog fragment that collects email addresses and sends them as invites. Recipients are entered
 * in a row layout that holds one bubble view per recipient, followed by a single text input as its
 * last child. Typed text, picked suggestions and contacts chosen in ContactsActivity all reach
 * addRecipientEntry, which stores the lowercased address in the recipients map, enables Send, and
 * replaces the input with a new bubble plus a fresh input. Send hands the map to the session, and
 * the event-bus listener registered in onCreateDialog and removed in onDestroy reports the result.
 * At most one bubble is selected at a time, tracked in selectedBubble.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AutocompleteAdapter;
import com.garrobex.mobile.mail.cards.ParcelableAttachment;
import com.garrobex.mobile.mail.event.NameEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.ui.ContactsActivity;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mail.widget.SpaceTokenizer;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Pattern;

public class InviteDialog extends BaseDialogFragment implements ContactColumns
{
	/**
	 * Enabled only while recipients have been added: addRecipientEntry turns it on, and
	 * removeBubble turns it off once recipientCount drops to zero or below.
	 */
	Button	sendButton;
	private LayoutInflater inflater;
	private ImageButton toContactButton;
	private MultilineStretchableRowLayout toContainer;
	private HashMap<String, EmailAddress> recipients;
	private View toLayout;
	/**
	 * Rises on each successful map insert and falls only when removeBubble actually removes a key,
	 * so it tracks the map size.
	 */
	int		recipientCount	= 0;
	/**
	 * The one highlighted bubble, or null; a delete keystroke in an empty input removes this
	 * bubble.
	 */
	private LinearLayout selectedBubble;
	private String inputHint = "Add Members";
	AutocompleteAdapter suggestionAdapter;
	/**
	 * Pixels the suggestion dropdown is shifted left and widened by; with a 300 px anchor, the
	 * dropdown starts 15 px left of it and is 315 px wide.
	 */
	static int dropDownOffset = 15;
	
	/**
	 * Receives the outcome of sendInvites from the session event bus. On success it dismisses the
	 * dialog; on failure it names the failed entry if the event carries a name, otherwise it shows
	 * the all-failed message, and the dialog stays open.
	 */
	EventListener<NameEvent> inviteCallback = new EventListener<NameEvent>(NameEvent.class) {
		
		@Override
		public boolean onEvent(final NameEvent inviteResult) {
			if(inviteResult.isEnabled())
			{
				Utils.showToast(getActivity(), R.string.invite_success);
				dismiss();
			}
			else
			{
				String toastString = getActivity().getString(R.string.invite_failure);
				String name = inviteResult.getName();
				if(!TextUtils.isEmpty(name)) // Failure message followed by the name from the event
				{
					toastString += name;			
				}
				else
				{
                    toastString = getActivity().getString(R.string.invite_failure_all);
				}
				Utils.showToast(getActivity(), toastString);
			}
			
			return true;
		}
	};

	View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {

			// Sends the whole map only when the session is online; offline, a toast is shown and
			// the recipients stay as entered.
			if (AppGlobals.getSession().isOnline())
			{
				AppGlobals.getSession().sendInvites(recipients);
			}
			else
			{
				Utils.showToast(getActivity(), R.string.invite_offline_error);
			}
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{					
		// Kept in a field because createInputView and createBubble inflate views with it later, so
		// it must be set before initViews runs.
		inflater = getActivity().getLayoutInflater();
		View inviteLayout = inflater.inflate(R.layout.invite_layout, null);
		Button cancelButton = (Button) inviteLayout.findViewById(R.id.cancel_button);
		sendButton = (Button) inviteLayout.findViewById(R.id.send_invite_button);
		initViews(inviteLayout);
		cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dismiss();			
            }
		});
		
		sendButton.setOnClickListener(sendClickListener);
		// Starts disabled and stays so until addRecipientEntry stores the first recipient.
		sendButton.setEnabled(false);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
		builder.setTitle(R.string.invite_title);
		builder.setMessage(R.string.invite_text);
		builder.setView(inviteLayout);

		AlertDialog dialog = builder.create();
		// Tablets get a window sized to its content; phones get a full-screen window.
		if(AppGlobals.isTabletLayout())
		{
		    dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		else
		{
		    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// Registered on every dialog creation and paired with the removal in onDestroy, so results
		// are only delivered while the fragment exists.
		AppGlobals.getSession().getEventBus().addListener(inviteCallback);
		return dialog;
	}

	@Override
	public void onDestroy() {
		// Clears the adapter's context and drops the field, so a later getSuggestionAdapter call
		// builds a new adapter.
		if (suggestionAdapter != null) {
			suggestionAdapter.clearContext();
		}
		suggestionAdapter = null;
		super.onDestroy();
		AppGlobals.getSession().getEventBus().removeListener(inviteCallback);
	}
	
	/**
	 * Resets the recipients map, adds the first input without requesting focus, and makes a touch
	 * anywhere on the row focus the last input.
	 */
	private void initViews(View view)
	{
		inputHint = getResources().getString(R.string.invite_input_hint);
		
		recipients = new HashMap<String, EmailAddress>();

		toLayout = view.findViewById(R.id.to_layout);
		toContactButton = (ImageButton) view.findViewById(R.id.to_contact_button);
		toContainer = (MultilineStretchableRowLayout) view.findViewById(R.id.to_container);
		toContactButton.setOnClickListener(contactClickListener);
		addInputField(toContainer, false);
		toLayout.setOnTouchListener(new RowTouchListener(toContainer));				
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request code 0 belongs to the contact picker started by contactClickListener; only
			// RESULT_OK adds the "selected_person" extra, which is cast to EmailAddress.
			case 0:
				if(resultCode == Activity.RESULT_OK)
				{
					Parcelable personDetail = data.getParcelableExtra("selected_person");
					addRecipient((EmailAddress) personDetail, toContainer, recipients);
				}
				break;
	
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	/**
	 * Builds a new input whose listeners all share the recipients map and appends it as the last
	 * child, the position getInputView and focusLastInput rely on.
	 */
	private void addInputField(final MultilineStretchableRowLayout recipientLayout, boolean performFocus)
	{

		HashMap<String, EmailAddress> currentRecipients = recipients;
		SuggestionClickListener sugClickListener = new SuggestionClickListener(recipientLayout, recipients);
		RecipientTextWatcher fcListener = new RecipientTextWatcher(recipientLayout, recipients);
		final String hint = getResources().getString(R.string.compose_message_enter_to_contacts);
		// No focus listener is passed here; the ComposeFocusListener is attached on its own just
		// below.
		final MultiAutoCompleteTextView tokenView = createInputView(sugClickListener, fcListener, null);
		tokenView.setContentDescription(hint);
		configureDropDown(tokenView);
		tokenView.setOnFocusChangeListener(new ComposeFocusListener(this, recipientLayout, currentRecipients));
		// When bubbles already exist, the input starts with a single space, so one delete empties
		// it and the watcher sees length 0, which it treats as deleting toward the previous
		// bubble. The watcher ignores the space itself.
		if(recipientLayout.getChildCount() > 0)
		{			
			tokenView.setText(" ");		
		}
		recipientLayout.addView(tokenView, createBubbleLayoutParams());
		if(performFocus)
		{
			focusLastInput(recipientLayout);	
		}
	}
	
	private MultiAutoCompleteTextView createInputView(AdapterView.OnItemClickListener listener, 
			RecipientTextWatcher fcListener, RecipientFocusListener fListener)
	{
		final MultiAutoCompleteTextView tokenView = ((MultiAutoCompleteTextView) inflater.inflate(R.layout.user_stack_contact_textview, null));
		tokenView.setAdapter(this.getSuggestionAdapter());
		tokenView.setTokenizer(new SpaceTokenizer());
		tokenView.setOnItemClickListener(listener);
		tokenView.setOnTouchListener(inputTouchListener);
		tokenView.setOnClickListener(inputClickListener);
		tokenView.addTextChangedListener(fcListener);						
		// Divides the pixel dimension by density and applies the result as sp; for example, 42 px
		// at density 3 gives 14.
		tokenView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (getResources().getDimension(R.dimen.user_stack_text_size) / getResources().getDisplayMetrics().density));
		
		// The text is reset to empty after the hint is set, so the hint shows whenever the field
		// is empty.
		setStyledHint(tokenView, inputHint);		
		tokenView.setHintTextColor(getResources().getColor(R.color.black_opaque_55));		
		tokenView.setText("");	
		tokenView.setTypeface(Utils.getTypeface(AppGlobals.appContext, "Roboto", "Regular"));
		if(fListener != null)
		{
			tokenView.setOnFocusChangeListener(fListener);
		}		
		return tokenView;
	}
	
	/**
	 * Shows the hint at 82% of the text size across the whole hint string.
	 */
	void setStyledHint(TextView textView, String plainHint)
	{
		SpannableString ss = new SpannableString(plainHint);
		RelativeSizeSpan rs = new RelativeSizeSpan(0.82f);
		ss.setSpan(rs, 0, plainHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setHint(ss);	
	}
	/**
	 * Created lazily with no cursor and shared by every input the dialog creates.
	 */
	private CursorAdapter getSuggestionAdapter() {
		if (suggestionAdapter == null) {
			suggestionAdapter = new AutocompleteAdapter(getActivity(), null, 0);
		}

		return suggestionAdapter;
	}	
	
	/**
	 * Anchors the dropdown to the whole to-row. The anchor width is measured once and cached in
	 * dropDownWidth, so only the first input waits for the delayed callback.
	 */
	private void configureDropDown(final MultiAutoCompleteTextView view)
	{
		view.setDropDownAnchor(R.id.to_layout);
		view.setTextColor(getResources().getColor(R.color.black));
		if(dropDownWidth > 0)
		{
			view.setDropDownHorizontalOffset(-dropDownOffset);
			view.setDropDownWidth(dropDownWidth+dropDownOffset);		
		}
		else
		{			
			// The anchor width is only known after layout
			toLayout.postDelayed(new Runnable() {				
				@Override
				public void run() {
					view.setDropDownHorizontalOffset(-dropDownOffset);
					dropDownWidth = toLayout.getWidth();
					view.setDropDownWidth(dropDownWidth+dropDownOffset);									
				}
			}, 30);			
		}
	}
	/**
	 * Zero until the first delayed measurement in configureDropDown; later inputs reuse the stored
	 * width.
	 */
	int dropDownWidth = 0;
	/**
	 * Input rows span the full width so the input fills whatever space follows the bubbles.
	 */
	private LinearLayout.LayoutParams createBubbleLayoutParams() {
		return new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}	
	
	/**
	 * Turns typed text into a recipient once it ends with a separator. Weak references keep the
	 * watcher from holding the layout and map alive.
	 */
	private class RecipientTextWatcher extends Object implements TextWatcher {
		private WeakReference<MultilineStretchableRowLayout> layoutRef;
		private WeakReference<HashMap<String, EmailAddress>> mapRef;
		private String separatorPattern;
		
		public RecipientTextWatcher(MultilineStretchableRowLayout recipientLayout, HashMap<String, EmailAddress> map) {
			// Matches a single trailing comma, whitespace character, semicolon or newline.
			this.separatorPattern = "[,\\s;\n]$";
			this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(recipientLayout);
			this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
		}

		@Override
		public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			MultilineStretchableRowLayout recipientLayout = this.layoutRef.get();
			HashMap<String, EmailAddress> recipientMap = this.mapRef.get();
			if ((recipientLayout != null) && (recipientMap != null)) {
				final MultiAutoCompleteTextView tokenView = getInputView(recipientLayout);
				// While a suggestion is being inserted the text is skipped;
				// SuggestionClickListener adds that recipient instead.
				if ((tokenView != null) && (!tokenView.isPerformingCompletion())) {
					String txt = s.toString();
					// An emptied input with at least one bubble acts as backspace. The first time,
					// handleKeyPress selects the last bubble; the next time, it removes it. The
					// placeholder space is restored only while bubbles remain.
					if (txt.length() == 0) {
						int childCount = recipientLayout.getChildCount();			
						if (childCount > 1)
						{
							handleKeyPress(tokenView, KeyEvent.KEYCODE_DEL);
							if(recipientLayout.getChildCount() > 1)
							{
								tokenView.setText(" ");
							}
							moveCursorToEnd(tokenView);									
						}
					} else if ((txt.length() != 1) || (!TextUtils.isEmpty(txt.trim()))) {
						if ((txt.length() > 1) && (txt.endsWith(" "))) {
							addRecipientByAddress(txt, recipientLayout, recipientMap, true);
						} else if ((TextUtils.isEmpty(txt)) || (!Pattern.compile(this.separatorPattern).matcher(txt).find())) {
							return;
						} else {
							txt = txt.substring(0, txt.length() - 1).trim();
							if (!TextUtils.isEmpty(txt)) {
								addRecipientByAddress(txt, recipientLayout, recipientMap, true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recipients from the contact picker or suggestions always refocus the input afterward.
	 */
	private void addRecipient(EmailAddress recipient,
			MultilineStretchableRowLayout recipientLayout,
			HashMap<String, EmailAddress> recipientMap) {
		addRecipientEntry(recipient, recipientLayout, recipientMap, true);
	}

	/**
	 * Removes the input first so the bubble is appended after the existing bubbles, then adds a
	 * new input so it is the last child again. A null bubble changes nothing.
	 */
	private void addBubble(MultilineStretchableRowLayout recipientLayout, LinearLayout bubble, boolean performFocus)
	{
		if(bubble != null)
		{
			removeInputView(recipientLayout);
			recipientLayout.addView(bubble, createBubbleParams((int)getResources().getDimension(R.dimen.user_stack_contact_bubble_max_width), bubble));
			addInputField(recipientLayout, performFocus);
		}		
	}
	
	/**
	 * Measures the bubble with no width limit and caps it: with a 200 px maximum, a 260 px bubble
	 * gets 200, while a 150 px bubble keeps WRAP_CONTENT.
	 */
	private LinearLayout.LayoutParams createBubbleParams(int maxWidth, View v)
	{
		v.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
	        View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
		int bubbleWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		if(v.getMeasuredWidth() > maxWidth)
		{
			bubbleWidth = maxWidth;
		}
		return new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(bubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void removeInputView(MultilineStretchableRowLayout recipientLayout) {
		View inputView = getInputView(recipientLayout);
		// The focus listener is cleared before removal, so the focus loss caused by removing the
		// view does not run RecipientFocusListener on its text.
		inputView.setOnFocusChangeListener(null);
		recipientLayout.removeView(inputView);
	}
	
	/**
	 * On focus loss, turns text left in the input into a recipient if it is a valid email or has
	 * no special characters; any other text opens an invalid-address dialog.
	 */
	class RecipientFocusListener implements View.OnFocusChangeListener {
		private WeakReference<MultilineStretchableRowLayout> layoutRef;
		private WeakReference<HashMap<String, EmailAddress>> mapRef;

		public RecipientFocusListener(MultilineStretchableRowLayout recipientLayout, HashMap<String, EmailAddress> map) {
			this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(recipientLayout);
			this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
		}

		public void onFocusChange(View view, boolean hasFocus) {
			final MultilineStretchableRowLayout recipientLayout = this.layoutRef.get();
			final HashMap<String, EmailAddress> recipientMap = this.mapRef.get();
			if (((recipientLayout != null) || (recipientMap != null)) && (!hasFocus) && ((view instanceof TextView))) {
				final TextView textView = (TextView) view;
	
				String txt = textView.getText().toString();
				if ((txt != null) && (txt.length() > 0)) 
				{
					if ((Utils.isValidEmail(txt.trim())) || (Utils.hasNoSpecialChars(txt.trim()))) {
						final String text = txt;
						Handler handler = new Handler();
						// The add is posted rather than run inline, so the layout change happens
						// after this focus callback returns; isAdded skips it if the fragment is
						// gone by then.
						handler.postDelayed(new Runnable() {
							public void run() {
								if(isAdded())
								{
									String token = text;
									if (!text.endsWith(" "))
									{
										token = text + " ";
									}
									// Passes false so that adding on focus loss does not pull
									// focus back into the input.
									addRecipientByAddress(token, recipientLayout, recipientMap, false);	
								}
							}
						}, 1L);
					} else {
						// On invalid text, "Modify" refocuses the field with its text intact; the
						// dialog is shown only while the fragment is alive.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
						builder.setTitle(R.string.compose_message_invalid_email);
						builder.setMessage(R.string.compose_message_entered_invalid_email);

						builder.setPositiveButton(R.string.compose_dialog_modify_button_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								textView.requestFocus();
							}
						});
						if(Utils.isFragmentAlive(InviteDialog.this))
						{
							builder.show();
						}						
					}
				}
			}
		}
	}
	
	private void addRecipientByAddress(String token, MultilineStretchableRowLayout recipientLayout, HashMap<String, EmailAddress> recipientMap, boolean performFocus)
	{
		if (token != null) {
			String val = token.trim();
			if (val.length() > 0) {
				String name = val.indexOf("@") != -1 ? val.substring(0, val.indexOf("@")) : val;
				EmailAddress recipient = new EmailAddress(name, val);
				addRecipientEntry(recipient, recipientLayout, recipientMap, performFocus);
			}
		}
	}

	private void addRecipientEntry(EmailAddress recipient,
			MultilineStretchableRowLayout recipientLayout,
			HashMap<String, EmailAddress> recipientMap,
			boolean performFocus) {

		// Does nothing once the fragment is detached, since bubbles, resources and the Send button
		// are no longer needed.
		if(isAdded())
		{
			// A recipient with a null address counts as missing.
			boolean haveRecipient = (recipient != null);
			String address = null;
			if (haveRecipient) 
			{
				address = recipient.getAddress();
				haveRecipient = (address != null);
			}
			// Missing or already added recipient: only clear the input
			if (recipientMap == null || !haveRecipient || recipientMap.containsKey(address.toLowerCase(AppGlobals.getLocale()))) 
			{
				if (recipientMap != null) 
				{
					MultiAutoCompleteTextView view = getInputView(recipientLayout);
					if (view != null) 
					{
						view.setText("");
						focusLastInput(recipientLayout);
					}
				}
				return;
			}
			
			boolean isContact = Utils.isValidEmail(address);
			// Stored under the same lowercased key that the duplicate check uses. The count and
			// the Send button change together with the map.
			recipientMap.put(address.toLowerCase(AppGlobals.getLocale()), recipient);
			recipientCount++;
			sendButton.setEnabled(true);
			addBubble(recipientLayout, createBubble(recipient, isContact), performFocus);
		}		
	}

	/**
	 * Tags the bubble with its recipient so removeBubble and the long-press handler can read it
	 * back. The label shows the name, or the address when the name is empty. A null recipient
	 * returns null, which addBubble ignores.
	 */
	private LinearLayout createBubble(EmailAddress recipient, boolean isContact) {
		LinearLayout cDisplay = null;
		if (recipient != null) {
			cDisplay = (LinearLayout)inflater.inflate(R.layout.compose_contact_bubble_layout, null);				
			cDisplay.setOnClickListener(bubbleClickListener);
			// A long press shows the full address at the top of the screen and also toggles the
			// bubble's selection.
			cDisplay.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					View view = v;
					if(view instanceof LinearLayout)
					{
						EmailAddress selectedContact = (EmailAddress)((LinearLayout)view).getTag(R.id.compose_contacts_person);
						if(selectedContact != null && !TextUtils.isEmpty(selectedContact.getAddress()))
						{
							Toast toast = Toast.makeText(getActivity(), selectedContact.getAddress(), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						    toast.show();
						}
						toggleSelection((LinearLayout)view);							
					}
					return true;
				}
			});
			cDisplay.setTag(R.id.compose_contacts_person, recipient);
			TextView label = (TextView) cDisplay.findViewById(R.id.contact_bubble_normal_text);
		
			String name = recipient.getName();
			label.setText(TextUtils.isEmpty(name)?recipient.getAddress():name);
		}
		return cDisplay;
	}	
///// BUBBLE HANDLING /////
/////////////////////////// Start

//// View Listeners //// start 

private View.OnClickListener contactClickListener = new View.OnClickListener() 
{	
	@Override
	public void onClick(View v) {
		// Request code 0 is the one onActivityResult handles as a contact pick.
		Intent contactsIntent = new Intent(getActivity(), ContactsActivity.class);
		startActivityForResult(contactsIntent, 0);
		getActivity().overridePendingTransition(R.anim.scale_in, R.anim.scale_out);	
	}
};
private View.OnTouchListener inputTouchListener = new View.OnTouchListener() {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Focuses the touched input and puts the cursor at its end; returning false lets the text
		// view still handle the touch.
		v.requestFocus();
		if(v instanceof MultiAutoCompleteTextView)
		{
			((MultiAutoCompleteTextView)v).setCursorVisible(true);
			moveCursorToEnd((MultiAutoCompleteTextView)v);	
		}				
		return false;
	}
};
private View.OnClickListener inputClickListener = new View.OnClickListener() {
	@Override
	public void onClick(final View view) {
		// Clicking into the input clears any selected bubble, so the next delete does not remove
		// it.
		if(view instanceof MultiAutoCompleteTextView)
		{
			((MultiAutoCompleteTextView)view).setCursorVisible(true);
			moveCursorToEnd(((MultiAutoCompleteTextView)view));
			if(selectedBubble != null)
			{
				deselectBubble(selectedBubble);
			}
		}
	}
};

//// View Listeners //// end


 class RowTouchListener implements View.OnTouchListener
 {
     MultilineStretchableRowLayout layout;

     public RowTouchListener(MultilineStretchableRowLayout layout)
     {
             this.layout = layout;
     }

     /**
      * Consumes every touch on the row and sends focus to the input at its end.
      */
     public boolean onTouch(View v, MotionEvent event) {       	 
         focusLastInput(layout);
         return true;
     }
 }

 // Click listener for contacts suggested after user clicks on text input.
 private class SuggestionClickListener implements AdapterView.OnItemClickListener {
 	private WeakReference<MultilineStretchableRowLayout> layoutRef;
 	private WeakReference<HashMap<String, EmailAddress>> mapRef;

 	public SuggestionClickListener(MultilineStretchableRowLayout recipientLayout, HashMap<String, EmailAddress> map) {
 		this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(recipientLayout);
 		this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
 	}

 	@Override
 	public void onItemClick(AdapterView<?> adapter, View argView, int index, long id) {
 		MultilineStretchableRowLayout mRecipientLayout = this.layoutRef.get();
 		HashMap<String, EmailAddress> map = this.mapRef.get();
 		if (mRecipientLayout != null && map != null) {
 			// The adapter item is a cursor positioned on the clicked row; name and address are
 			// read from it and wrapped in a ParcelableAttachment, which is passed as the
 			// EmailAddress.
 			Cursor c = (Cursor) adapter.getItemAtPosition(index);
 			ParcelableAttachment contact = new ParcelableAttachment(getDisplayName(c), getEmailAddress(c), null);
 			addRecipient(contact, mRecipientLayout, map);
 		}
 	}
 }	    
	
 public String getDisplayName(Cursor cursor) {
		
		String displayName = cursor.getString(1); //get display name
		if (displayName == null || displayName.equalsIgnoreCase("unname")) {
			displayName = "";
		}

		if (displayName.length() == 0) {
			String emailAddress = getEmailAddress(cursor);
			displayName = emailAddress.substring(0, emailAddress.indexOf("@"));
		} else {
			if (displayName.indexOf("@") != -1) {
				displayName = displayName.substring(0, displayName.indexOf("@"));
			}
		}

		return displayName;
	}	

	public String getEmailAddress(Cursor cursor) {
		return cursor.getString(2); //get address
	}
	
	/////// selection methods	
	void toggleSelection(LinearLayout view)
	{
		// With nothing selected, the view is selected. Tapping the selected bubble deselects it.
		// Tapping another bubble moves the selection to it.
		if(selectedBubble == null)
		{
			selectBubble(view);
		}
		else if(selectedBubble.equals(view))
		{
			deselectBubble(view);
		}
		else
		{
			deselectBubble(selectedBubble);
			selectBubble(view);
		}
	}
	
	/**
	 * With an empty input, DEL first selects the last bubble and removes it on the next press.
	 * ENTER adds the input text as a recipient. Any other key with text present clears the
	 * selection.
	 */
	private void handleKeyPress (View view, int keyCode) 
	{
		final MultiAutoCompleteTextView tv = (MultiAutoCompleteTextView) view;
		Editable e = tv.getText();

		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (e.length() < 1) {
				if (selectedBubble != null) {
					removeBubble(toContainer, selectedBubble);
					selectedBubble = null;
				} else {
					selectLastBubble(toContainer);
					tv.setCursorVisible(true);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			MultilineStretchableRowLayout recipientLayout = (MultilineStretchableRowLayout) tv.getParent();
			if (recipientLayout != null) {
				HashMap<String, EmailAddress> currentRecipients = recipients;
				if (currentRecipients != null) {
					String token = e.toString();
					addRecipientByAddress(token, recipientLayout, currentRecipients, true);
				}
			}
		} else if (e.length() > 0) {
			if (selectedBubble != null) {
				deselectBubble(selectedBubble);
			} else {
				deselectCurrentBubble(toContainer);
			}
		}
	}	
	
	private void selectLastBubble(MultilineStretchableRowLayout container)
	{
		// The input is always the last child, so the last bubble sits at count-2; this needs at
		// least one bubble and no current selection.
		int count = container.getChildCount();
		if((selectedBubble == null) && count > 1)
		{
			View bubble = container.getChildAt(count-2);
			if(bubble != null && bubble instanceof LinearLayout)
			{
				selectBubble((LinearLayout)bubble);
			}
		}		
	}
	
	private void deselectBubble(LinearLayout bubble)
	{
		bubble.setSelected(false);
		selectedBubble = null;
	}
	
	/**
	 * Acts only while a selection exists and at least one bubble is present; deselecting also
	 * clears selectedBubble.
	 */
	private void deselectCurrentBubble(MultilineStretchableRowLayout container)
	{
		int count = container.getChildCount();
		if((selectedBubble != null) && count > 1)
		{
			View bubble = container.getChildAt(count-2);
			if(bubble != null && bubble instanceof LinearLayout)
			{
				deselectBubble((LinearLayout)bubble);
			}
		}
		
	}
	private void selectBubble(LinearLayout bubble)
	{
		bubble.setSelected(true);
		selectedBubble = bubble;
		// Focus returns to the input so the next delete keystroke reaches the watcher and removes
		// this bubble.
		focusLastInput(toContainer);
		
	}
	
	/**
	 * Removes the bubble's recipient from the map by its lowercased address, decreases the count
	 * only if the key existed, and disables Send at zero. When only the input remains, its
	 * placeholder space is cleared so the hint shows again.
	 */
	private void removeBubble(MultilineStretchableRowLayout container, LinearLayout bubble) {

		EmailAddress recipient = (EmailAddress) bubble.getTag(R.id.compose_contacts_person);
		if (recipient != null && !TextUtils.isEmpty(recipient.getAddress())
				) {
			String address = recipient.getAddress().toLowerCase(AppGlobals.getLocale());
			if (recipients.size() > 0) {
				if (recipients.remove(address) != null) {
					recipientCount--;
				}
			}
			if(recipientCount <= 0)
			{
				sendButton.setEnabled(false);
			}
		}

		container.removeView(bubble);
		if (container.getChildCount() == 1) {
			View childView = container.getChildAt(0);
			if (childView instanceof MultiAutoCompleteTextView) {
				((MultiAutoCompleteTextView) childView).setCursorVisible(true);
				((MultiAutoCompleteTextView) childView).setText("");
			}
		}
		focusLastInput(container);
	}
	
	
	private void focusLastInput(final MultilineStretchableRowLayout container)
	{
		if(container != null)
		{
			final View lastText = container.getChildAt(container.getChildCount() -1);
			if(lastText != null && lastText instanceof MultiAutoCompleteTextView)
			{
				// Posted with no delay so it runs after pending view changes such as the addView
				// in addInputField. The keyboard is shown only while the fragment is attached to
				// an activity.
				lastText.postDelayed(new Runnable() {					
					@Override
					public void run() {
						lastText.requestFocus();
						moveCursorToEnd((MultiAutoCompleteTextView)lastText);
						if(getActivity() != null)
						{
							KeyboardUtils.showKeyboard(getActivity(), lastText);
						}					
					}
				}, 0);	
			}			
		}
	}
	
	private void moveCursorToEnd(EditText view)
	{
		view.setSelection(view.getText().length());		
	}
	
	private MultiAutoCompleteTextView getInputView(MultilineStretchableRowLayout container)
	{
		// Returns null whenever the last child is not an input, for example between
		// removeInputView and addInputField.
		MultiAutoCompleteTextView input = null;
		if(container != null)
		{
			int cCount = container.getChildCount();
			if(cCount > 0)
			{
				View view = container.getChildAt(cCount - 1);
				if(view != null && view instanceof MultiAutoCompleteTextView)
				{
					input = (MultiAutoCompleteTextView)view;
				}
			}
		}		
		return input;
	}
	
	///// BUBBLE HANDLING /////
	/////////////////////////// End

	
////// ONCLICK LISTENERS /////// START

View.OnClickListener bubbleClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		View view = v;
		// A tap on a bubble toggles its selection, the same rule a long press uses.
		if(view instanceof LinearLayout)
		{
			toggleSelection((LinearLayout)view);
		}				
	}
};
	
////// ONCLICK LISTENERS /////// END
}
