/*
 * Stateless static helpers that fill in a NotificationCompat.Builder for mail notifications: a
 * title with the sender styled, per-account sound, vibration and LED settings, and a large icon.
 * The icon comes from the avatar cache or the device contacts, or is drawn from the shared layered
 * notification drawable. The class also turns an account's notification switches into JSON, builds
 * string keys, and maps a tracking button key and entity type to an int code with a label
 * resource. Helpers that depend on the account read from the session in AppGlobals, so that
 * session must exist before they are called.
 */
package com.garrobex.mobile.mail.notifications;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Pair;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.NavigationTabs;
import com.garrobex.mobile.mail.image.AvatarManager;
import com.garrobex.mobile.mail.models.MailServices;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
	
	/**
	 * The span runs from index 0 to sender.length(), so only the sender part is styled. For "Ann"
	 * and "Hi" the text is "Ann - Hi" and the span covers "Ann". With bBold false a NORMAL span is
	 * still attached, and sender must be non-null because its length sets the span end.
	 */
	public static SpannableString buildStyledTitle(String sender, String subject, boolean bBold) {
        String title = sender + " - " + subject;
        SpannableString titleSpan = new SpannableString(title);
        StyleSpan styleSpan = bBold ? new StyleSpan(android.graphics.Typeface.BOLD) : new StyleSpan(android.graphics.Typeface.NORMAL);
        titleSpan.setSpan(styleSpan, 0, sender.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return titleSpan;
    }
	
	/**
	 * Returns null for a null or empty address, or when neither source gives a bitmap. The avatar
	 * cache is tried first, and its bitmap is used only when the entry has a URI; after that the
	 * contact photo found in the device database is decoded.
	 */
	public static Bitmap loadIconBitmap(String sFrom) {
        // Try to find from address in avatar manager
        Bitmap icon = null;

        if (!TextUtils.isEmpty(sFrom)) {
            AvatarManager.AvatarEntry avatarEntry = AvatarManager.getInstance().getEntry(sFrom, true);

            if (avatarEntry != null && avatarEntry.getUri() != null) {
                icon = avatarEntry.getBitmap();
            }

            // Try to find in contact list
            if (icon == null) {
                Uri uri = DbQueryHelper.findContactPhotoUri(sFrom);
                if (uri != null) {
                    try {
                        // On OutOfMemoryError the error is logged, sync is turned off and a
                        // collection is requested. The icon stays null, so the notification is
                        // shown without it; any other failure only logs a warning.
                        icon = MediaStore.Images.Media.getBitmap(AppGlobals.appContext.getContentResolver(), uri);
                    } catch (OutOfMemoryError e) {
                        Logger2.error("UAReceiver", e.toString());
                        MailServices.getInstance().disableSync();
                        System.gc();
                    } catch (Exception e) {
                        Logger2.warn("UAReceiver", "Unable to find icon from device's contact list");
                    }
                }
            }
        }
        return icon;
    }
	
	/**
	 * Reads the sound stored under the account's id and passes it on, so a null setting gives the
	 * default tone.
	 */
	public static void applyAccountSound(Account account, NotificationCompat.Builder builder) {
		String soundValue = AppGlobals.getSession().getAccountSound(account.getAccountId());
        applySound(soundValue, builder);
	}
	
	/**
	 * There are three cases. Null uses the system default notification sound, "NONE_SOUND" leaves
	 * the builder's sound untouched, and any other string is parsed as a sound URI played on the
	 * notification stream.
	 */
	public static void applySound(String soundValue, NotificationCompat.Builder builder) {
		if (soundValue != null) {
			if (!soundValue.equals("NONE_SOUND")){
				builder.setSound(Uri.parse(soundValue), AudioManager.STREAM_NOTIFICATION);
        }
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioManager.STREAM_NOTIFICATION);
        }
    }
	
	/**
	 * Vibration is on only when preferences exist and isVibrateEnabled(true) is true; null
	 * preferences turn it off.
	 */
	public static void applyAccountVibration(Account account, NotificationCompat.Builder builder) {
        MailPreferences p = AppGlobals.getSession().getPreferences(AppGlobals.appContext, account);
        if (p != null && p.isVibrateEnabled(true))
            applyVibration(builder);
        else
            disableVibration(builder);
	}
	
	public static void applyVibration(NotificationCompat.Builder builder)
    {
        // Builder patterns alternate off and on times in milliseconds, starting with a delay: wait
        // 50, buzz 100, three times.
        long[] noticePattern = {50, 100, 50, 100, 50, 100};
        builder.setVibrate(noticePattern);
    }
	
	public static void disableVibration(NotificationCompat.Builder builder) {
        // A single zero delay has no "on" segment, so an explicit pattern is set with no
        // vibration.
        long[] noticePattern = {0L};
        builder.setVibrate(noticePattern);
    }
	
	public static void applyLedLights(NotificationCompat.Builder builder) {
        // The LED is on for 500 ms and off for 1000 ms.
        builder.setLights(ContextCompat.getColor(AppGlobals.appContext, R.color.mail_purple_color), 500, 1000);
    }
	
	/**
	 * A large icon is set only for a single message or a stale card. A stale card always gets the
	 * snooze stack icon, and a single message gets the sender's picture. With msgCount 3 and
	 * staleCard false, or with a null bitmap, the builder keeps whatever large icon it had.
	 */
	public static void applyLargeIcon(NotificationCompat.Builder builder, int msgCount, String senderEmail, boolean staleCard) {
        Bitmap b = null;
        if (msgCount == 1 | staleCard) {
            if (staleCard)
            	b = createStackIcon(AppGlobals.appContext, R.drawable.icon_snooze, R.color.toolbar_bg_color_snoozed_stack);else
                b = loadIconBitmap(senderEmail);
        }

        if (b != null)
            builder.setLargeIcon(b);
	}
	
	/**
	 * Builds {"on":push,"newMail":{"on":..},"dashboard":{"on":..},"snooze":{"on":..}} and adds
	 * "stacks":{"off":[...]} only when at least one tab has stacks disabled. For example, if two
	 * tabs are off, the array holds their two view tids in tab order. On a JSONException the trace
	 * is printed and whatever was put so far is returned.
	 */
	public static JSONObject buildSettingsJson(Account account) {
        JSONObject settings = new JSONObject();
        boolean pushOn = AppGlobals.getSession().isGeneralNotificationEnabled(account);
        boolean dashboardOn = AppGlobals.getSession().isDashboardNotificationEnabled(account.getAccountId());
        boolean newMailOn = AppGlobals.getSession().isInboxNotificationEnabled(account.getAccountId());
        boolean snoozeOn = AppGlobals.getSession().isSnoozeNotificationEnabled(account.getAccountId());
        boolean hasStacks = false;
        try {
        	settings.put("on", pushOn);
			JSONObject on = new JSONObject();
			on.put("on", newMailOn);
			settings.put("newMail", on);
	        JSONObject dashboardOnOff = new JSONObject();
	        dashboardOnOff.put("on", dashboardOn);
	        settings.put("dashboard", dashboardOnOff);
	        JSONObject snoozeOn1 = new JSONObject();
	        snoozeOn1.put("on", snoozeOn);
	        settings.put("snooze", snoozeOn1);
	        JSONObject stackOnOff = new JSONObject();
	        JSONArray tids = new JSONArray();
	        // tabIds and tabViewNames are read by the same index, so tabViewNames must be at least
	        // as long as tabIds.
	        for (int i = 0; i < NavigationTabs.tabIds.length; ++i){
	        	int tid = NavigationTabs.tabIds[i];
	        	String tabName = NavigationTabs.tabViewNames[i];
	
	        	if(!AppGlobals.getSession().isStackEnabled(account.getAccountId(), tid)){
	        		hasStacks = true;
	        		int viewTid = DbQueryHelper.getViewTid(AppGlobals.appContext, account.getAccountId(), tabName);
	        	
	        		tids.put(viewTid);
	        	}
	        }
	        if(hasStacks){
	        	stackOnOff.put("off", tids);
	        	settings.put("stacks", stackOnOff);
        	}
		} catch (JSONException e) { 
			e.printStackTrace(); 
		} 
		return settings;
	}
	
	/**
     * <p>Combines accountName + "-" + body.</p>
     *
     * @param accountName Account
     * @param body        Body of string
     *
     * @return combined key
     */
	public static String combineKey(String accountName, String body) {
        return accountName + "-" + body;
    }
	
	
	/**
	 * Uses the same form as combineKey: "work" and "_pop_snooze_" give "work-_pop_snooze_".
	 */
	public static String combineStackKey(String stackName, String body) {
        return stackName + "-" + body;
    }
	
	/**
     * <p>Combines accountName + "-" + body.</p>
     *
     * @param accountName Account
     * @param body        Body of string
     *
     * @return combined key
     */
	public static String combineAccountKey(String accountName, String body) {
        return accountName + "-" + body;
    }
	
	/**
	 * Types 0 to 3 map to the flag pairs (true,true), (false,true), (true,false) and
	 * (false,false); any other type returns null.
	 */
	public static Pair<Integer, Integer> getTrackingAction(String buttonId, int trackingEntityType)
    {
        if (trackingEntityType == 0)
            return resolveTrackingAction(buttonId, true, true);
        else if (trackingEntityType == 1)
            return resolveTrackingAction(buttonId, false, true);
        else if (trackingEntityType == 2)
            return resolveTrackingAction(buttonId, true, false);
        else if (trackingEntityType == 3)
            return resolveTrackingAction(buttonId, false, false);

        return null;
    }

    /**
     * The first matching key wins, and an unknown key returns null; a null buttonId throws from
     * equals. For example, "landed_button_key" gives code 4 with the directions label for type 0,
     * but code 5 with view details for type 1.
     */
    private static Pair<Integer, Integer> resolveTrackingAction(String buttonId, boolean isResolving, boolean isFlight)
    {
        if (isResolving)
        {
            if (isFlight)
            {
                if (buttonId.equals("departure_gate_button_key"))
                    return new Pair(3, R.string.tracking_action_boarding_pass);
                else if (buttonId.equals("time_adjustment_button_key") || buttonId.equals("departure_delay_button_key") ||
                        buttonId.equals("arrival_delay_button_key") || buttonId.equals("pre_departure_status_button_key"))
                    return new Pair(2, R.string.tracking_action_check_in);
                else if (buttonId.equals("landed_button_key"))
                    return new Pair(4, R.string.tracking_action_get_directions);
                else if (buttonId.equals("orderprocessing_button_key") || buttonId.equals("outfordelivery_button_key") ||
                        buttonId.equals("orderintransit_button_key") || buttonId.equals("orderdelivered_button_key"))
                    return new Pair(1, R.string.tracking_action_track_package);
            }
            else
            {
                if (buttonId.equals("time_adjustment_button_key") || buttonId.equals("departure_delay_button_key") ||
                        buttonId.equals("arrival_delay_button_key") || buttonId.equals("pre_departure_status_button_key") ||
                        buttonId.equals("departure_gate_button_key"))
                    return new Pair(5, R.string.tracking_action_view_details);
            }
        }
        else if (isFlight)
        {
            if (buttonId.equals("time_adjustment_button_key") || buttonId.equals("departure_delay_button_key") ||
                    buttonId.equals("arrival_delay_button_key") || buttonId.equals("pre_departure_status_button_key"))
                return new Pair(3, R.string.tracking_action_boarding_pass);
            else if (buttonId.equals("landed_button_key") || buttonId.equals("departure_gate_button_key"))
                return new Pair(5, R.string.tracking_action_view_details);
            else if (buttonId.equals("orderprocessing_button_key") || buttonId.equals("outfordelivery_button_key") ||
                    buttonId.equals("orderintransit_button_key") || buttonId.equals("orderdelivered_button_key"))
                return new Pair(5, R.string.tracking_action_view_details);
        }
        else
        {
            if (buttonId.equals("time_adjustment_button_key") || buttonId.equals("departure_delay_button_key") ||
                    buttonId.equals("arrival_delay_button_key") || buttonId.equals("pre_departure_status_button_key"))
                return new Pair(5, R.string.tracking_action_view_details);
        }

        return null;
    }
    
    /**
     * Tints layer 0, swaps the card_icon layer for resStackIcon, then draws the whole drawable
     * into a new ARGB bitmap at its intrinsic size. The resource must be a LayerDrawable whose
     * first layer is a GradientDrawable, or the casts throw.
     */
    public static Bitmap createStackIcon(Context ctx, int resStackIcon, int resStackBkgndColor) {
        Resources res = ctx.getResources();
        Bitmap bmpResult = null;
        LayerDrawable layerStackIcon = (LayerDrawable) res.getDrawable(R.drawable.ic_notification_large_icon);
        if (layerStackIcon != null) {
            // mutate() gives this drawable its own state, so the tint and layer swap do not change
            // other users of the same resource.
            layerStackIcon.mutate();
            GradientDrawable mGradientDrawable = (GradientDrawable) layerStackIcon.getDrawable(0);
            mGradientDrawable.setColor(ctx.getResources().getColor(resStackBkgndColor));
            layerStackIcon.setDrawableByLayerId(R.id.card_icon, ContextCompat.getDrawable(ctx, resStackIcon));
            bmpResult = Bitmap.createBitmap(layerStackIcon.getIntrinsicWidth(), layerStackIcon.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            layerStackIcon.setBounds(0, 0, layerStackIcon.getIntrinsicWidth(), layerStackIcon.getIntrinsicHeight());
            Canvas canvas = new Canvas(bmpResult);
            layerStackIcon.draw(canvas);
        }
        return bmpResult;
    }
    
    /**
     * Works like createStackIcon, except that the card layer is a copy of resDateIcon with today's
     * day of month (1 to 31) drawn in white. The result therefore depends on the device date at
     * call time.
     */
    public static Bitmap createDateIcon(Context ctx, int resDateIcon, int resStackBkgndColor) {
        Resources res = ctx.getResources();
        Bitmap bmpResult = null;
        LayerDrawable layerDateIcon = (LayerDrawable) res.getDrawable(R.drawable.ic_notification_large_icon);
        if (layerDateIcon != null) {
            layerDateIcon.mutate();
            GradientDrawable mGradientDrawable = (GradientDrawable) layerDateIcon.getDrawable(0);
            mGradientDrawable.setColor(ctx.getResources().getColor(resStackBkgndColor));
            Bitmap bmpDateIcon = BitmapFactory.decodeResource(res, resDateIcon);
            // Bitmaps decoded from resources are immutable and a Canvas needs a mutable one, so
            // drawing happens on a mutable copy.
            bmpDateIcon = bmpDateIcon.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bmpDateIcon);
            String text = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            Paint textPaint = new Paint();
            textPaint.setTextSize(19);
            textPaint.setColor(res.getColor(R.color.white));
            drawCenteredText(canvas, textPaint, text);
            layerDateIcon.setDrawableByLayerId(R.id.card_icon, new BitmapDrawable(res, bmpDateIcon));
            bmpResult = Bitmap.createBitmap(layerDateIcon.getIntrinsicWidth(), layerDateIcon.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            layerDateIcon.setBounds(0, 0, layerDateIcon.getIntrinsicWidth(), layerDateIcon.getIntrinsicHeight());
            Canvas canvas2 = new Canvas(bmpResult);
            layerDateIcon.draw(canvas2);
        }
        return bmpResult;
    }
    
    /**
     * Centres the text in the canvas clip using its measured bounds. For a 48x48 clip and bounds
     * of width 20, left 1, height 14, bottom 0: x = 24 - 10 - 1 = 13 and y = 24 + 7 - 0 + 5 = 36,
     * so the extra 5 lowers the baseline.
     */
    private static void drawCenteredText(Canvas canvas, Paint paint, String text) {
        Rect r = new Rect();
        // r first holds the clip; getTextBounds then overwrites it, so the canvas size is read out
        // before that.
        canvas.getClipBounds(r);
        int cHeight = r.height();
        int cWidth = r.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), r);
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y = cHeight / 2f + r.height() / 2f - r.bottom + 5;
        canvas.drawText(text, x, y, paint);
    }
}
