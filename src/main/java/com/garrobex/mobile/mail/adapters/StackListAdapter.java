package com.garrobex.mobile.mail.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Stack list with no edit mode and no appended tile. A create entry must already be in the given
 * list, marked by folder name "0". The list is kept by reference, not copied.
 */
public class StackListAdapter extends RecyclerView.Adapter {
  private int viewType;                   // current view type.
  private StackFilter selectedStack;                 // selected stack filter.
  private ArrayList<StackFilter> stacks;  // current list of stacks for view type.
  private int layoutRes;                  // resource id of the stack item cell layout.
  public StackClickListener listener;
  GradientDrawable circleBackground;
  private int columns;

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
   * Interface guiding behavior of stack adapter.
   */
  public interface StackClickListener {
    /**
     * Called when a stack has been clicked.
     *
     * @param stack Clicked stack.
     */
    void onStackSelected(StackFilter stack);

    void onCreateRequested();
  }

  /**
   * Stack item viewholder. This view provides the stack icon and the name of the stack.
   */
  public class StackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public View root;
    public TextView nameText;
    public ImageView iconView;
    private StackFilter stack;
    /**
     * Held weakly so a holder does not keep the adapter reachable. Once the adapter is gone,
     * clicks do nothing.
     */
    private WeakReference<StackListAdapter> ownerRef;
    private int itemKind;
    /**
     * Keeps the owning adapter so that it can be notified when a stack view is clicked.
     *
     * @param view  Item view in list.
     * @param owner Stack list adapter that creates manages this class.
     */
    public StackViewHolder(View view, StackListAdapter owner) {

      super(view);

      this.root = view;
      nameText = (TextView) view.findViewById(R.id.stack_nav_item_text);
      iconView = (ImageView) view.findViewById(R.id.stack_nav_item_icon);
      view.setOnClickListener(this);

      ownerRef = new WeakReference<>(owner);
    }

    // Get the owner if we can.
    StackListAdapter getOwner() {
      return (ownerRef != null) ? ownerRef.get() : null;
    }

    @Override
    public void onClick(View view) {
      // Runs 200 ms after the click and reads itemKind and stack as bound at that moment. An
      // unbound holder (kind 0) is ignored.
      view.postDelayed(new Runnable() {
        @Override
        public void run() {
          StackListAdapter adapter = getOwner();
          if (adapter != null) {
            if (itemKind == 1)
              adapter.notifyStackClicked(stack);
            else if (itemKind == 2)
              adapter.notifyCreateClicked();
          }
        }
      }, 200);
    }

    public void setDescription(String desc) {
      itemView.setContentDescription(desc);
    }

  }

  /**
   * Constructor.
   */

  public StackListAdapter(int viewType, StackFilter filter, int layoutItemId, StackClickListener listener, ArrayList<StackFilter> stackFilters, int columns) {
    super();

    // stacks must not be null, because getItemCount and bindStack use it without a check.
    this.stacks = stackFilters;
    setSelection(viewType, filter);
    this.layoutRes = layoutItemId;
    this.listener = listener;
    this.columns = columns;

    // One drawable instance is shared as the icon background of every create entry.
    circleBackground = new GradientDrawable();
    circleBackground.setShape(GradientDrawable.OVAL);
    circleBackground.setBounds(0, 0, 140, 140);
    circleBackground.setColor(AppGlobals.appContext.getResources().getColor(R.color.acctblue));
    circleBackground.setStroke(3, AppGlobals.appContext.getResources().getColor(R.color.acctblue));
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
      .inflate(layoutRes, viewGroup, false);

    return new StackViewHolder(view, this);
  }

  @Override
  public int getItemCount() {
    // The count is exactly the list size; unlike OrderedStackAdapter, no create tile is added
    // here.
    return stacks.size();
  }

  public void bindStack(StackViewHolder holder, int position) {
    // Extract the associted filter and apply the values to the config layout elements.
    //
    StackFilter stack = stacks.get(position);
    holder.nameText.setText(stack.getName());

    BackgroundDrawables.setBackgroundColor(holder.root, StackColors.getToolbarColorForAccount(stack.getViewType(), viewType));

    // The create entry is recognized only by folder name "0". Its view is tagged with stack id
    // "0".
    if (!TextUtils.isEmpty(stack.getFolderName()) && stack.getFolderName().equals("0")) {
      holder.iconView.setBackground(circleBackground);
      holder.nameText.setText(R.string.create_stack_title);
      holder.iconView.setImageResource(R.drawable.stack_nav_icon_add);
      holder.root.setContentDescription(AppGlobals.appContext.getResources().getString(R.string.create_user_stack));
      holder.root.setTag(R.id.stack_id, "0");
      holder.itemKind = 2;
    } else {
      // Icon precedence: bitmap, then the badge on an oval in the stack color (falling back to the
      // view type icon), then the view type icon, else none.
      int imageRes = StackColors.getLargeIconRes(stack.getViewType());
      holder.iconView.setBackground(null);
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

        try {
          holder.iconView.setImageResource(badgeRes);
        } catch (Exception e) {
          holder.iconView.setImageResource(resolveIcon(imageRes));
        }
      } else if (imageRes != -1) {
        holder.iconView.setImageResource(resolveIcon(imageRes));
      } else
        holder.iconView.setImageDrawable(null);

      holder.itemKind = 1;
    }

    if (holder.itemKind == 1)
      holder.setDescription(stack.getName());
    holder.stack = stack;

    // Highlighted only when sort order, view type and a non-empty name (ignoring case) all match
    // the selected stack.
    if (stack != null && selectedStack != null && stack.getSortOrder() == selectedStack.getSortOrder() &&
      stack.getViewType() == selectedStack.getViewType() &&
      !TextUtils.isEmpty(stack.getName()) && !TextUtils.isEmpty(selectedStack.getName()) &&
      stack.getName().equalsIgnoreCase(selectedStack.getName()))
      holder.nameText.setBackground(AppGlobals.appContext.getResources().
        getDrawable(R.drawable.nav_selected_stack_background));
    else
      holder.nameText.setBackgroundColor(AppGlobals.appContext.getResources().getColor(android.R.color.transparent));

  }

  private int resolveIcon(int resIcon) {
    return ThemeManager.getStackImage(resIcon);
  }

  /**
   * Change selection. This sets the view type and the selected stack and refreshes the list.
   *
   * @param viewType     New view type.
   * @param filterSource Stack to show as selected.
   */
  public void setSelection(int viewType, StackFilter filterSource) {

    if (this.viewType != viewType)
      this.viewType = viewType;
    this.selectedStack = filterSource;

    // Rebinds every item so the highlight moves to the new selection.
    notifyDataSetChanged();

  }

  void notifyCreateClicked() {
    listener.onCreateRequested();
  }

  void notifyStackClicked(StackFilter stack) {
    listener.onStackSelected(stack);
  }
}
