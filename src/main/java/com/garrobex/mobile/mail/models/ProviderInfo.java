/*
 * Builds a login provider entry from a JSON object, with display order, name, a base64 icon and
 * two path strings, and sorts entries by order. Parsing is best effort: a failure part-way prints
 * the stack trace and leaves the later fields at their defaults, so callers can receive an
 * instance with null name, icon or paths.
 */
package com.garrobex.mobile.mail.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import org.json.JSONObject;

public class ProviderInfo implements Comparable
{
    private Bitmap icon;
    private int order;
    private String providerName;
    private String apiPath;
    private String codePath;

    public ProviderInfo(JSONObject data)
    {
        try
        {
            order = data.getInt("order");

            providerName = data.getString("providerName");

            String icon64 = data.getString("icon");
            // Keeps the text after the first comma, dropping any prefix; with no comma indexOf
            // gives -1 and the whole string is decoded.
            String p2 = icon64.substring(icon64.indexOf(",") + 1);
            byte[] iconBytes = Base64.decode(p2, Base64.DEFAULT);

            try
            {
                icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            }
            catch (OutOfMemoryError e)
            {
                System.gc();

                String msg = e.getMessage();
                Utils.logException(new Exception(msg, e));

                // On a failed attempt, retry with a smaller pixel format and a temp buffer
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The retry decodes as RGB_565, 2 bytes per pixel against 4 for the default
                // ARGB_8888, and supplies a 16 KB decode buffer.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inTempStorage = new byte[16 * 1024];
                // An OutOfMemoryError from this retry is an Error, so the catch of Exception below
                // does not stop it.
                icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, options);
            }

            // optString returns an empty string for a missing key, so absent paths are logged
            // below instead of thrown.
            apiPath = data.optString("apiPath");
            codePath = data.optString("codePath");

            if (TextUtils.isEmpty(apiPath) || TextUtils.isEmpty(codePath))
            {
                String error = "Error parsing one of the provider login links: apiPath-" + apiPath + " codePath-" + codePath;
                Logger2.error("LoginProvider", error);
                Utils.logErrorMessage(error);
            }
        }
        catch (Exception e)
        {
            // Catches JSON errors for a missing order, providerName or icon and bad base64; fields
            // set before the failure keep their values.
            e.printStackTrace();
        }
    }

    public Bitmap getIcon()
    {
        return icon;
    }

    public int getOrder()
    {
        return order;
    }

    public String getProviderName()
    {
        return providerName;
    }

    public String getApiPath()
    {
        return apiPath;
    }

    public String getCodePath()
    {
        return codePath;
    }

    /**
     * Ascending by order: order 1 against order 3 gives -1. Equal orders, or an argument that is
     * not a ProviderInfo, give 0.
     */
    @Override
    public int compareTo(@NonNull Object another)
    {
        int retVal = 0;
        if (another instanceof ProviderInfo)
        {
            ProviderInfo otherProviderInfo = (ProviderInfo) another;
            if (otherProviderInfo.getOrder() != getOrder())
            {
                retVal = otherProviderInfo.getOrder() > getOrder() ? -1 : 1;
            }
        }

        return retVal;
    }
}
