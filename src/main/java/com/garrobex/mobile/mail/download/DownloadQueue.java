/*
 * Shows download requests as dialogs one at a time and reports each answer to a DownloadListener.
 * enqueue routes a request by isActive. An active one opens a confirm dialog through
 * downloadAndNotify when idle, or joins the pending list while busy. An inactive one opens an
 * auto-dismiss dialog through fetchRemote unless currentMessage already matches its message. busy
 * and currentMessage are the shared state that gates these two paths, and the dialog callbacks
 * clear them. Queued requests leave the list only through takeNext, which hands back the oldest
 * one once busy is false.
 */
package com.garrobex.mobile.mail.download;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueue
{
    // callbacks

    public interface DownloadListener
    {
        void onDownloadFinished(DownloadRequest item, boolean result);
    }

    // constants

    public static int RESULT_SUCCESS = 1;
    public static int RESULT_FAILURE = 2;

    public static int MODE_CACHED = 3;
    public static int MODE_REMOTE = 4;

    public static int PRIORITY_LOW = 5;
    public static int PRIORITY_HIGH = 6;
    public static int PRIORITY_NORMAL = 7;

    /**
     * Active requests that arrived while busy, oldest first.
     */
    private List<DownloadRequest> pending = new ArrayList<>();

    /**
     * True from the moment an active request's confirm dialog opens until that dialog's result
     * callback runs.
     */
    boolean busy;
    String currentMessage = "";
    /**
     * Each enqueue call replaces it, so any dialog still open reports to whichever listener was
     * passed last.
     */
    DownloadListener listener;

    public synchronized DownloadRequest takeNext()
    {
        // Returns null while busy or when nothing is queued; otherwise removes and returns the
        // head, first come, first served. It does not set busy itself.
        if (pending != null && pending.size() > 0 && !busy) return pending.remove(0);
        return null;
    }

    public synchronized void enqueue(Context context, final DownloadRequest request, DownloadListener listener, boolean waiting)
    {
        this.listener = listener;

        // When waiting is set, the mime type and message are logged before the request is routed.
        if (waiting && request != null)
            Utils.logErrorCode(request.getMimeType(), request.getMessage());

        // request must not be null. Active requests start at once when idle and queue otherwise;
        // inactive ones show a dialog unless one is open for the same message, ignoring case.
        if (request.isActive())
        {
            if (!busy)
            {
                busy = true;
                downloadAndNotify(context, request);
            }
            else
            {
                pending.add(request);
            }
        }
        else if (!currentMessage.equalsIgnoreCase(request.getMessage()))
        {
            this.listener = listener;
            fetchRemote(context, request);
        }
    }

    /**
     * A null or empty message shows nothing and leaves currentMessage unchanged.
     */
    void fetchRemote(final Context context, final DownloadRequest request)
    {
        if (TextUtils.isEmpty(request.getMessage())) return;

        try
        {
            currentMessage = request.getMessage();

            (new Utils.AutoDismissDialog(context)).showWithCallback(request.getMessage(), false, 0, new Utils.StringResultListener()
            {
                @Override
                public void onMessageDismissed(String result)
                {
                    if (listener != null) listener.onDownloadFinished(request, true);
                    // currentMessage is cleared only on dismissal, so until then the same message cannot
                    // open a second dialog.
                    currentMessage = "";
                }
            });
        }
        catch (Exception e)
        {
            Utils.logException(e);
            // Cleared here as well, so the same message can be shown again after a failure, which
            // the next line reports as false.
            currentMessage = "";
            if (listener != null) listener.onDownloadFinished(request, false);
        }
    }


    void downloadAndNotify(final Context context, final DownloadRequest request)
    {
        Utils.showConfirmDialog(context, request.getMessage(), request.getOkLabel(), request.getCancelLabel(), new Utils.IntResultListener()
        {
            @Override
            public void onIntResult(int resultCode)
            {
                // busy is cleared before the listener runs, so the listener can enqueue or call
                // takeNext at once. For example, A shows and B queues; when A is answered with 1,
                // the listener gets A with true, and takeNext then returns B.
                busy = false;
                // Code 1 reports true and 2 reports false; any other code only clears busy and
                // notifies no one.
                switch (resultCode)
                {
                    case 1:
                        if (listener != null)
                            listener.onDownloadFinished(request, true);
                        break;
                    case 2:
                        if (listener != null) listener.onDownloadFinished(request, false);
                        break;
                }
            }
        });
    }
}
