/*
 * Drives a grid of stack tiles for one view type, followed by a trailing tile that asks the
 * listener to create a stack, and supports drag reordering and show/hide toggling in an edit mode.
 * orderedStacks holds every stack loaded from the session in stored order, and visibleStacks holds
 * its enabled members. getDisplayedStacks picks which list binding, counting and moving act on, so
 * the adapter positions match the grid. Every change goes through saveOrder, which reconciles the
 * two lists for the current mode and writes orderedStacks as JSON to the session; reloadStacks
 * reads that order back.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.ui.nav.ReorderTouchCallback;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderedStackAdapter extends RecyclerView.Adapter implements ReorderTouchCallback.MoveListener {
  /**
   * Interface guiding behavior of stack adapter.
   */
  public interface OnStackActionListener {
    /**
     * Called when the user selects a stack.
     *
     * @param stack Selected stack.
     */
    void onStackSelected(StackFilter stack);

    /**
     * Invoked by toggleEditMode after the flag has flipped, the order has been saved and the grid
     * refreshed, with the new mode.
     */
    void onEditModeChanged(boolean isEdit);

    /**
     * Invoked when the create tile is clicked, in both normal and edit mode.
     */
    void onCreateRequested();
  }

  /**
   * Stays null until rebuildVisibleList first runs; after that the same list object is cleared and
   * refilled rather than replaced.
   */
  private ArrayList<StackFilter> visibleStacks;
  /**
   * Replaced wholesale by reloadStacks and mergeOrder, so a reference taken earlier may go stale.
   */
  private ArrayList<StackFilter> orderedStacks = new ArrayList<StackFilter>();
  private Context context;
  public OnStackActionListener listener;
  private int viewType;
  /**
   * Counts holders created while entry animation is on; each adds 60 ms of start offset, so the
   * fourth holder (index 3) starts after 180 ms.
   */
  public int animationIndex;
  private int itemLayoutId;
  /**
   * Cleared when any entry animation ends, so holders created after that appear without animating.
   */
  private boolean animateEntry;
  /**
   * Grid column count used only for per-column gravity in bindStack; it must be nonzero because
   * positions are taken modulo it.
   */
  private int spanCount;

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    StackViewHolder stackViewHolder = (StackViewHolder) holder;
    bindStack(stackViewHolder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  /**
   * Stack item view holder. This view holds the stack icon as well as the stack name.
   */
  public class StackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public View root;
    public TextView nameText;
    public ImageView iconView;
    private StackFilter stack;
    private OrderedStackAdapter owner;
    /**
     * 1 for a stack tile and 2 for the create tile, set on every bind; a holder not yet bound has
     * 0 and its clicks do nothing.
     */
    private int itemKind;

    /**
     * Keeps the owning adapter so that it can be notified when a stack view is clicked.
     *
     * @param view  Item view in list.
     * @param owner Stack list adapter that creates manages this class.
     */
    public StackViewHolder(View view, OrderedStackAdapter owner) {

      super(view);

      this.root = view;
      nameText = (TextView) view.findViewById(R.id.stack_nav_item_text);
      iconView = (ImageView) view.findViewById(R.id.stack_nav_item_icon);
      view.setOnClickListener(this);

      this.owner = owner;
      // A long press enters edit mode; if edit mode is already on, the press is consumed without
      // leaving it.
      this.root.setOnLongClickListener(new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
          if (!editMode)
            toggleEditMode();
          return true;
        }
      });
    }

    /**
     * Used for the create tile and for all tiles outside edit mode; both overlays are looked up
     * each call and may be absent from the layout, hence the null checks.
     */
    void hideBadges() {
      ImageView overlay = (ImageView) root.findViewById(R.id.stack_nav_item_icon_overlay);
      if (overlay != null)
        overlay.setVisibility(View.GONE);
      overlay = (ImageView) root.findViewById(R.id.stack_nav_item_icon_visible_state);
      if (overlay != null)
        overlay.setVisibility(View.GONE);
    }

    /**
     * Edit-mode state for a hidden stack: the overlay shows and the visible-state mark is hidden.
     */
    void showOverlay() {
      ImageView overlay = (ImageView) root.findViewById(R.id.stack_nav_item_icon_overlay);
      if (overlay != null)
        overlay.setVisibility(View.VISIBLE);
      overlay = (ImageView) root.findViewById(R.id.stack_nav_item_icon_visible_state);
      if (overlay != null)
        overlay.setVisibility(View.GONE);
    }

    /**
     * Edit-mode state for an enabled stack, the inverse of showOverlay.
     */
    void showVisibleState() {
      ImageView overlay = (ImageView) root.findViewById(R.id.stack_nav_item_icon_overlay);
      if (overlay != null)
        overlay.setVisibility(View.GONE);
      overlay = (ImageView) root.findViewById(R.id.stack_nav_item_icon_visible_state);
      if (overlay != null)
        overlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
      // The click is handled 200 ms later on the view's thread rather than inside the click
      // callback.
      view.postDelayed(new Runnable() {
        @Override
        public void run() {
          onItemClicked();
        }
      }, 200);
    }

    public void setDescription(String desc) {
      itemView.setContentDescription(desc);
    }

    /**
     * Handle user click event by invoking the adapter method to select the clicked item.
     */
    void onItemClicked() {
      // Invoke stack selection on owning stack adapter.
      if (editMode) {
        // In edit mode, tapping a stack toggles its visibility instead of selecting it, while the
        // create tile still requests creation.
        if (itemKind != 2 && stack != null)
          owner.toggleStackVisible(stack);
        else if (itemKind == 2) {
          listener.onCreateRequested();
        }
      } else if (owner != null) {
        // Outside edit mode, only stack tiles are selected; an unbound holder (kind 0) falls
        // through silently.
        if (itemKind == 1)
          owner.notifyStackSelected(stack);
        else if (itemKind == 2)
          listener.onCreateRequested();
      }
    }
  }

  void notifyStackSelected(StackFilter stack) {
    listener.onStackSelected(stack);
  }

  /**
   * In edit mode, saveOrder rebuilds visibleStacks from the flipped flag and persists it; the full
   * refresh then redraws the badge.
   */
  void toggleStackVisible(StackFilter stack) {
    stack.setEnabled(!stack.isEnabled());
    saveOrder();
    notifyDataSetChanged();
  }

  /**
   * Decides both the displayed list and what a tap means; package-visible so the holder can read
   * it.
   */
  boolean editMode = false;

  /**
   * Only sets the flag, with no save, refresh or listener call, unlike toggleEditMode.
   */
  public void setEditMode(boolean edit) {
    editMode = edit;
  }


  /**
   * Constructor.
   */
  public OrderedStackAdapter(Context context, int viewType, StackFilter filter, int layoutItemId, OnStackActionListener listener,
                             boolean animateEntry, int spanCount, boolean startInEditMode) {
    // setFilter loads the stacks before the layout id, listener, animation flag and edit mode are
    // assigned, so nothing on that load path may rely on them.
    super();
    this.context = context;
    setFilter(viewType, filter);
    this.itemLayoutId = layoutItemId;
    this.listener = listener;
    this.animateEntry = animateEntry;
    this.spanCount = spanCount;
    this.editMode = startInEditMode;
  }

  /**
   * Create a new Viewholder.
   *
   * @param viewGroup The view group to borrow the context for the new view.
   * @param viewType  Always 0 - just a paramter that the recycler view forces us to name.
   * @return New view holder containing the icon image and stack name TextView.
   */
  public StackViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
    // Create brand new view holder for use is this recycler view.
    View view = LayoutInflater.from(viewGroup.getContext())
      .inflate(itemLayoutId, viewGroup, false);

    // Each newly created holder gets a staggered slide-in until the first animation finishes and
    // clears animateEntry.
    if (animateEntry) {
      animateItemIn(view, animationIndex * 60);
      animationIndex++;
    }

    return new StackViewHolder(view, this);
  }

  /**
   * Edit mode shows every stack so hidden ones can be re-enabled; normal mode shows only enabled
   * ones.
   */
  synchronized ArrayList<StackFilter> getDisplayedStacks() {
    if (visibleStacks == null) {
      return orderedStacks;
    } else if (editMode) {
      return orderedStacks;
    }
    else return visibleStacks;
  }

  @Override
  public synchronized int getItemCount() {
    // With 5 displayed stacks the count is 6: positions 0–4 are stacks and position 5 is the
    // create tile.
    return getDisplayedStacks().size() + 1;   // add one for the create new button tile
  }

  public void bindStack(StackViewHolder holder, int position) {

    // Extract the associted filter and apply the values to the config layout elements.
    //
    if (position == getDisplayedStacks().size()) {
      // Position equal to the displayed size is the create tile.
      holder.nameText.setText(R.string.create_stack_title);
      holder.iconView.setImageResource(R.drawable.stack_nav_icon_add);
      holder.setDescription(context.getString(R.string.create_user_stack));
      holder.itemKind = 2;
      holder.nameText.setBackgroundColor(AppGlobals.appContext.getResources().getColor(android.R.color.transparent));
      // Holders are recycled, so icon and root backgrounds left over from a stack tile are reset
      // here.
      holder.iconView.setBackground(null);
      holder.hideBadges();
      BackgroundDrawables.setBackgroundRes(holder.root, R.color.white_opaque_30);
    } else {
      StackFilter stack = getDisplayedStacks().get(position);

      holder.nameText.setText(stack.getName());

      // The tile background comes from the stack's own view type combined with the adapter's view
      // type.
      BackgroundDrawables.setBackgroundColor(holder.root, StackColors.getToolbarColorForAccount(stack.getViewType(), viewType));

      holder.iconView.setBackground(null);
      // Stacks with a negative sort order show no icon.
      if (stack.getSortOrder() < 0) {
        holder.iconView.setImageDrawable(null);
      } else {
        // Icon precedence: the stack's bitmap, then the badge resource over a circle in the stack
        // colour, then the themed view-type icon, else none.
        int imageRes = StackColors.getLargeIconRes(stack.getViewType());
        Bitmap icon = stack.getIcon();
        int badgeRes = stack.getBadgeColor();
        if (icon != null) {
          holder.iconView.setImageBitmap(icon);
        } else if (badgeRes != 0) {
          GradientDrawable gradientDrawable = new GradientDrawable();
          gradientDrawable.setShape(GradientDrawable.OVAL);
          gradientDrawable.setBounds(0, 0, 140, 140);
          gradientDrawable.setColor(stack.getColor());
          gradientDrawable.setStroke(3, stack.getColor());
          holder.iconView.setBackground(gradientDrawable);

          // If the badge resource cannot be set, the themed icon for the view type is used
          // instead.
          try {
            holder.iconView.setImageResource(badgeRes);
          } catch (Exception e) {
            holder.iconView.setImageResource(resolveIcon(imageRes));
          }
        } else if (imageRes != -1)
          holder.iconView.setImageResource(resolveIcon(imageRes));
        else
          holder.iconView.setImageDrawable(null);
      }

      holder.setDescription(stack.getName());
      // The holder keeps the bound stack so a later click can select or toggle it.
      holder.stack = stack;
      holder.itemKind = 1;

      // Highlights a tile when sort order and view type match the selected stack and the names
      // match ignoring case; a stack with an empty name is never highlighted.
      if (stack != null && selectedStack != null && stack.getSortOrder() == selectedStack.getSortOrder() &&
        stack.getViewType() == selectedStack.getViewType() &&
        !TextUtils.isEmpty(stack.getName()) && !TextUtils.isEmpty(selectedStack.getName()) &&
        stack.getName().equalsIgnoreCase(selectedStack.getName()))
        holder.nameText.setBackground(AppGlobals.appContext.getResources().
          getDrawable(R.drawable.nav_selected_stack_background));
      else
        holder.nameText.setBackgroundColor(AppGlobals.appContext.getResources().getColor(android.R.color.transparent));

      // Edit mode marks each stack as hidden or visible; normal mode shows no badges.
      if (editMode) {
        if (!stack.isEnabled())
          holder.showOverlay();
        else
          holder.showVisibleState();
      } else
        holder.hideBadges();
    }
    // Aligns tiles by column: with spanCount 3, positions 0 and 3 lean to the start, 2 and 5 to
    // the end, and 1 and 4 are centred; the create tile follows the same rule, and the root must
    // be a RelativeLayout.
    if (position % spanCount == 0) {
      RelativeLayout rr = (RelativeLayout) holder.root;
      rr.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    } else if (position % spanCount == spanCount - 1) {
      RelativeLayout rr = (RelativeLayout) holder.root;
      rr.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    } else {
      RelativeLayout rr = (RelativeLayout) holder.root;
      rr.setGravity(Gravity.CENTER);
    }

  }

  private int resolveIcon(int resIcon) {
    return ThemeManager.getStackImage(resIcon);
  }

  /**
   * Change filter. This sets the view type and the selected stack, then reloads the stacks.
   *
   * @param viewType     New view type to select stacks for.
   * @param filterSource Stack to show as selected.
   */
  public void setFilter(int viewType, StackFilter filterSource) {

    // The selected stack is stored before the reload so the refresh highlights it.
    if (this.viewType != viewType)
      this.viewType = viewType;
    this.selectedStack = filterSource;
    // Load the stacks for the current view type.
    reloadStacks();
  }

  /**
   * Load the stack filters for the current view type and apply the stored order to them.
   */
  public void reloadStacks() {
    // The stored order is one session-wide string and is applied only when non-empty; otherwise
    // the session's load order stands.
    String storedOrder = AppGlobals.getSession().getStackOrder();
    orderedStacks = AppGlobals.getSession().getStackFilters(context, viewType, 0);
    // apply the stored order to the loaded stacks.
    if (!TextUtils.isEmpty((storedOrder))) {
      orderedStacks = Utils.applyStackOrder(storedOrder, orderedStacks);
    }
    // The visible list is rebuilt from the freshly loaded flags before the grid is refreshed.
    rebuildVisibleList();
    notifyDataSetChanged();
  }

  private StackFilter selectedStack;

  /**
   * Checks the enabled flags in orderedStacks, so it covers stacks hidden from the normal view.
   */
  public boolean hasVisibleStack() {
    if (orderedStacks != null) {
      for (StackFilter f : orderedStacks) {
        if (f.isEnabled())
          return true;
      }
    }
    return false;
  }

  /**
   * Saving before the flip reconciles for the mode being left: leaving normal mode merges the
   * visible order into the full list, and leaving edit mode rebuilds the visible list.
   */
  public synchronized void toggleEditMode() {
    saveOrder();
    editMode = !editMode;
    notifyDataSetChanged();
    listener.onEditModeChanged(editMode);
  }

  /**
   * Animate this item into position.
   *
   * @param view   View holding the stack.
   * @param offset Start offset of the animation.
   */
  private void animateItemIn(View view, int offset) {
    // Drops any animation left on the view before attaching the slide-in with its stagger offset.
    view.clearAnimation();
    Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_stack_item_in);
    anim.setStartOffset(offset);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Ending any one animation turns off entry animation for every holder created afterwards.
        animateEntry = false;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    view.setAnimation(anim);
  }

  @Override
  public synchronized void onItemMoved(int from, int to) {
    // Moves from or onto the create tile's position are ignored so that tile stays last.
    if (from != getDisplayedStacks().size() && to != getDisplayedStacks().size()) {
      // swap items in the list per drag operation.
      if (from < to) {
        // A forward drag bubbles the item with adjacent swaps: from 1 to 3 swaps (1,2) then (2,3),
        // and the items in between shift back by one.
        if (to < getDisplayedStacks().size()) {
          for (int i = from; i < to; i++) {
            Collections.swap(getDisplayedStacks(), i, i + 1);
          }
          // In normal mode the swaps reorder visibleStacks and saveOrder merges them into
          // orderedStacks; in edit mode they reorder orderedStacks directly.
          notifyItemMoved(from, to);
          saveOrder();
        }
      } else {
        // A backward drag bubbles the item toward the front the same way; no bound check is needed
        // because to is below from.
        for (int i = from; i > to; i--) {
          Collections.swap(getDisplayedStacks(), i, i - 1);
        }
        notifyItemMoved(from, to);
        saveOrder();
      }
    }
  }


  /**
   * Reconciles the lists according to the current mode, then persists orderedStacks.
   */
  synchronized void saveOrder() {
    if (!editMode)
      mergeOrder();
    else
      rebuildVisibleList();
    String newOrder = serializeOrder();
    AppGlobals.getSession().saveStackOrder(newOrder);
  }

  /**
   * Writes one object per stack with position, view type, name, sort order and visibility; index
   * advances only when an object is added, so the written positions stay contiguous.
   */
  synchronized String serializeOrder() {
    JSONArray jsStacks = new JSONArray();
    int index = 0;
    for (StackFilter s : orderedStacks) {
      JSONObject jsStack = null;
      try {
        jsStack = new JSONObject();
        jsStack.put("com.garrobex.mobile.mail.ORDERED_STACK_POSITION_FIELD", index);
        jsStack.put("com.garrobex.mobile.mail.ORDERED_STACK_FILTER_VIEW_TYPE_FIELD", s.getViewType());
        jsStack.put("com.garrobex.mobile.mail.ORDERED_STACK_NAME_FIELD", s.getName());
        jsStack.put("com.garrobex.mobile.mail.ORDERED_STACK_TYPE_ID_FIELD", s.getSortOrder());
        jsStack.put("com.garrobex.mobile.mail.ORDERED_STACK_IS_VISIBLE", s.isEnabled());
      } catch (Exception e) {

      }
      if (jsStack != null) {
        index++;
        jsStacks.put(jsStack);
      }
    }
    return jsStacks.toString();
  }

  // Rebuild the visible list from the enabled stacks of the ordered list.
  synchronized void rebuildVisibleList() {
    // The same list object is reused, and only enabled stacks are copied in, keeping their order.
    if (visibleStacks == null)
      visibleStacks = new ArrayList<>();
    else
      visibleStacks.clear();
    if (orderedStacks != null && !orderedStacks.isEmpty()) {
      int n = orderedStacks.size();
      for (int i = 0; i < n; ++i) {
        StackFilter s = orderedStacks.get(i);
        if (s.isEnabled())
          visibleStacks.add(s);
      }
    }

  }

  // Reflect the order of the visible list in the full ordered list: visible stacks first, then the
  // remaining ones (walked from the end) marked as hidden.
  synchronized void mergeOrder() {
    // Example: visible [B, A] and ordered [A, B, C, D] give [B, A, D, C] with D and C disabled;
    // hidden stacks are appended in reverse of their previous order. An empty visible list leaves
    // orderedStacks unchanged.
    HashMap<String, StackFilter> unprocessedStacks;
    if (!(visibleStacks != null && !visibleStacks.isEmpty())) return;
    ArrayList<StackFilter> list = new ArrayList<>();

    unprocessedStacks = new HashMap<>();
    int n = visibleStacks.size();
    for (int i = 0; i < n; ++i) {
      StackFilter in = visibleStacks.get(i);
      // Stacks shown in normal mode are enabled by definition.
      in.setEnabled(true);
      list.add(in);
      unprocessedStacks.put(Utils.getStackKey(in), in);
    }
    if (orderedStacks != null && !orderedStacks.isEmpty()) {
      for (int i = orderedStacks.size() - 1; i >= 0; --i) {
        StackFilter old = orderedStacks.get(i);
        // Each visible key is removed once, so a later ordered entry with a duplicate key is
        // appended as hidden.
        if (unprocessedStacks.remove(Utils.getStackKey(old)) == null) {
          old.setEnabled(false);
          list.add(old);
        }
      }
    }
    orderedStacks = list;
  }
}
