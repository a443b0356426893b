package com.garrobex.mobile.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.MessageCache;
import com.garrobex.mobile.mailcore.command.CommandQueue;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper: the app's session under Robolectric, pointed at the stand-in server through its
 * server setting, and what a screen shows.
 */
public final class TestApp {
    private TestApp() {
    }

    /**
     * The session MainApplication.onCreate built. Robolectric makes a new application for each test
     * but keeps static state, so when the session still belongs to an earlier test's application,
     * the application is started again, as a new process would do.
     */
    public static DataModel session() {
        if (AppGlobals.appContext != RuntimeEnvironment.getApplication())
            restart();
        return AppGlobals.getSession();
    }

    /** The application started again, as a new process starts it, reading what the provider holds. */
    public static DataModel restart() {
        MessageCache.getInstance().clearCache();
        try { // a new process's attachment downloads: none yet, and they listen to its new session
            Field downloads = AttachmentDownloadManager.class.getDeclaredField("instance");
            downloads.setAccessible(true);
            downloads.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // nor queued commands: an earlier test's would retry against its stopped server ahead of this one's
        CommandQueue.getInstance().clearQueue();
        AppGlobals.initialized = false;
        RuntimeEnvironment.getApplication().onCreate();
        return AppGlobals.getSession();
    }

    /**
     * The test's commands run to their end against its server, none left queued, as its process
     * ends before the next starts: a command failing on the stopped server would otherwise show its
     * error over the next test's screens.
     */
    public static void finishCommands() {
        try {
            Field field = CommandQueue.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor commands = (ThreadPoolExecutor) field.get(CommandQueue.getInstance());
            for (long end = System.currentTimeMillis() + 30000; commands.getActiveCount() > 0 || !commands.getQueue().isEmpty(); Thread.sleep(20)) {
                CommandQueue.getInstance().clearQueue();
                if (System.currentTimeMillis() > end)
                    break;
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The developer screen's free-URL environment, as ServerSelectionFragment stores it. */
    public static DataModel pointAt(String baseUrl) {
        DataModel session = session();
        session.getPreferences().setJasVagrantHost(baseUrl);
        session.resetEnvironment(14);
        return session;
    }

    /** The texts of the shown TextViews and Buttons of the activity's window, top to bottom. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The same for the view and the views under it. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                out.add(text.toString().trim());
        } else if (view instanceof WebView) {
            out.add("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view.isClickable() && view.getContentDescription() != null) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /** Runs the main looper two seconds on, so the screen's animations end. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static int shown;

    /**
     * With -Dstart.show=true, prints what the screen holds and draws its window to
     * target/start/NN-title.png, numbered in order (pixels need the test's GraphicsMode NATIVE).
     */
    public static void show(String title, Activity activity) {
        if (!Boolean.getBoolean("start.show"))
            return;
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : texts(activity))
            System.out.println("   " + text.replace("\n", "\n   "));
        File dir = new File("target/start");
        if (shown == 0 && dir.isDirectory())
            for (File old : dir.listFiles())
                old.delete();
        dir.mkdirs();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(dir, String.format("%02d-%s.png", ++shown, title.replace(' ', '-')));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("   (screen: " + png.getPath() + ")");
    }
}
