/*
 * Lets the user pick gallery items to attach: it opens an album chooser, stacks an items chooser
 * for the chosen album, and returns the picked ImageRef list in the "GalleryItems" extra with
 * RESULT_OK, or returns RESULT_CANCELED. The child fragments and the quality dialog report back
 * through onDataChanged, using code 112 for an album, 113 for the selection and 29 for a quality
 * choice. When the selection's base64 size reaches the remaining limit, a quality dialog is shown
 * first and the result waits for a choice from it. A logout event on the session bus closes the
 * picker.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.MiniMenuAdapter;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.cards.GalleryItemSelection;
import com.garrobex.mobile.mail.cards.ImageRef;
import com.garrobex.mobile.mail.event.LogoutEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;

public class MultipleAttachmentPickerActivity extends BaseActivity implements DataChangeListener
{

	/**
	 * Made visible when the items list opens, and again just before a result is returned and the
	 * activity finishes.
	 */
	View progressContainer;
	/**
	 * Set by code 112; its album name opens the items chooser, and its media type later decides
	 * whether showQualityOptions offers image quality levels.
	 */
	GalleryItemSelection itemSource;

	/**
	 * Remaining attachment budget, compared against base64 lengths rather than raw byte counts,
	 * and carried across recreation through the saved state.
	 */
	int attachmentSizeLimit;
	Toolbar toolbar;
	/**
	 * When true, a non-empty selection is returned at once, with no size check and no dialog.
	 */
	boolean skipSizeChecks = false;

	/**
	 * Once the items chooser has been popped and the back stack is empty, the bar goes back to the
	 * albums title with the subtitle hidden.
	 */
	FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener()
	{
		@Override
		public void onBackStackChanged()
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager != null)
			{
				int backStackCount = fragmentManager.getBackStackEntryCount();
				if (backStackCount == 0)
				{
					setActionBarText(getString(R.string.gallery_albums), null);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ThemeManager.applyCurrentTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_multiple_attachment_selector);

		progressContainer = findViewById(R.id.loading_progress_container);

		// swallow clicks while the progress overlay is shown
		progressContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			}
		});

		// On first launch the limit comes from the intent. After recreation the limit is restored
		// from the saved state. The skip flag always comes from the intent.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			// A missing extra yields 0.
			attachmentSizeLimit = intent.getIntExtra("RemainingAttachmentSizeLimit", 0);
		}
		else
			attachmentSizeLimit = savedInstanceState.getInt("AllowedCumulativeAttachmentSize");
		skipSizeChecks = getIntent().getBooleanExtra("NoSizeChecks", false);

		toolbar = (Toolbar)findViewById(R.id.app_toolbar);
		if (toolbar != null)
		{
			toolbar.setTitle("");
			// onForeground only wires the toolbar back button to onBackPressed, so those taps go
			// through the same pop-or-close logic.
			onForeground();
			setActionBarText(getString(R.string.gallery_albums), null);
		}

		// The album chooser is added only on first launch; after recreation the fragment manager
		// restores the fragments it already held.
		if (savedInstanceState == null)
			onBackground();

		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(backStackListener);
		// Removed again both in closePicker and in onDestroy.
		AppGlobals.getSession().getEventBus().addListener(eventListener);
	}

	void onForeground()
	{
		if (toolbar != null)
		{
			ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.login_actionbar_back_button);
			if (backButton != null)
			{
				backButton.setImageResource(R.drawable.arrow_back_white);
				backButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onBackPressed();
					}
				});
			}
		}
	}

	/**
	 * An empty or null title or subtitle hides its view instead of showing blank text; without a
	 * toolbar nothing happens.
	 */
	void setActionBarText(String title, String subtitle)
	{
		if (toolbar != null)
		{
			TextView titleView = (TextView)toolbar.findViewById(R.id.login_actionbar_title);
			TextView subtitleView = (TextView)toolbar.findViewById(R.id.login_actionbar_subtitle);

			if (TextUtils.isEmpty(title))
				titleView.setVisibility(View.GONE);
			else
			{
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(subtitle))
				subtitleView.setVisibility(View.GONE);
			else
			{
				subtitleView.setText(subtitle);
				subtitleView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Utils.logIfEnabled("MultipleAttachmentPickerActivity:onSaveInstanceState()", 2);
		outState.putInt("AllowedCumulativeAttachmentSize", attachmentSizeLimit);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		AppGlobals.getSession().getEventBus().removeListener(eventListener);
		super.onDestroy();
	}

	/**
	 * Adds the album chooser without a back-stack entry, so pressing back from the album list
	 * closes the picker rather than leaving an empty screen.
	 */
	private void onBackground()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = new GalleryAlbumChooserFragment();
		ft.add(R.id.gallery_album_holder, fragment);
		ft.commit();
	}

	/**
	 * Does nothing when no source is chosen or the album name is empty. The items chooser goes
	 * onto the back stack under the name that onBackPressed and onOptionsItemSelected look for, so
	 * going back returns to the albums.
	 */
	private void showAlbumItems()
	{
		if (itemSource != null)
		{
			String albumName = itemSource.getAlbumName();
			if (!TextUtils.isEmpty(albumName))
			{
				progressContainer.setVisibility(View.VISIBLE);

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment fragment = GalleryItemsChooserFragment.newInstance(albumName, itemSource.getMediaType());
				ft.add(R.id.gallery_album_items_holder, fragment);
				ft.addToBackStack("GalleryItemsChooserFragment");
				ft.commit();

				setActionBarText(albumName, getString(R.string.gallery_items_multi_select_hint));
			}
		}
	}

	/**
	 * A result is set and the picker closed only when dismiss becomes true; other codes, and data
	 * of the wrong type, are ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onDataChanged(int code, Object data)
	{
		boolean dismiss = false;
		switch (code)
		{
			case 112:

				if (data instanceof GalleryItemSelection)
				{
					itemSource = (GalleryItemSelection)data;
					showAlbumItems();
				}

				break;

			case 113:
				if (data != null && data instanceof ArrayList)
				{
					ArrayList<ImageRef> imageRefArray = (ArrayList<ImageRef>)data;
					if (imageRefArray != null && imageRefArray.size() > 0)
					{
						// showQualityOptions returns true when it has shown the dialog, so dismiss
						// stays false and the picker waits for a code 29 choice.
						if (!skipSizeChecks)
							dismiss = !showQualityOptions(data);
						else
							dismiss = true;

						if (dismiss)
						{
							Utils.logIfEnabled("MultipleAttachmentPickerActivity:OnFragmentClick(), intent.putParcelableArrayListExtra, selectedItemInfoList:"
									+ imageRefArray.size(), 2);
							Intent intent = new Intent();
							intent.putParcelableArrayListExtra("GalleryItems", imageRefArray);
							setResult(RESULT_OK, intent);
							progressContainer.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// An empty selection cancels the picker.
						setResult(RESULT_CANCELED);
						dismiss = true;
					}

					if (dismiss)
						closePicker();
				}

				break;

			case 29:
				if (data instanceof CardMeta)
				{
					CardMeta cardMeta = (CardMeta)data;
					int action = cardMeta.getType();
					// These three types are the low, medium and high options built in
					// showQualityOptions; any other type leaves the picker open.
					if (action == 114 ||
							action == 115 ||
							action == 116)
					{
						Object payload = cardMeta.getPayload();
						if (payload != null && payload instanceof ArrayList)
						{
							ArrayList<ImageRef> imageRefArray = (ArrayList<ImageRef>)payload;
							if (imageRefArray != null && imageRefArray.size() > 0)
							{
								int size = imageRefArray.size();
								for (int i = 0; i < size; i++)
								{
									ImageRef imageRef = imageRefArray.get(i);
									// Each item is told which sample level to send, and then the
									// whole list is returned.
									imageRef.selectSample(action);
								}
								Utils.logIfEnabled("MultipleAttachmentPickerActivity:OnFragmentClick(),MINI_MENU_OPTIONS_CHOSEN, intent.putParcelableArrayListExtra, selectedItemInfoList:"
										+ imageRefArray.size(), 2);
								Intent intent = new Intent();
								intent.putParcelableArrayListExtra("GalleryItems", imageRefArray);
								setResult(RESULT_OK, intent);
								progressContainer.setVisibility(View.VISIBLE);
								dismiss = true;
							}
							else
							{
								setResult(RESULT_CANCELED);
								dismiss = true;
							}
						}
					}

					if (dismiss)
						closePicker();
				}
				break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		FragmentManager fragmentManager = getSupportFragmentManager();

		switch (item.getItemId())
		{
			case android.R.id.home:

				// Up pops the items chooser when it is on top; otherwise the picker closes and the
				// item is also passed to the superclass.
				if (fragmentManager.getBackStackEntryCount() > 0)
				{
					FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
					if (entry != null)
					{
						String name = entry.getName();
						if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("GalleryItemsChooserFragment"))
						{
							fragmentManager.popBackStackImmediate();
							handled = true;
							break;
						}
					}
				}

				closePicker();
				// falls through to the default handling

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		// Back pops the items chooser if it is the top entry; when only the album list is showing,
		// back cancels and closes.
		boolean closePicker = true;

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0)
		{
			int index = fragmentManager.getBackStackEntryCount() - 1;
			FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
			String name = entry.getName();
			if (name.equalsIgnoreCase("GalleryItemsChooserFragment"))
			{
				closePicker = false;
				fragmentManager.popBackStackImmediate();
			}
		}

		if (closePicker)
		{
			setResult(RESULT_CANCELED);
			closePicker();
		}
	}

	private void closePicker()
	{
		// The listener is dropped before finish, so a later logout event cannot call finish again.
		AppGlobals.getSession().getEventBus().removeListener(eventListener);
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
	}

	/**
	 * Adds up, over all items, the original sizes and the large, medium and small sample sizes,
	 * using the original size for any sample that is missing. Returns true, after showing the
	 * dialog, only when the base64 length of the original total is at least the limit.
	 */
	private boolean showQualityOptions(Object items)
	{
		ArrayList<ImageRef> imageRefArray = (ArrayList<ImageRef>)items;

		int numberOfItems = 0;
		long totalFileSize = 0L;
		long firstLevelTotalSize = 0L;
		long secondLevelTotalSize = 0L;
		long thirdLevelTotalSize = 0L;
		boolean showDialog = false;

		if (imageRefArray != null && imageRefArray.size() > 0)
		{
			numberOfItems = imageRefArray.size();
			for (int i = 0; i < imageRefArray.size(); i++)
			{
				ImageRef imageRef = imageRefArray.get(i);
				long originalSize = imageRef.getByteSize();
				totalFileSize += originalSize;

				ImageRef.SampleSize sizeInfo;

				sizeInfo = imageRef.getLargeSample();
				if (sizeInfo != null)
					firstLevelTotalSize += sizeInfo.getByteSize();
				else
					firstLevelTotalSize += originalSize;

				sizeInfo = imageRef.getMediumSample();
				if (sizeInfo != null)
					secondLevelTotalSize += sizeInfo.getByteSize();
				else
					secondLevelTotalSize += originalSize;

				sizeInfo = imageRef.getSmallSample();
				if (sizeInfo != null)
					thirdLevelTotalSize += sizeInfo.getByteSize();
				else
					thirdLevelTotalSize += originalSize;
			}

			// Two items of 2 MB each give an original total of 4 MB, and the check compares the
			// base64 length of that total, not the 4 MB itself, against the limit.
			showDialog = Utils.isSizeAtLeast(Utils.getBase64Length(totalFileSize), attachmentSizeLimit);
		}

		if (showDialog)
		{
			String headerTitle = getString(R.string.attachment_quality_options_header_error);
			ArrayList<CardMeta> options = new ArrayList<>();
			boolean optionsAdded = false;

			// quality options are only offered for images
			if (itemSource != null && itemSource.getMediaType() == 1)
			{
				// A level is offered only if its base64 length is below the limit and its total
				// differs from every larger level's total. With no samples at all, every total
				// equals the original total, which already failed the check, so no option is
				// added. With small and medium both at 300 KB, only medium is listed.
				if (thirdLevelTotalSize > 0 &&
						!Utils.isSizeAtLeast(Utils.getBase64Length(thirdLevelTotalSize), attachmentSizeLimit) &&
						thirdLevelTotalSize != secondLevelTotalSize &&
						thirdLevelTotalSize != firstLevelTotalSize)
				{
					optionsAdded = true;
					String sizeLabel = formatSize(thirdLevelTotalSize);
					CardMeta cm = new CardMeta(114, getString(R.string.attachment_low_quality_option, sizeLabel), -1, items, 0);
					options.add(cm);
				}

				if (secondLevelTotalSize > 0 &&
						!Utils.isSizeAtLeast(Utils.getBase64Length(secondLevelTotalSize), attachmentSizeLimit) &&
						secondLevelTotalSize != firstLevelTotalSize)
				{
					optionsAdded = true;
					String sizeLabel = formatSize(secondLevelTotalSize);
					CardMeta cm = new CardMeta(115, getString(R.string.attachment_medium_quality_option, sizeLabel), -1, items, 0);
					options.add(cm);
				}

				if (firstLevelTotalSize > 0 &&
						!Utils.isSizeAtLeast(Utils.getBase64Length(firstLevelTotalSize), attachmentSizeLimit))
				{
					optionsAdded = true;
					String sizeLabel = formatSize(firstLevelTotalSize);
					CardMeta cm = new CardMeta(116, getString(R.string.attachment_high_quality_option, sizeLabel), -1, items, 0);
					options.add(cm);
				}

				// When no option fits, the header asks the user to deselect items if more than one
				// is chosen; with a single item the error header stays.
				if (optionsAdded)
				{
					headerTitle = getString(R.string.attachment_image_quality_options_header);
				}
				else if (numberOfItems > 1)
				{
					headerTitle = getString(R.string.attachment_image_quality_options_header_deselect);
				}
			}
			else
			{
				if (numberOfItems > 1)
				{
					headerTitle = getString(R.string.attachment_video_quality_options_header_deselect);
				}
			}

			// The option list may be empty, in which case the dialog shows only its header.
			MiniMenuAdapter adapter = new MiniMenuAdapter(this, R.layout.message_mini_menu_item_layout, R.id.message_mini_menu_item_name, options);
			AttachmentQualityDialog dlg = new AttachmentQualityDialog();
			dlg.setTitle(headerTitle);
			dlg.setAdapter(adapter);
			dlg.show(this.getSupportFragmentManager(), "ATTACHMENT_QUALITY_OPTIONS");
		}

		return showDialog;
	}

	/**
	 * Totals of 1 MB or more are shown in MB and smaller ones in KB, both with two decimals in the
	 * app locale's number format: 1,572,864 bytes gives "1.50MB" and 512,000 bytes gives
	 * "500.00KB".
	 */
	private String formatSize(long totalFileSize)
	{
		String sizeLabel = "";
		float sizeInMB = totalFileSize / ((float)(1024 * 1024));

		if (sizeInMB >= 1)
		{
			sizeLabel += String.format(AppGlobals.getLocale(), "%.2f", sizeInMB);
			sizeLabel += "MB";
		}
		else
		{
			sizeInMB = totalFileSize / 1024f;
			sizeLabel += String.format(AppGlobals.getLocale(), "%.2f", sizeInMB);
			sizeLabel += "KB";
		}

		return sizeLabel;
	}

	/**
	 * On logout the picker closes without setting a result here.
	 */
	EventListener<LogoutEvent> eventListener = new EventListener<LogoutEvent>(LogoutEvent.class)
	{
		@Override
		public boolean onEvent(final LogoutEvent evt)
		{
			Logger2.debug("AolMail - MultipleAttachmentPickerActivity", "notification ");
			closePicker();

			return false;
		}
	};

}
