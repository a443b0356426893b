/*
 * Static helpers shared by the mail app's screens and data code: font loading, toasts and dialogs,
 * HTML rewriting of message bodies, relative date labels with day-parting colours, folder nesting,
 * compose extras, Crashlytics logging, bitmap decoding and database-file checks. Most methods are
 * independent and read app-wide state through AppGlobals.getSession() and AppGlobals.appContext.
 * Shared static state includes the typeface cache, lazily built icon and colour tables, and the
 * cached date formats, which formatDateAndColor builds, updateTimeZones re-zones and
 * resetDateFormats clears. It also holds the single loading dialog and the database inode and path
 * map that loadDatabaseInode fills and isCurrentDatabase reads. Cached message data goes from
 * loadMessageFromJson to createMessageFromJson or, when it is not a JSON array, to
 * mergeMessageFromJson with a row from readMessageFromCursor; drafts continue through
 * buildThreadMessage.
 */
package com.garrobex.mobile.mail.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.system.Os;
import android.system.StructStat;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MenuLabel;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.ParcelableAttachment;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.cards2.CardSummary;
import com.garrobex.mobile.mail.event.NamesEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.stack.AssetRecordAttachment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.message.MessageFragment;
import com.garrobex.mobile.mail.ui.settings.ResignDialog;
import com.garrobex.mobile.mail.ui.dialog.SnoozeOptionFactory;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.widget.CropView;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.ContactSummary;
import com.garrobex.mobile.mailcore.calendar.DraftMessage;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.LinkTracking;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "MailApp:Utils";

    /**
     * Typefaces keyed by asset file name such as "Family-Bold.ttf". Hashtable synchronizes each
     * get and put, and nothing in this class removes an entry, so a font that loaded once is
     * reused for the life of the process.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    /**
     * The single dialog managed by showLoadingDialog. While it is non-null, later calls only
     * change its message and timer; its dismiss listener sets it back to null so the next call
     * builds a new dialog.
     */
    static AutoDismissDialog loadingDialog = null;
    /**
     * Upper-case prefixes that isUnsupportedProvider compares with the text after '@' in an
     * upper-cased account address.
     */
    static ArrayList<String> unsupportedProviders
            = new ArrayList<String>(Arrays.asList(new String[]{"ICLOUD","APPLE","GMAIL", "GOOGLE", "OUTLOOK", "YAHOO", "AOL", "AIM"}));
    /**
     * incrementAndGet runs before the value is returned, so the first nextId() gives 10001; the
     * atomic counter keeps ids distinct when called from several threads.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(10000);
    /**
     * Link-text length that wrapLongWords must exceed before wrapping: 30 characters above KitKat,
     * 36 on KitKat and below.
     */
    static final int longWordLength = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? 30 : 36;
    /**
     * Looked up by isUnsupportedAccount with the whole upper-cased account address as the key; the
     * static block below puts two entries whose value equals the key.
     */
    static Map<String, String> excludedProviders = new HashMap<String, String>();

    static {
        excludedProviders.put("AOL", "AOL");
        excludedProviders.put("AIM", "AIM");
    }

    /**
     * Reads versionName from this package's own PackageInfo. If the lookup throws
     * NameNotFoundException, the error goes to Crashlytics and the empty string is returned.
     */
    public static String getAppVersionName(Context context) {

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
        }
        return appVersion;
    }

    /**
     * The tag comes from AppGlobals.getLocale(), joined as language-country, e.g. "en-US". A
     * locale without a country gives "en-", and a null app locale gives "".
     */
    public static String getLocaleLanguageTag(Context context) {

        Locale locale = AppGlobals.getLocale();
        String localeTag = "";
        if(locale != null) {
            localeTag = locale.getLanguage() + "-" + locale.getCountry();
        }
        return localeTag;
    }

    /**
     * Same as getLocaleLanguageTag but joined with an underscore, e.g. "en_US"; a null app locale
     * gives "".
     */
    public static String getLocaleUnderscoreTag(Context context) {

        Locale locale = AppGlobals.getLocale();
        String localeTag = "";
        if(locale != null) {
            localeTag = locale.getLanguage() + "_" + locale.getCountry();
        }
        return localeTag;
    }


    /**
     * Returns {width, height} of the default display in pixels from Display.getSize. Below API 13
     * (HONEYCOMB_MR2) that call is skipped and both values stay 0. The annotation silences the
     * lint check on the API-gated call.
     */
    @SuppressLint("NewApi")
    public static int[] getScreenSize(Context activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int width = 0;
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        int[] dims = {width, height};
        return dims;
    }

    /**
     * Multiplies dp by the display density and truncates toward zero: 10 dp at density 1.5 gives
     * 15, while 3 dp gives 4.5, which becomes 4.
     */
    public static int dpToPx(Context context, int i) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Float.valueOf(scale * i).intValue();
    }

    /**
     * Convenience overload with no fallback typeface, so in system-font mode an empty type name
     * gives the normal style.
     */
    public static Typeface getTypefaceFromAttributes(Context context, AttributeSet attrs) {

        return getTypefaceFromAttributes(context, attrs, null);
    }

    /**
     * Reads the family name from index 0 and the type name from index 1 of the custom text-view
     * styleable, then recycles the array; both strings are taken before recycling because the
     * array can't be read afterwards. Null attrs leave both strings empty, which makes getTypeface
     * return null in custom-font mode.
     */
    public static Typeface getTypefaceFromAttributes(Context context, AttributeSet attrs,
                                                     Typeface defaultFontTypeFace) {
        String fontFamily = "";
        String fontType = "";

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AolCustomTextView);
            fontFamily = a.getString(0);
            fontType = a.getString(1);
            a.recycle();
        }

        return getTypeface(context, fontFamily, fontType, defaultFontTypeFace);
    }

    /**
     * Overload without a fallback typeface.
     */
    public static Typeface getTypeface(Context context, String fontFamily, String fontType) {

        return getTypeface(context, fontFamily, fontType, null);
    }

    /**
     * Two modes, chosen by the session's useSystemFont flag. Custom mode loads the asset
     * "<family>-<type>.ttf", using the regular-type string when the type is empty, and caches it;
     * e.g. family "Sans" and type "Bold" load "Sans-Bold.ttf". It returns null when the family is
     * empty or the asset can't be created. System mode ignores the family, maps the type name to a
     * style and creates the system family with that style.
     */
    public static Typeface getTypeface(Context context, String fontFamily, String fontType,
                                       Typeface defaultFontTypeFace) {
        Typeface typeface = null;

        // try to load the custom font unless the system font is used
        if (!AppGlobals.getSession().useSystemFont()) {

            if (!TextUtils.isEmpty(fontFamily)) {

                if (TextUtils.isEmpty(fontType)) {
                    fontType = context.getString(R.string.customFontType_regular);
                }

                String customFontFileName = fontFamily + "-" + fontType + ".ttf";
                // The cache key is the full file name, so each family and type pair is loaded once
                // and then served from memory.
                typeface = typefaceCache.get(customFontFileName);
                if (typeface == null) {

                    try {
                        // createFromAsset throws for a missing or unreadable asset. The method
                        // then returns null at once instead of falling back to a system font, so
                        // callers must accept null.
                        typeface = Typeface.createFromAsset(context.getAssets(), customFontFileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Can't create custom font file
                        Logger2.error(TAG, "Can't create a custom font: " + customFontFileName);
                        return null;
                    }

                    // A null result is not cached, so the next call tries the asset again.
                    if (typeface != null) {
                        typefaceCache.put(customFontFileName, typeface);
                    } else {

                        Logger2.debug(TAG, "create custom font returned null");
                    }
                }
            }
        } else {

            // set default font family as Roboto
            int typefaceStyle = Typeface.NORMAL;
            // Names are matched ignoring case; an unknown name such as "Medium" keeps NORMAL. The
            // fallback typeface's style is used only when no type name is given at all.
            if (!TextUtils.isEmpty(fontType)) {

                if (fontType.equalsIgnoreCase("Bold")) {

                    typefaceStyle = Typeface.BOLD;
                } else if (fontType.equalsIgnoreCase("BoldItalic")) {

                    typefaceStyle = Typeface.BOLD_ITALIC;
                } else if (fontType.equalsIgnoreCase("Italic")) {

                    typefaceStyle = Typeface.ITALIC;
                }
            } else if (defaultFontTypeFace != null) {

                typefaceStyle = defaultFontTypeFace.getStyle();
            }

            typeface = Typeface.create("Roboto", typefaceStyle);
        }

        return typeface;
    }

    /**
     * Sizes the buffer from available() and fills it with one read call, then decodes it with the
     * platform default charset. An IOException is logged and gives null. The stream is closed
     * whenever it was opened, and a failure to close is ignored.
     */
    public static String readAssetAsString(Context context, String fileName) {

        AssetManager assetManager = context.getAssets();
        String result = null;

        InputStream is = null;
        try {
            is = assetManager.open(fileName);
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);

            // Convert the buffer into a string.
            result = new String(buffer);
        } catch (IOException e) {

            Logger2.errorWithCause(TAG, "Exception getting file from assets", e);
        } finally {

            if (is != null) {
                try {

                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Show toast with text in res and specified length - toast is custom (set in layout)
     */
    public static void showToast(Context context, int res, int length) {
        showToast(context, context.getString(res), length);
    }

    /**
     * Show toast with text in res and with default length - toast is custom (set in layout)
     */
    public static void showToast(Context context, int res) {
        showToast(context, context.getString(res), Toast.LENGTH_LONG);
    }

    /**
     * Show toast with message and with default length - toast is custom (set in layout)
     */
    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Show toast with message and specified length - toast is custom (set in layout)
     */
    public static void showToast(Context context, String message, int length) {

        // A null context shows nothing. The toast layout is inflated without a parent and must
        // contain the toast_text TextView that receives the message.
        if (context != null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.alto_custom_toast, null);

            // set a message
            TextView text = (TextView) layout.findViewById(R.id.toast_text);
            text.setText(message);

            showToastView(context, layout, length);
        }
    }

    /**
     * Show toast with custom view
     */
    public static void showToastView(Context context, View layout, int length) {

        // set toast
        Toast toast = new Toast(context.getApplicationContext());
        toast.setMargin(0f, 0f);
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }


    /**
     * True when the next position after applying delta reaches or passes containerSize: position
     * 8, delta 1 and size 10 give 8 + 1 + 1 = 10, which counts as past the end.
     */
    public static boolean isPositionPastEnd(int position, int delta, int containerSize, int itemSize) {
        return (position + 1 + delta) >= containerSize;
    }


    /**
     * Parses the string as a Uri and hands it to FileUtils with the application context, so
     * callers need no Context of their own.
     */
    public static String getPathFromUri(String uriStr) {
        return FileUtils.getPathFromUri(AppGlobals.appContext, Uri.parse(uriStr));
    }

    /**
     * Returns the text after the last dot, lower-cased: "Report.Final.PDF" gives "pdf". Input with
     * no dot, and null or empty input, all give "".
     */
    public static String getFileExtension(String path) {
        String extension = "";
        if (!TextUtils.isEmpty(path)) {
            int dot = path.lastIndexOf(".");
            if (dot > -1) {
                extension = path.substring(dot + 1, path.length());
            }
        }

        extension = extension.toLowerCase();
        return extension;
    }

    /**
     * Cuts after whichever separator comes last, '/' or '\\', so "a/b\\c.txt" gives "c.txt". Input
     * with no separator, and null or empty input, is returned unchanged.
     */
    public static String getFileName(String path) {
        String name = path;
        if (!TextUtils.isEmpty(path)) {
            int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            if (idx > -1) {
                name = path.substring(idx + 1, path.length());
            }
        }
        return name;
    }

    /**
     * Case-insensitive match against a fixed list of extensions given without the dot, as
     * getFileExtension returns them; null input throws NullPointerException.
     */
    public static boolean isImageExtension(String extension) {
        return extension.equalsIgnoreCase("bmp")
                || extension.equalsIgnoreCase("gif")
                || extension.equalsIgnoreCase("jpg")
                || extension.equalsIgnoreCase("png")
                || extension.equalsIgnoreCase("psd") || extension.equalsIgnoreCase("pspimage")
                || extension.equalsIgnoreCase("thm")
                || extension.equalsIgnoreCase("tif")
                || extension.equalsIgnoreCase("ai")
                || extension.equalsIgnoreCase("drw")
                || extension.equalsIgnoreCase("eps")
                || extension.equalsIgnoreCase("ps")
                || extension.equalsIgnoreCase("svg")
                || extension.equalsIgnoreCase("vnd")
                || extension.equalsIgnoreCase("yuv")
                || extension.equalsIgnoreCase("jpeg")
                ;
    }

    /**
     * Built on first use. Every extension has a plain key for the full-size icon and a "_small"
     * key for the small variant, which resolveFileIconRes forms by appending the suffix.
     */
    private static HashMap<String, Integer> fileIconResIds;

    /**
     * Fills the table only while it is still null, so every later call costs a single null check.
     */
    private static void initFileIconResIds() {
        if (fileIconResIds == null) {
            fileIconResIds = new HashMap<String, Integer>();
            fileIconResIds.put("pdf", R.drawable.stacks_file_pdf);
            fileIconResIds.put("pdf_small", R.drawable.stacks_file_pdf_small);
            fileIconResIds.put("doc", R.drawable.stacks_file_doc);
            fileIconResIds.put("doc_small", R.drawable.stacks_file_doc_small);
            fileIconResIds.put("docx", R.drawable.stacks_file_doc);
            fileIconResIds.put("docx_small", R.drawable.stacks_file_doc_small);
            fileIconResIds.put("txt", R.drawable.stacks_file_doc);
            fileIconResIds.put("txt_small", R.drawable.stacks_file_doc_small);
            fileIconResIds.put("rtf", R.drawable.stacks_file_doc);
            fileIconResIds.put("rtf_small", R.drawable.stacks_file_doc_small);
            fileIconResIds.put("xls", R.drawable.stacks_file_xls);
            fileIconResIds.put("xls_small", R.drawable.stacks_file_xls_small);
            fileIconResIds.put("xlsx", R.drawable.stacks_file_xls);
            fileIconResIds.put("xlsx_small", R.drawable.stacks_file_xls_small);
            fileIconResIds.put("ppt", R.drawable.stacks_file_ppt);
            fileIconResIds.put("ppt_small", R.drawable.stacks_file_ppt_small);
            fileIconResIds.put("pptx", R.drawable.stacks_file_ppt);
            fileIconResIds.put("pptx_small", R.drawable.stacks_file_ppt_small);
            fileIconResIds.put("key", R.drawable.stacks_file_ppt);
            fileIconResIds.put("key_small", R.drawable.stacks_file_ppt_small);
            fileIconResIds.put("html", R.drawable.stacks_file_html);
            fileIconResIds.put("html_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("htm", R.drawable.stacks_file_html);
            fileIconResIds.put("htm_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("xhtml", R.drawable.stacks_file_html);
            fileIconResIds.put("xhtml_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("xml", R.drawable.stacks_file_html);
            fileIconResIds.put("xml_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("xsl", R.drawable.stacks_file_html);
            fileIconResIds.put("xsl_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("php", R.drawable.stacks_file_html);
            fileIconResIds.put("php_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("css", R.drawable.stacks_file_html);
            fileIconResIds.put("css_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("csv", R.drawable.stacks_file_html);
            fileIconResIds.put("csv_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("js", R.drawable.stacks_file_html);
            fileIconResIds.put("js_small", R.drawable.stacks_file_html_small);
            fileIconResIds.put("ai", R.drawable.stacks_file_ai);
            fileIconResIds.put("ai_small", R.drawable.stacks_file_ai_small);
            fileIconResIds.put("eps", R.drawable.stacks_file_eps);
            fileIconResIds.put("eps_small", R.drawable.stacks_file_eps_small);
            fileIconResIds.put("psd", R.drawable.stacks_file_psd);
            fileIconResIds.put("psd_small", R.drawable.stacks_file_psd_small);
            fileIconResIds.put("pspimage", R.drawable.stacks_file_psd);
            fileIconResIds.put("pspimage_small", R.drawable.stacks_file_psd_small);
            fileIconResIds.put("3g2", R.drawable.stacks_file_video);
            fileIconResIds.put("3g2_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("3gp", R.drawable.stacks_file_video);
            fileIconResIds.put("3gp_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("asf", R.drawable.stacks_file_video);
            fileIconResIds.put("asf_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("asx", R.drawable.stacks_file_video);
            fileIconResIds.put("asx_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("avi", R.drawable.stacks_file_video);
            fileIconResIds.put("avi_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("flv", R.drawable.stacks_file_video);
            fileIconResIds.put("flv_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("m4v", R.drawable.stacks_file_video);
            fileIconResIds.put("m4v_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("mov", R.drawable.stacks_file_video);
            fileIconResIds.put("mov_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("mp4", R.drawable.stacks_file_video);
            fileIconResIds.put("mp4_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("mpg", R.drawable.stacks_file_video);
            fileIconResIds.put("mpg_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("rm", R.drawable.stacks_file_video);
            fileIconResIds.put("rm_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("swf", R.drawable.stacks_file_video);
            fileIconResIds.put("swf_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("vob", R.drawable.stacks_file_video);
            fileIconResIds.put("vob_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("wmv", R.drawable.stacks_file_video);
            fileIconResIds.put("wmv_small", R.drawable.stacks_file_video_small);
            fileIconResIds.put("aif", R.drawable.stacks_file_music);
            fileIconResIds.put("aif_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("iff", R.drawable.stacks_file_music);
            fileIconResIds.put("iff_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("m3u", R.drawable.stacks_file_music);
            fileIconResIds.put("m3u_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("m4a", R.drawable.stacks_file_music);
            fileIconResIds.put("m4a_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("mid", R.drawable.stacks_file_music);
            fileIconResIds.put("mid_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("mp3", R.drawable.stacks_file_music);
            fileIconResIds.put("mp3_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("mpa", R.drawable.stacks_file_music);
            fileIconResIds.put("mpa_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("ra", R.drawable.stacks_file_music);
            fileIconResIds.put("ra_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("wav", R.drawable.stacks_file_music);
            fileIconResIds.put("wav_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("wma", R.drawable.stacks_file_music);
            fileIconResIds.put("wma_small", R.drawable.stacks_file_music_small);
            fileIconResIds.put("ics", R.drawable.stacks_file_cal);
            fileIconResIds.put("ics_small", R.drawable.stacks_file_cal_small);
            fileIconResIds.put("ical", R.drawable.stacks_file_cal);
            fileIconResIds.put("ical_small", R.drawable.stacks_file_cal_small);
            fileIconResIds.put("icalendar", R.drawable.stacks_file_cal);
            fileIconResIds.put("icalendar_small", R.drawable.stacks_file_cal_small);
            fileIconResIds.put("icalevent", R.drawable.stacks_file_cal);
            fileIconResIds.put("icalevent_small", R.drawable.stacks_file_cal_small);
            fileIconResIds.put("icaltodo", R.drawable.stacks_file_cal);
            fileIconResIds.put("icaltodo_small", R.drawable.stacks_file_cal_small);
            fileIconResIds.put("olm", R.drawable.stacks_file_cal);
            fileIconResIds.put("olm_small", R.drawable.stacks_file_cal_small);
            fileIconResIds.put("pst", R.drawable.stacks_file_cal);
            fileIconResIds.put("pst_small", R.drawable.stacks_file_cal_small);
            fileIconResIds.put("bmp", R.drawable.stacks_file_photo);
            fileIconResIds.put("bmp_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("gif", R.drawable.stacks_file_photo);
            fileIconResIds.put("gif_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("jpg", R.drawable.stacks_file_photo);
            fileIconResIds.put("jpg_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("png", R.drawable.stacks_file_photo);
            fileIconResIds.put("png_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("thm", R.drawable.stacks_file_photo);
            fileIconResIds.put("thm_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("tif", R.drawable.stacks_file_photo);
            fileIconResIds.put("tif_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("jpeg", R.drawable.stacks_file_photo);
            fileIconResIds.put("jpeg_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("drw", R.drawable.stacks_file_photo);
            fileIconResIds.put("drw_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("ps", R.drawable.stacks_file_photo);
            fileIconResIds.put("ps_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("vnd", R.drawable.stacks_file_photo);
            fileIconResIds.put("vnd_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("yuv", R.drawable.stacks_file_photo);
            fileIconResIds.put("yuv_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("tiff", R.drawable.stacks_file_photo);
            fileIconResIds.put("tiff_small", R.drawable.stacks_file_photo_small);
            fileIconResIds.put("svg", R.drawable.stacks_file_photo);
            fileIconResIds.put("svg_small", R.drawable.stacks_file_photo_small);
        }
    }

    /**
     * Full-size icon for the path's extension, falling back to the generic file icon.
     */
    public static int getFileIconRes(String path) {
        return resolveFileIconRes(path, null);
    }

    /**
     * Small icon variant, looked up with the extension plus "_small".
     */
    public static int getSmallFileIconRes(String path) {
        return resolveFileIconRes(path, "_small");
    }

    /**
     * Starts from the generic icon (its small form for the "_small" suffix), then looks up the
     * extension plus the suffix. Example: "notes.DOCX" with "_small" looks up "docx_small" and
     * gets the small doc icon, while "archive.zip" finds no key and keeps the generic icon. Paths
     * without an extension never touch the table.
     */
    private static int resolveFileIconRes(String path, String fileSizeSuffix) {
        int resid = R.drawable.stacks_file_generic;
        if (!TextUtils.isEmpty(fileSizeSuffix) && "_small".equalsIgnoreCase(fileSizeSuffix)) {
            resid = R.drawable.stacks_file_generic_small;
        }

        String ext = getFileExtension(path);
        if (!TextUtils.isEmpty(ext)) {
            if (!TextUtils.isEmpty(fileSizeSuffix)) {
                ext = ext + fileSizeSuffix;
            }

            initFileIconResIds();
            Integer f = fileIconResIds.get(ext);
            if (f != null) {
                resid = f;
            }
        }

        return resid;
    }

    /**
     * Turns plain text into HTML. It escapes special characters, keeps runs of spaces and tabs
     * visible, turns every line-break form into <br/>, then wraps URL-like text in anchors. Null
     * input gives an empty string.
     */
    public static String escapeHtmlAndLinkify(String s) {
        String str = "";

        if (s == null) {
            return str;
        }

        // The ampersand is escaped first so the entities added by the following lines aren't
        // escaped a second time. Two spaces become two non-breaking spaces, so runs of spaces
        // survive HTML whitespace collapsing. For example, "a  <b>" becomes
        // "a&nbsp;&nbsp;&lt;b&gt;".
        s = s.replaceAll("&", "&amp;");
        s = s.replaceAll("'", "&#x27;");
        s = s.replaceAll("\"", "&quot;");
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("  ", "&nbsp;&nbsp;");
        s = s.replaceAll("\t", "&nbsp;&nbsp;&nbsp;");

        // The two-character breaks are replaced before lone CR and LF, so "a\r\nb" gives one <br/>
        // rather than two.
        s = s.replaceAll("\r\n", "<br/>");
        s = s.replaceAll("\n\r", "<br/>");
        s = s.replaceAll("\r", "<br/>");

        s = s.replaceAll("\n", "<br/>");
        str = s;

        // regex linkify
        String expression = "(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?\u00ab\u00bb\u201c\u201d\u2018\u2019]))";
        // Matches http or https URLs, www-prefixed hosts and name.tld/ forms, allows balanced
        // parentheses inside and leaves trailing punctuation out. Each match becomes an anchor
        // whose href and text are the matched text. The <br/> tags added above end a match because
        // '<' is not a URL character.
        str = Pattern.compile(expression).matcher(s).replaceAll("<a href=\"$1\">$1</a>");

        return str;
    }

    public static String getEmailLocalPart(String emailStr) {
        String localPart = null;
        if (!TextUtils.isEmpty(emailStr)) {
            String[] parts = emailStr.split("@");
            if (parts.length > 0) {
                localPart = parts[0];
            }
        }
        return localPart;
    }

    /**
     * The address is trimmed before it is matched against Patterns.EMAIL_ADDRESS, so surrounding
     * spaces are accepted; null and empty input are invalid.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Checks only the four characters '@', '!', '*' and '$'; null input throws
     * NullPointerException.
     */
    public static boolean hasNoSpecialChars(String str) {
        return !str.contains("@") && !str.contains("!") && !str.contains("*") && !str.contains("$");
    }

    /**
     * Width is a quarter of the shorter screen side, and height is 1.5 times that width. Example:
     * a 1080x1920 portrait screen gives 270 and 405. When getScreenSize returns zeros, both
     * results are 0.
     */
    public static int[] getScaledImageSize(Context context) {
        int width;
        int height;
        int[] dims = getScreenSize(context);

        width = dims[0];
        height = dims[1];
        if (width < height) {
            dims[0] = (int) (width * .25d);
        } else {
            dims[0] = (int) (height * .25d);
        }

        dims[1] = (int) (dims[0] * 1.5d);
        return dims;
    }

    public static String embedImageFileUrls(String content, String cid, String url, int[] dims) {
        if (!TextUtils.isEmpty(content) && content.length() >= 20) {
            try {
                StringBuffer newContent = new StringBuffer();
                final String imgTag = "cid=\"cid:" + cid + "\" ";
                boolean changed = false;
                url = "file://" + url;

                Matcher m = Pattern.compile(buildInlineImageRegex(cid)).matcher(content);
                while (m.find()) {

                    changed = true;
                    // 180x260 px is the fallback size when no dims are passed; otherwise dims[0]
                    // and dims[1] set the maximum width and height.
                    int maxWidth = 180;
                    int maxHeight = 260;

                    if (dims != null) {
                        maxWidth = dims[0];
                        maxHeight = dims[1];
                    }

                    String totalImgTag = imgTag + m.group(1) + "=\"" + url
                            + "\"style=\"height:auto; width:auto; max-width : "
                            + maxWidth + "px; max-height: " + maxHeight + "px\"";
                    m.appendReplacement(newContent, totalImgTag);
                }

                // appendTail runs only after a match, so with no match the original string object
                // is returned untouched.
                if (changed) {
                    m.appendTail(newContent);
                    content = newContent.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
            }
        }
        return content;
    }


    /**
     * Uses the same match as embedImageFileUrls but keeps the cid: reference and only appends the
     * size style. With dims {270, 405}, src="cid:img1" becomes src="cid:img1"style="height:auto;
     * width:auto; max-width : 270px; max-height: 405px". An OutOfMemoryError while rebuilding is
     * reported and leaves the content unchanged.
     */
    public static String updateInlineImageSizes(String content, String cid, int[] dims) {
        if (!TextUtils.isEmpty(content) && content.length() >= 20) {
            try {
                StringBuffer newContent = new StringBuffer();
                boolean changed = false;

                Matcher m = Pattern.compile(buildInlineImageRegex(cid)).matcher(content);
                while (m.find()) {

                    changed = true;
                    int maxWidth = 180;
                    int maxHeight = 260;

                    if (dims != null) {
                        maxWidth = dims[0];
                        maxHeight = dims[1];
                    }

                    String totalImgTag = m.group(1) + "=\"cid:" + cid + "\""
                            + "style=\"height:auto; width:auto; max-width : "
                            + maxWidth + "px; max-height: " + maxHeight + "px\"";

                    m.appendReplacement(newContent, totalImgTag);
                }

                if (changed) {
                    m.appendTail(newContent);
                    content = newContent.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
            } catch (OutOfMemoryError e) {
                System.gc();
                Logger2.error("Utils:updateInlineImageMaxSize()", e.toString());
                logException(new Exception(e));
            }
        }
        return content;
    }

    /**
     * Group 1 captures src or background. The quote before cid: is optional, and a closing quote,
     * whitespace or '>' must follow the cid, so the cid "img1" does not match inside "cid:img10".
     */
    private static String buildInlineImageRegex(String cid) {

        // matches group(1): src= or background
        return "(src|background)=\"?cid:" + cid + "[\"\\s>]";
    }

    /**
     * Walks the inline attachments from last to first. For each one with both a tag and a download
     * URL, replaceCidImageTag rewrites the <img> tags that carry its cid. The rich body is set
     * again only if at least one attachment changed something; null messages and messages without
     * inline attachments are returned as they are.
     */
    public static MailMessage embedInlineImages(MailMessage message) {

        if (message != null) {

            ArrayList<AttachmentLink> inlineAttachments = message.getInlineAttachments();
            if (inlineAttachments != null && inlineAttachments.size() > 0) {

                String content = message.getRichBody();
                boolean changed = false;
                for (int i = inlineAttachments.size() - 1; i >= 0; i--) {

                    AttachmentLink attachment = inlineAttachments.get(i);
                    // Each result starts from the latest content, so rewrites from earlier
                    // iterations are kept.
                    CidImageResult result = new CidImageResult(content, attachment);

                    String url = attachment.getDownloadUrl();
                    if (!TextUtils.isEmpty(attachment.getTag()) && !TextUtils.isEmpty(url)) {
                        result = Utils.replaceCidImageTag(result);
                        if (changed || result.changed) {
                            changed = true;
                        }

                        if (result.changed) {
                            content = result.html;
                        }
                    }
                }

                if (changed) {
                    message.setRichBody(content);
                }
            }
        }

        return message;
    }


    /**
     * remove quoted text toggle anchor and div id=_aol_quoted_text
     *
     * @param message
     * @return cleaned message
     */
    public static MailMessage removeQuotedTextPlaceholders(MailMessage message) {

        if (message != null) {

            String content = message.getRichBody();

            // minimal of 20 chars for an image tag
            if (!TextUtils.isEmpty(content) && content.length() >= 20) {

                boolean hasToggle = false;
                boolean hasDiv = false;
                // Each pass gets its own buffer because appendReplacement only appends; reusing
                // the first buffer would put the first pass's output in front of the second
                // pass's.
                StringBuffer newContent = new StringBuffer();
                StringBuffer newContent2 = new StringBuffer();

                // Deletes an <a> element whose opening tag carries the quoted-text toggle id and
                // whose content is one '>'-terminated piece, such as a single tag, directly
                // followed by </a>.
                String regex = "(?:<a\\s[^<]*)(?:id=\"_aol_quoted_text_toggle_a_id\"\\s*[^>]*)>[^>]*><\\/a>";
                Matcher m = Pattern.compile(regex).matcher(content);
                while (m.find()) {

                    hasToggle = true;
                    m.appendReplacement(newContent, "");
                }

                if (hasToggle) {
                    m.appendTail(newContent);
                    content = newContent.toString();
                }

                // div
                regex = "(?:<div\\s[^<]*)(?:id=\"_aol_quoted_text_div_id\"\\s*[^>]*)[^>]*><\\/div>";
                m = Pattern.compile(regex).matcher(content);
                while (m.find()) {

                    hasDiv = true;
                    m.appendReplacement(newContent2, "");
                }

                if (hasDiv) {
                    m.appendTail(newContent2);
                    content = newContent2.toString();
                }

                // The body is written back only when either pattern matched, so unchanged messages
                // keep their original string.
                if (hasToggle || hasDiv) {

                    message.setRichBody(content);
                }
            }
        }

        return message;
    }


    public static CidImageResult replaceCidImageTag(CidImageResult result) {

        AttachmentLink attachment = result.attachment;
        String content = result.html;
        // minimal of 20 chars for an image tag
        if (!TextUtils.isEmpty(content) && content.length() >= 20) {

            String cid = attachment.getTag();
            boolean changed = false;
            StringBuffer newContent = new StringBuffer();
            Pattern p = Pattern.compile("(src=\".*?\")");
            String regex = "(?:<img\\s)([^<]*)(?:cid=\\s*)(?:\"cid:" + cid + "\"\\s*)([^>]*)>";

            Matcher m = Pattern.compile(regex).matcher(content);
            while (m.find()) {

                changed = true;
                String firstGroupValue = m.group(1) + " " + m.group(2);
                StringBuffer sb = new StringBuffer();
                Matcher matcher = p.matcher(firstGroupValue);
                if (matcher.find()) {
                    matcher.appendReplacement(sb, "");
                }

                matcher.appendTail(sb);
                firstGroupValue = sb.toString();
                String totalImgTag = "<img src=\"cid:" + cid + "\"" + firstGroupValue + ">";
                // appendReplacement reads '$' as a group reference, so every '$' in the rebuilt
                // tag is escaped to keep it literal.
                m.appendReplacement(newContent, totalImgTag.replaceAll("\\$", "\\\\\\$"));
            }

            if (changed) {
                m.appendTail(newContent);
                String newHtmlText = newContent.toString();
                result.changed = true;
                result.html = newHtmlText;
            }
        }
        return result;
    }

    /**
     * a method to show or hide images in content
     *
     * @param html content in html format
     * @return HtmlResult object
     */
    public static HtmlResult showOrHideImages(String html, String mode) {

        HtmlResult result = new HtmlResult(html);

        // minimal of 20 chars for an image tag
        if (!TextUtils.isEmpty(html) && html.length() >= 20) {

            // In "hide" mode, every <img> src attribute is renamed to a marker attribute name,
            // which leaves the browser no source to load; any other mode renames the marker back
            // to src. The value is kept, so the two modes undo each other. mode must be non-null.
            String regex = mode.equalsIgnoreCase("hide") ? "(<img\\s[^<]*?)(src)(\\s*?=[^\"]*?\".*?\"[^>]*?>)"
                    : "(<img\\s[^<]*?)(removedimage__498345621werwewftt__src_attri)(\\s*?=[^\"]*?\".*?\"[^>]*?>)";

            String replaceString = mode.equalsIgnoreCase("hide") ? "removedimage__498345621werwewftt__src_attri"
                    : "src";

            // DOTALL lets the quoted value and the rest of the tag span line breaks.
            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            boolean changed = false;
            StringBuffer newContent = new StringBuffer();
            newContent.ensureCapacity(32224);

            Matcher m = p.matcher(html);
            try {

                while (m.find()) {

                    changed = true;

                    // Groups 1 and 3 come from the HTML and may contain '$', which is escaped so
                    // appendReplacement copies it literally.
                    m.appendReplacement(newContent, m.group(1).replaceAll("\\$", "\\\\\\$") + replaceString
                            + m.group(3).replaceAll("\\$", "\\\\\\$"));
                }

                if (changed) {
                    m.appendTail(newContent);
                    html = newContent.toString();
                    result.changed = true;
                    result.html = html;
                }

                // Background images are processed on the HTML left by the <img> pass; the result
                // counts as changed if either pass changed it.
                HtmlResult backgroundResult = showOrHideBackgroundImages(html, mode);
                if (backgroundResult.changed) {
                    result.changed = true;
                    result.html = backgroundResult.html;
                }
            } catch (Exception e) {
                Logger2.error("showOrHideImageInContent", "Exception:" + e.toString());
                // The exception is logged and then rethrown to the caller.
                throw e;
            }
        }

        return result;
    }


    /**
     * a method to show or hide background images in content
     *
     * @param html content in html format
     * @return HtmlResult object
     */
    public static HtmlResult showOrHideBackgroundImages(String html, String mode) {

        HtmlResult result = new HtmlResult(html);

        /**
         * {t1}
         * All kinds of background images are inside these tags:
         *    1. <table style/background,div,...>
         *
         * {t2}
         * background image url can follow:
         *    1. background-image:url
         *    2. background:url
         *    3. background-repeat:repeat-x; background-position:top left; background:url( ...
         *    4. background="http:....", or background='http://...'
         *
         * {t3}
         * background attribute can be endup by '"', such as those tags ended with ">"
         */

        // minimal of 20 chars for an image tag
        if (!TextUtils.isEmpty(html) && html.length() >= 20) {

            // note: {t2} background image urls

            String regex = mode.equalsIgnoreCase("hide") ? "((?:<table|<div|style=\")\\s*?[^<]*?)(background)(\\s*?(?:=|:)[^\"]*?(?:\"|url\\()\\s*(?:'|\")?(?:http|https).*?\"[^>]*?>)"
                    : "((?:<table|<div|style=\")\\s*?[^<]*?)(removedimage__498345621werwewftt__background_attri)(\\s*?(?:=|:)[^\"]*?(?:\"|url\\()\\s*(?:'|\")?(?:http|https).*?\"[^>]*?>)";

            String replaceString = mode.equalsIgnoreCase("hide") ? "removedimage__498345621werwewftt__background_attri"
                    : "background";

            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            boolean changed = false;
            StringBuffer newContent = new StringBuffer();
            newContent.ensureCapacity(32224);

            Matcher m = p.matcher(html);
            try {

                while (m.find()) {

                    changed = true;

                    m.appendReplacement(newContent, m.group(1).replaceAll("\\$", "\\\\\\$") + replaceString
                            + m.group(3).replaceAll("\\$", "\\\\\\$"));
                }

                if (changed) {
                    m.appendTail(newContent);
                    html = newContent.toString();
                    result.changed = true;
                    result.html = html;
                }
            } catch (Exception e) {
                Logger2.error("showOrHideBackGroundImageInContent", "Exception:" + e.toString());
                throw e;
            }
        }

        return result;
    }

    /**
     * True as soon as an <img> with a src attribute is found, otherwise the result of
     * hasBackgroundImages. Content under 20 characters gives false. It uses the same pattern as
     * the hide mode of showOrHideImages.
     */
    public static boolean hasImages(String html) {

        boolean found = false;

        // minimal of 20 chars for an image tag
        if (!TextUtils.isEmpty(html) && html.length() >= 20) {
            String regex = "(<img\\s[^<]*?)(src)(\\s*?=[^\"]*?\".*?\"[^>]*?>)";

            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            StringBuffer newContent = new StringBuffer();
            newContent.ensureCapacity(32224);

            Matcher m = p.matcher(html);
            try {

                // Only the first match is needed. A regex failure is reported and counts as not
                // found, and the background check still runs.
                found = m.find();
            } catch (Exception e) {
                Logger2.error("showOrHideImageInContent", "Exception:" + e.toString());
                logException(e);
            }

            if (!found) {

                found = hasBackgroundImages(html);
            }
        }

        return found;
    }

    /**
     * Same pattern as the hide mode of showOrHideBackgroundImages, so only http or https
     * backgrounds count; regex errors are reported and count as not found.
     */
    public static boolean hasBackgroundImages(String html) {

        // minimal of 20 chars for an image tag
        boolean found = false;

        if (!TextUtils.isEmpty(html) && html.length() >= 20) {

            // note: {t2} background image urls
            String regex = "((?:<table|<div|style=\")\\s*?[^<]*?)(background)"
                    + "(\\s*?(?:=|:)[^\"]*?(?:\"|url\\()\\s*(?:'|\")?(?:http|https).*?\"[^>]*?>)";
            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            StringBuffer newContent = new StringBuffer();
            newContent.ensureCapacity(32224);

            Matcher m = p.matcher(html);
            try {

                found = m.find();
            } catch (Exception e) {
                Logger2.error("showOrHideBackGroundImageInContent", "Exception:" + e.toString());
                logException(e);
            }
        }

        return found;
    }


    /**
     * For each tracked link whose number is not -1, replaces every <div> whose id starts with the
     * link's node, self-closing or with tag-free content, by the number as plain text. Example:
     * node "sl1" and number 3 turn <div id="sl1"></div> into "3". Content under 20 characters, or
     * a message with no links, is returned unchanged.
     */
    public static String replaceSmartLinks(FullMailMessage message, String content) {

        if (!TextUtils.isEmpty(content) && content.length() >= 20) {
            ArrayList<LinkTracking> links = message.getAttachments();
            if (links != null && links.size() > 0) {
                for (LinkTracking link : links) {
                    String regx = "<div[^>]*(?:id=\"" + link.getNode() + "(?:[^>]*))(?:/>|>(?:[^>]*)</div>)";
                    if (!TextUtils.isEmpty(regx) && link.getNumber() != -1) {
                        content = content.replaceAll(regx, Integer.toString(link.getNumber()));
                    }
                }
            }
        }

        return content;
    }


    /**
     * Uses the same <div> pattern, keyed by each summary's key, and replaces each match with the
     * summary's title. Summaries without a title are skipped, and content under 20 characters is
     * returned as is.
     */
    public static String revertSmartLinks(FullMailMessage message, String content) {

        if (!TextUtils.isEmpty(content) && content.length() >= 20) {
            ArrayList<ContactSummary> summaries = message.getLinks();
            if (summaries != null && summaries.size() > 0) {
                Logger2.debug("+++revertSamrtEevntLinks size", "has found:" + summaries.size());
                for (ContactSummary summary : summaries) {
                    String regx = "(?s)<div[^>]*(?:id=\"" + summary.getKey() + "(?:[^>]*))(?:/>|>(?:[^>]*)</div>)";
                    if (!TextUtils.isEmpty(regx) && !TextUtils.isEmpty(summary.getTitle())) {
                        content = content.replaceAll(regx, summary.getTitle());
                    }
                }
            }
        }

        return content;
    }


    /**
     * Null or empty input gives null, and text of up to 240 characters is returned unchanged,
     * control characters included. Longer text is rebuilt: characters below a space become spaces
     * and runs of spaces collapse to one. A leading space is dropped because lastChar starts as a
     * space, and copying stops at 240 kept characters. Example: a 300-character text starting
     * "Hi\t\tthere" yields "Hi there..." cut to 240.
     */
    public static String truncateSnippet(String snippet) {

        if (snippet == null || snippet.isEmpty()) {

            return null;
        }

        if (snippet.length() <= 240) {

            return snippet;
        }

        StringBuilder snip = new StringBuilder();

        char lastChar = ' ';
        int charCount = 0;

        for (int i = 0; i < snippet.length(); i++) {

            char c = snippet.charAt(i);
            if (c < ' ') {
                c = ' ';
            }

            // only add first of repeating spaces
            if (c != ' ' || lastChar != ' ') {

                snip.append(c);

                charCount++;
                lastChar = c;
            }

            // stop if snippet is max len
            if (charCount >= 240) {
                break;
            }
        }

        snippet = snip.toString();

        return snippet;
    }


    /**
     * Reuses the open dialog by giving it the new message and timer; otherwise builds a dialog for
     * the context and shows it. A null context with no open dialog does nothing. The context must
     * be an Activity, since AutoDismissDialog casts it.
     */
    public static synchronized void showLoadingDialog(Context context, String message, boolean autoDismiss, int timeoutMs) {

        if(loadingDialog != null) {
            loadingDialog.setTimedMessage(message, autoDismiss, timeoutMs);

        } else if(context != null) {
            loadingDialog = new AutoDismissDialog(context);

            loadingDialog.showWithCallback(message, autoDismiss, timeoutMs, new StringResultListener() {
                @Override
                public void onMessageDismissed(String dismissMessage) {
                    // Clearing the reference on dismissal lets the next showLoadingDialog build a
                    // fresh dialog.
                    synchronized (this) {
                        loadingDialog = null;
                    }
                }
            });
        }
    }
    /**
     * Hands the callback to a CallbackAlertDialog and shows msg with the ok and cancel labels; a
     * null context shows nothing.
     */
    public synchronized static void showConfirmDialog(Context context, String msg, String ok, String cancel, Utils.IntResultListener callback) {

        if (context != null) {

            CallbackAlertDialog dialog = new CallbackAlertDialog(context, callback);
            dialog.showWithButtons(msg, ok, cancel);
        }
    }

    /**
     * Reads the EXIF orientation from imagePath. For the 90, 180 and 270 degree tags it returns a
     * rotated copy and recycles the input; other tags, mirrored ones included, return the input
     * unchanged. After a rotation the passed bitmap must not be used again. On any exception or
     * OutOfMemoryError the current bitmap is returned.
     */
    public static Bitmap fixImageOrientation(Bitmap image, String imagePath) {

        if (image != null) {

            try {
                ExifInterface ei = null;

                ei = new ExifInterface(imagePath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                Bitmap rotatedBitmap = null;
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }

                // An identity matrix means no rotation tag was found, so no copy is made.
                if (!matrix.isIdentity()) {

                    rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    // The input is recycled only after the rotated copy exists, so a failed
                    // createBitmap leaves it usable.
                    image.recycle();
                    image = rotatedBitmap;
                }
            } catch (Exception ex) {

                Logger2.warn(TAG, "Could not rotate the image");
            } catch (OutOfMemoryError e) {
                Logger2.warn(TAG, "Could not rotate the image, OutOfMemoryError.");
            }
        }

        return image;
    }

    /**
     * True only when the session is signed in, the show-no-email flag is off, and the address is
     * non-empty and does not start with '-'.
     */
    public static boolean isSendAllowed(String emailAddress) {
        boolean isSendAllowed = true;

        boolean loggedIn = AppGlobals.getSession().isSignedIn();
        boolean showNoEmail = AppGlobals.getSession().isShowNoEmail();
        isSendAllowed = isSendAllowed && loggedIn && (showNoEmail == false);
        isSendAllowed = isSendAllowed && !TextUtils.isEmpty(emailAddress)
                && !emailAddress.startsWith("-");

        return isSendAllowed;
    }


    /**
     * Picks the largest unit the size strictly exceeds and divides with integer division, so
     * values are truncated: 1536 bytes gives 1 plus the KB string, and exactly 1024 stays in
     * bytes. Zero or negative sizes give "0" without a unit. The unit strings come from resources
     * and are appended with no space.
     */
    public static String formatFileSize(long inputSize) {

        String GB = AppGlobals.appContext.getString(R.string.GB_string);
        String MB = AppGlobals.appContext.getString(R.string.MB_string);
        String KB = AppGlobals.appContext.getString(R.string.KB_string);
        String B = AppGlobals.appContext.getString(R.string.B_string);
        String size = "0";
        if (inputSize > 0) {

            if (inputSize > 1024 * 1024 * 1024) {

                inputSize = inputSize / (1024 * 1024 * 1024);
                size = inputSize + GB;
            } else if (inputSize > 1024 * 1024) {
                // MB
                inputSize = inputSize / (1024 * 1024);
                size = inputSize + MB;

            } else if (inputSize > 1024) {

                inputSize = inputSize / 1024;
                size = inputSize + KB;
            } else {

                size = inputSize + B;
            }
        }
        return size;
    }

    /**
     * Cached formats built from locale-specific pattern resources. formatDateAndColor creates all
     * six; initTodayDateFormat and formatRelativeDate also rebuild today's format. updateTimeZones
     * re-zones them and resetDateFormats drops them.
     */
    private static SimpleDateFormat todayDateFormat;
    private static SimpleDateFormat pastWeekDateFormat;
    private static SimpleDateFormat fullMonthDateFormat;
    private static SimpleDateFormat thisMonthDateFormat;
    private static SimpleDateFormat fullMonthYearDateFormat;
    private static SimpleDateFormat notCurrentYearDateFormat;

    /**
     * Moves each format already built to the current default time zone; formats built later get
     * the default zone when they are created.
     */
    public static void updateTimeZones() {
        if (todayDateFormat != null) {
            todayDateFormat.setTimeZone(TimeZone.getDefault());
        }
        if (pastWeekDateFormat != null) {
            pastWeekDateFormat.setTimeZone(TimeZone.getDefault());
        }
        if (fullMonthDateFormat != null) {
            fullMonthDateFormat.setTimeZone(TimeZone.getDefault());
        }
        if (thisMonthDateFormat != null) {
            thisMonthDateFormat.setTimeZone(TimeZone.getDefault());
        }
        if (fullMonthYearDateFormat != null) {
            fullMonthYearDateFormat.setTimeZone(TimeZone.getDefault());
        }
        if (notCurrentYearDateFormat != null) {
            notCurrentYearDateFormat.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Rebuilds only today's format, picking the 24-hour pattern when the device uses 24-hour time.
     */
    public static void initTodayDateFormat() {
        Locale locale = AppGlobals.getLocale();
        todayDateFormat = DateTimeUtils.is24HourFormat() ?
                new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_today_24), locale)
                : new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_today), locale);
    }

    /**
     * Returns the label only; the day-parting colour is dropped.
     */
    public static String formatMessageDate(long date) {
        return formatDateAndColor(date, false).first;
    }

    /**
     * Dates before tomorrow, and dates from the day after tomorrow on, go to formatDateAndColor
     * with both special cases. Dates falling tomorrow get the snooze "tomorrow" string followed by
     * the time in today's format.
     */
    public static String formatRelativeDate(long date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(date);
        Calendar calToday = Calendar.getInstance();
        resetToStartOfDay(calToday);
        calToday.add(Calendar.DATE, 1);

        // calToday now holds tomorrow's midnight, so this branch covers today and every earlier
        // date.
        if (calDate.before(calToday)) {
            return formatDateAndColor(date, true, true).first;
        }

        // Moved on to the day after tomorrow's midnight, so anything before it falls on tomorrow.
        calToday.add(Calendar.DATE, 1);

        if (calDate.before(calToday)) {
            Locale locale = AppGlobals.getLocale();
            // Rebuilt on each call so the 12- or 24-hour choice follows the current device
            // setting.
            todayDateFormat = DateTimeUtils.is24HourFormat() ?
                    new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_today_24), locale)
                    : new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_today), locale);
            String tomorrow = AppGlobals.appContext.getResources().getString(R.string.snooze_tomorrow);
            return tomorrow + " " + todayDateFormat.format(calDate.getTime());
        }

        return formatDateAndColor(date, true, true).first;
    }

    // Returns the formatted date and a day-parting color id:
    // null for today, color 1 for yesterday, colors 2-6 for the other days of the past week,
    // the rest color for older dates.
    private static Pair<String, Integer> formatDateAndColor(long date, boolean specialCaseForToday) {
        return formatDateAndColor(date, specialCaseForToday, false);
    }

    /**
     * Tests ranges from newest to oldest and returns at the first hit: today or later, yesterday,
     * the five days before yesterday, this month, the last eleven months, then older.
     * specialCaseForToday gives dates after today the not-current-year format and gives older
     * dates the this-month string and full-month formats. specialCaseForYear sends everything
     * older than the past week to the not-current-year format.
     */
    private static Pair<String, Integer> formatDateAndColor(long date, boolean specialCaseForToday,
                                                           boolean specialCaseForYear) {
        Locale locale = AppGlobals.getLocale();

        // All six formats are rebuilt together when any of these three is missing, using the
        // current locale and 12/24-hour setting.
        if (pastWeekDateFormat == null || fullMonthDateFormat == null || fullMonthYearDateFormat == null) {
            todayDateFormat = DateTimeUtils.is24HourFormat() ?
                    new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_today_24), locale)
                    : new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_today), locale);
            pastWeekDateFormat = new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_in_past_seven_days), locale);
            fullMonthDateFormat = new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_full_month), locale);
            thisMonthDateFormat = new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_this_month), locale);
            fullMonthYearDateFormat = new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_full_month_and_year), locale);
            notCurrentYearDateFormat = new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_collapsed_message_not_current_year), locale);
        }

        Calendar calToday = Calendar.getInstance(locale);
        Utils.resetToStartOfDay(calToday);
        Calendar calDate = Calendar.getInstance(locale);
        calDate.setTimeInMillis(date);

        // A date at or after today's midnight counts as today; future dates land here too.
        if (calToday.before(calDate) || calToday.equals(calDate)) {
            if (specialCaseForToday) {
                calToday.add(Calendar.DATE, 1);
                if (calToday.before(calDate)) {
                    return new Pair<String, Integer>(notCurrentYearDateFormat.format(calDate.getTime()),
                            (Integer) null);
                } else {
                    return new Pair<String, Integer>(todayDateFormat.format(calDate.getTime()),
                            (Integer) null);
                }
            } else {
                return new Pair<String, Integer>(todayDateFormat.format(calDate.getTime()),
                        (Integer) null);
            }
        }

        Calendar calYesterday = Calendar.getInstance(locale);
        Utils.resetToStartOfDay(calYesterday);
        calYesterday.add(Calendar.DATE, -1);

        // From yesterday's midnight up to today's, the label is the localized yesterday string
        // with colour 1.
        if (calYesterday.before(calDate) || calYesterday.equals(calDate)) {
            String yesterday = AppGlobals.getString2(R.string.date_format_day_parting_message_yesterday_string);
            return new Pair<String, Integer>(yesterday,
                    R.color.day_parter_background_color_1);
        }

        Calendar calWeekBefore = Calendar.getInstance(locale);
        Utils.resetToStartOfDay(calWeekBefore);
        calWeekBefore.add(Calendar.DATE, -6);

        // Covers the five days from six days ago up to the day before yesterday. The cursor jumps
        // to two days ago, then steps back one day per check, so two days ago gets colour 2 and
        // six days ago colour 6; e.g. on the 10th, the 8th gets 2 and the 4th gets 6. Matching on
        // day of month alone is enough because no two days in this window share it.
        if (calWeekBefore.before(calDate) || calWeekBefore.equals(calDate)) {
            calWeekBefore.add(Calendar.DATE, 4);
            if (calWeekBefore.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH)) {
                return new Pair<String, Integer>(pastWeekDateFormat.format(calDate.getTime()),
                        R.color.day_parter_background_color_2);
            }

            calWeekBefore.add(Calendar.DATE, -1);
            if (calWeekBefore.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH)) {
                return new Pair<String, Integer>(pastWeekDateFormat.format(calDate.getTime()),
                        R.color.day_parter_background_color_3);
            }

            calWeekBefore.add(Calendar.DATE, -1);
            if (calWeekBefore.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH)) {
                return new Pair<String, Integer>(pastWeekDateFormat.format(calDate.getTime()),
                        R.color.day_parter_background_color_4);
            }

            calWeekBefore.add(Calendar.DATE, -1);
            if (calWeekBefore.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH)) {
                return new Pair<String, Integer>(pastWeekDateFormat.format(calDate.getTime()),
                        R.color.day_parter_background_color_5);
            }

            calWeekBefore.add(Calendar.DATE, -1);
            if (calWeekBefore.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH)) {
                return new Pair<String, Integer>(pastWeekDateFormat.format(calDate.getTime()),
                        R.color.day_parter_background_color_6);
            }
        }

        // With specialCaseForYear, every date older than the past week takes the not-current-year
        // format.
        if (specialCaseForYear) {
            return withRestColor(notCurrentYearDateFormat.format(calDate.getTime()));
        }

        Calendar currentMonthBegin = Calendar.getInstance(locale);
        Utils.resetToStartOfDay(currentMonthBegin);
        currentMonthBegin.set(Calendar.DAY_OF_MONTH, 1);

        // From the 1st of this month up to a week ago: the this-month string with
        // specialCaseForToday, otherwise the this-month date format.
        if (currentMonthBegin.before(calDate) || currentMonthBegin.equals(calDate)) {
            return specialCaseForToday ?
                    withRestColor(AppGlobals.getString2(R.string.date_format_message_this_month_string))
                    : withRestColor(thisMonthDateFormat.format(calDate.getTime()));
        }

        // The 1st of the month eleven months back: on the 10th of March this is the 1st of April
        // of the previous year. Dates before it take the not-current-year format.
        Calendar calPrevMonth = Calendar.getInstance(locale);
        Utils.resetToStartOfDay(calPrevMonth);
        calPrevMonth.add(Calendar.YEAR, -1);
        calPrevMonth.set(Calendar.DAY_OF_MONTH, 1);
        calPrevMonth.add(Calendar.MONTH, 1);

        if (!(calPrevMonth.before(calDate) || calPrevMonth.equals(calDate))) {
            return withRestColor(notCurrentYearDateFormat.format(calDate.getTime()));
        }

        // Within that window but in another calendar year: month and year with
        // specialCaseForToday, otherwise the not-current-year format. Dates in the current year
        // get the full-month or this-month format.
        Calendar calCurrentYear = Calendar.getInstance(locale);
        if (calCurrentYear.get(Calendar.YEAR) != calDate.get(Calendar.YEAR)) {
            return (specialCaseForToday) ?
                    withRestColor(fullMonthYearDateFormat.format(calDate.getTime()))
                    : withRestColor(notCurrentYearDateFormat.format(calDate.getTime()));
        }

        return (specialCaseForToday) ?
                withRestColor(fullMonthDateFormat.format(calDate.getTime()))
                : withRestColor(thisMonthDateFormat.format(calDate.getTime()));
    }

    /**
     * Pairs a label with the colour used for everything older than the past week.
     */
    private static Pair<String, Integer> withRestColor(String dateString) {
        return new Pair<String, Integer>(dateString, R.color.day_parter_background_color_rest);
    }

    /**
     * Sets the time fields to midnight in the calendar's own zone while keeping the date;
     * formatDateAndColor builds its day boundaries with it.
     */
    public static void resetToStartOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0); // time is 00:00:000
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }


    /**
     * Both dimensions use UNSPECIFIED mode, so the view measures to its natural size, which
     * getMeasuredWidth and getMeasuredHeight then report.
     */
    public static void measureView(final View v) {
        if (v != null) {
            v.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
        }
    }

    /**
     * Parses the cached data as a JSON array and builds the message from its first object. If the
     * data is not a JSON array, or the array is empty, the cursor row is read and merged with the
     * cached data instead. Any other exception is logged at debug level and gives null.
     */
    public static FullMailMessage loadMessageFromJson(String cachedData, int accountId, Cursor cursor) {

        FullMailMessage message = null;
        try {
            JSONObject jsonObject = null;
            try {
                JSONArray jsonPartArray = new JSONArray(cachedData);
                jsonObject = jsonPartArray.getJSONObject(0);
            } catch (JSONException e) {

                // return full item from db
                message = mergeMessageFromJson(cachedData, readMessageFromCursor(cursor));
                return message;
            }

            message = createMessageFromJson(jsonObject, accountId);
        } catch (Exception e) {

            Logger2.debug(TAG, "Invalid message data");
        }

        return message;
    }

    /**
     * Builds a FullMailMessage from the object and stores it in the session's message cache before
     * returning it; null input gives null and leaves the cache alone.
     */
    public static FullMailMessage createMessageFromJson(JSONObject messageObject, int accountId) {

        FullMailMessage fullMailMessage = null;
        if (messageObject != null) {
            fullMailMessage = new FullMailMessage(messageObject, true, false, false, accountId);
            AppGlobals.getSession().getMessageCache().store(fullMailMessage);
        }
        return fullMailMessage;
    }


    /**
     * Looks up the framework's overscroll glow and edge drawables by name and tints them with
     * SRC_IN; a name that does not exist resolves to id 0 and is skipped.
     */
    @SuppressLint ("NewApi")
    public static void overscrollColor(Context context, int color) {

        int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (glowDrawableId > 0) {
            Drawable androidGlow = context.getResources().getDrawable(glowDrawableId);
            if (androidGlow != null) {
                androidGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        if (edgeDrawableId > 0) {
            Drawable androidEdge = context.getResources().getDrawable(edgeDrawableId);
            if (androidEdge != null) {
                androidEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static boolean isSizeAtLeast(long size, int threshold) {

        return size >= threshold;
    }

    /**
     * Multiplies before dividing, so 10 bytes gives 40 / 3 = 13; the padding that rounds Base64
     * output up to a multiple of four is not added.
     */
    public static long getBase64Length(long size) {

        return 4 * size / 3;
    }

    /**
     * Formats milliseconds as mm:ss with two-digit fields; anything under a second shows 00:01.
     * Minutes are not capped at 59, so 125000 ms gives 02:05 and one hour gives 60:00. Seconds are
     * truncated, so 1999 ms shows 00:01.
     */
    public static String formatDuration(int duration) {

        String timeStr = "";

        if(duration < 1000) {
            timeStr = "00:01" ;

        } else {
            int sec = duration / 1000;
            int mins = 0;
            if(sec >= 60) {
                mins = sec / 60;
                sec = sec - (mins  * 60);
            }

            if(mins > 0) {
                timeStr = mins > 9 ? "" + mins : "0"+mins;
            } else {
                timeStr = "00";
            }

            timeStr += ":";

            if(sec > 0) {
                timeStr += sec > 9 ? ""+sec : "0"+sec;
            } else {
                timeStr += "00";
            }
        }

        return timeStr;
    }


    /**
     * should not accept invalid char for file name creation: \\/*?:"<>| %
     *
     * @param str
     * @return the first invalid character, or null
     */
    public static String findInvalidFileNameChar(String str) {

        String invalidChar = null;

        // The class holds backslash, slash, '*', '?', ':', the double quote, '<', '>', '|' and
        // '%', and the first one found is returned: "a:b*c" gives ":". Spaces pass, and null input
        // throws.
        String regex = "[\\\\/*\\?\\:\"<>\\|%]";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {

            invalidChar = matcher.group(0);
        }

        return invalidChar;
    }

    /**
     * Registers only files inside the public Downloads directory. The file is added to
     * DownloadManager as a completed download that the media scanner may index and that shows a
     * notification. When DownloadManager returns a positive id, the media scanner is asked to scan
     * the file.
     */
    public static void registerDownloadedFile(Context context, String filePath) {

        File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!TextUtils.isEmpty(filePath) && filePath.contains(downloadFolder.getPath())) {

            String mimeType = Utils.getPathFromUri(filePath);
            if (TextUtils.isEmpty(mimeType)) {

                // Falls back to the wildcard type when the lookup gives nothing, so mimeTypes
                // always holds one entry here.
                mimeType = "*/*";
            }

            String[] mimeTypes = null;
            if (!TextUtils.isEmpty(mimeType)) {

                mimeTypes = new String[]{mimeType};
            }

            String[] paths = new String[]{filePath};
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = 0;
            if (dm != null) {

                String fileName = Utils.getFileName(filePath);
                id = dm.addCompletedDownload(fileName,
                        fileName,
                        true,
                        mimeType,
                        filePath,
                        0,
                        true);
            }

            // id stays 0 when no DownloadManager is available, which skips the scan.
            if (id > 0) {

                MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
            }
        }
    }


    /**
     * Below 1024, the size is shown in whole bytes. Otherwise exp is the base-1024 logarithm,
     * truncated, and selects K, M, G, T, P or E; the value is printed with one decimal in the
     * default locale. Example: 1536 gives exp 1 and "1.5 KB", and 5000000 gives exp 2 and "4.8
     * MB".
     */
    public static String formatReadableFileSize(long size) {

        String data = "";
        if (size < 1024) {
            data = size + " B";

        } else {

            int exp = (int) (Math.log(size) / Math.log(1024));
            String pre = "" + ("KMGTPE").charAt(exp - 1);
            data = String.format("%.1f %sB", size / Math.pow(1024, exp), pre);
        }

        return data;
    }


    /**
     * Reports the exception only when type shares a bit with the stored Crashlytics log level:
     * level 3 lets types 1 and 2 through but not 4.
     */
    public static void logExceptionIfEnabled(Exception e, int type) {

        int level = AppGlobals.getSession().getPreferences(AppGlobals.appContext).getCrashlyticsLogLevel();
        if ((level & type) != 0) {

            Utils.logException(e);
        }
    }

    /**
     * Same bit test as logExceptionIfEnabled, but the text goes to the Crashlytics breadcrumb log.
     */
    public static void logIfEnabled(String log, int type) {

        int level = AppGlobals.getSession().getPreferences(AppGlobals.appContext).getCrashlyticsLogLevel();
        if ((level & type) != 0) {

            Utils.logBreadcrumb(log);
        }
    }


    /*******************************************************************
     * send custom event with parameters
     *******************************************************************/
    public static void logCustomEvent(String eventName, HashMap<String, String> parameters) {

        // Each map entry becomes one custom attribute of the event; a null or empty map sends the
        // event without attributes.
        CustomEvent event = new CustomEvent(eventName);
        if(parameters != null && !parameters.isEmpty()) {

            for (Map.Entry<String, String> entry : parameters.entrySet()) {

                event.putCustomAttribute(entry.getKey(), entry.getValue());
            }
        }

        Crashlytics.getInstance().answers.logCustom(event);
    }


    /**
     * Wraps the text in a new Exception so Crashlytics records it as a non-fatal with this call's
     * stack trace.
     */
    public static void logErrorMessage(String errorMessage) {

        Exception exception = new Exception(errorMessage);
        logException(exception);
    }

    public static void logException(Exception e) {
        Crashlytics.getInstance().core.logException(e);
    }

    /**
     * The message comes first, then "errorCode: <code>": ("E12", "Timeout") gives "Timeout
     * errorCode: E12". Either part may be empty, and both empty gives an exception with an empty
     * message.
     */
    public static void logErrorCode(String errorCode, String errorMessage) {

        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(errorMessage)) {
            sb.append(errorMessage).append(" ");
        }

        if(!TextUtils.isEmpty(errorCode)) {
            sb.append("errorCode: ").append(errorCode);
        }

        Exception exception = new Exception(sb.toString());
        Crashlytics.getInstance().core.logException(exception);
    }

    /**
     * Appends a line to the Crashlytics log that is sent with the next reported crash or
     * exception.
     */
    public static void logBreadcrumb(String message) {
        Crashlytics.getInstance().core.log(message);
    }


    /**
     * Checks to see if the user is rendered online by content stores or network connectivity
     *
     * @return true if sorting is available, false (after showing a toast) otherwise
     */
    public static boolean isOfflineSortAvailable() {

        if (!AppGlobals.getSession().isOnline()) {
            Utils.showToast(AppGlobals.appContext, R.string.offline_sort_not_available);
            return false;
        }

        return true;
    }


    /**
     * Adds the folder to the list unless it is missing or hidden.
     */
    private static void addIfVisible(List<MailFolder> foldersList, MailFolder folder) {
        if (folder != null && !folder.isHidden()) {
            foldersList.add(folder);
        }
    }

    /**
     * Looks up the parent by its parent name, then with a leading '/', so "Work" matches a map key
     * "Work" or "/Work". A hidden parent is skipped by recursing to its own parent, so a child
     * attaches to its nearest visible ancestor; null when none is found.
     */
    private static MailFolder findParentFolder(HashMap<String, MailFolder> folders, MailFolder childFolder) {
        MailFolder parentFolder = null;
        String parentId = childFolder.getParentName();
        parentFolder = folders.get(parentId);
        if (parentFolder == null) {
            parentFolder = folders.get("/"+parentId);
        }

        if (parentFolder != null && parentFolder.isHidden()) {
            // Handling hidden parents
            parentFolder = findParentFolder(folders, parentFolder);
        }

        return parentFolder;
    }

    /**
     * Lists the system folders first, then the top-level user folders; nested folders are
     * attached to their parents.
     */
    public static List<MailFolder> getPersonalFoldersNested(Account account) {

        Logger2.debug(TAG, "getPersonalFoldersNested");
        List<MailFolder> hybridFolders = new ArrayList<MailFolder>();
        if (account == null) {
            logException(new Exception("getPersonalFoldersNested()::Account is null or not found"));
            return hybridFolders;
        }

        List<MailFolder> grandChildrenFolders = account.getUserFolders();
        List<MailFolder> systemFolders = account.getSystemFolders();

        List<MailFolder> orphanages = new ArrayList<MailFolder>();

        // Special folders go first in this fixed order; missing or hidden ones are skipped.
        addIfVisible(hybridFolders, account.getPrimaryFolder());
        addIfVisible(hybridFolders, account.getDraftsFolder());
        addIfVisible(hybridFolders, account.getTrashFolder());
        addIfVisible(hybridFolders, account.getSentFolder());
        addIfVisible(hybridFolders, account.getFlaggedFolder());
        addIfVisible(hybridFolders, account.getOrCreateArchive(false));

        // With the priority-list feature on, two synthetic system folders follow the special
        // folders.
        if (AppGlobals.getSession().isAListEnabled()) {
            MailFolder alist = MailFolder.createSystemFolder(account,
                    "$alist$", "Priority", "Priority");
            MailFolder nalist = MailFolder.createSystemFolder(account,
                    "$noalist$", "Non Priority", "Priority");
            addIfVisible(hybridFolders, alist);
            addIfVisible(hybridFolders, nalist);
        }

        // The remaining system folders are appended only when there are more system folders than
        // entries so far; folders already listed are not added again.
        if (systemFolders.size() > hybridFolders.size()) {
            for (MailFolder folder : systemFolders) {
                if (!hybridFolders.contains(folder)) {
                    addIfVisible(hybridFolders, folder);
                }
            }
        }

        if (systemFolders.size() > hybridFolders.size()) {
            for (MailFolder folder : systemFolders) {
                if (!hybridFolders.contains(folder)) {
                    addIfVisible(hybridFolders, folder);
                }
            }
        }


        // Keys are internal names. System folders are put after user folders, so on a name clash
        // the system folder is the one found as a parent.
        HashMap<String, MailFolder> hashedFolders = new HashMap<String, MailFolder>();
        // Sorting by name first means siblings are attached to their parents in name order.
        Collections.sort(grandChildrenFolders, new FolderComparator());


        for (MailFolder childFolder : grandChildrenFolders) {
            hashedFolders.put(childFolder.getInternalName(), childFolder);
        }

        for (MailFolder folder : systemFolders) {
            hashedFolders.put(folder.getInternalName(), folder);
        }

        // A folder deeper than one level with a visible ancestor becomes that ancestor's
        // subfolder, unless it is hidden or already attached. Top-level folders, and folders whose
        // parent can't be found, go to the orphan list, which is appended after the system
        // folders.
        for (MailFolder childFolder : grandChildrenFolders) {
            if (childFolder == null) {
                continue;
            }

            if (childFolder.getDepth() > 1) {
                MailFolder parent = null;
                if (!TextUtils.isEmpty(childFolder.getParentName())) {
                    parent = findParentFolder(hashedFolders, childFolder);
                    if (parent != null) {
                        if (!parent.getSubFolders().contains(childFolder) && !childFolder.isHidden()) {
                            parent.addSubFolder(childFolder);
                        }
                    } else {
                        addIfVisible(orphanages, childFolder);
                    }
                } else {
                    addIfVisible(orphanages, childFolder);
                }
            } else {
                addIfVisible(orphanages, childFolder);
            }
        }


        hybridFolders.addAll(orphanages);
        return hybridFolders;
    }


    /**
     * An empty or null title is shown as the no-subject string.
     */
    public static String getDisplayNameOrDefault(Context context, String title) {
        String displayTitle = title;
        if (TextUtils.isEmpty(title)) {
            Resources res = context.getResources();
            displayTitle = res.getString(R.string.no_subject);
        }

        return displayTitle;
    }

    /**
     * Creates the dialog and hands it the account and the switch flag; showing it is left to the
     * caller.
     */
    public static ResignDialog newResignDialog(FragmentManager manager, Account account, boolean isSwitchAccount) {
        ResignDialog fragment = new ResignDialog();
        fragment.setAccountForResign(account, isSwitchAccount);
        return fragment;
    }

    /**
     * Whether per-account options such as aliases may be edited for the account: a single real
     * account, not the aggregate of all accounts.
     */
    public static boolean isAccountAllowed(Account account) {
        return account != null && !account.isAggregated();
    }

    /**
     * Upper-cases the address and tests the text after '@' against each listed prefix; the loop's
     * outcome is negated before it is returned. A null account or an empty address gives false.
     */
    public static boolean isUnsupportedProvider(Account account) {
        boolean isUnsupported = false;
        if (account != null) {
            String accountEmail = getAccountEmail(account);
            if (!TextUtils.isEmpty(accountEmail)) {
                accountEmail = accountEmail.toUpperCase();
                for (String prefix : unsupportedProviders) {
                    if (accountEmail.substring(accountEmail.indexOf('@') + 1).startsWith(prefix)) {
                        isUnsupported = true;
                        break;
                    }
                }

                isUnsupported = !isUnsupported;
            }
        }

        return isUnsupported;
    }


    /**
     * Maps one message row into a FullMailMessage using fixed column names. Every column except
     * snippet must be present, since getColumnIndex gives -1 for a missing one. Integer flag
     * columns count as true when above zero, and a missing or empty snippet becomes "". The spam
     * flag comes from the folder name, not from a column.
     */
    public static FullMailMessage readMessageFromCursor(Cursor cursor) {
        FullMailMessage message = null;
        if (cursor != null) {
            message = new FullMailMessage();
            message.setLocalId(cursor.getInt(cursor.getColumnIndex("lid")));
            message.setAccountIndex(cursor.getInt(cursor.getColumnIndex("aid")));
            message.setUniqueId(cursor.getInt(cursor.getColumnIndex("gid")));
            message.setConversationId(cursor.getString(cursor.getColumnIndex("cid")));


            boolean goodmail = cursor.getInt(cursor.getColumnIndex("goodmail")) > 0 ? true : false;
            boolean hasImages = cursor.getInt(cursor.getColumnIndex("hasEmbededImages")) > 0 ? true : false;
            boolean showImages = cursor.getInt(cursor.getColumnIndex("show_images")) > 0 ? true : false;
            boolean enableLinks = cursor.getInt(cursor.getColumnIndex("enable_links")) > 0 ? true : false;

            message.setGoodMail(goodmail);
            message.setHasEmbeddedImages(hasImages);
            message.setMarketing(showImages);
            message.setPromotion(enableLinks);

            String fromName = cursor.getString(cursor.getColumnIndex("from_name"));
            String fromAddress = cursor.getString(cursor.getColumnIndex("from_email"));
            message.setSender(new EmailAddress(fromName, fromAddress));

            message.setSubject(cursor.getString(cursor.getColumnIndex("subject")));

            String toName = cursor.getString(cursor.getColumnIndex("to_name"));
            String toAddress = cursor.getString(cursor.getColumnIndex("to_email"));
            message.setRecipient(new EmailAddress(toName, toAddress));

            String snippet = "";

            // preview text queries won't return this column name
            int index = cursor.getColumnIndex("snippet");
            if (index != -1) {
                snippet = cursor.getString(index);
            }

            if (TextUtils.isEmpty(snippet)) {
                snippet = "";
            }

            message.setFragment(snippet);
            message.setReceivedTime(cursor.getLong(cursor.getColumnIndex("date")));
            message.setHasAttachments(cursor.getInt(cursor.getColumnIndex("attachmentCount")));

            String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
            message.setFolder(folderName);

            boolean isMessageFlagged = cursor.getInt(cursor.getColumnIndex("flagged")) > 0 ? true : false;
            boolean isMessageRead = cursor.getInt(cursor.getColumnIndex("seen")) > 0 ? true : false;
            boolean isSpamMessage = MailFolder.isSpamName(folderName);
            message.setFlagged(isMessageFlagged);
            message.setSeen(isMessageRead);
            message.getFlags().spam = isSpamMessage;
        }

        return message;
    }



    /**
     * Null-safe accessor: a null account gives null.
     */
    public static String getAccountEmail(Account account) {
        String accountEmail = null;
        if (account != null) {
            accountEmail = account.getEmail();
        }
        return accountEmail;
    }

    /**
     * Copies visibility and titles from the message fragment's cached action menu onto the
     * toolbar, but only when that cache belongs to the fragment's current message (its owner id
     * equals the message id). The attachment-list item shows only when its cached label is checked
     * and the mail view is not busy.
     */
    public static void updateToolbarMenu(Toolbar toolbar, MenuLabelCache menu, MessageFragment messageFragment, MailView mailView) {
        boolean anyAttachments = false;
        if (messageFragment != null && mailView != null && menu != null && messageFragment.getMessageId() == menu.getOwnerId()) {
            Menu actionMenu = toolbar.getMenu();
            if (actionMenu != null) {
                MenuLabelCache messageFragmentMenu = null;
                if (messageFragment != null) {
                    messageFragmentMenu = messageFragment.getActionMenu();
                }

                if (messageFragmentMenu != null) {
                    MenuLabel attachmentLabel = messageFragmentMenu.getItem(R.id.action_show_attachment_list);
                    boolean value = attachmentLabel != null ? attachmentLabel.isChecked() : false;
                    anyAttachments = !mailView.isBusy() && value ? true : false;
                    actionMenu.findItem(R.id.action_show_attachment_list).setVisible(anyAttachments);
                    updateMenuItem(actionMenu, R.id.action_star, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_unstar, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_delete, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_archive, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_mark_as_unread, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_mark_as_read, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_spam, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_unspam, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_move, messageFragmentMenu);

                    updateMenuItem(actionMenu, R.id.action_reply, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_reply_all, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_forward, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_share, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.reply_submenu, messageFragmentMenu);

                    updateMenuItem(actionMenu, R.id.submenu_action_reply, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.submenu_action_reply_all, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.submenu_action_forward, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_unsubscribe, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_stack_feedback, messageFragmentMenu);
                    updateMenuItem(actionMenu, R.id.action_print, messageFragmentMenu);

                    updateMenuItem(actionMenu, R.id.action_it_is_card, messageFragmentMenu);
                }
            }
        }
    }

    /**
     * An item with a checked cached label is shown with the cached title; with no cached label it
     * is hidden and keeps its title. Every id passed must exist in the toolbar menu, since the
     * item is used without a null check.
     */
    private static void updateMenuItem(Menu actionMenu, int menuItemId, MenuLabelCache messageFragmentMenu) {
        MenuItem item = actionMenu.findItem(menuItemId);

        MenuLabel menuLabel = messageFragmentMenu.getItem(menuItemId);
        boolean visible = false;
        if (menuLabel != null) {
            visible = menuLabel.isChecked() ? true : false;
            item.setTitle(menuLabel.getLabel());
        }
        item.setVisible(visible);
    }

    /**
     * Maps a toolbar item to the fragment's numeric action id and runs fragment.handleAction 200
     * ms later. The attachment-list item is handled at once, and unknown ids return false. Star
     * and unstar, spam and unspam, and each reply or forward pair share one id. A null fragment
     * consumes nothing.
     */
    public static boolean handleMenuItemClick(MenuItem item, final MessageFragment fragment, MailView mailView) {
        boolean consumed = true;
        if (fragment == null) {
            consumed = false;
        } else {
            final int actionId;

            switch (item.getItemId()) {
                case R.id.action_star:
                case R.id.action_unstar:
                    actionId = 8;
                    break;
                case R.id.action_delete:
                    actionId = 12;
                    break;
                case R.id.action_archive:
                    actionId = 10;
                    break;
                case R.id.action_mark_as_unread:
                    actionId = 102;
                    break;
                case R.id.action_mark_as_read:
                    actionId = 101;
                    break;
                case R.id.action_spam:
                case R.id.action_unspam:
                    actionId = 11;
                    break;
                case R.id.action_move:
                    actionId = 9;
                    break;
                case R.id.submenu_action_reply:
                case R.id.action_reply:
                    actionId = 36;
                    break;
                case R.id.submenu_action_reply_all:
                case R.id.action_reply_all:
                    actionId = 37;
                    break;
                case R.id.submenu_action_forward:
                case R.id.action_forward:
                    actionId = 38;
                    break;
                case R.id.action_share:
                    actionId = 39;
                    break;
                case R.id.action_snooze:
                    actionId = 9001;
                    break;
                case R.id.action_unsubscribe:
                    actionId = 135;
                    break;
                case R.id.action_stack:
                    actionId = 136;
                    break;
                case R.id.action_stack_feedback:
                    actionId = 124;
                    break;
                case R.id.action_print:
                    actionId = 127;
                    break;
                case R.id.action_it_is_card:
                    actionId = 128;
                    break;
                case R.id.action_show_attachment_list:
                    // The mail view gets the fragment's messages only when the thread has more
                    // than one entry; the click counts as consumed either way.
                    final ArrayList<AttachmentLink> attachments = fragment.getThreadMessages();
                    if (attachments != null && attachments.size() > 1) {
                        SparseArray<FullMailMessage> messages = fragment.getMessages();
                        if (messages != null && messages.size() > 0) {
                            mailView.updateItems(messages);
                        }
                    }
                    return consumed;
                case R.id.action_create_event:
                    actionId = 137;
                    break;
                default:
                    actionId = -1;
                    break;
            }

            if (actionId != -1) {
                // The Handler binds to the calling thread's looper and captures the final
                // actionId; the method returns true before the action runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment.handleAction(actionId);
                    }
                }, 200);
            } else {
                consumed = false;
            }
        }

        return consumed;
    }


    /**
     * Orders folders by name with String.compareTo, so the order is case-sensitive and every
     * upper-case letter sorts before any lower-case one ("Zeta" before "alpha"). Null folders and
     * null names sort first.
     */
    public static class FolderComparator implements Comparator{

        @Override
        public int compare(Object f1, Object f2) {
            return compareFolders((MailFolder)f1, (MailFolder)f2);
        }

        public int compareFolders(MailFolder f1, MailFolder f2) {
            if (f1 != null && f2!= null) {
                String n1 = f1.getName();
                String n2 = f2.getName();
                if (n1 == null || n2 == null) {
                    return compareNulls(n1, n2);
                } else {
                    return n1.compareTo(n2);
                }
            }

            return compareNulls(f1, f2);
        }

        private int compareNulls(Object a, Object b) {
            if (a == null && b == null) {
                return 0;
            } else if (a == null && b != null) {
                return -1;
            }

            return 1; // (a != null && b == null)
        }
    }


    /**
     * Returns 0 when the package lookup fails; getVersionCode returns -1 in the same case.
     */
    public static int getAppVersionCode(Context context) {
        int appVersion = 0;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    /**
     * From KitKat, only high-accuracy and sensors-only modes count, so battery-saving mode and a
     * missing setting both count as off. Earlier releases count any non-empty allowed-providers
     * string as on.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                    || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /**
     * Scans from the first row and returns the zero-based index of the first row for the account
     * whose local or group id matches. It returns -1 for a local id of 0, a null or empty cursor,
     * or no match. The cursor is left on the found row, or after the last row.
     */
    public static int findMessagePosition(Cursor cursor, int localId, int groupId, int accountId) {

        int position  = 0;
        if (localId == 0 || cursor == null || cursor.getCount() <= 0) {
            return -1;
        }

        int localIdColumnIndex = cursor.getColumnIndex("lid");
        int accountIdColumnIndex = cursor.getColumnIndex("aid");
        int groupIdColumnIndex = cursor.getColumnIndex("gid");
        if (cursor.moveToFirst()) {

            do {
                if ((cursor.getInt(localIdColumnIndex) == localId || cursor.getInt(groupIdColumnIndex) == groupId)
                        && cursor.getInt(accountIdColumnIndex) == accountId) {
                    return position;
                }

                position++;
            } while (cursor.moveToNext());
        }

        return -1;
    }

    /**
     * Same scan keyed by conversation id and account id; -1 for a null or empty cursor or when
     * nothing matches.
     */
    public static int findMessagePositionByCid(Cursor cursor, String conversationId, int accountId) {

        int position  = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            return -1;
        }

        int cidColumnIndex = cursor.getColumnIndex("cid");
        int accountIdColumnIndex = cursor.getColumnIndex("aid");
        if (cursor.moveToFirst()) {

            do {

                if (cursor.getString(cidColumnIndex).equals(conversationId) && cursor.getInt(accountIdColumnIndex) == accountId) {
                    return position;
                }

                position++;
            } while (cursor.moveToNext());
        }

        return -1;
    }

    /**
     * From KitKat, only width=device-width is set. Older releases also fix the initial and maximum
     * scale at 1.0, which disables zooming.
     */
    public static String  viewportMetaTag() {

        String viewport = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {

            viewport = "<meta name=\"viewport\" content=\"width=device-width\">";
        } else {

            viewport = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\">";
        }

        return viewport;
    }

    public static int nextId() {
        return idCounter.incrementAndGet();
    }

    /**
     * True unless AppGlobals reports a test build; a resource lookup failure during that check
     * keeps the phone answer.
     */
    public static boolean isPhoneLayout() {
        boolean phone = true;
        try {
            if(AppGlobals.isTestBuild()) {
                phone = false;
            }
        } catch (Resources.NotFoundException e) {
            //do nothing
        }
        return phone;
    }

    /**
     * Reorders the default stacks by a saved JSON array of objects holding name, view type and
     * visibility. Saved entries whose stack still exists come first in saved order with their
     * visibility applied (visible when the flag is missing), and unsaved stacks follow in default
     * order. Entries for stacks that no longer exist, malformed entries and repeats are skipped.
     * Unparseable or empty saved data returns the defaults untouched.
     */
    public static ArrayList<StackFilter> applyStackOrder(String storedOrderJson, ArrayList<StackFilter> defaultStacks) {

        if (defaultStacks == null || defaultStacks.isEmpty()) {
            return defaultStacks;
        }

        JSONArray storedOrder = null;
        try {
            storedOrder = new JSONArray(storedOrderJson);
        } catch (Exception e) {
            // no order saved yet
        }

        if (storedOrder == null || storedOrder.length() <= 0) {
            return defaultStacks;
        }

        // lookup by stack key
        LinkedHashMap<String, StackFilter> remainingStacks = new LinkedHashMap<String, StackFilter>();
        for (StackFilter stackFilter : defaultStacks) {
            remainingStacks.put(getStackKey(stackFilter), stackFilter);
        }

        // revive saved order
        ArrayList<StackFilter> reorderedStacks = new ArrayList<StackFilter>();
        for (int i=0; i < storedOrder.length(); i++) {
            try {
                JSONObject obj = storedOrder.getJSONObject(i);
                String stackKey = buildStackKey(obj.getString("com.garrobex.mobile.mail.ORDERED_STACK_NAME_FIELD"),
                        obj.getInt("com.garrobex.mobile.mail.ORDERED_STACK_FILTER_VIEW_TYPE_FIELD"));
                // remove() makes a repeated saved entry find nothing the second time, so each
                // stack is placed once.
                StackFilter stackFilter = remainingStacks.remove(stackKey);
                if (stackFilter != null) {
                    boolean visibile = obj.optBoolean("com.garrobex.mobile.mail.ORDERED_STACK_IS_VISIBLE", true);
                    stackFilter.setEnabled(visibile);
                    reorderedStacks.add(stackFilter);
                }
            } catch (Exception e) {
                // skip
            }
        }

        // check if we have remaining stacks
        if (!remainingStacks.isEmpty()) {
            for (StackFilter stackFilter : remainingStacks.values()) {
                reorderedStacks.add(stackFilter);
            }
        }

        // double check if we got sortedStacks
        if (!reorderedStacks.isEmpty()) {
            defaultStacks = reorderedStacks;
        }

        return defaultStacks;
    }

    /**
     * Joins name and view type with an underscore: "Photos" and 5 give "Photos_5".
     */
    public static String buildStackKey(String stackName, int filterViewType) {
        return stackName + "_" + filterViewType;
    }

    public static String getStackKey(StackFilter stackFilter) {
        return buildStackKey(stackFilter.getName(), stackFilter.getViewType());
    }

    /**
     * Builds and shows the thank-you dialog 100 ms later on the calling thread's looper, and skips
     * it if the host activity is finishing by then. A context that is neither an activity nor a
     * one-level wrapper of one still shows it.
     */
    public static void showFeedbackThanks(final Context context) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,
                        Utils.getDialogStyle());
                // set dialog message
                alertDialogBuilder.setMessage(R.string.feedback_thank_you_long);

                alertDialogBuilder.setPositiveButton(context.getString(R.string.ok_button),
                        null);
                alertDialogBuilder.setCancelable(true);
                Activity hostActivity = Utils.getHostActivity(context);
                if (hostActivity == null || !hostActivity.isFinishing()) {
                    alertDialogBuilder.show();
                }
            }
        }, 100);
    }

    /**
     * Writes the text, encoded with the default charset, to a log directory under the external
     * cache directory, replacing any existing file of that name. The path is returned even when
     * writing failed.
     */
    public static String writeLogFile(String log, String fileName) {

        File myDirectory = new File(AppGlobals.appContext.getExternalCacheDir(), "Alto_log");
        myDirectory.mkdirs();
        String filePath = myDirectory.getPath() + "/" + fileName;
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filePath);
            stream.write(log.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return filePath;
    }


    /**
     * Builds the full message from cached JSON, with drafts going through buildThreadMessage, then
     * overlays the list row's state. That state is the flags, account, folder, spam flag, unique
     * id and conversation id, plus sender and fragment when the parsed message lacks them. The
     * result is cached only when it has no attachments. Parse errors, other exceptions and
     * out-of-memory errors are reported and give null.
     */
    public static FullMailMessage mergeMessageFromJson(String cachedData, FullMailMessage message) {

        FullMailMessage archiveMessage = null;
        try {
            if (!TextUtils.isEmpty(cachedData) && message != null) {
                final String folder = message.getFolder();
                if ("DRAFTS".equalsIgnoreCase(folder)) {
                    archiveMessage = buildThreadMessage(message, cachedData);
                } else {

                    JSONArray jsonPartArray = new JSONArray(cachedData);
                    JSONObject messageObject = jsonPartArray.getJSONObject(0);
                    archiveMessage = new FullMailMessage(messageObject, false, false, false, message.getAccountIndex());
                }

                if (archiveMessage != null) {
                    // The row's Capabilities hold the list's read, flagged, goodmail, image and
                    // link settings, which take precedence over the JSON values.
                    Capabilities capab = message.getFlags();
                    if (capab != null) {
                        archiveMessage.setGoodMail(capab.isGoodmail());
                        archiveMessage.setMarketing(capab.isShowImages());
                        archiveMessage.setPromotion(capab.isLinksEnabled());
                        archiveMessage.setHasEmbeddedImages(capab.hasEmbeddedImages());

                        archiveMessage.setSeen(capab.isSeen());
                        archiveMessage.setFlagged(capab.isFlagged());
                    }
                }


                archiveMessage.setAccountIndex(message.getAccountIndex());
                archiveMessage.getFlags().spam = MailFolder.isSpamName(folder);
                archiveMessage.setFolder(folder);
                archiveMessage.setUniqueId(message.getUniqueId());
                if (message.getConversationId() != null) {
                    archiveMessage.setConversationId(message.getConversationId());
                }

                if (archiveMessage.getSender() == null) {
                    archiveMessage.setSender(message.getSender());
                }

                if (TextUtils.isEmpty(archiveMessage.getFragment())) {
                    archiveMessage.setFragment(message.getFragment());
                }

                if (archiveMessage.getAttachments2() == null || archiveMessage.getAttachments2().size() == 0) {
                    AppGlobals.getSession().getMessageCache().store(archiveMessage);
                }
            }
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(new Exception("Utils.parseMessage() caught JSONException"));
        } catch (Exception e) {
            logException(e);
        } catch (OutOfMemoryError e) {
            logException(new Exception(e.getMessage()));
        }

        return archiveMessage;
    }

    /**
     * Returns a DraftMessage copied from the list row and, when possible, filled with sender,
     * fragment, recipients, body and attachments from the cached data. The data is parsed as a
     * JSON message array first, and as a compose payload for the message's account if that yields
     * nothing. Filling needs a non-zero local id and a known account; without them the plain copy
     * comes back. A null message or empty data gives null.
     */
    public static DraftMessage buildThreadMessage(FullMailMessage message, String cachedData) {

        DraftMessage archiveMessage = null;
        DraftMessage threadMessage;
        if (message != null && !TextUtils.isEmpty(cachedData)) {

            Account account = AppGlobals.getSession().getAccountManager().findAccountById(message.getAccountIndex());
            threadMessage = new DraftMessage(message);

            if (message.getLocalId() != 0 && account != null) {

                try {
                    JSONArray jsonPartArray = new JSONArray(cachedData);
                    JSONObject messageObject = jsonPartArray.getJSONObject(0);
                    archiveMessage = new DraftMessage(messageObject, false, true, false, message.getAccountIndex());
                    // DraftMessage keeps no saved state, so a parsed draft is always saved.
                    if(archiveMessage != null) {
                        AppGlobals.getSession().getMessageCache().store(archiveMessage);
                    }
                } catch (Exception e) {
                }

                // The compose-payload parse runs only when the JSON array path produced no draft.
                if (archiveMessage == null) {
                    try {
                        final MailMessage fullMessage = MessageJsonWriter.parseComposeMessage(
                                cachedData, AppGlobals.getSession().getAccountManager().getAccounts(),
                                account.getAccountId());
                        if (fullMessage != null) {
                            archiveMessage = new DraftMessage(message);
                            // The compose payload carries the From address alone (see parseMessageSummary) and no extra headers.
                            archiveMessage.setSender(new EmailAddress("", fullMessage.getFromAddress()));
                            archiveMessage.setRecipients(fullMessage.getToList());
                            archiveMessage.setCcList(fullMessage.getCcRecipients());
                            archiveMessage.setBccList(fullMessage.getBccRecipients());
                            // The plain body is shortened by truncateSnippet, so bodies over 240
                            // characters are collapsed and cut; an empty body gives an empty
                            // fragment.
                            String snippet = fullMessage.getPlainBody();
                            if (!TextUtils.isEmpty(snippet)) {
                                snippet = Utils.truncateSnippet(snippet);
                            } else {
                                snippet = "";
                            }

                            archiveMessage.setFragment(snippet);
                            archiveMessage.setAccountId(fullMessage.getRichBody());

                            ArrayList<AttachmentLink> attachments = fullMessage.getAttachments();
                            ArrayList<AttachmentLink> inlineAttachments = fullMessage.getInlineAttachments();
                            // Regular and inline attachments are merged into one list; an empty
                            // merge leaves the draft's list unset.
                            ArrayList<AttachmentLink> totalAttachments = new ArrayList<AttachmentLink>();
                            if (attachments != null && !attachments.isEmpty()) {
                                totalAttachments.addAll(attachments);
                            }

                            if (inlineAttachments != null && !inlineAttachments.isEmpty()) {
                                totalAttachments.addAll(inlineAttachments);
                            }

                            if (!totalAttachments.isEmpty()) {
                                archiveMessage.setAttachmentList((List) totalAttachments);
                            }
                        }
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }

                // Copies the parsed fields onto the copy of the row, so the returned draft keeps
                // the row's ids and folder.
                if (archiveMessage != null) {
                    try {

                        threadMessage.setSender(archiveMessage.getSender());
                        threadMessage.setFragment(archiveMessage.getFragment());
                        threadMessage.setRecipients(archiveMessage.getRecipients());
                        threadMessage.setCcList(archiveMessage.getCcList());
                        threadMessage.setBccList(archiveMessage.getBccList());
                        threadMessage.setAccountId(archiveMessage.getAccountId());
                        ArrayList<AttachmentLink> attachments = archiveMessage.getAttachments2();
                        ArrayList<AttachmentLink> inlineAttachments = archiveMessage.getInlines();
                        ArrayList<AttachmentLink> totalAttachments = new ArrayList<AttachmentLink>();
                        if (attachments != null && !attachments.isEmpty()) {
                            totalAttachments.addAll(attachments);
                        }

                        if (inlineAttachments != null && !inlineAttachments.isEmpty()) {
                            totalAttachments.addAll(inlineAttachments);
                        }

                        if (!totalAttachments.isEmpty()) {
                            threadMessage.setAttachmentList((List) totalAttachments);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.logException(e);
                    }
                }
            }
        } else {
            threadMessage = null;
        }

        return threadMessage;
    }

    /**
     * Reads the body from getAccountId. Plain-text bodies get every line-break form turned into
     * <br />, so "a\r\nb" becomes "a<br />b". With layoutId above 1, a body with no visible text
     * gets two <br> appended; the text check uses getTag when set, otherwise the body stripped by
     * Html.fromHtml. Everything from the image-attachment header div onward is cut off.
     */
    public static String getMessageBodyForDisplay(FullMailMessage message, int layoutId) {

        String body = message.getAccountId();
        if (!TextUtils.isEmpty(body)) {

            if (message.isPlainText()) {
                body = body.replaceAll("(\r\n|\n\r|\r|\n)", "<br />");
            }

            if (layoutId > 1) {

                // add more white space when body lacks content.
                String bodyText = message.getTag();
                if (bodyText == null) {
                    bodyText = Html.fromHtml(body).toString();
                }

                if (bodyText.isEmpty()) {
                    body += "<br><br>";
                }
            }

            if (body.contains("<div id='AOLImageAttachmentHeader'")) {
                body = body.substring(0, body.indexOf("<div id='AOLImageAttachmentHeader'"));
            }
        }

        return body;
    }

    public static Pair<Integer, Integer> makePair(int code, int value) {

        return new Pair<Integer, Integer>(code, value);
    }

    /**
     * Replaces the view's long-click listener with one that shows the message at the view's left
     * edge, starting at its vertical centre on screen, and consumes the long click. The toast uses
     * the session's top activity at click time.
     */
    public static void setLongClickToast(final String message, final int duration, final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {

                final Toast toast = Toast.makeText(AppGlobals.getSession().getTopActivity(), message, duration);
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);

                toast.setGravity(Gravity.TOP|Gravity.LEFT, pos[0], pos[1] + view.getHeight()/2);
                toast.show();
                return true;
            }
        });
    }

    /**
     * The string is resolved with the top activity when this is called, not when the view is
     * long-pressed.
     */
    public static void setLongClickToast(@StringRes int res, final int duration, final View view) {

        String message = AppGlobals.getSession().getTopActivity().getString(res);
        setLongClickToast(message, duration, view);
    }

    /**
     * Wraps the text of each anchor longer than longWordLength in a var element with the long-word
     * class, keeping the anchor tags. (.+?) stops at line ends, so a link whose text spans lines
     * is left alone. The length counts every character of the anchor body, inner tags included.
     * Shorter anchors are copied through by the next appendReplacement or by appendTail.
     */
    public static String wrapLongWords(String content) {

        try {

            Matcher m = Pattern.compile("(<a[^>]+>)(.+?)(<\\/a>)").matcher(content);
            StringBuffer newContent = new StringBuffer();
            String linkText = "";
            int longestWord = longWordLength;
            boolean changed = false;
            while (m.find()) {

                linkText = m.group(2);
                if (!TextUtils.isEmpty(linkText) && linkText.length() > longestWord) {

                    changed = true;

                    StringBuilder sb = new StringBuilder(linkText.length());
                    sb.append(m.group(1));
                    sb.append("<var class=\"alto-long-word\">");
                    sb.append(linkText);
                    sb.append("</var>");
                    sb.append(m.group(3));
                    // '$' in link text or tags is escaped so appendReplacement copies it
                    // literally.
                    String append = sb.toString().replaceAll("\\$", "\\\\\\$");
                    m.appendReplacement(newContent, append);
                }
            }

            if (changed) {
                m.appendTail(newContent);
                content = newContent.toString();
            }
        } catch (OutOfMemoryError e) {
            Utils.logException(new Exception(e.getMessage()));
        } catch (Exception e) {
            logException(e);
        }

        return content;
    }


    /**
     * -1 when the lookup fails; storeVersionCode saves this value.
     */
    public static int getVersionCode(Context context) {

        int appVersion = -1;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.info(TAG, "NameNotFoundException: " + e.getLocalizedMessage());
        }

        return appVersion;
    }

    /**
     * Same lookup as getAppVersionName, but it logs a failure at info level instead of reporting
     * it.
     */
    public static String getVersionName(Context context) {

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.info(TAG, "NameNotFoundException: " + e.getLocalizedMessage());
        }

        return appVersion;
    }

    /**
     * Reads the code saved by storeVersionCode; -1 before anything is stored.
     */
    public static int getStoredVersionCode(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getInt
                ("prefs_app_version_code", -1);
    }


    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void storeVersionCode(Context context) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt
                ("prefs_app_version_code", getVersionCode(context)).apply();
    }


    /**
     * Reads the stored message JSON and returns the replyToAddrs field of its first object.
     * optString gives "" when the field is absent, and null comes back when nothing is stored or
     * parsing fails.
     */
    public static String getReplyToAddress(Context context, int groupId, int accountId) {

        String json = DbQueryHelper.getStoredMessageBody(context, groupId, accountId);
        String replyTo = null;
        if(!TextUtils.isEmpty(json)) {

            try {
                final JSONArray jsonPartArray = new JSONArray(json);
                final JSONObject messageObject = jsonPartArray.getJSONObject(0);
                replyTo = messageObject.optString("replyToAddrs");
            } catch (JSONException e) {
                Logger2.error(TAG, " Error parsing message  " + e.toString());
            }
        }

        return replyTo;
    }


    /**
     * For an Activity, opens the URL in a Custom Tab themed with the toolbar colour and slide
     * animations; if that throws, a plain ACTION_VIEW intent is tried. Non-activity contexts open
     * nothing and return false. Returns true once either launch call has returned normally.
     */
    public static boolean launchUrl(Context context, String url) {

        boolean launched = false;
        if (context != null) {
            try {
                if (context instanceof Activity) {

                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                    // set toolbar color before invoking build()
                    builder.setToolbarColor(ContextCompat.getColor(context,
                            ThemeManager.isDarkTheme() ? R.color.dark_action_bar_color : R.color.actionbar_background_color));

                    builder.setStartAnimations(context, R.anim.slide_in_from_right, R.anim.slide_left_out);
                    builder.setExitAnimations(context, android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right);

                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(context, Uri.parse(url));
                    launched = true;
                }
            } catch (Exception e) {
            }
        }

        // A failure of the fallback is reported to Crashlytics and logged, and false is returned.
        if (!launched) {
            try {
                if (context != null && (context instanceof Activity)) {

                    Intent testIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(testIntent);
                    launched = true;
                }
            } catch (Exception e) {
                Utils.logException(new Exception(" launchActionViewIntent() Exception , error " + e.toString()));
                Logger2.error(TAG, "launchActionViewIntent() Exception !!!, e:" + e);
            }
        }

        return launched;
    }


    /**
     * -1 for a null context, otherwise the configuration's orientation constant.
     */
    public static int getOrientation(Context ctx) {
        return ctx != null ? ctx.getResources().getConfiguration().orientation : -1;
    }

    public static boolean isPortrait(Context ctx) {
        return getOrientation(ctx) == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * whether the current layout should be presented full width
     */
    public static boolean isSingleColumn(Context ctx) {
        // Any device that is not 7-inch is single column; a 7-inch one is single column only in
        // portrait with the tablet layout.
        return !AppGlobals.is7InchDevice() || (isPortrait(ctx) && AppGlobals.isTabletLayout());
    }

    /**
     * Returns the size of the given directory (in bytes)
     * Save references to the actual (file) children in case they need to be deleted individually
     *
     * @param dir
     * @return dir size
     */
    public static long getFolderSize(File dir, ArrayList<File> children) {

        long size = 0;
        if (dir != null && dir.isDirectory() && children != null) {

            File[] files = dir.listFiles();
            if (files != null && files.length != 0) {
                // Sum the size of all files in this dir
                for (File file : files) {
                    // Files are collected and summed. Anything else is recursed into, and an entry
                    // that turns out not to be a directory adds 0.
                    if (file.isFile()) {
                        children.add(file);
                        size += file.length();
                    } else {
                        // Recursively call getFolderSize for sub dirs
                        size += getFolderSize(file, children);
                    }
                }
            }
        }

        return size;
    }


    /**
     * Removes one <p ...dir=...> ... </p> wrapper when it spans the whole string: <p dir="ltr">Hi
     * <b>x</b></p> gives Hi <b>x</b>. A paragraph without a dir attribute, or text outside the
     * paragraph, leaves the string unchanged. $ also matches before a final line break, so a
     * trailing newline does not block the match.
     */
    public static String stripParagraphWrapper(String html) {

        if (!TextUtils.isEmpty(html)) {

            // (?i) means ignore case, used in matcher.find()
            String pattern = "(?i)^(?:<p\\s+[^>]*)(?:dir=\\s*[^>]*)>([\\S\\s]*)<\\/p>$";
            Matcher m2 = Pattern.compile(pattern).matcher(html);
            if (m2.find()) {

                html = m2.group(1);
            }
        }

        return html;
    }


    /**
     * Converts the editable's spans to HTML, unwraps the outer paragraph and trims surrounding
     * whitespace.
     */
    public static String getHtmlFromEditText(EditText editTextView) {

        String html = Html.toHtml(editTextView.getText());
        html = stripParagraphWrapper(html);
        html = html.trim();
        return html;
    }

    public static void setHtmlToEditText(EditText editTextView, String html) {

        editTextView.setText(Html.fromHtml(html));
    }


    /**
     * Reads the raw resource line by line with the default charset and ends every line with '\n',
     * so a last line without a break gains one. A read or close failure gives null.
     */
    public static String readRawResource(Context context, int resourceId) {

        InputStream inputStream = null;
        BufferedReader in = null;
        StringBuilder buffer = new StringBuilder();
        String line;
        try {
            inputStream = context.getResources().openRawResource(resourceId);
            in = new BufferedReader(new InputStreamReader(inputStream), 8192);
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }

        } catch (IOException e) {

            return null;
        } finally {

            try {

                if (inputStream != null) {

                    inputStream.close();
                }

                if (in != null) {

                    in.close();
                }
            } catch (IOException e) {

                return null;
            }
        }

        return buffer.toString();
    }


    /**
     * Joins entries with ", ", each as "label (size)" from formatAttachment; 2048 bytes shows as
     * "2" followed by the KB resource string. Null or empty lists give "".
     */
    public static String formatAttachments(ArrayList<AttachmentLink> list) {

        StringBuilder displayName = new StringBuilder("");
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {

                if (i > 0) {

                    displayName.append(", ");
                }

                String name = formatAttachment(list.get(i));
                displayName.append(name);
            }
        }

        return displayName.toString();
    }

    /**
     * Trims the label and appends the formatFileSize text in parentheses; a null link gives null.
     */
    public static String formatAttachment(AttachmentLink attachmentLink) {

        String displayName = null;
        if (attachmentLink  != null) {

            StringBuilder sb = new StringBuilder(attachmentLink.getLabel().trim());
            sb.append(" (").append(Utils.formatFileSize(attachmentLink.getSize())).append(")");
            displayName = sb.toString();
        }

        return displayName;
    }

    /**
     * Opens the chooser for a share intent built for an attachment. A null intent shares nothing.
     */
    public static void shareAttachment(Intent shareIntent, Activity activity) {
        // Nothing happens for a null intent or activity; the chooser has no title.
        if (shareIntent != null && activity != null) {
            activity.startActivity(Intent.createChooser(shareIntent, null));
        }
    }

    /**
     * From KitKat, loads the HTML into an off-screen WebView with an asset base URL, so relative
     * references resolve against the app's assets, and prints once the page has finished loading.
     * Older releases and empty content do nothing. The WebView is created here, so this must run
     * on the UI thread.
     */
    public static void printHtml(final Context context, final String textContent, final String subject) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            WebView webView = new WebView(context);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load navigations itself instead of passing
                    // them to another app.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    printWebView(context, view, subject);
                }
            });

            if (!TextUtils.isEmpty(textContent)) {

                webView.loadDataWithBaseURL("file:///android_asset/", textContent, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * The job name is the app name followed directly by the subject, with no separator; default
     * print attributes are used.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void printWebView(final Context context, final WebView webView, final String subject) {

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = context.getString(R.string.app_name) + subject;
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }


    /**
     * Opens the local file whose path is the link's alias through the attachment manager; links
     * without an alias are ignored.
     */
    public static void openAttachment(AttachmentLink attachmentLink, Context context) {

        if (attachmentLink != null && context != null && !TextUtils.isEmpty(attachmentLink.getAlias())) {

            AppGlobals.getSession().getAttachmentManager().viewFile2(new File(attachmentLink.getAlias()), context);
        }
    }

    /**
     * Captures the view's drawing cache, scales it to 400 px high keeping the aspect ratio,
     * compresses it to JPEG at quality 40 and returns Base64 without line breaks. Example: a
     * 1080x1600 capture has ratio 4 and becomes 270x400. Any exception is reported and gives "".
     */
    public static String encodeViewAsImage(View view) {

        String encodedImage = "";
        try {
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int height = 400;
            float ratio = (float) bitmap.getHeight() / height;
            int scaledWidth = (int) (bitmap.getWidth() / ratio);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, height, true);

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
            byte[] data = bos.toByteArray();
            encodedImage = Base64.encodeToString(data, Base64.NO_WRAP);
            view.setDrawingCacheEnabled(false);
        } catch (Exception e) {
            logException(e);
        }

        return encodedImage;
    }


    /**
     * Drops every cached format, so the next formatDateAndColor call rebuilds them with the
     * current locale and pattern resources.
     */
    public static void resetDateFormats() {
        todayDateFormat = null;
        pastWeekDateFormat = null;
        fullMonthDateFormat = null;
        thisMonthDateFormat = null;
        fullMonthYearDateFormat = null;
        notCurrentYearDateFormat = null;
    }


    public static String appendSenderName(String senderName, String email, boolean appendLastName) {

        String displayName = "";
        boolean hasName = false;
        if(TextUtils.isEmpty(senderName)) {

            displayName = email;
            if (displayName.contains("@")) {

                displayName = displayName.substring(0, displayName.indexOf('@'));
            }

            if (displayName.contains(".")) {

                String firstName = displayName.substring(0, displayName.indexOf('.'));

                if(displayName.length() < 2) {
                    displayName = displayName.substring(displayName.indexOf('.') + 1);
                } else if(appendLastName) {
                    displayName = firstName + " " + displayName.substring(displayName.indexOf('.') + 1, displayName.indexOf('.') + 2);
                } else {
                    displayName = firstName;
                }
            }

        } else {

            hasName = true;
            displayName = senderName;
        }

        if(hasName) {
            if (!displayName.contains(",") && displayName.contains(" ")) {

                String firstName = displayName.substring(0, displayName.indexOf(' '));
                if (!firstName.equalsIgnoreCase("the")) {
                    if (firstName.length() == 1 && displayName.substring(displayName.indexOf(" ")).length() > 1) {
                        firstName = displayName.substring(displayName.indexOf(" ") + 1);
                    } else if (appendLastName && (displayName.indexOf(' ') >= 0 && displayName.length() > displayName.indexOf(" ") + 2)) {
                        firstName += " " + displayName.substring(displayName.indexOf(' ') + 1, displayName.indexOf(' ') + 2);
                    }
                    displayName = firstName;
                }
            } else if (displayName.contains(".")) {
                String firstName = displayName.substring(0, displayName.indexOf('.'));

                if(displayName.length() < 2) {
                    firstName = displayName.substring(displayName.indexOf('.') + 1);
                } else if(appendLastName && (firstName.indexOf(' ') >= 0 && firstName.length() > firstName.indexOf(' ') + 2) ) {
                    firstName = firstName + " " + firstName.substring(firstName.indexOf('.') + 1,
                            firstName.indexOf('.') + 2);
                }
                displayName = firstName;
            } else if(displayName.contains(",")) {
                String firstPart = displayName.substring(0, displayName.indexOf(","));
                if(firstPart.contains(" ")) {
                    displayName = firstPart.substring(0, displayName.indexOf(" "));
                } else {
                    String lastName = displayName.substring(displayName.indexOf(",") + 1).trim();
                    int idx = 0;
                    while(idx < lastName.length() && lastName.charAt(idx) > ' ')idx++; // skip alphanumeric chars

                    lastName = lastName.substring(0, idx);
                    if(appendLastName && !TextUtils.isEmpty(firstPart)) {
                        displayName = lastName + " " + firstPart.substring(0, 1);
                    } else {
                        displayName = lastName;
                    }
                }
            }
        }

        return displayName;
    }

    /**
     * Compares only the language code, so every English region counts; the app locale must be set.
     */
    public static boolean isEnglishLocale() {
        return AppGlobals.getLocale().getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage());
    }

    /**
     * Without contacts permission this returns null. Otherwise it first collects the contact ids
     * whose group-membership row points at groupId, then queries each contact's email rows. It
     * returns one entry per address with its display name, so a contact with two addresses yields
     * two entries and one with none yields nothing.
     */
    public static List<ParcelableAttachment> getContactsInGroup(Context context, String groupId) {

        List<ParcelableAttachment> attachmentList = null;
        if(PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            attachmentList = new ArrayList<ParcelableAttachment>();
            Cursor cursor = context.getContentResolver()
                        .query(ContactsContract.Data.CONTENT_URI,
                                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                                ContactsContract.Data.MIMETYPE + "=? AND "
                                + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId},
                        null);

            List<String> idList = new ArrayList<String>();
            if(cursor != null) {

                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(0);
                    String gId = cursor.getString(1);
                    // Repeats the query's group filter on the returned value before keeping the
                    // contact id.
                    if (gId.equals(groupId)) {
                        idList.add(contactId);
                    }
                }

                cursor.close();
            }

            for(String groupContactId : idList) {
               cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA},
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ",
                            new String[]{groupContactId}, null);
                while (cursor.moveToNext()) {

                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                    String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                    ParcelableAttachment parcelAttachment = new ParcelableAttachment(name, address, null);
                    attachmentList.add(parcelAttachment);
                }

                cursor.close();
            }
        }

        return attachmentList;
    }


    /**
     * Passes -1, so no extra intent flags are added.
     */
    public static void openMapsForAddress(Context context, String address) {
        openMapsForAddress(context, address, -1);
    }

    /**
     * geo:0,0?q= asks a maps app to search for the URL-encoded address. UTF-8 is always available,
     * so the unencoded branch only satisfies the checked exception.
     */
    public static void openMapsForAddress(Context context, String address, int flags) {

        try {
            openUri(context, Uri.parse(String.format("geo:0,0?q=%s", URLEncoder.encode(address, "UTF-8"))), flags);
        } catch (UnsupportedEncodingException e) {
            openUri(context, Uri.parse(String.format("geo:0,0?q=%s", address)), flags);
        }
    }

    /**
     * The strings are inserted as given: "1.5" and "-2.25" give geo:1.5,-2.25.
     */
    public static void openMapsForCoordinates(Context context, String latitude, String longitude) {

        openUri(context, Uri.parse(String.format("geo:%s,%s", latitude, longitude)));
    }

    public static void openUri(Context context, Uri uri) {
        openUri(context, uri, -1);
    }

    /**
     * Starts ACTION_VIEW only when some activity resolves it, so an unhandled URI is ignored
     * without a message; an ActivityNotFoundException shows the can't-launch-maps toast. -1 means
     * no extra flags.
     */
    public static void openUri(Context context, Uri uri, int flags) {

        if (context != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (flags != -1) {
                intent.addFlags(flags);
            }

            try {
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Utils.showToast(context, R.string.can_not_launch_maps_app);
            }
        }
    }


    /**
     * With one account or none this always reports online. With more, it uses the session's online
     * state and shows the error dialog when offline.
     */
    public static boolean ensureOnline(Activity activity, int titleResourceId, int messageResourceId) {

        boolean online = !(AppGlobals.getSession().getAccountManager().getAccountCount() > 1) ? true
                : AppGlobals.getSession().isOnline() ? true : false;
        if (!online) {
            Utils.showErrorDialog(activity, titleResourceId, messageResourceId);
        }

        return online;
    }
    /**
     * A single OK button, set as the negative button, cancels the dialog; the dialog is shown
     * unless the activity is finishing.
     */
    public static void showErrorDialog(Activity activity, int titleResourceId, int messageResourceId) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, getDialogStyle());
        builder.setTitle(titleResourceId);
        builder.setMessage(messageResourceId);

        builder.setNegativeButton(R.string.ok_button, dialogClickListener);
        if (activity == null || !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Same dialog with literal title and message text.
     */
    public static void showErrorDialog(Activity activity, String title, String messageText) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, getDialogStyle());
        builder.setTitle(title);
        builder.setMessage(messageText);
        builder.setNegativeButton(R.string.ok_button, dialogClickListener);
        if (activity == null || !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * When the account has an auth token but no cookie, appends "&tg=" plus the URL-encoded access
     * token, or reports and returns null if there is no access token. Accounts without an auth
     * token, or with a cookie, get the URL unchanged. '&' is appended, so the URL needs its query
     * string already.
     */
    public static String getUrlIfTgIsNeeded(String url, Account account) {

        if (account != null && !TextUtils.isEmpty(account.getAuthToken())) {
            try {
                if (TextUtils.isEmpty(account.getCookie())) {
                    if (TextUtils.isEmpty(account.getAccessToken())) {
                        logException(new Exception("getUrlIfTgIsNeeded() : account.getAccessToken() is null"));
                        return null;
                    } else {
                        url = url + "&tg=" + URLEncoder.encode(account.getAccessToken(), "UTF-8");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Sends the card's text and item ids to Metrics together with the account found by the card's
     * type value; cards without text are not tracked.
     */
    public static void trackCardSummaryAction(CardSummary card) {

        if (card != null && !TextUtils.isEmpty(card.getText())) {

            ArrayList<String> actionIds = card.getItems();
            Metrics.trackAction(card.getText(), actionIds,
                    AppGlobals.getSession().getAccountManager().findAccountById(card.getType()));
        }
    }


    /**
     * The event name depends only on whether the card was tapped in the dashboard or in the
     * message list.
     */
    public static void trackCardMainCtaEvent(boolean isDashboard, int accountId) {

        if(isDashboard) {
            Metrics.trackAction("Card in Dashboard - Tapping on Main CTA",
                    AppGlobals.getSession().getAccountManager().findAccountById(accountId));
        } else {
            Metrics.trackAction("Card in Message List - Tapping on Main CTA",
                    AppGlobals.getSession().getAccountManager().findAccountById(accountId));
        }
    }
    /**
     * Same split as trackCardMainCtaEvent, for opening the overflow menu.
     */
    public static void trackCardOverflowCta(boolean isDashboard, int accountId) {

        if(isDashboard) {
            Metrics.trackAction("Card in Dashboard - Open CTA in Overflow Menu",
                    AppGlobals.getSession().getAccountManager().findAccountById(accountId));
        } else {
            Metrics.trackAction("Card in Message List - Open CTA in Overflow Menu",
                    AppGlobals.getSession().getAccountManager().findAccountById(accountId));
        }
    }
    /**
     * Only SUCCESS counts, so missing, outdated or updating services all report unavailable.
     */
    public static boolean isGooglePlayAvailable(Context context) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }


    /**
     *whether the current stack is supported by the feature or not
     *
     * @return whether the current stack is supported
     */
    public static boolean isCurrentStackSupported() {

        StackFilter currentStackFilter = AppGlobals.getSession().getActiveFilter();
        // Only view types 5, 8, 9, 10 and 11 are supported; no active filter means unsupported.
        int stackType = currentStackFilter != null &&
                (currentStackFilter.getViewType() == 10
                        || currentStackFilter.getViewType() == 11
                        || currentStackFilter.getViewType() == 8
                        || currentStackFilter.getViewType() == 9
                        || currentStackFilter.getViewType() == 5) ?
                currentStackFilter.getViewType() : -1;
        return stackType != -1;
    }


    /**
     * Math.round on the value times 100: 3.14159 gives 3.14, and -0.125 gives -0.12 because halves
     * round toward positive infinity.
     */
    public static double roundTo2Decimals(double val) {

        try {
            val = Math.round(val * 100) / 100.0;
        } catch (Exception e) {
        }

        return val;
    }


    public static void tintIconDark(ImageView icon) {
        tintIcon(icon, R.color.dark_icon_tint_color);
    }

    /**
     * Acts only in the dark theme. The drawable is mutated first so the filter does not spread to
     * other views that share its state; color2res is a colour resource id, resolved here.
     */
    public static void tintIcon(ImageView icon, int color2res) {

        if (ThemeManager.isDarkTheme() && icon != null) {

            Drawable drawable = icon.getDrawable();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(icon.getResources().getColor(color2res), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * With more than one account, shows the remove-or-hide dialog 100 ms later unless the activity
     * is gone or no primary account exists. The callback gets 1 for result type 1 with remove
     * true, 2 for result type 1 with remove false, and 0 for result type 2. With a single account
     * nothing happens.
     */
    public static void removeOrHideAccount(final Activity activity,
                                           final String accountAddress, final boolean isDefaultAccount, final DialogResultListener callback) {

        if (AppGlobals.getSession().getAccountManager().getAccountCount() > 1) {

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (activity == null || activity.isFinishing()) {
                        logException(new Exception("RemoveOrHideAccountFromCollection(), activity.isFinishing(), activity:"
                                + (activity != null ? activity.getClass().getSimpleName() : "NULL")));
                        return;
                    }

                    String removeForDefaultStr = "";
                    if (AppGlobals.getSession().getAccountManager().getPrimaryAccount() == null) {
                        logException(new Exception("RemoveOrHideAccountFromCollection(), Globals.getDataModel().getAccountManager().getPrimaryAccount() ==  NULL"));
                        return;
                    }

                    // Only the default account gets the extra removal information text.
                    if (isDefaultAccount) {
                        removeForDefaultStr = AppGlobals.getString2(R.string.remove_info);
                    }

                    RemoveOrHideAccountDialog.RemoveOrHideAccountLayoutData layoutData = new RemoveOrHideAccountDialog.RemoveOrHideAccountLayoutData(
                            accountAddress,
                            R.layout.remove_or_hide_account_dlg,
                            R.id.remove_account_dlg_title,
                            "",
                            R.id.remove_account_dlg_msg,
                            removeForDefaultStr,
                            -1,
                            "",
                            -1,
                            "",
                            R.id.dlg_cancel_bt,
                            "",
                            R.id.dlg_ok_bt,
                            "",
                            isDefaultAccount);

                    RemoveOrHideAccountDialog dialog = new RemoveOrHideAccountDialog(
                            activity,
                            layoutData,
                            new RemoveOrHideAccountDialog.RemoveOrHideListener() {

                                @Override
                                public void onResult(int resultType, boolean remove) {

                                    switch (resultType) {

                                        case 1:

                                            Logger2.debug("+++ onDialogClose(), remove:" + remove);
                                            if (remove) {
                                                if(callback != null) {
                                                    callback.onDialogResult(1);
                                                }
                                            } else {

                                                if(callback != null) {
                                                    callback.onDialogResult(2);
                                                }
                                            }
                                            break;

                                        case 2:

                                            if(callback != null) {
                                                callback.onDialogResult(0);
                                            }
                                            break;
                                    }
                                }
                            });

                    // Checked again because the activity may have started finishing while the
                    // dialog was being built.
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                }
            }, 100);
        }
    }

    /**
     * Resolves the attribute through the theme, following references, and returns its data; the
     * fallback is returned when the theme lacks the attribute.
     */
    public static int getThemeColor(Context context, int attribute, int fallbackColor) {
        int color  = fallbackColor;

        TypedValue typedValue = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(attribute, typedValue, true);
        if(found) {
            color = typedValue.data;
        }

        return  color;
    }

    /**
     * Builds compose extras for a reply or forward. Operations 1, 7 and 36 give compose type 1
     * with the reply target as the sole recipient; 2, 8 and 37 give type 2 with the To and CC
     * lists minus the account's own address. Operations 3, 9 and 38 give type 3 with the message's
     * attachments, and other ids fill only the common fields. A null message gives null; the
     * account must not be null because its aliases and id are read.
     */
    public static Bundle buildComposeBundle(int operationId, FullMailMessage message, Account account) {
        Bundle extras = null;
        if (message != null) {
            extras = new Bundle();

            extras.putInt("replyOrForwardMessageId", message.getLocalId());
            extras.putString("com.garrobex.mobile.mail.ui.compose.subject",  message.getSubject());

            String accountEmail = account != null ? account.getEmail() : null;
            boolean hasAccountEmail = !TextUtils.isEmpty(accountEmail);
            // Each alias value maps to the account; the lookups below lower-case the address
            // before searching.
            List<Attribute> aliases = account.getAliases();
            HashMap<String, Account> emailMap = new HashMap<String, Account>();
            for (Attribute alias : aliases) {

                emailMap.put(alias.getValue(), account);
            }

            String replyFwdEmail = "";
            ArrayList<EmailAddress> toList = new ArrayList<EmailAddress>();
            EmailAddress fromAddress = message.getSender();
            EmailAddress replyToAddress;
            String fromEmail;
            if(fromAddress != null && !TextUtils.isEmpty(fromEmail = fromAddress.getAddress())) {

                extras.putString("originalEmailFrom", fromEmail);
                extras.putString("originalDisplayNameFrom", fromAddress.getName());

                String replyToEmailAddress = message.getReplyTo();
                if(TextUtils.isEmpty(replyToEmailAddress)) {
                    replyToEmailAddress = getReplyToAddress(AppGlobals.appContext, message.getUniqueId(), message.getAccountIndex());
                }

                // check if we have different email to send to
                if((!TextUtils.isEmpty(replyToEmailAddress)) && !replyToEmailAddress.equalsIgnoreCase(fromEmail)) {

                    String replyToDisplayName = "";
                    int index = replyToEmailAddress.indexOf("@");
                    replyToDisplayName = index > 0 ? replyToEmailAddress.substring(0, index)
                            : replyToEmailAddress;
                    replyToAddress = new EmailAddress(replyToDisplayName, replyToEmailAddress);
                } else {
                    replyToAddress = fromAddress;
                }

                // The reply target joins the reply-all list unless it is the account's own
                // address.
                if (hasAccountEmail && !TextUtils.isEmpty(replyToAddress.getAddress()) &&
                        !accountEmail.equalsIgnoreCase(replyToAddress.getAddress())) {

                    toList.add(replyToAddress);
                }
            } else {
                replyToAddress = fromAddress;
            }

            ArrayList<EmailAddress> originalToList = message.getRecipients();

            ArrayList<EmailAddress> originalEmailToRecipients = new ArrayList<>();
            if (originalToList != null && originalToList.size() > 0) {

                for (EmailAddress toAddress : originalToList) {
                    if(toAddress != null) {
                        String email = toAddress.getAddress();
                        // Picks the From address for the reply. Before one is chosen, it takes the
                        // first recipient that is one of the account's aliases; once one is
                        // chosen, a recipient equal to the account address replaces it. The same
                        // rule continues over the CC list.
                        if (!TextUtils.isEmpty(email) && ((!TextUtils.isEmpty(replyFwdEmail) && email.equalsIgnoreCase(accountEmail))
                                        || (TextUtils.isEmpty(replyFwdEmail) && emailMap.get(email.toLowerCase()) != null))) {
                            replyFwdEmail = email;
                        }

                        // Reply-all drops the account's own address, and keeps everyone when the
                        // account has no address; originalEmailToRecipients keeps every non-null
                        // entry.
                        if (hasAccountEmail) {
                            if (!TextUtils.isEmpty(email) && !accountEmail.equalsIgnoreCase(email)) {

                                toList.add(toAddress);
                            }
                        } else {
                            toList.add(toAddress);
                        }

                        originalEmailToRecipients.add(toAddress);
                    }
                }
            }

            if (originalEmailToRecipients != null && originalEmailToRecipients.size() > 0) {
                logIfEnabled("Utils:getComposeBundle(), bundle.putParcelableArrayList, originalToList:" + originalEmailToRecipients.size(), 2);
                extras.putParcelableArrayList("originalEmailToRecipients", originalEmailToRecipients);
            }

            ArrayList<EmailAddress> originalCCList = new ArrayList<>();
            ArrayList<EmailAddress> originalEmailCCRecipients = new ArrayList<>();
            ArrayList<EmailAddress> ccList = message.getCcList();
            if (ccList != null && ccList.size() > 0) {

                for (EmailAddress ccAddress : ccList) {
                    if(ccAddress != null) {
                        String email = ccAddress.getAddress();
                        if (!TextUtils.isEmpty(email) && ((!TextUtils.isEmpty(replyFwdEmail) && email.equalsIgnoreCase(accountEmail))
                                || (TextUtils.isEmpty(replyFwdEmail) && emailMap.get(email.toLowerCase()) != null))) {
                            replyFwdEmail = email;
                        }

                        if (hasAccountEmail) {
                            if (!TextUtils.isEmpty(email) && !accountEmail.equalsIgnoreCase(email)) {

                                originalCCList.add(ccAddress);
                            }
                        } else {
                            originalCCList.add(ccAddress);
                        }

                        originalEmailCCRecipients.add(ccAddress);
                    }
                }
            }

            // If excluding the account left nobody in To or CC, reply-all goes back to the sender.
            if (toList.size() <= 0 && originalCCList.size() <= 0) {
                toList.add(fromAddress);
            }

            if (originalEmailCCRecipients != null && originalEmailCCRecipients.size() > 0) {
                logIfEnabled("Utils:getComposeBundle(), bundle.putParcelableArrayList, originalCCList:" + originalEmailCCRecipients.size(), 2);
                extras.putParcelableArrayList("originalEmailCCRecipients", originalEmailCCRecipients);
            }

            // specify the extra data required for a reply
            extras.putLong("originalEmailSentDate", message.getReceivedTime());
            extras.putString("parentMessageID", "" + message.getMessageId());
            extras.putString("sourceMessageID", Integer.toString(message.getLocalId()));
            extras.putString("sourceMessageFolder", message.getFolder());
            extras.putInt("accountId", account.getAccountId());
            // Falls back to the account address when no recipient matched an alias.
            if (TextUtils.isEmpty(replyFwdEmail)) {
                extras.putString("replyFwdFromEmail", accountEmail);
            } else {
                extras.putString("replyFwdFromEmail", replyFwdEmail);
            }

            switch (operationId) {
                case 1:
                case 7:
                case 36:
                    extras.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 1);
                    if(message.getSender() != null) {

                        ArrayList<EmailAddress> replyToList = new ArrayList<>();
                        replyToList.add(replyToAddress);
                        logIfEnabled("Utils:getComposeBundle(), bundle.putParcelableArrayList, replyToList:" + replyToList.size(), 2);
                        extras.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient", replyToList);
                    }
                    break;
                case 2:
                case 8:
                case 37:
                    extras.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 2);
                    if (toList != null && toList.size() > 0) {

                        logIfEnabled("Utils:getComposeBundle(), bundle.putParcelableArrayList, recipientList:" + toList.size(), 2);
                        extras.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient", toList);
                    }

                    if (originalCCList != null && originalCCList.size() > 0) {
                        logIfEnabled("Utils:getComposeBundle(), bundle.putParcelableArrayList, CCRecipientList:" + originalCCList.size(), 2);
                        extras.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.ccRecipients", originalCCList);
                    }
                    break;
                case 3:
                case 9:
                case 38:
                    extras.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 3);
                    if(message.getAttachments2() != null && !message.getAttachments2().isEmpty()) {

                        logIfEnabled("Utils:getComposeBundle(), bundle.putParcelableArrayList, message.getAttachmentList()" + message.getAttachments2().size(), 2);
                        extras.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.attachedParts", message.getAttachments2());
                    }
                    break;
            }
        }

        return extras;
    }


    /**
     * True for the forever marker or for any time at least the snooze horizon away from now.
     */
    public static boolean isIndefiniteSnooze(long scheduledTimeMs) {

        return SnoozeOptionFactory.FOREVER_TIME == scheduledTimeMs
                || (System.currentTimeMillis() + SnoozeOptionFactory.SNOOZE_HORIZON_MILLIS) <= scheduledTimeMs;
    }


    /**
     * Says hidden when other accounts remain and the removal isn't permanent, and removed
     * otherwise; the account name fills the string's placeholder.
     */
    public static void showAccountRemovedToast(Context context, String accountName, boolean removePermanent) {
        showToast(context, context.getString((AppGlobals.getSession().getAccountManager().getAccountCount() > 1 && !removePermanent) ?
                R.string.setting_account_hidden : R.string.setting_account_removed, accountName));
    }

    /**
     * Unwraps only one level of either ContextThemeWrapper type; deeper wrapper chains and
     * application contexts give null.
     */
    public static Activity getHostActivity(Context context) {
        Activity hostActivity = null;

        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        } else if (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getBaseContext() instanceof Activity) {
            hostActivity = (Activity)((ContextThemeWrapper) context).getBaseContext();
        } else if (context instanceof android.support.v7.view.ContextThemeWrapper && ((android.support.v7.view.ContextThemeWrapper) context).getBaseContext() instanceof Activity) {
            hostActivity = (Activity)((android.support.v7.view.ContextThemeWrapper) context).getBaseContext();
        }

        return hostActivity;
    }

    /**
     * PNG ignores the quality argument, so the image is encoded losslessly; Base64.DEFAULT inserts
     * a line break every 76 characters.
     */
    public static  String encodeBitmapBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        String encodedImage = null;
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
        byte[] byteArray = byteArrayOS.toByteArray();
        encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Null when the text isn't valid Base64, in which case the exception is swallowed, or when the
     * bytes aren't a decodable image.
     */
    public static Bitmap decodeBase64Bitmap(String encodedImage) {
        Bitmap decodedBitmap = null;
        byte[] decodedString;
        try {
            decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            e.getMessage();
        }

        return decodedBitmap;
    }

    /**
     * Decodes and crops to a circle; null in gives null out.
     */
    public static Bitmap decodeCircularBitmap(String encodedImage) {
        return toCircleBitmap(decodeBase64Bitmap(encodedImage));
    }

    /**
     * The output is a square whose side is the source's shorter side. A filled circle is drawn,
     * then the source is composited over it with SRC_IN, so only pixels inside the circle survive.
     * The source is drawn at full size from the top-left, so a 200x100 source gives a 100x100
     * circle of its left half. A drawing error leaves whatever was drawn so far.
     */
    public static Bitmap toCircleBitmap(Bitmap sourceBitmap) {
        Bitmap circularBitmap = null;

        try {
            if (sourceBitmap != null) {
                if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
                    circularBitmap = Bitmap.createBitmap(sourceBitmap.getHeight(), sourceBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                } else {
                    circularBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getWidth(),
                            Bitmap.Config.ARGB_8888);
                }


                Canvas canvas = new Canvas(circularBitmap);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

                float r = 0;
                if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
                    r = sourceBitmap.getHeight() / 2;
                } else {
                    r = sourceBitmap.getWidth() / 2;
                }


                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(0xff424242);

                canvas.drawCircle(r, r, r, paint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(sourceBitmap, rect, rect, paint);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error creating circular icon , e:" + e.toString());
            e.printStackTrace();
        }

        return circularBitmap;
    }

    /**
     * Scales each channel by 0.95 and truncates, returning an opaque colour: 200 becomes 190 and
     * 101 becomes 95.
     */
    public static int darkenColor(int color) {
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        double darkenFactor = 0.95;
        red = (int) (red * darkenFactor);
        green = (int) (green * darkenFactor);
        blue = (int) (blue * darkenFactor);

        return Color.rgb(red, green, blue);
    }

    /**
     * Scales each channel by 1.02 and truncates, then caps red and blue at 245 and green at 254;
     * the result is opaque. Example: 100 becomes 102, and a red of 250 becomes 245.
     */
    public static int lightenColor(int color) {
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        double brightenFactor = 1.02;
        red = Math.min((int) (red * brightenFactor), 245);
        green = Math.min((int) (green * brightenFactor), 254);
        blue = Math.min((int) (blue * brightenFactor), 245);

        return Color.rgb(red, green, blue);
    }

    /**
     * Maps hex code to colour name in palette order; colorEntries holds the same entries as a list
     * so getAccountColor can step through them by index.
     */
    static LinkedHashMap<String, String> colorNames = new LinkedHashMap<String, String>();
    static List<Map.Entry<String, String>> colorEntries = null;

    /**
     * Seventeen fixed colours. Running it again puts the same keys, so the map does not grow, and
     * colorEntries is rebuilt.
     */
    static void initColorNames() {
        colorNames.put("#CB4B4D", "Mahogany");
        colorNames.put("#FB5F58", "Sunset");
        colorNames.put("#FD6F51", "Orange");
        colorNames.put("#FD824C", "Mango");
        colorNames.put("#D48A5D", "Sienna");
        colorNames.put("#FECE55", "Sunglow");
        colorNames.put("#88A86E", "Asparagus");
        colorNames.put("#6FAD82", "Forest Green");
        colorNames.put("#28AB79", "Green");
        colorNames.put("#1F7F6D", "Rain Forest");
        colorNames.put("#29A9C7", "Pacific");
        colorNames.put("#2F6EC1", "Denim");
        colorNames.put("#18416A", "Midnight");
        colorNames.put("#8E539B", "Violet");
        colorNames.put("#DC5F84", "Blush");
        colorNames.put("#F92D4C", "Scarlet");
        colorNames.put("#918C95", "Gray");
        colorEntries = new ArrayList<Map.Entry<String, String>>(colorNames.entrySet());
    }

    /**
     * Builds the palette on first use.
     */
    public static List<Map.Entry<String, String>> getColorEntries() {
        // init colors
        if (colorEntries == null || colorEntries.isEmpty()) {
            initColorNames();
        }

        return colorEntries;
    }

    /**
     * Returns the live map, which stays empty until the palette has been built.
     */
    public static HashMap<String, String> getColorNames() {
        return colorNames;
    }

    /**
     * Returns the account's saved colour when it starts with '#' and isn't "#(null)"; otherwise it
     * picks the first palette colour no account uses and saves it on the account. The search
     * visits entries 0, 3, 6, 9, 12, 15, then 1, 4, ..., 16, then 2, 5, ..., 14. So if entries 0
     * and 3 are taken it returns entry 6, "#88A86E", and when every colour is taken the result is
     * "".
     */
    public static String getAccountColor(Account account) {

        String accountColor = null;

        // use saved color or default color
        if (account != null) {
             accountColor = account.getColor();
            if (!TextUtils.isEmpty(accountColor) && accountColor.startsWith("#") && !accountColor.equals("#(null)")) {

                return accountColor;
            }
        }

        // init colors
        if (colorNames.isEmpty()) {
            initColorNames();
        }

        List<Account> accounts = AppGlobals.getSession().getAccountManager().getAccounts();
        Map<String, Integer> usedColors = new HashMap<String, Integer>();
        int idx = 0;
        int inc = 3;
        for (Account acc: accounts) {
            String color = acc.getColor();
            if (!TextUtils.isEmpty(color)) {
                usedColors.put(color, 1);
            }
        }
        accountColor = "";
        int i = 0;
        for (; i < colorEntries.size() && idx < inc; ) {
            accountColor = colorEntries.get(i).getKey();
            if (usedColors.get(accountColor) != null) {
                // find new color
                if (i + inc < colorEntries.size()) {
                    i = i + inc;
                } else {
                    // skip to next idx
                    idx++;
                    i = idx;
                }

                accountColor = "";
            } else {
                break;
            }
        }


        // update the account
        if (account != null) {
            account.setColor(accountColor);
        }

        return accountColor;
    }

    /**
     * Drops alpha and prints six upper-case hex digits: 0xFF28AB79 gives "#28AB79".
     */
    public static String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Dark or light alert-dialog style, matching the current theme.
     */
    public static int getDialogStyle() {
        return ThemeManager.isDarkTheme() ? R.style.DarkAltoAlertDialogStyle : R.style.AltoAlertDialogStyle;
    }

    /**
     * Gives a dialog button the pressed background of the current theme: the dark card colour in the
     * dark theme, white otherwise.
     */
    public static void applyThemeSpecificBackground(TextView view) {
        BackgroundDrawables.setBackgroundRes(view, ThemeManager.isDarkTheme() ? R.color.dark_card_background : R.color.white);
    }


    /**
     * One second later, dispatches a single NamesEvent holding the ids on the event bus from the
     * main thread; an empty list sends nothing.
     */
    public static void scheduleBatchAction(final ArrayList<String> conversationIds) {
        if (conversationIds.size() > 0) {
            final NamesEvent info = new NamesEvent(conversationIds);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppGlobals.getSession().getEventBus().dispatchEvent(info);
                }
            }, 1000);
        }
    }

    /**
     * When external storage is mounted and the file doesn't exist yet, copies the raw notification
     * sound into the public Notifications directory under a fixed name and asks the media scanner
     * to index it. Failures are logged and reported, and an existing file is never overwritten.
     */
    public static void copyNotificationSound(Context context) {

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Logger2.debug(TAG, "copying ygm sounder to notifications folder");

            File notificationsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            File ygmFile = new File(notificationsFolder, "You've Got Mail.mp3");

            if(!ygmFile.exists()) {
                try {

                    notificationsFolder.mkdirs();
                    InputStream inputStream = context.getResources().openRawResource(R.raw.gotmail);
                    OutputStream outputStream = new FileOutputStream(ygmFile);
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    outputStream.write(buffer);
                    inputStream.close();
                    outputStream.close();

                    MediaScannerConnection.scanFile(context, new String[]{ygmFile.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                    Logger2.debug(TAG, "External storage scanned " + path);
                                }
                            });
                } catch (Exception ex) {
                    Logger2.error(TAG, "Error writing ygm sounder ", ex.toString());
                    Utils.logException(ex);
                }
            }
        } else {
            Logger2.info(TAG, "failed to copy ygm sounder to notifications because external storage wasn't mounted");
        }
    }


    /**
     * On OutOfMemoryError the image is left as it was and a garbage collection is requested.
     */
    public static void setDrawableSafely(Context context, ImageView view, @DrawableRes int drawableRes) {

        try {
            view.setImageDrawable(context.getResources().getDrawable(drawableRes));
        } catch (OutOfMemoryError outOfMemoryError) {

            System.gc();
        }
    }

    /**
     * Wraps a MailAttachment as an AssetRecordAttachment. If the attachment manager already has a
     * record for the same part, message, group and account, its fields are copied in; otherwise
     * they are taken from the attachment. Either way the token is the attachment's hash.
     */
    public static AttachmentLink toStackItem(MailAttachment attachment) {
        AssetRecordAttachment rc = new AssetRecordAttachment(attachment);

        AttachmentLink localRecord = null;
        localRecord = AppGlobals.getSession().getAttachmentManager().findAttachment(attachment.getSourcePart(), attachment.getMessageId(),
                attachment.getGroupId(), attachment.getAccountId());
        if (localRecord != null) {
            rc.copyFrom(localRecord);
            rc.setToken(attachment.getHash());
        } else {
            rc.setLabel(attachment.getFileName());
            rc.setPartId(attachment.getSourcePart());
            rc.setSize(attachment.getGroupId());
            rc.setAccountId(attachment.getAccountId());
            rc.setDownloadUrl(attachment.getPartUrl());
            rc.setFileSize((int)attachment.getSize());
            rc.setToken(attachment.getHash());
        }


        return rc;
    }

    /**
     * Works only for paths whose looked-up type contains "image" and that exist. It decodes at a
     * reduced size through BitmapFileDecoder, applies the EXIF rotation, cuts out cropRect and
     * scales it to 360x360. The rect is in pixels of the decoded, rotated bitmap, not of the
     * original file. Intermediate bitmaps are recycled, and any missing step gives null.
     */
    public static Bitmap cropImageFile(String filePath, CropView.CropRect cropRect) {

        Bitmap cropped = null;
        String mimeType = getPathFromUri(filePath);
        if (!TextUtils.isEmpty(mimeType) && mimeType.indexOf("image") >= 0) {

            File imageFile = new File(filePath);
            if (imageFile.exists()) {

                Bitmap bitmap = BitmapFileDecoder.decodeSampledBitmap(imageFile, 1024, null);
                if (bitmap != null) {

                    Bitmap rotated = fixImageOrientation(bitmap, filePath);
                    if (rotated != null) {

                        Bitmap croppedArea = Bitmap.createBitmap(rotated, cropRect.left, cropRect.top, cropRect.getWidth(), cropRect.getHeight());
                        if (croppedArea != null) {

                            cropped = Bitmap.createScaledBitmap(croppedArea, 360, 360, true);
                            croppedArea.recycle();
                        }

                        rotated.recycle();
                    }
                }
            }
        }

        return cropped;
    }

    /**
     * Does nothing unless the session reports a newer version. OK opens the store URL and shows a
     * toast when nothing can handle it, and either button dismisses. The light dialog style is
     * used whatever the theme.
     */
    public static void showNewVersionDialog(final Context context) {

        if (!AppGlobals.getSession().hasNewerVersion()) {
            // application up to date
            return;
        }

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                   case DialogInterface.BUTTON_POSITIVE:
                       try {
                           String appUrl = AppGlobals.getSession().getAppStoreUrl();
                           Intent acquireVersionIntent = new Intent(Intent.ACTION_VIEW);
                           acquireVersionIntent.setData(Uri.parse(appUrl));
                           context.startActivity(acquireVersionIntent);
                       } catch (android.content.ActivityNotFoundException e) {
                           Toast.makeText(context, context.getString(R.string.error_download_app),
                                   Toast.LENGTH_LONG).show();
                       }

                       break;
               }

               dialog.dismiss();
           }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AltoAlertDialogStyle);

        builder.setTitle(R.string.app_has_newer_version);
        builder.setMessage(AppGlobals.appContext.getString(R.string.get_new_version_app));
        builder.setPositiveButton(R.string.ok_button, dialogClickListener);
        builder.setNegativeButton(R.string.cancel_button, dialogClickListener);

        Activity hostActivity = Utils.getHostActivity(context);
        if (hostActivity == null || !hostActivity.isFinishing()) {
            builder.show();
        }
    }


    /**
     * From KitKat, returns the framework navigation_bar_height in pixels when the framework's
     * config_showNavigationBar flag is true; otherwise 0.
     */
    public static int getNavigationBarHeight(Context context) {

        int navigationBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Resources resources = context.getResources();

            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            boolean hasNavBar = id > 0 ? resources.getBoolean(id): false;

            int resourceId = context.getResources().getIdentifier(
                    "navigation_bar_height", "dimen", "android");
            if (resourceId > 0 && hasNavBar == true) {
                navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return navigationBarHeight;
    }

    /**
     * Saves the four paddings, sets the background (resId -1 removes it) and restores them.
     */
    public static void setBackgroundResourceKeepPadding(View view, @DrawableRes int resId) {

        final int paddingBottom = view.getPaddingBottom();
        final int paddingLeft = view.getPaddingLeft();
        final int paddingRight = view.getPaddingRight();
        final int paddingTop = view.getPaddingTop();

        if (resId == -1) {

            view.setBackground(null);
        } else {

            view.setBackgroundResource(resId);
        }

        // setting a background resets the padding
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * A color of -1 removes the background; since opaque white is also -1, white can't be set
     * through this method.
     */
    public static void setBackgroundColorKeepPadding(View view, int color) {

        final int paddingBottom = view.getPaddingBottom();
        final int paddingLeft = view.getPaddingLeft();
        final int paddingRight = view.getPaddingRight();
        final int paddingTop = view.getPaddingTop();

        if (color == -1) {

            view.setBackground(null);
        } else {

            view.setBackgroundColor(color);
        }

        // setting a background resets the padding
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }


    /**
     * Scales the red, green and blue channels of the color by the factor, keeping alpha.
     */
    public static int scaleColor(int color, float factor) {

        // Example: factor 0.5 turns 0x80C8643C into 0x8064321E, with alpha unchanged.
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = Math.max((int) (red * factor), 0);
        green = Math.max((int) (green * factor), 0);
        blue = Math.max((int) (blue * factor), 0);
        return Color.argb(alpha, red, green, blue);
    }


    /**
     * Picks the WebView provider package by API level: the browser package from N on, the system
     * WebView package before. It returns false only when that package is installed with a version
     * code below a fixed threshold; a missing package or a null context counts as up to date.
     */
    public static boolean  isWebViewUpToDate(Context context) {
        PackageManager pm = null;
        PackageInfo info = null;

        if (context != null) {

            pm = context.getPackageManager();

            String androidSystemWebview = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getString(R.string.chrome_browser_package) : context.getString(R.string.android_system_webview_package);

            try {

                info = pm.getPackageInfo(androidSystemWebview, 0);

                if (info.versionCode < 288309100) {
                    return false;
                }
                Logger2.debug(TAG, "version name: " + info.versionName);
                Logger2.debug(TAG, "version code: " + info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {

                Logger2.error(TAG, "Android System WebView is not found, e:" + e.toString());
            }
        }

        return true;
    }

    /**
     * Alive means an Activity that is not finishing; other contexts and null are not alive.
     */
    public static boolean isActivityAlive(Context context) {

        return (context != null && context instanceof Activity && !((Activity) context).isFinishing());
    }

    /**
     * Alive means not being removed and attached to an activity that is not finishing.
     */
    public static boolean isFragmentAlive(Fragment fragment) {

        return (fragment != null && !fragment.isRemoving() && fragment.getActivity() != null && !fragment.getActivity().isFinishing());
    }


    /**
     * Inode of the app database, recorded by loadDatabaseInode; empty until then or when it can't
     * be read. checkedDbPaths holds lower-cased canonical paths already known to be the database.
     */
    static String dbInode = "";
    static HashMap<String, String> checkedDbPaths = new HashMap<String, String>();
    /**
     * Records the database file's inode and canonical path for isCurrentDatabase, so it should run
     * first. Errors leave both unset.
     */
    public static void loadDatabaseInode(Context appContext) {

        File dbFile = appContext.getDatabasePath("aolmail.db");
        if(dbFile.exists()) {
            try {

                dbInode = getFileInode(dbFile);
                String path = dbFile.getCanonicalPath().toLowerCase();
                checkedDbPaths.put(path, "1");
            } catch(Exception e) {}
        }
    }

    /**
     * From Lollipop, reads st_ino with fstat on a read-only descriptor that is always closed;
     * earlier releases parse it from ls -il output. Gives "" when the file is missing or the
     * lookup fails.
     */
    static String getFileInode(File file) {
        String inode = "";
        if(file != null && file.exists()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ParcelFileDescriptor parcelFd = null;
                try {

                    parcelFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode("r"));
                    StructStat stat = Os.fstat(parcelFd.getFileDescriptor());
                    if (stat != null) {

                        inode = "" + stat.st_ino;
                    }
                } catch (Exception fstatException) {
                    Logger2.error(TAG, "fstat() failed", fstatException.toString());
                } catch (Error error) {

                    Logger2.error(TAG, "caught error", error.toString());
                } finally {

                    if (parcelFd != null) {

                        try {

                            parcelFd.close();
                        } catch (IOException e) {}
                    }
                }

            } else {

                try {

                    inode = getInodeViaLs(file.getCanonicalPath());
                } catch (Exception e) {

                    Logger2.error(TAG, "getCanonicalPath() failed", e.toString());
                }
            }
        }

        return inode;
    }

    /**
     * Check if the given file is the current database file
     * @param path: file to be checked
     * @return: true if it is the current db file (or does not exist), false otherwise
     */
    public static synchronized boolean isCurrentDatabase(String path) {

        boolean isCurrentDbFile = false;
        if(!TextUtils.isEmpty(path)) {

            File currentDbFile = null;
            currentDbFile = AppGlobals.appContext.getDatabasePath("aolmail.db");
            File backupFile =  new File(path);
            if(backupFile.exists() && currentDbFile.exists()) {

                try {
                    // A path already recorded as the database answers at once.
                    String lowerCasePath = backupFile.getCanonicalPath().toLowerCase();
                    isCurrentDbFile = !TextUtils.isEmpty(checkedDbPaths.get(lowerCasePath));
                    if (isCurrentDbFile) {
                        return isCurrentDbFile;
                    }
                } catch(Exception e) {}

                if(!isCurrentDbFile) {

                    // Otherwise the file must match the database's non-zero size and modification
                    // time.
                    long size = currentDbFile.length();
                    isCurrentDbFile =
                            (size > 0 && backupFile.length() == size && currentDbFile.lastModified() == backupFile.lastModified());
                }

                // When both inodes are known, the inode comparison decides, overriding the size
                // and time result.
                if(!TextUtils.isEmpty(dbInode)) {

                    String ino = getFileInode(backupFile);
                    if(!TextUtils.isEmpty(ino)) {
                        isCurrentDbFile = dbInode.equals(ino);
                    }
                }

                // Below KitKat, a file whose header reads like this app's database also counts.
                if(!isCurrentDbFile && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                    isCurrentDbFile = isAltomailDatabase(backupFile);
                }
            } else if(!backupFile.exists()) {
                // the backup file doesn't exist, so it is not the current db,
                // this protect against deleting the current db file if it doesn't exist
                isCurrentDbFile = true;
            }
        }

        return isCurrentDbFile;
    }

    /**
     * Runs ls -il without a shell and takes the first whitespace-separated field of its output as
     * the inode; any failure gives "". The output is read fully before waitFor, so the process
     * can't block on a full pipe.
     */
    public static String getInodeViaLs(String path) {
        BufferedReader input = null;
        String cmd = "ls -il " + path;
        String inode = "";
        try {
            Process start = Runtime.getRuntime().exec(cmd);
            input = new BufferedReader(new InputStreamReader(start.getInputStream()));
            char[] buf = new char[4096];
            int read = 0;
            StringBuffer linkBuffer = new StringBuffer();
            while ((read=input.read(buf)) > 0) {
                linkBuffer.append(buf, 0, read);
            }

            start.waitFor();
            String linkData = linkBuffer.toString();

            if(!TextUtils.isEmpty(linkData)) {

                // the inode number is the first column of the ls output
                linkData = linkData.trim();
                String[] cells = linkData.split("\\s+");
                if(cells.length > 0) {

                    inode = cells[0];
                }
            }
        } catch (Exception e) {

            Logger2.error(TAG, "!!! Runtime.getRuntime().exec() exception, "+ " cmd:", (cmd + ", e:" + e.toString()));
        } finally {

            if (input != null) {

                try {

                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return inode;
    }

    /**
     * check if the given file is actually a database backup of this app;
     * read errors count as a match
     */
    static boolean isAltomailDatabase(File file) {

        boolean isAltomailDatabase = true;
        FileInputStream fis = null;
        try {

            fis = new FileInputStream(file);
            // Reads chunks of up to 1024 bytes each, sized by available(), and stops once more
            // than 1024 bytes have been read or no more data comes.
            int blockSize = Math.min(fis.available(), 1024);
            byte[] content = new byte[blockSize];
            StringBuilder sb = new StringBuilder(1024);
            // count accumulates the bytes read; reading stops after about 1024 bytes
            int count = fis.read(content, 0, blockSize);
            while(count > 0 && count <= 1024) {

                sb.append(new String(content, "UTF-8"));
                int read = fis.read(content, 0, Math.min(fis.available(), 1024));
                if (read <= 0) {
                    break;
                }
                count += read;
            }

            String fileStr = sb.toString();
            // The file counts as this app's database only if the text starts with the SQLite
            // header string and, lower-cased, contains a fixed marker word plus either "create
            // table" or the contact table name. A read failure keeps the initial true.
            if(!TextUtils.isEmpty(fileStr) && fileStr.indexOf("SQLite format") == 0) {
                fileStr = fileStr.toLowerCase();
                isAltomailDatabase = fileStr.contains("alto") && (fileStr.contains("create table") || fileStr.contains("altocontactinfo"));
            } else {
                isAltomailDatabase = false;
            }

        } catch(OutOfMemoryError e) {

            System.gc();
            Logger2.error(TAG, "isAltomailDatabseFile()", e.toString());
        } catch (Exception e) {

            Logger2.error(TAG, "+++ !!! isAltomailDatabseFile(),Exception: " + e.toString());
        } finally {

            if(fis != null) {

                try {

                    fis.close();
                } catch(IOException e) {

                    Logger2.error(TAG, "+++ !!! isAltomailDatabseFile() Exception: " + e.toString());
                }
            }
        }

        return isAltomailDatabase;
    }


    /**
     * Looks up the whole upper-cased address in excludedProviders; a hit gives false, and anything
     * else, null accounts included, gives true.
     */
    public static boolean isUnsupportedAccount(Account account) {
        boolean isUnsupported = true;
        if (account != null) {
            String accountEmail = getAccountEmail(account);
            if (!TextUtils.isEmpty(accountEmail)) {
                accountEmail = accountEmail.toUpperCase();

                if (excludedProviders.get(accountEmail) != null) {
                    isUnsupported = false;
                }
            }
        }

        return isUnsupported;
    }

    /**
     * Draws the whole source stretched into a square of the given side, clipped to a circle of
     * radius side / 2 centred at (side - 1) / 2; a side of 96 gives centre 47.5 and radius 48.
     */
    public static Bitmap scaleToCircleBitmap(Bitmap bm, int gravatarDimension) {

        Bitmap newBm = Bitmap.createBitmap(gravatarDimension, gravatarDimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBm);

        Path localPath = new Path();
        localPath.addCircle(((float) gravatarDimension - 1.0f) / 2.0f
                , ((float) gravatarDimension - 1.0f) / 2.0f
                , Math.min((float) gravatarDimension, (float) gravatarDimension) / 2.0f, Path.Direction.CCW);
        canvas.clipPath(localPath);
        canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()),
                new Rect(0, 0, gravatarDimension, gravatarDimension), null);

        return newBm;
    }

    /**
     * opacity is a percentage: 50 gives alpha (int) 127.5 = 127, and 100 gives 255. A negative
     * value is made positive by abs.
     */
    public static int withAlpha(int color, float opacity) {
        return Color.argb((int) Math.abs((opacity / 100f) * 255f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The list is a JSON array of {"e": address, "f": folder}. Returns the folder of the first
     * entry whose address matches ignoring case, or null when none matches or the JSON is invalid.
     * An empty or null string is treated as an empty list.
     */
    public static String getSenderFolder(String senderFolderListJson, String sender) {

        try {
            JSONArray senderFolderList = null;
            if (!TextUtils.isEmpty(senderFolderListJson)) {
                senderFolderList = new JSONArray(senderFolderListJson);
            } else {
                senderFolderList = new JSONArray();
            }

            for (int i = 0; i < senderFolderList.length(); i++) {
                JSONObject jsonObject = senderFolderList.getJSONObject(i);
                String email = jsonObject.getString("e");
                if (email.equalsIgnoreCase(sender)) {
                    return jsonObject.getString("f");
                }
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "Error parsing senders folder list " + senderFolderListJson);
        }

        return null;
    }

    /**
     * Returns a new array without the item at idx, leaving the input unchanged; a null array or an
     * out-of-range index returns the input itself. Entries that are not JSON objects are dropped
     * from the copy.
     */
    public static JSONArray removeJsonItem(int idx, JSONArray ja){
        if(ja == null) {

            return ja;
        }

        int len = ja.length();
        if(idx < 0 || idx >= len) {

            return ja;
        }

        ArrayList<JSONObject> list = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {

            if(idx != i) {
                JSONObject obj = ja.optJSONObject(i);
                if(obj != null) {
                    list.add(obj);
                }
            }
        }

        JSONArray nja = new JSONArray();
        for (JSONObject obj : list) {

            nja.put(obj);
        }

        return nja;
    }

    /**
     * A sender already present, ignoring case, returns the input unchanged. Otherwise the oldest
     * entry is dropped when more than 30 exist and {e, f} is appended, so the list settles at 31
     * entries. Invalid JSON gives null.
     */
    public static String addSenderFolder(String senderFolderListJson, String sender, String folder) {

        try {
            JSONArray senderFolderList = !TextUtils.isEmpty(senderFolderListJson) ? new JSONArray(senderFolderListJson) : new JSONArray();
            for (int i = 0; i < senderFolderList.length(); i++) {
                String email = senderFolderList.getJSONObject(i).getString("e");
                if (email.equalsIgnoreCase(sender)) {
                    return senderFolderListJson; // do not add duplicate;
                }
            }

            JSONObject jsonSenderFolder = new JSONObject();
            jsonSenderFolder.put("e", sender);
            jsonSenderFolder.put("f", folder);

            final int MAX_SIZE = 30;

            if(senderFolderList.length() > MAX_SIZE) {
                // JSONArray.remove exists only from KitKat; older releases rebuild the array
                // without index 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    senderFolderList.remove(0);
                }else {

                    senderFolderList = removeJsonItem(0, senderFolderList);
                }
            }

            senderFolderList.put(jsonSenderFolder);
            return senderFolderList.toString();
        } catch (JSONException e) {
            Logger2.error(TAG, "Error parsing senders folder list " + senderFolderListJson);
        }

        return null;
    }

    /**
     * Checks only that the store package is installed, not that it is enabled.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only text containing "<html" or "<HTML" is converted; other text, HTML fragments included,
     * comes back unchanged. After conversion, comment markers left on a single line are removed.
     */
    public static String htmlToText(String htmlText) {

        if (!TextUtils.isEmpty(htmlText) && (htmlText.contains("<html") || htmlText.contains("<HTML"))) {

            htmlText = Html.fromHtml(htmlText, null, null).toString();

            htmlText = htmlText.replaceAll("<!--.*?-->", "");
        }

        return htmlText;
    }


    /**
     * From Marshmallow, lists six runtime permissions as name:1 or name:0 joined by ';', e.g.
     * "Cal:1;L:0;S-R:1;S-W:1;Con:0;Cam:0"; earlier releases give "". An exception stops the list
     * at the point where it happened.
     */
    public static String buildPermissionReport() {

        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {

                sb.append("Cal:" + (PermissionHelper.hasPermission(AppGlobals.appContext, Manifest.permission.WRITE_CALENDAR) ? "1" : "0"));
                sb.append(";L:" + (PermissionHelper.hasPermission(AppGlobals.appContext, Manifest.permission.ACCESS_FINE_LOCATION) ? "1" : "0"));
                sb.append(";S-R:" + (PermissionHelper.hasPermission(AppGlobals.appContext, Manifest.permission.READ_EXTERNAL_STORAGE) ? "1" : "0"));
                sb.append(";S-W:" + (PermissionHelper.hasPermission(AppGlobals.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ? "1" : "0"));
                sb.append(";Con:" + (PermissionHelper.hasPermission(AppGlobals.appContext, Manifest.permission.READ_CONTACTS) ? "1" : "0"));
                sb.append(";Cam:" + (PermissionHelper.hasPermission(AppGlobals.appContext, Manifest.permission.CAMERA) ? "1" : "0"));
            } catch (Exception e) {}
        }

        return sb.toString();
    }

    /**
     * Starts the share intent directly, without a chooser, and only when some app handles
     * text/plain; failures are only logged.
     */
    public static void shareTextContent(final Activity activity, String subject, String content) {
        try {
            Intent shareIntent =  ShareCompat.IntentBuilder.from(activity)
                    .setType("text/plain")
                    .setText(content).setSubject(subject).getIntent();
            if(shareIntent.resolveActivity(activity.getPackageManager()) != null) {

                activity.startActivity(shareIntent);
            }
        } catch (Exception e) {
            Logger2.error("+++ +++ !!! sharingPlainTextContent(), exp:" + e);
        }
    }


    /**
     * Receives the codes that removeOrHideAccount sends: 1, 2 or 0.
     */
    public interface DialogResultListener {

        void onDialogResult(int result);
    }

    /**
     * ThumbnailLoadTask calls it on the main thread with the bitmap (null on failure) and the
     * source path.
     */
    public interface BitmapLoadListener {

        void onBitmapLoaded(Bitmap bitmap, String filePath);
    }

    /**
     * AutoDismissDialog calls it once per dismissal with the OK button label, whether the dialog
     * was closed by Back, the button or the timeout.
     */
    public interface StringResultListener {

        void onMessageDismissed(String message);
    }

    public interface IntResultListener {

        void onIntResult(int result);
    }

    /**
     * Carries HTML through replaceCidImageTag; html is replaced and changed is set only when a tag
     * was rewritten.
     */
    public static class CidImageResult{

        public String html;
        public AttachmentLink attachment;
        public boolean changed;

        CidImageResult(String html, AttachmentLink attachment) {
            this.html = html;
            this.attachment = attachment;
            changed = false;
        }
    }

    /**
     * html starts as the input, so an unchanged result can be used as it is.
     */
    public static class HtmlResult {

        public String html = "";
        public boolean changed = false;

        public HtmlResult(String html) {
            this.html = html;
        }
    }


    public static class BitmapFileDecoder {


        /**
         * Reads only the bounds first. Images within min(maxDimension, 1024) on both sides are
         * decoded at full size; larger ones get the largest power-of-two sample size that keeps
         * both sides at or above the limit. Example: 4000x3000 with limit 1024 gives scale 2, i.e.
         * 2000x1500, since 4 would bring the height to 750. A 5000x800 image decodes at full size
         * because its short side is already below the limit. Unreadable files give null, and
         * decodes run one at a time.
         */
        public synchronized static Bitmap decodeSampledBitmap(File file, int maxDimension, Bitmap.Config preferredBitmapConfig) {

            Bitmap b = null;
            int scale = 1;
            Logger2.debug("decodeFile 111", "decodeFileWithDimensionLimit");
            int imageDimensionLimit = Math.min(maxDimension, 1024);

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            boolean isError = false;
            try {

                FileInputStream fis = new FileInputStream(file);
                BitmapFactory.decodeStream(fis, null, o);
                fis.close();
            } catch (Exception e) {
                // fail gracefully if unreadable image
                isError = true;
            }

            if (!isError) {

                if (o.outWidth <= imageDimensionLimit && o.outHeight <= imageDimensionLimit) {
                    if (preferredBitmapConfig != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = preferredBitmapConfig;
                        b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    } else {
                        b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }

                } else {

                    while ((o.outWidth / scale / 2 >= imageDimensionLimit) && (o.outHeight / scale / 2 >= imageDimensionLimit)) {
                        scale *= 2;
                    }

                    // Decode with inSampleSize
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = scale;
                    // inPurgeable and inInputShareable are ignored from Lollipop on.
                    options.inPurgeable = true;
                    options.inDither = false;
                    options.inInputShareable = true;
                    options.inTempStorage = new byte[32 * 1024];

                    FileInputStream fis = null;
                    try {

                        fis = new FileInputStream(file);
                        if (preferredBitmapConfig != null) {
                            options.inPreferredConfig = preferredBitmapConfig;
                        }
                        b = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);

                    } catch (OutOfMemoryError e) {

                        Log.e(TAG, e.getMessage(), e);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }

            return b;
        }
    }


    /**
     * Decodes and rotates the image off the main thread, then hands the bitmap to the listener on
     * the main thread; the bitmap is null for a missing file or a failure. Cancelling clears the
     * listener, and a cancelled task never calls onPostExecute.
     */
    public static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
        String path;
        BitmapLoadListener listener;
        int maxSize;

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverResult(bitmap);
        }

        public ThumbnailLoadTask(String imagePath, int maxSize, BitmapLoadListener listener) {

            this.path = imagePath;
            this.listener = listener;
            this.maxSize = maxSize;
        }

        protected Bitmap loadBitmap(Void... params) {

            Bitmap bitmap = null;
            try {
                File imageFile = new File(path);
                if (imageFile.exists()) {
                    bitmap = BitmapFileDecoder.decodeSampledBitmap(imageFile, maxSize, null);
                    bitmap = Utils.fixImageOrientation(bitmap, path);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
            }

            return bitmap;
        }

        protected void deliverResult(Bitmap bitmap) {

            if (listener != null) {
                listener.onBitmapLoaded(bitmap, path);
            }
        }

        @Override
        public void onCancelled() {
            listener = null;
            super.onCancelled();
        }
    }

    /**
     * Alert dialog with one OK button; its message can be replaced while it is open, and it can
     * close itself after a timeout. Back, OK and the timeout all end in dismissWithMessage, which
     * notifies the listener once and clears it. The context must be an Activity because the
     * constructor casts it.
     */
    public static class AutoDismissDialog extends AlertDialog {

        Handler handler;
        Runnable dismissTask;
        Activity activity;
        StringResultListener callback;
        /**
         * Cleared by dismissWithMessage and set again by setTimedMessage; showWithCallback runs
         * only while it is set, and the timer checks it before dismissing.
         */
        AutoDismissDialog self;

        public AutoDismissDialog(Context context) {
            super(context, Utils.getDialogStyle());

            this.activity = (Activity)context;
            this.self = this;

        }

        /**
         * A dismissal from the timer skips removing the callback, which has already run; other
         * dismissals cancel the pending timeout so it can't fire later. The listener is called
         * before dismiss().
         */
        public synchronized void dismissWithMessage(String message, boolean fromTimeOut) {

            if(!fromTimeOut) {

                if (this.handler != null && this.dismissTask != null) {
                    try {
                        this.handler.removeCallbacks(dismissTask);
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }
            }

            this.handler = null;
            this.dismissTask = null;

            if(callback != null) {
                callback.onMessageDismissed(message);
            }

            callback = null;
            self = null;
            dismiss();
        }

        /**
         * Installs the listener, Back handling and the OK button, then sets the message and timer,
         * and shows the dialog unless its activity is finishing.
         */
        public synchronized void showWithCallback(String message, boolean dismissAutomatically, int timeoutMs,
                                                  StringResultListener callback) {

            if(self != null) {
                this.callback = callback;
                // Only Back is consumed, and it dismisses the dialog like the OK button; other
                // keys reach the dialog.
                self.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            dismissWithMessage(AppGlobals.getString2(R.string.ok_button), false);
                            return true;
                        }

                        return false;
                    }
                });

                setButton(BUTTON_POSITIVE, AppGlobals.getString2(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dismissWithMessage(AppGlobals.getString2(R.string.ok_button), false);
                            }
                        });

                setTimedMessage(message, dismissAutomatically, timeoutMs);

                if ((activity != null && !activity.isFinishing())) {

                    self.show();
                }
            }
        }

        /**
         * Cancels any pending timeout first, so each call restarts the countdown; with
         * dismissAutomatically false the dialog stays until Back or OK. new Handler() needs a
         * looper on the calling thread.
         */
        public synchronized void setTimedMessage(String message, boolean dismissAutomatically, int timeoutMs) {

            if (this.handler != null && this.dismissTask != null) {
                try {
                    this.handler.removeCallbacks(dismissTask);
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }

            this.handler = null;
            this.dismissTask = null;

            if(dismissAutomatically) {

                handler = new Handler();
                dismissTask = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (self != null) {
                                dismissWithMessage(AppGlobals.getString2(R.string.ok_button), true);
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }
                };

                handler.postDelayed(dismissTask, timeoutMs);
            }

            this.self = this;
            setMessage(message);
        }

        /**
         * Skips showing when the host activity is finishing; a non-activity context still shows
         * the dialog.
         */
        @Override
        public void show() {

            Activity hostActivity = Utils.getHostActivity(getContext());
            if (hostActivity == null || !hostActivity.isFinishing()) {
                super.show();
            }
        }
    }
}
