/*
 * Shows a photo stack grid under a toolbar that switches between a normal menu and a contextual
 * selection menu. The inherited multipleSelectMode flag decides which. restoreScrollPosition
 * rebuilds the toolbar for the current mode, refreshMenu prepares its items, and isSelectionMode
 * leaves selection mode and restores the folder title. The image callback from createImageListener
 * enters selection mode on a long selection and updates the selected count. It also forwards photo
 * taps to the host ViewHost and binds grid images from the cache or the loader, depending on
 * scroll state.
 */
package com.garrobex.mobile.mail.stack;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public class PhotoStackWithToolbarFragment extends PhotoStackFragment {
	private Toolbar toolbar;
	/**
	 * Passed to ToolbarColors.applyStackColors in onActivityCreated; may be null.
	 */
	private ItemPosition assetSelector = null;
	private TextView titleView;
	private TextView countView;

	public static PhotoStackWithToolbarFragment newInstance(StackFilter filter, boolean picker, ItemPosition selector) {
		PhotoStackWithToolbarFragment fragment = new PhotoStackWithToolbarFragment();
		// The account is looked up with the value returned by filter.getCount().
		fragment.account = AppGlobals.getSession().getAccountManager().findAccountById(filter.getCount());
		fragment.filter = filter;
		fragment.assetSelector = selector;
		fragment.applyFilterType(8);
		fragment.isPicker = picker;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here because it needs getActivity(); the toolbar was already found in onCreateView.
		ToolbarColors.applyStackColors(assetSelector, loader, toolbar, getActivity(), -1);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the toolbar again after onPause hid it on tablets, then rebuilds the menu that
		// onPause may have cleared.
		setToolbarVisibility(View.VISIBLE);
		restoreScrollPosition();
	}

	@Override
	public void onStart2() {
		super.onStart2();
	}

	// ---------------------Toolbar Menu------------------------------------------------------

	@Override
	protected int getLayoutId() {
		return R.layout.photo_stack_with_toolbar_layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		initViews(view);
		return view;
	}

	private void initViews(View view) {
		toolbar = (Toolbar) view.findViewById(R.id.asset_photo_stack_toolbar);
		titleView = (TextView) toolbar.findViewById(R.id.asset_toolbar_title);
		countView = (TextView) toolbar.findViewById(R.id.asset_toolbar_count);

		// The loader is created lazily because the title and navigation icon are read from it.
		if(loader == null) {
			createLoader();
		}

		titleView.setText(loader.getLabel());
		toolbar.setNavigationIcon(loader.getIconRes());
		toolbar.setNavigationContentDescription(AppGlobals.getString2(R.string.photo_nave_button_description));

		// On tablets the toolbar starts transparent and hidden; onResume makes it visible.
		if (AppGlobals.isTabletLayout()) {
			ToolbarColors.setToolbarColorById(toolbar, getResources().getColor(android.R.color.transparent));
			setToolbarVisibility(View.INVISIBLE);
		}
		toolbar.setOnMenuItemClickListener(menuItemClickListener);

		// Builds the menu for the current mode.
		restoreScrollPosition();
	}

	private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Overwritten in both branches below.
			boolean status = true;

			if(multipleSelectMode) {
				switch (item.getItemId()) {
				// Home while selecting leaves selection mode instead of navigating.
				case android.R.id.home:
					isSelectionMode();
					break;

				default:
					status = onActionItemClicked(item);
					break;
				}
			} else {
				status= onOptionsItemSelected(item);
			}

			// Refreshed after every click so item states match whatever the action changed.
			refreshMenu();
			return status;
		}
	};

	@Override
	public boolean isSelectionMode() {
		boolean result = false;

		if (multipleSelectMode) {
			multipleSelectMode = false;
			countView.setVisibility(View.GONE);
			toolbar.setTitle("");
			releaseAdapterData();
			restoreScrollPosition();

			DrawerItem folder = getCurrentFolder();
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(folder.getLabel());
			toolbar.setNavigationIcon(folder.getIconRes());

			ViewHost hostListener = getActivityListener();
			if (hostListener != null) {
				hostListener.onPrepare();
			}

			result = true;
		}

		return result;
	}

	/**
	 * Rebuilds the toolbar for the current mode. The normal mode gets the stack menu, a back
	 * action to the list screen and search setup, and selection mode gets the contextual menu.
	 * Either way the items are then prepared by refreshMenu.
	 */
	public void restoreScrollPosition() {
		if (!multipleSelectMode) {
			// Cleared first because inflateMenu adds to the items already present.
			toolbar.getMenu().clear();
			toolbar.inflateMenu(R.menu.asset_stack_menu);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHost hostListener = getActivityListener();
					if (hostListener != null) {
						hostListener.onNavigate("PHOTO_STACK_LIST_FRAGMENT");
					}
				}
			});
			setupSearchMenu(toolbar.getMenu());
		} else {
			showContextualMenu();
		}

		refreshMenu();
	}

	/**
	 * The normal menu goes through onPrepareOptionsMenu; the selection menu goes through
	 * updateHideMenuItems.
	 */
	public void refreshMenu() {
		Menu menu = toolbar.getMenu();
		if (!multipleSelectMode) {
			onPrepareOptionsMenu(menu);
		} else {
			updateHideMenuItems(menu);
		}
	}

	void updateSelectionMenu() {
		Menu menu = toolbar.getMenu();
		if(menu != null) {
			updateHideMenuItems(menu);
		}

	}

	/**
	 * Download, hide and unhide run their action and then leave selection mode. Share leaves
	 * selection mode when hasSaveableImages is true; otherwise it shows a size-limit dialog and
	 * keeps the selection. Always returns true.
	 */
	public boolean onActionItemClicked(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share: {
			if (hasSaveableImages()) {
				this.isSelectionMode();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
				builder.setTitle(getString(R.string.compose_attachment_dialog_title));
				builder.setMessage(getString(R.string.compose_attachment_dialog_some_file_not_attached_over_size_limit));
				builder.setPositiveButton(R.string.ok_button, null);
				// The dialog is shown only while the fragment is alive, so it is not shown over a
				// finishing activity.
				if (Utils.isFragmentAlive(this)) {
					builder.show();
				}
			}
			break;
		}
		case R.id.action_download: {
			saveAllImages();
			this.isSelectionMode();
			break;
		}
		case R.id.action_hide_assets: {
			hideAssets();
			this.isSelectionMode();
			break;
		}
		case R.id.action_unhide_assets: {
			unhideAssets();
			this.isSelectionMode();
			break;
		}
		}

		return true;
	}

	@Override
	public void onPause() {
		// While paused, tablets hide the toolbar. The normal menu is cleared, and the contextual
		// menu is kept so the selection state survives.
		if (AppGlobals.isTabletLayout()) {
			setToolbarVisibility(View.INVISIBLE);
		}
		if (!multipleSelectMode) {
			toolbar.getMenu().clear();
		}

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void releaseAdapterData() {
		super.releaseAdapterData();
	}

	/**
	 * The count replaces the title, and the close icon leaves selection mode. Always returns true.
	 */
	private boolean showContextualMenu() {
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.photo_stack_actions_contextual_menu);
		titleView.setVisibility(View.GONE);
		countView.setVisibility(View.VISIBLE);
		toolbar.setNavigationIcon(R.drawable.stack_nav_close);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PhotoStackWithToolbarFragment.this.isSelectionMode();
			}
		});

		return true;
	}

	// ---------------------Gallery View------------------------------------------------------
	@Override
	protected PhotoStackLoader.AssetImageCallback createImageListener() {
		imageListener = new PhotoStackLoader.AssetImageCallback() {

			@Override
			public void onAssetTapped(MailAttachment asset) {
				// Overlays close first; hidden photos show an error instead of opening.
				PhotoStackWithToolbarFragment.this.dismissOverlays();
				if (asset.isHidden()) {
					PhotoStackWithToolbarFragment.this.showErrorDialog(R.string.cannot_show_hidden_photo);
				} else {
					ViewHost hostListener = getActivityListener();

					if (hostListener != null) {
						hostListener.onPhotoTapped(asset, PhotoStackWithToolbarFragment.this.account, searchQuery, listName, stackId);
					}
				}
			}

			@Override
			public void onPhotoClick(MailAttachment asset) {

			}

			@Override
			public void onMultiSelectStarted() {
				// The flag is set before restoreScrollPosition so the contextual menu is inflated;
				// the host is then told through onClose2.
				multipleSelectMode = true;
				PhotoStackWithToolbarFragment.this.dismissOverlays();
				PhotoStackWithToolbarFragment.this.restoreScrollPosition();

				ViewHost hostListener = getActivityListener();

				if (hostListener != null) {
					hostListener.onClose2();
				}
			}

			@Override
			public boolean isMultiSelectAllowed() {
				return false;
			}

			@Override
			public void onCountChanged(int count) {
				// only once the toolbar has been created
				if (PhotoStackWithToolbarFragment.this.toolbar != null) {
					// For example, deselecting the last item gives 0, which clears the text and
					// leaves selection mode.
					if (count > 0) {
						PhotoStackWithToolbarFragment.this.countView.setText(getString(R.string.items_selected_text, count));
						updateSelectionMenu();
					} else {
						PhotoStackWithToolbarFragment.this.countView.setText("");
						PhotoStackWithToolbarFragment.this.isSelectionMode();
					}
				}
			}

			@Override
			public void onOpenAssetMessage(MailAttachment asset) {
				// Pickers never open the message that holds the photo.
				if (!isPicker) {
					ViewHost hostListener = getActivityListener();
					if (hostListener != null) {
						hostListener.onItemAction(asset.getAccountId(), asset.getMessageId(), asset.getFolder(), 1, true);
					}
				}
			}

			@Override
			public void bindImage(ImageView view, MailAttachment asset) {
				// Three cases: a cached bitmap is shown at once, center-cropped; while not
				// flinging, the loader fetches the image behind a placeholder. During a fling the
				// placeholder is shown centered and the request is queued as a PendingImage.
				Bitmap cached = pendingUpdate.getCachedBitmap(asset.getContentId());

				if (cached != null) {
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);

					if (view.getVisibility() != View.VISIBLE) {
						view.setVisibility(View.VISIBLE);
					}

					view.setImageBitmap(cached);

				} else if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					pendingUpdate.loadAssetImage(view, asset, com.garrobex.mobile.altomail.R.drawable.icon_photo_stack_default, PhotoStackWithToolbarFragment.this);

				} else {
					view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					view.setImageResource(com.garrobex.mobile.altomail.R.drawable.icon_photo_stack_default);
					cachePendingImage(new PendingImage(view, asset));
				}
			}

			@Override
			public void onPreviewClick(MailAttachment asset) {
				// Both the asset and the account are required; otherwise the click is ignored.
				if (asset != null && account != null) {
					Intent i = new Intent(getActivity(), ImagePreviewerActivity.class);
					Bundle b = new Bundle();

					Utils.logIfEnabled("PhotoStackWithToolbarFragment:onPreviewClick(), args.putParcelable(AssetRecord)",Log.VERBOSE);
					b.putParcelable("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.ASSET_DATA", asset);
					b.putString("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.FILE_PATH", "");

					i.putExtras(b);

					startActivity(i);
				}

			}
		};

		return imageListener;
	}

	private void setToolbarVisibility(int visibility) {
		toolbar.setVisibility(visibility);
	}
}
