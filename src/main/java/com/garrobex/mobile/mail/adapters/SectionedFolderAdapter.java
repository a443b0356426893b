package com.garrobex.mobile.mail.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In order to manipulate the folder navigation list, depending on the nesting depth and various pop out folder scenarios,
 * we implemented a sectioned folder adapter (which is an adapter of adapters)
 * Each section can be collapsed/expanded and might contain other sections with various nested folders
 *
 */
// Section adapter that wraps multiple adapters into a sectioned list
public class SectionedFolderAdapter extends BaseAdapter {
    /**
     * Sections in insertion order, which is also list order. getItem, getView and getCount all
     * walk this map in this order. Each key is the folder shown as that section's header row.
     */
    public final Map<Object, Adapter> sections = new LinkedHashMap<>();
    public FolderSelectListener listener;

    public ArrayAdapter<Object> headers;
    private boolean showSelection = false;
    /**
     * Forwards changes from any child adapter, so this adapter recounts its rows whenever a nested
     * section changes.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };
    private boolean expanded;
    private int depth;
    private Animation expandAnimation;

    /**
     * These animation flags are static, so one expand or collapse is tracked across all adapters
     * and nesting levels at once.
     */
    private static boolean expanding;
    private static boolean collapsing;
    private static boolean animating;

    /**
     * The folder whose arrow was tapped. Rows whose parent name matches it run the expand or
     * collapse animation.
     */
    private static MailFolder pendingFolder;

    // selected folder position in the list
    private int selectedPosition = -1;
    // last list position counted for the folders of this section
    private int itemCount = -1;
    private ListView listView;

    /**
     * Builds one section per folder. itemCount carries a running list position through the
     * recursion, and previousItemCount is the position of the row just before this adapter's first
     * row. For example, starting at -1, the first folder row becomes 0.
     */
    public SectionedFolderAdapter(Context context, final ListView listView, FolderSelectListener listener, List<MailFolder> folders, boolean appendAll, boolean expand, int depth,
            final MailFolder selectedFolder, boolean overrideRestore, int previousItemCount, boolean showSelection) {

        this.showSelection = showSelection;

        this.depth = depth; // folder hierarchy depth

        this.listView = listView;

        this.listener = listener;

        expandAnimation = AnimationUtils.loadAnimation(context, R.anim.reveal_expand);

        // expand can only turn expansion on. The selected-folder check below can also force it on.
        if (expand)
            expanded = true;

        // With no folders, headers stays null and no sections exist, so getCount returns 0.
        if (folders == null || (folders.size() == 0))
            return;

        headers = new FolderListAdapter(context, this.listener, this.depth, selectedFolder);
        itemCount = previousItemCount;

        for (final MailFolder md : folders) {

            // A null entry stops the loop, which also skips the scroll-restore step at the end.
            if (md == null)
                return;

            // force the folder to be expanded if the selected folder is inside it
            if (selectedFolder != null && (selectedFolder.getInternalName().contains(md.getInternalName())))
                expanded = true;

            // itemCount has not yet been advanced for this folder's row, hence +1. For example,
            // with itemCount 3, this row lands at 4.
            if (selectedFolder != null && (selectedFolder.getInternalName().equalsIgnoreCase(md.getInternalName()))) {

                // position of the selected folder
                selectedPosition = itemCount + 1;
            }

            // saved expanded state of this folder
            boolean isExpanded = AppGlobals.getSession().isFolderExpanded(md);

            // A hidden parent gets no row of its own. Its children become flat one-level rows, one
            // depth deeper, with no nested section for their own subfolders.
            if (md.isHidden() && md.hasSubFolders()) {
                for (MailFolder subMailFolder : md.getSubFolders()) {
                    // sub-folders of a hidden folder are shown one level deeper
                    subMailFolder.setSynced(false);
                    // add this one level adapter
                    FolderListAdapter listAdapter = new FolderListAdapter(context, this.listener, this.depth + 1, selectedFolder);
                    // Each promoted child takes one list row.
                    itemCount++;
                    addSection(subMailFolder, listAdapter);
                }
            }
            // Standard folders with sub-folders
            else if (md.hasSubFolders()) {
                // ++itemCount counts this folder's own header row before the inner adapter numbers
                // its children from there. appendAll is true here, so nested leaves are kept.
                // depth is above 0, so the inner adapter never scrolls.
                SectionedFolderAdapter innerAdapter = new SectionedFolderAdapter(context, this.listView, listener, md.getSubFolders(), true, isExpanded, this.depth + 1,
                        selectedFolder, true, ++itemCount, this.showSelection);

                // restore current position
                if (isExpanded) {
                    // Only an expanded inner section adds visible rows. When collapsed, itemCount
                    // stays at the parent's header row.
                    itemCount = innerAdapter.getItemCount();
                }

                // add this one layer inner adapter as a section
                addSection(md, innerAdapter);

                // The inner position is already absolute because counting continued from this
                // adapter's position, so it can be used directly.
                if (innerAdapter.getSelectedPosition() != -1)
                    selectedPosition = innerAdapter.getSelectedPosition();
            }
            // Adds specified standard folder
            else {
                // skip nested folders unless appendAll is set
                if (!appendAll && md.isNested()) {
                    // Nested leaves appear only when appendAll is set, which is always the case
                    // for inner adapters built above.
                    continue;
                }

                // skip hidden folders
                if (md.isHidden())
                    continue;

                if (md.isNested()) {
                    md.setSynced(true);
                }
                else {
                    md.setSynced(false);
                }

                // A leaf is a section whose adapter stays empty, so it contributes just its header
                // row, drawn through headers.
                FolderListAdapter folderListAdapter = new FolderListAdapter(context, this.listener, this.depth, selectedFolder);
                itemCount++;
                addSection(md, folderListAdapter);
            }
        }

        // scroll to selected position that was saved
        if (overrideRestore && (selectedFolder != null && !selectedFolder.isInboxFolder()) && (selectedPosition != -1) && depth == 0) {
            // The scroll is restored only at the top level, only when requested, and never for the
            // inbox.
            listView.setSelection(selectedPosition);

            final int sp = selectedPosition;

            // Posting runs after layout, when child views exist to check the row's actual top.
            listView.post(new Runnable() {

                @Override
                public void run() {
                    // re-apply the selection once the list has been laid out
                    scrollToPosition(listView, sp);
                }
            });
        }
    }

    /**
     * Returns the on-screen child for an adapter position, or null if that row is not currently
     * laid out.
     */
    public static View getChildViewAt(final AbsListView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        return (index >= 0 && index < view.getChildCount()) ? view.getChildAt(index) : null;
    }

    public static void scrollToPosition(final AbsListView view, final int position) {
        // select again unless the row is already at the top or the list cannot scroll further
        final View child = getChildViewAt(view, position);
        // Selects again if the row is off-screen, or not at the top while it is above the top or
        // the list can still scroll down. A row below the top that cannot scroll further is left
        // alone.
        if (child == null || (child.getTop() != 0 && (child.getTop() <= 0 || view.canScrollVertically(1)))) {
            view.setSelection(position);
        }
    }

    /**
     * headers and sections must be appended together. getView maps the nth section to header index
     * n. A header whose toString is empty gets no header row.
     */
    public void addSection(Object header, Adapter adapter) {
        headers.add(header);
        sections.put(header, adapter);
        if (adapter != null)
            adapter.registerDataSetObserver(dataObserver);
    }

    /**
     * Only flips the flag. Callers must notify the adapter for the list to change.
     */
    public void toggleExpanded() {
        expanded = !expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Each section with a non-empty header takes one row, followed by its adapter's rows. For
     * example, with leaf A then B holding 2 rows: 0→A, 1→B, 2→B's item 0, 3→B's item 1, 4→null.
     * Unlike getCount, this ignores expanded.
     */
    @Override
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            String headerText = section.toString();
            int size = adapter.getCount();
            if (headerText.length() == 0) {
                if (position < size)
                    return adapter.getItem(position);
            }
            else {
                // +1 for section header
                size++;

                // check if position inside this section
                if (position == 0)
                    return section;
                if (position < size)
                    return adapter.getItem(position - 1);
            }

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        // A collapsed adapter reports empty because getCount gives it no rows.
        if (!expanded)
            return true;
        else
            return super.isEmpty();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;

        // A collapsed section shows no rows here. Its folder's header row is counted by the
        // parent.
        if (!expanded)
            return total;

        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);

            // a section with an empty header has no header row
            if (section.toString().length() == 0)
                total += adapter.getCount();
            else
                total += adapter.getCount() + 1;
        }
        return total;
    }

    // Make all folders clickable
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if position inside this section
        int i = 0;
        // i is the header index and advances once per section, in step with headers.
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            String headerText = section.toString();
            int size = adapter.getCount();

            // a section with an empty header has no header row
            if (headerText.length() == 0) {
                if (position < size)
                    return adapter.getView(position, convertView, parent);
            }
            else {
                size++;

                if (position == 0)
                    return headers.getView(i, convertView, parent);
                if (position < size)
                    return adapter.getView(position - 1, convertView, parent);
            }

            // Otherwise jump into next section
            position -= size;
            i++;
        }
        return null;
    }

    // force adapter to redraw
    public void refresh() {
        notifyDataSetChanged();
    }

    // List position of the selected folder, or -1
    public int getSelectedPosition() {
        return selectedPosition;
    }

    // Last list position counted, used to restore selected folder
    public int getItemCount() {
        return itemCount;
    }

    public interface FolderSelectListener {
        void onFolderSelected(MailFolder mailFolder);
    }

    /**
     * Draws folder rows. depth sets the left indent, and folder is the selected folder used for
     * highlighting.
     */
    public class FolderListAdapter extends ArrayAdapter<Object> {
        private int depth;
        public FolderSelectListener listener;
        private int layoutId;
        private Context context;

        private MailFolder folder;

        /**
         * Bound once per row view. folder is reassigned on reuse, so a click acts on the folder
         * currently shown.
         */
        private class ViewHolder implements View.OnClickListener {
            private MailFolder folder;
            TextView nameView;
            TextView unreadView;
            ImageView arrowView;
            ImageView iconView;
            LinearLayout rowLayout;
            View openTarget;
            FolderListAdapter adapter;

            ViewHolder(View v, FolderListAdapter adapter, MailFolder folder) {
                this.nameView = (TextView) v.findViewById(R.id.nav_folder_text);
                this.arrowView = (ImageView) v.findViewById(R.id.open_close_btn);
                this.openTarget = v.findViewById(R.id.folder_open_target);
                this.rowLayout = (LinearLayout) v.findViewById(R.id.row_layout);
                this.iconView = (ImageView) v.findViewById(R.id.nav_folder_icon);
                this.unreadView = (TextView) v.findViewById(R.id.nav_folder_unread_value);

                this.adapter = adapter;
                this.folder = folder;

                v.setOnClickListener(this);
            }

            /**
             * A click acts after 200 ms. No-select folders never reach the listener.
             */
            @Override
            public void onClick(View view) {
                // handle the click after a short delay
                view.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // if folder is marked as no select it means that folder
                        // cannot be selected
                        if (!folder.isNoSelect())
                            adapter.listener.onFolderSelected(folder);
                    }
                }, 200L);
            }
        }

        public FolderListAdapter(Context context, FolderSelectListener listener, int depth, MailFolder folder) {
            super(context, R.layout.folder_nav_layout, R.id.nav_folder_text);
            this.depth = depth;
            this.listener = listener;
            this.context = context;
            this.layoutId = R.layout.folder_nav_layout;
            this.folder = folder;
        }

        /**
         * Carries what the delayed collapse needs once its 800 ms wait ends.
         */
        private class PendingToggle {
            MailFolder folder;
            SectionedFolderAdapter owner;
            ImageView arrowView;

            public PendingToggle(MailFolder folder, SectionedFolderAdapter owner, ImageView arrowView) {
                this.folder = folder;
                this.owner = owner;
                this.arrowView = arrowView;
            }
        }

        /**
         * Message 200 ends a collapse: the section is toggled only now, after the child rows have
         * shrunk, then the state is saved. Message 100 ends an expand, which was toggled
         * immediately, so only the flags are cleared.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200:
                        collapsing = false;
                        animating = false;
                        pendingFolder = null;

                        PendingToggle pt = (PendingToggle) msg.obj;
                        pt.owner.toggleExpanded();
                        // notifyDataSetChanged is this row adapter's own, while refresh() resolves
                        // to the enclosing SectionedFolderAdapter.
                        notifyDataSetChanged();
                        refresh();
                        AppGlobals.getSession().setFolderExpanded(pt.folder, pt.owner.isExpanded());
                        break;
                    case 100:
                        animating = false;
                        pendingFolder = null;
                }
            }
        };

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(layoutId, parent, false);
            }

            final String expandLabel = v.getResources().getString(R.string.folder_list_open_button);
            final String collapseLabel = v.getResources().getString(R.string.folder_list_close_button);

            final MailFolder temp = (MailFolder) this.getItem(position);

            if (temp == null)
                return null;

            ViewHolder vH = ((ViewHolder) v.getTag());

            if (vH == null) {
                vH = new ViewHolder(v, this, temp);
                v.setTag(vH);
            }
            else
                vH.folder = temp;

            // set nest level padding
            vH.rowLayout.setPadding(depth * v.getResources().getDimensionPixelSize(R.dimen.folder_shift), v.getResources().getDimensionPixelSize(R.dimen.folder_nav_text_padding),
                    0, v.getResources().getDimensionPixelSize(R.dimen.folder_nav_text_padding_bottom));

            TextView unreadCounter = vH.nameView;

            String folderName = temp.getName2();
            if (TextUtils.isEmpty(folderName)) {
                folderName = temp.getInternalName() != null ? temp.getInternalName() : "";
            }
            StringBuilder sb_counter = new StringBuilder(folderName);

            // Unread counter for the folder
            int unread = 0;
            // Trash and Sent never show an unread count.
            if (temp.isTrash() || temp.isSent()) {
                // do not compute unread for trash or sent
            }
            else {
                // Mode 0 takes the session-wide count for the folder type. Any other mode uses the
                // folder's own count.
                unread = temp.getUnreadCountMode() == 0 ? AppGlobals.getSession().getUnreadCountForType(temp.getFolderType()) : temp.getUnreadCount();
            }

            if (unread > 0) {

                String displayString = "" + unread;
                // At or above the configured maximum, the fixed max string replaces the number.
                // Below it, locale grouping applies, for example 1234 → "1,234" in English.
                if (unread >= this.context.getResources().getInteger(R.integer.folder_max_number_of_unread_displayed)) {
                    displayString = this.context.getResources().getString(R.string.max_unread_count);
                }
                else {
                    NumberFormat numberFormat = NumberFormat.getIntegerInstance();
                    displayString = numberFormat.format(unread);

                }

                vH.unreadView.setVisibility(View.VISIBLE);
                vH.unreadView.setText(displayString);
                vH.unreadView.setContentDescription(context.getResources().getString(R.string.unread_count_accessbility, displayString));
            }
            else {
                // INVISIBLE keeps the badge's space, so name widths do not shift between rows.
                vH.unreadView.setVisibility(View.INVISIBLE);
                vH.unreadView.setContentDescription(null);
            }

            // Folder Name

            if (temp != null) {
                unreadCounter.setText(sb_counter);
            }
            else {
                unreadCounter.setText("");
                Utils.logException(new Exception("FolderListEditAdapter::getView(),  (Folder) getItem(position) return null"));
            }

            // Arrow Open'ing Subfolders
            final ImageView arrow = vH.arrowView;
            final View openTarget = vH.openTarget;

            // The click listener reads the folder from this tag at click time, not from the bound
            // variable.
            openTarget.setTag(temp);

            BackgroundDrawables.setBackgroundRes(arrow, R.color.white, true);

            if (temp.hasSubFolders()) {

                arrow.setVisibility(View.VISIBLE);
                arrow.setFocusable(false);

                // The arrow is shown for any folder with subfolders. Its icon and click handling
                // are set only when the folder's section in the enclosing adapter is a
                // SectionedFolderAdapter.
                Adapter itemAdapter = sections.get(temp);

                if (itemAdapter instanceof SectionedFolderAdapter) {

                    final SectionedFolderAdapter subAdapter = (SectionedFolderAdapter) itemAdapter;

                    // this folder is currently being collapsed
                    if (SectionedFolderAdapter.pendingFolder != null && SectionedFolderAdapter.collapsing
                            && temp.equals(SectionedFolderAdapter.pendingFolder)) {
                        arrow.setImageResource(R.drawable.arrow_folder_expand);
                        openTarget.setContentDescription(expandLabel);
                    }
                    else if (subAdapter.isExpanded()) {
                        arrow.setImageResource(R.drawable.arrow_folder_collapse);
                        openTarget.setContentDescription(collapseLabel);
                    }
                    else {
                        arrow.setImageResource(R.drawable.arrow_folder_expand);
                        openTarget.setContentDescription(expandLabel);
                    }

                    openTarget.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The flags are set before the delayed work so child rows redrawn in
                            // that pass see them.
                            SectionedFolderAdapter.animating = true;
                            SectionedFolderAdapter.pendingFolder = (MailFolder) v.getTag();
                            SectionedFolderAdapter.expanding = !subAdapter.isExpanded();

                            v.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Expanding toggles at once, so child rows appear and run
                                    // expandAnimation. The flags are cleared 800 ms later.
                                    if (SectionedFolderAdapter.expanding) {
                                        subAdapter.toggleExpanded();
                                        notifyDataSetChanged();
                                        refresh();
                                        arrow.setImageResource(R.drawable.arrow_folder_collapse);
                                        arrow.setContentDescription(collapseLabel);
                                        AppGlobals.getSession().setFolderExpanded(temp, subAdapter.isExpanded());
                                        handler.sendEmptyMessageDelayed(100, 800);
                                    }
                                    else {

                                        // Collapsing keeps the rows and redraws them so they
                                        // shrink over 400 ms. The real toggle comes after 800 ms
                                        // via message 200.
                                        SectionedFolderAdapter.collapsing = true;
                                        notifyDataSetChanged();
                                        refresh();
                                        arrow.setImageResource(R.drawable.arrow_folder_expand);
                                        arrow.setContentDescription(expandLabel);

                                        Message msg = new Message();
                                        msg.what = 200;
                                        msg.obj = new PendingToggle(temp, subAdapter, arrow);
                                        handler.sendMessageDelayed(msg, 800);
                                    }
                                }
                            }, 200);
                        }
                    });

                    Utils.tintIconDark(arrow);
                }
            }
            else
                arrow.setVisibility(View.GONE);

            // Left Folder Nav icon

            int iconId = R.drawable.folder_icon_generic;
            // First match wins. Archive and All Mail take precedence over the other special types.
            if (temp.isArchive() || temp.isAllMail()) {
                iconId = R.drawable.folder_icon_archive;
            }
            else if (temp.isTrash()) {
                iconId = R.drawable.folder_icon_trash;
            }
            else if (temp.isSpam()) {
                iconId = R.drawable.folder_icon_spam;
            }
            else if (temp.isDrafts()) {
                iconId = R.drawable.folder_icon_drafts;
            }
            else if (temp.isSent()) {
                iconId = R.drawable.folder_icon_sent;
            }
            else if (temp.isInboxFolder()) {
                iconId = R.drawable.folder_icon_inbox;
            }
            else if (temp.hasSubFolders()) {
                iconId = R.drawable.folder_icon_generic;
            }

            vH.iconView.setImageResource(iconId);
            Utils.tintIconDark(vH.iconView);

            // the internal folder name is the row's content description
            v.setContentDescription(temp.getInternalName());

            // animation
            if (animating && depth > 0 && pendingFolder != null && temp.getParentName().equals(pendingFolder.getInternalName())) {
                // A child with subfolders becomes the pending folder, so its own children match on
                // the next redraw and animate as well.
                if (temp.getSubFolders().size() > 0)
                    pendingFolder = temp;
                if (SectionedFolderAdapter.expanding) {

                    v.startAnimation(expandAnimation);

                }
                else if (SectionedFolderAdapter.collapsing) {

                    final View rowView = v;

                    // Animates the row's layout height from its measured height down to 0.
                    final ValueAnimator valueAnimator = ValueAnimator.ofInt(v.getMeasuredHeight(), 0);
                    valueAnimator.setDuration(400);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            rowView.getLayoutParams().height = val;
                            if (val != 0) {
                                rowView.requestLayout();
                            }
                        }
                    });
                    valueAnimator.start();
                }
            }

            boolean selection = false;

            // The highlight applies only when showSelection is set. Internal names compare
            // case-insensitively, and an empty name on either side never matches.
            if (showSelection) {

                if (temp != null && this.folder != null) {

                    String internalName = temp.getInternalName();
                    String selectedInternalName = this.folder.getInternalName();


                    if (!TextUtils.isEmpty(internalName) && !TextUtils.isEmpty(selectedInternalName))
                        selection = internalName.equalsIgnoreCase(selectedInternalName);
                }
            }

            if (selection) {
                vH.rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.nav_selected_item_background_color));
                vH.unreadView.setBackground(this.context.getResources().getDrawable(R.drawable.unread_count_left_nav_selected_background));
            }
            else {
                vH.rowLayout.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
                vH.unreadView.setBackground(this.context.getResources().getDrawable(R.drawable.unread_count_left_nav_background));
                BackgroundDrawables.setBackgroundRes(v, R.color.white, true);
            }

            return v;
        }
    }
}
