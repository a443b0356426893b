package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.adapters.ContactsAdapter;
import com.garrobex.mobile.mail.callbacks.TextListener;

/**
 * A view that renders a letter list for the main ListView in contacts.
 * Allows user to quickly jump to the position of the list associated with a certain letter.
 *
 */
public class ContactsSideBar extends View {

    private ListView listView;
    private ContactsAdapter adapter = null;
    private TextListener sectionListener;

    private int sectionHeight = 0;
    private int textSize = 14;
    private Paint paint = new Paint();
    private Context context;


    public ContactsSideBar(Context context) {
        super(context);
        this.context = context;
    }


    public ContactsSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    public ContactsSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    /**
     * Must be called before the first touch or draw, since both read the adapter stored here
     * without checking for null.
     */
    public void attachList(ListView listView, TextListener listener) {
        this.listView = listView;
        this.adapter = (ContactsAdapter)listView.getAdapter();
        this.sectionListener = listener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The section labels drawn in onDraw are the same ones indexed here, so a touch maps to
        // the letter under the finger.
        String[] mSections = (String[])adapter.getSections();
        // No sections means no indexer yet, so no letter has a row to scroll to.
        if(mSections == null) { return true;}

        // Get the current section
        int sectionIndex = (int) event.getY() / sectionHeight;
        // Clamp so a touch above or below the drawn letters still selects the first or last
        // section.
        if (sectionIndex >= mSections.length) {
            sectionIndex = mSections.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Scroll to the associated section
            int position;
            if (adapter == null)
                adapter = (ContactsAdapter)listView.getAdapter();

            position = adapter.getPositionForSection(sectionIndex);

            // This section has no row, so the event is consumed without notifying the listener or
            // scrolling.
            if(position == -1) { return true;}

            sectionListener.onTextChanged(mSections[sectionIndex]);
            listView.setSelection(position);                    
        }
        // Hide the text for contacts on cancel or up
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            sectionListener.onClear();
        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Requests for each section
        String [] mSections = (String[])adapter.getSections();
        if(mSections == null) {
            // This fallback is used only when the adapter reports no sections.
            mSections = new String[] { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
                "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"}; 
        }

        int textColor = context.getResources().getColor(R.color.sidebar_color);
        paint.setColor(textColor);
        // Density conversion
        float mDisplayDensity = getResources().getDisplayMetrics().density;
        // Text conversion
        paint.setTextSize(textSize * mDisplayDensity);
        // Center the text horizontally
        paint.setTextAlign(Paint.Align.CENTER);
        float mX = (getMeasuredWidth() / 2);

        // Each section gets an equal vertical slice, and onTouchEvent divides the touch Y by this
        // same height, so hit-testing follows the drawn layout.
        sectionHeight = getMeasuredHeight() / mSections.length;

        for (int i = 0; i < mSections.length; i++) {
            // Text baselines sit at the bottom of each slice. For example, 270px and 27 sections
            // give 10px slices, with letters at y = 10, 20, ... 270.
            float mY =  sectionHeight + (sectionHeight * i);
            String msg = String.valueOf(mSections[i]);
            canvas.drawText(msg, mX, mY, paint);
        }

        super.onDraw(canvas);
    }
}
