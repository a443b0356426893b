/*
 * Lists the device's notification sounds for one account, with a none row first, marks the current
 * choice, and saves a new choice to the session when a row is tapped. loadRingtones builds the
 * list on a worker thread and posts it to the UI thread. There it installs the adapter and
 * replaces the ringtones field that onListItemClick reads. A stored NONE_SOUND marks the none row,
 * and when nothing is stored the system default notification sound is the one marked. Tapping a
 * sound row also plays it once as a preview.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.SoundListAdapter;
import com.garrobex.mobile.mail.cards.NamedUri;
import com.garrobex.mobile.mail.ui.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

public class RingtoneListFragment extends BaseListFragment
{

    private ProgressBar progressBar;

    private int accountId;

    private SoundListAdapter adapter;

    /**
     * Shared with onListItemClick. It is replaced only on the UI thread once loading finishes, so
     * it stays empty until then.
     */
    List<NamedUri> ringtones = new ArrayList<>();

    protected LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    { 
        View rootView = inflater.inflate(R.layout.sound_email_layout, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);
        this.inflater = inflater;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Retained so the fragment survives configuration changes.
        setRetainInstance(true);

        ListView listView = getListView();
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);

        Bundle extras = getArguments();
        if (extras != null)
            accountId = extras.getInt("ACCOUT_ID");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                loadRingtones();
            }
        }).start();
    }

    public void loadRingtones()
    {
        String lastTitle = null;
        final List<NamedUri> ringtones = new ArrayList<>();
        FragmentActivity context = getActivity();
        // Returns early when the fragment is no longer attached, since getString and the ringtone
        // queries need a context.
        if (isAdded() == false || context == null)
            return;

        RingtoneManager manager = new RingtoneManager((Context) context);

        NamedUri none = new NamedUri(getString(R.string.none), null);
        String selected = AppGlobals.getSession().getAccountSound(accountId);
        if (selected != null && selected.equals("NONE_SOUND"))
            none.setSelected(true);

        // With no stored choice, the system default notification URI becomes the one to mark. It
        // is compared later by its string form.
        if (selected == null) {
            Uri actualDefault = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            selected = actualDefault != null ? actualDefault.toString() : null;
        }

        // Added first, so the none row is always at index 0, which onListItemClick relies on.
        ringtones.add(none);

        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor cursor = manager.getCursor(); 

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int position = cursor.getPosition();
                    Ringtone ringtone = manager.getRingtone(position);
                    // Inside a do-while, continue jumps to the moveToNext check, so skipped rows
                    // still advance the cursor.
                    if (ringtone == null) // no title for this tone - skip it
                        continue;
                    Uri uri = manager.getRingtoneUri(position);
                    String title = ringtone.getTitle(context);
                    // Only neighbouring duplicates are dropped. Titles Chime, Chime, Bell keep one
                    // Chime, but Chime, Bell, Chime keep both.
                    if (lastTitle != null && lastTitle.equalsIgnoreCase(title)) {
                        continue;
                    }
                    NamedUri namedUri = new NamedUri(title, uri);
                    if (selected != null && selected.equals(uri.toString()))
                        namedUri.setSelected(true);
                    ringtones.add(namedUri);
                    lastTitle = title;
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // The fragment may have been detached while the cursor was being read.
        if (getActivity() == null || isDetached())
            return;

        adapter = new SoundListAdapter(getActivity(), R.layout.sound_list_item, R.id.sound_name, ringtones);

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again on the UI thread because the fragment may leave between posting
                // and running.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    RingtoneListFragment.this.ringtones = ringtones;
                    setListAdapter(adapter);
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {

        boolean isNone = true;
        String uri = null;
        NamedUri namedUri = ringtones.get(position);
        if (namedUri == null) {
            adapter.notifyDataSetChanged();
            return;
        }

        // Tapping the row that is already marked turns it off and marks the none row instead,
        // storing NONE_SOUND.
        if (namedUri.isSelected()) {
            namedUri.setSelected(false);
            ringtones.get(0).setSelected(true);
            uri = "NONE_SOUND";
        }
        else {
            for (NamedUri u : ringtones)
                u.setSelected(false);
            namedUri.setSelected(true);

            // The none row has a null URI, so choosing it stores NONE_SOUND and plays nothing.
            isNone = namedUri.getUri() == null;
            uri = isNone ? "NONE_SOUND" : namedUri.getUri().toString();

            if (position != 0) {                
                if (!isNone) {
                    Ringtone r = RingtoneManager.getRingtone(getActivity(), namedUri.getUri());

                    if (r != null)
                        r.play();
                }
            }
        }

        AppGlobals.getSession().setAccountSound(accountId, uri);
        adapter.notifyDataSetChanged();
    }
}
