/*
 * Lists mail folders for editing, one row at a time: tapping a row's delete icon slides out a
 * delete button, and handleRowClick swaps the name for an inline editor. The flags swipeOpen and
 * renaming, plus activeHolder, track the single row that is open. getView rebinds each row to its
 * closed state. Both actions are refused while the session is offline. Confirmed deletes and valid
 * renames go to the session, and a deleted folder is also removed from the adapter.
 */
package com.garrobex.mobile.mail.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.download.DownloadQueue;
import com.garrobex.mobile.mail.download.DownloadRequest;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.MessageListItemLayout;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

import java.util.List;

public class FolderListEditAdapter extends ArrayAdapter<MailFolder> {

	private Context context;
	/**
	 * This is the same list object handed to the ArrayAdapter constructor, so remove() in
	 * deleteFolder also shrinks it, and positions read from it stay in step with the adapter.
	 */
	private List<MailFolder> folders;
	/**
	 * At most one of these modes is entered at a time: rowClickListener only opens a swipe when
	 * neither is set, and handleRowClick only starts a rename when neither is set.
	 */
	private boolean swipeOpen = false;
	private boolean renaming = false;
	private int layoutResId;
	/**
	 * The row whose delete button is expanded or whose editor is showing; closeSwipe and endRename
	 * act on it rather than on the view they are passed, and both clear it.
	 */
	private FolderViewHolder activeHolder;
	
	public FolderListEditAdapter(Context context, int resource, int textViewResourceId, List<MailFolder> objects) {
		super(context, resource, textViewResourceId, objects);
		this.folders = objects;
		this.context = context;
		this.layoutResId = resource;
	}
	
	private class FolderViewHolder
	{
		TextView nameView;
		ImageView deleteIcon;
		View deleteButton;
		EditText editor;
		/**
		 * Reassigned on every getView call, because the recycled holder's listeners read
		 * folders.get(position) when they fire and must see the row's current index.
		 */
		public int position;

		FolderViewHolder(View v)
		{
			nameView = (TextView)v.findViewById(R.id.folder_list_item_text);
			deleteIcon = (ImageView)v.findViewById(R.id.delete_folder_icon);
			deleteButton = v.findViewById(R.id.delete_button_layout);
			editor = (EditText)v.findViewById(R.id.edit_folder_name);
			
			// Looks up the folder at click time through position, so a recycled row deletes the
			// folder it currently shows.
			deleteButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					MailFolder folder = folders.get(position);
					confirmDelete(folder, v);
					
				}
			});
		}
	}
   
	/**
	 * The holder is created once per inflated view and kept in its tag; later binds reuse it and
	 * only refresh position, text and visibility.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (null == convertView)
			convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
		
		FolderViewHolder holder = (FolderViewHolder)convertView.getTag();
		MailFolder folder = folders.get(position);

		if (null == holder)
		{
			holder = new FolderViewHolder(convertView);
			convertView.setTag(holder);
		}
		
		holder.position = position;
		
		TextView name = holder.nameView;
		
		if (folder != null)
		{
			name.setText(folder.getName2());
		}
		else
		{
			name.setText("");
			Utils.logException(new Exception("FolderListEditAdapter::getView(),  mFolders.get(position) return null"));
		}
		
		// Every bind shows the delete icon and hides the delete button, so a rebind after
		// notifyDataSetChanged draws the row closed.
		holder.deleteIcon.setOnClickListener(rowClickListener);
		holder.deleteIcon.setVisibility(View.VISIBLE);
		holder.deleteButton.setVisibility(View.GONE);
		
		// The icon, editor and name view carry the holder as their tag, so the listeners that
		// receive them can reach the row's state through getTag().
		holder.deleteIcon.setTag(holder);
		holder.editor.setTag(holder);
		holder.nameView.setTag(holder);

		return convertView;
	}

	/**
	 * Registered on the delete icon. A tap opens the swipe only when nothing is open; otherwise it
	 * closes whatever swipe or rename is active, even on another row.
	 */
	private View.OnClickListener rowClickListener= new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (!swipeOpen && !renaming)
			{
				openSwipe(v);
			}
			else
			{
				resetRowState(v);
			}
		}
	};

	/**
	 * Both steps work through activeHolder, so row may be null, as when isIdle calls this.
	 */
	private void resetRowState(View row)
	{
		if (swipeOpen)
			closeSwipe(row);
		if (renaming)
			endRename(row);
	}

	private void openSwipe(View row)
	{
		if (!AppGlobals.getSession().isOnline())
		{
			showOfflineError();
			return;
		}

		FolderViewHolder holder = (FolderViewHolder)row.getTag();
		if(holder != null)
		{
			Animator animator = createExpandAnimator(holder.deleteButton);
			animator.start();
			holder.deleteIcon.setVisibility(View.GONE);
			activeHolder = holder;
		}
		
		swipeOpen = true;
	}
	
	/**
	 * Grows the view's width linearly from 1 to the delete width by rewriting its layout params on
	 * each frame, and makes it visible when the animation starts.
	 */
	protected Animator createExpandAnimator(final View row)
	{
		final ViewGroup.LayoutParams params = row.getLayoutParams();
		final int targetWidth = (int)context.getResources().getDimension(R.dimen.folder_edit_delete_width);
		final int duration = context.getResources().getInteger(R.integer.msg_list_dismiss_row_animation_duration);
		ValueAnimator changeParamsAnimator = ValueAnimator.ofInt(1,targetWidth).setDuration(duration);
		changeParamsAnimator.setInterpolator(new LinearInterpolator());
		changeParamsAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Sets the exact target width at the end, so the final size does not depend on the
				// last animated value.
				params.width = targetWidth;
				row.setLayoutParams(params);
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
				row.setVisibility(View.VISIBLE);
			}
		});
		changeParamsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				params.width = (Integer)animation.getAnimatedValue();
				row.setLayoutParams(params);
			}
		});
		return changeParamsAnimator;
	}
	
	/**
	 * Mirror of the expand animator: shrinks the width from the delete width to 1, then hides the
	 * view once it finishes.
	 */
	protected Animator createCollapseAnimator(final View row)
	{
		final ViewGroup.LayoutParams params = row.getLayoutParams();
		final int targetWidth = (int)context.getResources().getDimension(R.dimen.folder_edit_delete_width);
		final int duration = context.getResources().getInteger(R.integer.msg_list_dismiss_row_animation_duration);
		ValueAnimator changeParamsAnimator = ValueAnimator.ofInt(targetWidth, 1).setDuration(duration);
		changeParamsAnimator.setInterpolator(new LinearInterpolator());
		
		if (row instanceof MessageListItemLayout)
			((MessageListItemLayout) row).getSwipeViewLayout().setSelected(true);
		
		changeParamsAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				params.width = 1;
				row.setVisibility(View.GONE);
				row.setLayoutParams(params);
			}
		});
		changeParamsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				params.width = (Integer)animation.getAnimatedValue();
				row.setLayoutParams(params);
			}
		});
		return changeParamsAnimator;
	}

	/**
	 * Does nothing unless a swipe is open. Otherwise it collapses activeHolder's delete button,
	 * shows the icon again and clears both pieces of state.
	 */
	private void closeSwipe(View row)
	{
		if (swipeOpen)
		{
			if (activeHolder != null)
			{
				Animator animator = createCollapseAnimator(activeHolder.deleteButton);
				animator.start();
				activeHolder.deleteIcon.setVisibility(View.VISIBLE);
			}
			swipeOpen = false;
			activeHolder = null;
		}
	}

	/**
	 * Builds an inactive request carrying the offline message and queues it on dialogHelper; used
	 * by openSwipe and startRename before they change any state.
	 */
	private void showOfflineError()
	{
		DownloadRequest req = new DownloadRequest(context.getResources().getString(R.string.offline_action_error), 0);
		req.setActive(false);
		dialogHelper.enqueue(context, req, null, false);
	}
	
	/**
	 * Shows the editor in place of the name, filled with the current name and the cursor at its
	 * end, then opens the keyboard. renaming is set before the holder check, so it stays set even
	 * if the view has no holder.
	 */
	protected void startRename(View row)
	{
		if (!AppGlobals.getSession().isOnline())
		{
			showOfflineError();
			return;
		}
		
		renaming = true;
		
		FolderViewHolder holder = (FolderViewHolder)row.getTag();
		if(holder != null)
		{
			activeHolder = holder;
			holder.editor.setVisibility(View.VISIBLE);
			holder.editor.setFocusableInTouchMode(true);
			holder.editor.requestFocus();
			MailFolder folder = folders.get(holder.position);
			holder.editor.setText(folder.getName2());
			holder.editor.setSelection(folder.getName2().length());
			holder.deleteIcon.setVisibility(View.GONE);
			holder.nameView.setVisibility(View.GONE);
			holder.editor.setOnEditorActionListener(editorActionListener);
			KeyboardUtils.showKeyboard(context, holder.editor);
		}
	}
	
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean result = false;
			// Enter key-down, Done and Go all submit. A valid name is renamed through the session
			// and the row is restored. An invalid name queues the error message and leaves the
			// editor open.
			if (((actionId == EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_DOWN))
					|| actionId == EditorInfo.IME_ACTION_DONE 
					|| actionId == EditorInfo.IME_ACTION_GO)
			{
				String name = v.getText().toString().trim();
				FolderViewHolder holder = (FolderViewHolder)v.getTag();
				if(holder != null)
				{
					MailFolder folder = folders.get(holder.position);
					String error = validateFolderName(name, folder);
					if (null == error)
					{
						renameFolder(folder, name);
						holder.nameView.setText(name);
						endRename(v);
					}
					else
					{
						DownloadRequest req = new DownloadRequest(error, 0);
						req.setActive(false);
						dialogHelper.enqueue(context, req, null, true);
					}
				}

				// True for the submitting actions, so the editor does no default handling for
				// them.
				result = true;
			}
			return result;
		}
	};

	/**
	 * Returns null when the name is acceptable, or the text to show. For example, an empty string
	 * gives the folder_empty text.
	 */
	private String validateFolderName(String name, MailFolder folder)
	{
		if (name == null || name.isEmpty())
			return context.getResources().getString(R.string.folder_empty);

		// The account is looked up by folder.getCount(), and the name is rejected if that account
		// already has a folder with it.
		if (AppGlobals.getSession().getAccountManager().findAccountById(folder.getCount()).hasFolderNamed(name))
			return context.getResources().getString(R.string.folder_exists);

		return null;
	}
	
	/**
	 * Either closes an open swipe, ends a rename, or starts one. It returns true whenever
	 * startRename was called, including when startRename stopped early because the session is
	 * offline.
	 */
	public boolean handleRowClick(View v)
	{
		boolean renaming = false;
		if (swipeOpen)
			closeSwipe(v);
		else if (this.renaming)
			endRename(v);
		else
		{
			startRename(v);
			renaming = true;
		}
		
		return renaming;
	}
	
	/**
	 * Notifies the adapter before clearing activeHolder, so the rebinding getView calls restore
	 * every row's normal look.
	 */
	private void endRename(View v)
	{
		renaming = false;
		if (activeHolder != null)
		{
			activeHolder.deleteIcon.setVisibility(View.VISIBLE);
			activeHolder.nameView.setVisibility(View.VISIBLE);
			activeHolder.editor.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(context, activeHolder.editor);
		}
		notifyDataSetChanged();
		activeHolder = null;
	}

	private void renameFolder(MailFolder folder, String name)
	{
		AppGlobals.getSession().renameFolder(folder, name);
	}

	DownloadQueue dialogHelper = new DownloadQueue();

	/**
	 * OK deletes the folder. Cancelling through back or an outside touch fires onCancel, which
	 * collapses the open delete button.
	 */
	void confirmDelete(final MailFolder folder, final View v)
	{
		String text = context.getResources().getString(R.string.messages_lost);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, Utils.getDialogStyle());
		builder.setMessage(text);
		builder.setPositiveButton(context.getString(R.string.ok_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				deleteFolder(folder);
			}
		});

		builder.setNegativeButton(context.getString(R.string.cancel_button), null);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				closeSwipe(v);
			}
		});
		
		// The dialog is shown when no host activity is found, or when the host is not finishing.
		Activity host = Utils.getHostActivity(context);
		if (host == null || !host.isFinishing())
			builder.show();
	}

	/**
	 * Clears swipeOpen without collapsing the button, since the row is removed and the list
	 * rebound.
	 */
	private void deleteFolder(MailFolder folder)
	{
		swipeOpen = false;
		AppGlobals.getSession().deleteFolder(folder);
		// The account drops the folder at once; removing the row rebinds the list.
		remove(folder);
	}

	/**
	 * Returns true only when no swipe or rename is active. Otherwise it closes them first and
	 * returns false, so a caller learns that something was open and that it has now been reset.
	 */
	public boolean isIdle()
	{
		boolean result = swipeOpen == false && renaming == false;
		if (!result)
			resetRowState(null);
		return result;
	}
}
