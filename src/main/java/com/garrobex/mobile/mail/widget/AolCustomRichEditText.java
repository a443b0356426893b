/*
 * A RichEditText whose text-selection action bar is replaced by a formatting menu for bold,
 * italic, underline and text colour. The colour is chosen in a dialog. Every constructor runs
 * setupEditor, which installs that callback and then applies the Utils typeface and the subpixel
 * flag. The callback and onWindowFocusChanged share windowFocusWait. Preparing the action mode
 * sets it and destroying the mode clears it, and while it is set, focus changes do not reach the
 * superclass.
 */
package com.garrobex.mobile.mail.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.Utils;
import com.commonsware.cwac.richedit.RichEditText;
import afzkl.development.colorpickerview.view.ColorPickerDialog;

public class AolCustomRichEditText extends RichEditText {

    /**
     * True between preparing and destroying the selection action mode. While true, window focus
     * changes are ignored.
     */
    private boolean windowFocusWait;

    public AolCustomRichEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupEditor(context, attrs);
    }

    public AolCustomRichEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupEditor(context, attrs);
    }

    public AolCustomRichEditText(Context context)
    {
        super(context);
        setupEditor(context, null);
    }

    private void setupEditor(Context context, AttributeSet attrs)
    {
        setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(final ActionMode actionMode, Menu menu)
            {
                // If no inflater is available, the error is logged and the mode is still created,
                // without the formatting menu.
                if (actionMode.getMenuInflater() != null)
                {
                    actionMode.getMenuInflater().inflate(R.menu.rich_compose_menu, menu);
                }
                else
                {
                    Utils.logException(new Exception("!!! actionMode.getMenuInflater() == null"));
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Sets the focus wait each time the menu is prepared. Returning false tells the
                // framework that the menu was not changed here.
                setWindowFocusWait(true);
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
            {
                switch (item.getItemId())
                {
                    // Bold and italic toggle that style on the current selection. Each handled
                    // item returns true to mark the click as consumed.
                    case R.id.action_bold:
                        AolCustomRichEditText.this.toggleEffect(RichEditText.BOLD);
                        return true;
                    case R.id.action_italics:
                        AolCustomRichEditText.this.toggleEffect(RichEditText.ITALIC);
                        return true;
                    case R.id.action_underline:
                        toggleEffect(RichEditText.UNDERLINE);
                        return true;
                    case R.id.action_color:
                        // The positive button dismisses the dialog and applies colorDialog.getColor()
                        // with RichEditText.FOREGROUND. The negative button only dismisses.
                        final ColorPickerDialog colorDialog = ColorPickerDialog.create(getContext());
                        colorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getResources().getString(R.string.colorpicker_dialog_set_button),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item)
                                    {
                                        colorDialog.dismiss();
                                        // The colour is read after dismissing, taken from the
                                        // dialog's final selection.
                                        applyEffect(
                                                RichEditText.FOREGROUND,
                                                colorDialog.getColor());
                                    }
                                });
                        colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getResources().getString(R.string.colorpicker_dialog_cancel_button),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item)
                                    {
                                        colorDialog.dismiss();
                                    }
                                });

                        // The dialog is shown only if the context leads to an activity that is not
                        // finishing. Otherwise nothing appears, but the click still counts as
                        // handled.
                        Activity hostActivity = Utils.getHostActivity(getContext());
                        if(hostActivity != null && !hostActivity.isFinishing())
                        {
                            colorDialog.show();
                        }
                        return true;
                    default:
                }
                // Unknown items fall through the empty default and are reported as unhandled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Clears the wait so that later focus changes reach the superclass again.
                setWindowFocusWait(false);
            }
        });

        loadTypeface(context, attrs);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public void loadTypeface(Context context, AttributeSet attrs)
    {
        setTypeface(Utils.getTypefaceFromAttributes(context, attrs));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // While the wait is set, focus changes are dropped, not deferred. Nothing replays them
        // once the flag clears.
        if(!windowFocusWait)
            super.onWindowFocusChanged(hasWindowFocus);
    }

    public void setWindowFocusWait(boolean windowFocusWait)
    {
        this.windowFocusWait = windowFocusWait;
    }
}
