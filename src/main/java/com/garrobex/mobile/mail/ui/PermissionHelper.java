/*
 * Requests Android runtime permissions for calendar, contacts, camera, location and storage. A
 * request goes straight to the system the first time and is then recorded in the session; later
 * calls, unless the permission counts as permanently denied, show a rationale dialog whose
 * positive button either asks again or opens the app's settings screen. The session's
 * per-permission "requested" flag is the state shared by the request methods, the dialog and
 * isPermanentlyDenied. When a passcode is set, the app lock timer is started with 6000 before each
 * system prompt.
 */
package com.garrobex.mobile.mail.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.utils.Utils;

public class PermissionHelper
{
    /**
     * Returns false both when the permission is not granted and when the check throws; the
     * exception is only logged.
     */
    public static boolean hasPermission(Context context,String permission)
    {
        boolean hasPermission = false;

        try {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            hasPermission= permissionCheck == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ex)
        {
            Utils.logErrorMessage("hasPermission():"+permission+",Ex:"+ex.getMessage());

        }
        return hasPermission;
    }


    public static void requestPermission(Activity activity,String permission)
    {

        // Does nothing if the permission is already granted.
        if (!hasPermission(activity,permission)) {
            if (!wasPermissionRequested(permission)) {
                if(AppLockManager.getInstance().isPasscodeSet())
                {
                    AppLockManager.getInstance().startLockTimer(6000);
                }

                ActivityCompat.requestPermissions(activity, new String[]{permission}, getRequestCode(permission));
                // Recorded after the request so the next call takes the rationale branch instead
                // of prompting directly.
                AppGlobals.getSession().setPermissionRequested(permission);
            }
            else {
                // Here the permission was already requested, so the dialog is shown only when the
                // system reports that a rationale should be shown.
                if (!isPermanentlyDenied(activity,permission)) {
                    showRationaleDialog(permission,activity,null);
                }
            }
        }
    }

    /**
     * Same flow as requestPermission, but the prompt is issued through the fragment so its result
     * goes to that fragment rather than the activity.
     */
    public static void requestPermissionWithFragment(Activity activity,Fragment fragment,String permission)
    {

        if (!hasPermission(activity,permission)) {
            if (!wasPermissionRequested(permission)) {

                if(AppLockManager.getInstance().isPasscodeSet())
                {
                    AppLockManager.getInstance().startLockTimer(6000);
                }

                fragment.requestPermissions(new String[]{permission}, getRequestCode(permission));
                AppGlobals.getSession().setPermissionRequested(permission);
            }
            else {
                if (!isPermanentlyDenied(activity,permission)) {
                    showRationaleDialog(permission,activity,fragment);
                }
            }
        }
    }

    /**
     * settingsCopy is true when the system says no rationale should be shown; the message then
     * gets the settings postfix and the positive button opens the app details screen, otherwise it
     * re-requests the permission.
     */
    private static void showRationaleDialog(final String permission, final Activity activity, final Fragment fragment) {

        final boolean settingsCopy = !ActivityCompat.shouldShowRequestPermissionRationale(activity,permission);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Utils.getDialogStyle());
        builder.setTitle(getPermissionTitle(permission));
        String text = activity.getString(getPermissionJustification(permission));
        text = settingsCopy?text+" "+activity.getString(R.string.go_to_settings_postfix):text;
        builder.setMessage(text);
        builder.setPositiveButton(settingsCopy?R.string.go_to_permission_settings:R.string.ok_ask_for_permission_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked again at click time because the activity may be finishing by the time
                // the dialog is answered.
                if (!activity.isFinishing()) {
                    try {
                        if(settingsCopy)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The "package:" URI points the details screen at this app.
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            activity.startActivity(intent);
                        }
                        else
                        {
                            // Marked as requested before asking again so isPermanentlyDenied sees
                            // it afterwards.
                            AppGlobals.getSession().setPermissionRequested(permission);


                            if(AppLockManager.getInstance().isPasscodeSet())
                            {
                                AppLockManager.getInstance().startLockTimer(6000);
                            }

                            // Uses the fragment when one was passed, so the result returns to the
                            // same receiver as the original request.
                            if (fragment != null)
                                fragment.requestPermissions(new String[]{permission}, getRequestCode(permission));
                            else
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, getRequestCode(permission));
                        }
                    } catch (Exception ex) {
                        // Failures to start settings or request are logged and not rethrown.
                        Utils.logException(ex);
                    }
                }
            }
        });
        // The dialog is not shown for a finishing activity; the builder is then discarded.
        if (!activity.isFinishing()) {
            builder.show();
        }

    }

    private static boolean wasPermissionRequested(String permission)
    {
        return AppGlobals.getSession().isPermissionRequested(permission);
    }

    /**
     * True only if the permission was asked before and the system no longer offers a rationale; a
     * never-requested permission gives false regardless of the rationale state.
     */
    public static boolean isPermanentlyDenied(final Activity activity, final String permission)
    {
        return wasPermissionRequested(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

    }

    /**
     * Read and write variants of the same group share one code; any other permission throws
     * IllegalArgumentException, which reaches requestPermission callers whenever the permission is
     * not yet granted.
     */
    private static int getRequestCode(String permission)
    {
        switch(permission)
        {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return 1;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                return 2;
            case Manifest.permission.CAMERA:
                return 3;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return 4;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return 5;
            default:
                throw new IllegalArgumentException("Unknown permission name.");
        }
    }

    /**
     * Groups permissions the same way as getRequestCode, returning the dialog title string;
     * unlisted permissions throw.
     */
    private static int getPermissionTitle(String permission)
    {
        switch(permission)
        {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return R.string.calendar_permission_title;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                return R.string.contacts_permission_title;
            case Manifest.permission.CAMERA:
                return R.string.camera_permission_title;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.location_permission_title;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return R.string.storage_permission_title;
            default:
                throw new IllegalArgumentException();
        }
    }
    /**
     * Returns the dialog message string for the permission's group; unlisted permissions throw.
     */
    private static int getPermissionJustification(String permission)
    {
        switch(permission)
        {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                    return R.string.calendar_permission_justification;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                    return R.string.contacts_permission_justification;
            case Manifest.permission.CAMERA:
                    return R.string.camera_permission_justification;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.location_permission_justification;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return R.string.storage_permission_justification;
            default:
                throw new IllegalArgumentException();
        }
    }
}
