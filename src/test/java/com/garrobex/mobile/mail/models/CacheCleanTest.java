package com.garrobex.mobile.mail.models;

import static org.junit.Assert.assertEquals;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.attachment.AttachmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

/** The attachment cache, trimmed when the app starts: its oldest files go until it is under 200 MB. */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanTest {

    /** A cache file of the size (sparse: no disk is used), last changed days ago. */
    private static File cached(String name, int megabytes, int daysAgo) throws Exception {
        File file = new File(AttachmentManager.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(megabytes * 1024L * 1024L);
        }
        file.setLastModified(System.currentTimeMillis() - daysAgo * 86400000L);
        return file;
    }

    @Test
    public void theAppsStartTrimsTheOldestCacheFiles() throws Exception {
        TestApp.session();
        AppStandIn.await(() -> !AttachmentCacheCleaner.getInstance().cleaning); // the first start's own clean, of an empty cache
        File[] old = { cached("old-1.pdf", 10, 30), cached("old-2.png", 10, 20), cached("old-3.csv", 10, 10) };
        File[] recent = { cached("new-1.pdf", 70, 1), cached("new-2.png", 70, 0), cached("new-3.csv", 70, 0) };
        // the last clean was three days ago
        AppGlobals.getSession().getPreferences(AppGlobals.appContext).putLong("pref_last_time_clean_attachment_cache",
                System.currentTimeMillis() - 3 * 86400000L);

        TestApp.restart(); // the app started again, as a new process
        AppStandIn.await(() -> !AttachmentCacheCleaner.getInstance().cleaning);

        for (File f : old) assertEquals(f.getName(), false, f.exists());
        for (File f : recent) assertEquals(f.getName(), true, f.exists());
    }
}
