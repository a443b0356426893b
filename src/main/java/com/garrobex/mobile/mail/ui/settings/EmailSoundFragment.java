/*
 * Shows the title of the notification sound chosen for one account and opens a secondary settings
 * activity to change it. The account id comes from the arguments. Until it is read the id is -1,
 * and the row shows the title of the system default notification sound. The label is refreshed
 * when the view is built, again after the arguments are read, and on every resume, so a choice
 * made in the picker shows on return. Building the view also checks the storage write permission
 * and, once it is granted, copies notification sounds on a background thread.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;

public class EmailSoundFragment extends BaseFragment
{
    /**
     * -1 means no account yet, and updateSoundName then skips the session lookup.
     */
    private int accountId = -1;

    private TextView soundText;

    private View clickableRow;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            accountId = extras.getInt("ACCOUT_ID");
            // Refreshed again here because onCreateView already ran while accountId was still -1.
            updateSoundName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.sound_main_layout, container, false);

        soundText = (TextView) rootView.findViewById(R.id.email_sound_text);
        clickableRow = rootView.findViewById(R.id.email_sound_setting_clickable);

        clickableRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSoundPicker();
            }
        });

        BackgroundDrawables.setBackgroundRes(clickableRow, R.color.mail_purple_color, true);

        updateSoundName();
        checkStoragePermission();

        return rootView;
    }

    private void checkStoragePermission()
    {
        // Without the permission, only a request is made. The copy then starts from
        // onRequestPermissionsResult if the permission is granted.
        if (PermissionHelper.hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == false)
            PermissionHelper.requestPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        else
            startRingtoneScan();
    }

    private void startRingtoneScan()
    {
        // The copy runs on a new thread so the UI thread is not blocked.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.copyNotificationSound(getActivity());
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case 5: {
                // Only request code 5 with a grant for the first permission starts the copy. A
                // denial, or an empty result from a cancelled request, leaves it undone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneScan();
                break;
            }
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void updateSoundName()
    {
        String uri = null;
        // A uri that is still null falls back to the system default notification sound. The stored
        // marker NONE_SOUND shows the none label instead.
        if (accountId >= 0)
            uri = AppGlobals.getSession().getAccountSound(accountId);

        Ringtone ringtone = null;
        FragmentActivity context = getActivity();
        if (uri == null)
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else if (uri.equals("NONE_SOUND")) {
            soundText.setText(getResources().getString(R.string.none));
            return;
        }
        else
            ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));

        if (soundText == null)
            return;

        if (ringtone == null)
            soundText.setText(getResources().getString(R.string.none));
        else
        try {
            soundText.setText(ringtone.getTitle(context));
        }catch (SecurityException e){
            soundText.setText(getResources().getString(R.string.none));
        }
    }

    protected void openSoundPicker()
    {
        Intent intent = new Intent(getActivity(), SettingsSecondaryActivity.class);
        intent.putExtra("ACTIVITY_TYPE", 5);
        // The picker gets the account id under the same ACCOUT_ID key this fragment reads.
        intent.putExtra("ACCOUT_ID", accountId);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateSoundName();
    }
}
