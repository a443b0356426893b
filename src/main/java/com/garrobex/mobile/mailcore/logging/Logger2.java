package com.garrobex.mobile.mailcore.logging;

import android.content.Context;
import android.util.Log;

import com.garrobex.mobile.mailcore.cache.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class Logger2 {
    public static String tag = "Logger";

    private static LogSink sink = null;

    private static String circularLogFileName = "circular_log.txt";
    private static String altoLogFileName = "alto_log.txt";

    public static boolean verboseEnabled = false;
    public static boolean debugEnabled = false;
    public static boolean errorEnabled = false;
    public static boolean warnEnabled = false;
    public static boolean infoEnabled = false;

    /** The in-memory circular log that getLogContents returns; traces write to it with log() once enabled. */
    public static final LogBuffer logger = LogBuffer.getInstance();

    public static void configure(String appTag, LogSink appSink) {
        tag = appTag;
        sink = appSink;
    }

    public static void setEnabled(boolean value) {
        setEnabled(value, false);
    }

    /**
     * Sets the status of logging
     */
    public static void setEnabled(boolean value, boolean errorsEnabled) {
        verboseEnabled = value;
        debugEnabled = value;
        errorEnabled = errorsEnabled;
        warnEnabled = value;
        infoEnabled = value;
    }

    public static void setErrorEnabled(boolean value) {
        errorEnabled = value;
    }


    /**
     * Logs a message of priority warn
     *
     * @param tag - custom tag for log filter
     * @param msg - message to log
     */
    public static void warn(String tag, String msg) {
        if (warnEnabled) {
            if (sink != null)
                sink.warn(Logger2.tag + ": [" + tag + "] - " + msg);
            Log.w(Logger2.tag, "[" + tag + "] - " + msg);
        }
    }

    public static int warnFormatted(String tag, String message, Object... args) {
        String strMessage;
        int iRetVal = 0;
        if (Logger2.warnEnabled) {
            strMessage = String.format(message, args);
            iRetVal = Log.w(tag, strMessage);
        }
        return iRetVal;
    }

    /**
     * Logs a message of priority info
     *
     * @param tag - custom tag for log filter
     * @param msg - message to log
     */

    public static void info(String tag, String msg) {
        if (infoEnabled) {
            if (sink != null)
                sink.info(Logger2.tag + ": [" + tag + "] - " + msg);
            Log.i(Logger2.tag, "[" + tag + "] - " + msg);
        }
    }

    /**
     * Logs a message of priority info with the default tag
     *
     * @param msg - message to log
     */

    public static void info(String msg) {
        if (infoEnabled) {
            if (sink != null)
                sink.info(Logger2.tag + ": " + msg);
            Log.i(Logger2.tag, msg);
        }
    }

    /**
     * Logs a message of priority v
     *
     * @param tag - custom tag for log filter
     * @param msg - message to log
     */
    public static void verbose(String tag, String msg) {
        if (verboseEnabled) {
            if (sink != null)
                sink.verbose(Logger2.tag + ": [" + tag + "] - " + msg);
            Log.v(Logger2.tag, "[" + tag + "] - " + msg);
        }
    }

    /**
     * Logs a message of priority debug
     *
     * @param tag - custom tag for log filter
     * @param msg - message to log
     */
    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            if (sink != null)
                sink.debug(Logger2.tag + ": [" + tag + "] - " + msg);
            Log.d(Logger2.tag, "[" + tag + "] - " + msg);
        }
    }

    /**
     * Logs a message of priority debug with the default tag
     *
     * @param msg - message to log
     */
    public static void debug(String msg) {
        if (debugEnabled) {
            if (sink != null)
                sink.debug(Logger2.tag + ": " + msg);
            Log.d(Logger2.tag, msg);
        }
    }

    public static int debugFormatted(String tag, String message, Object... args) {
        int iRetVal = 0;
        if (Logger2.debugEnabled) {
            if (sink != null) {
                sink.debug(tag + ": " + String.format(message, args));
            }
            iRetVal = Log.d(Logger2.tag, "[" + tag + "] - " + String.format(message, args));
        }
        return iRetVal;

    }

    /**
     * Logs a message of priority error together with the given throwable
     *
     * @param tag - custom tag for log filter
     * @param msg - message to log
     */
    public static void errorWithCause(String tag, String msg, Throwable t) {
        if (errorEnabled) {
            if (sink != null)
                sink.errorWithCause(Logger2.tag + ": [" + tag + "] - " + msg, t);

            Log.e(Logger2.tag, "[" + tag + "] - " + msg, t);
        }
    }

    public static void error(String tag, String msg) {
        if (errorEnabled) {
            if (sink != null)
                sink.error(Logger2.tag + ": [" + tag + "] - " + msg);
            Log.e(Logger2.tag, "[" + tag + "] - " + msg);
        }
    }

    public static void error(String tag, String msg, String detail) {
        error(tag, msg + " " + detail);
    }

    public static int errorFormatted(String tag, String message, Object... args) {
        String strMessage;
        int iRetVal = 0;
        if (Logger2.errorEnabled) {
            if (sink != null) {
                sink.error(tag + ": " + String.format(message, args));
            }
            strMessage = String.format(message, args);
            iRetVal = Log.e(tag, strMessage);
        }
        return iRetVal;
    }

    public static void error(String msg) {
        if (errorEnabled) {
            if (sink != null)
                sink.error(Logger2.tag + ": " + msg);

            Log.e(Logger2.tag, msg);
        }
    }

    public static boolean isVerboseEnabled() {
        return verboseEnabled;
    }

    /**
     * Appends a formatted message to the in-memory circular log
     */
    public static void appendLog(String format, String message, Object... args) {
        String strMessage = String.format(message, args);
        LogBuffer.getInstance().append(strMessage);
    }

    public static String getLogContents() {
        return LogBuffer.getInstance().toString();
    }

    public static void saveCircularLog(Context context) {
        try {
            Utils.writeAccountFile(context, 0, circularLogFileName, LogBuffer.getInstance().toString());
        } catch (IOException e) {
            Logger2.error(Logger2.tag, "Failed to save log to file ");
        }
    }

    public static void loadCircularLog(Context context) {
        try {
            String savedLog = Utils.readAccountFile(context, 0, circularLogFileName);
            LogBuffer.getInstance().clear();
            LogBuffer.getInstance().append(savedLog);
        } catch (IOException e) {
            Logger2.error(Logger2.tag, "Failed to save log to file ");
        }
    }

    /** Appends one line to the app log file that loadAltoLog reads (the account 0 directory of Utils.writeAccountFile). */
    public static synchronized void appendAltoLog(Context context, String line) {
        try {
            FileWriter writer = new FileWriter(new File(context.getDir("account_0", Context.MODE_PRIVATE), altoLogFileName), true);
            try {
                writer.write(line + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(tag, "Failed to append to the log file", e);
        }
    }

    public static String loadAltoLog(Context context) {
        String savedLog = null;
        try {
            savedLog = Utils.readAccountFile(context, 0, altoLogFileName);
        } catch (IOException e) {
            Logger2.error(Logger2.tag, "Failed to save log to file ");
        }
        // Nothing logged yet leaves no file: the log is then empty, not null.
        return savedLog == null ? "" : savedLog;
    }

    public static class LogBuffer {
        final Queue<String> lines = new LinkedList<String>();
        int count = 0;
        SimpleDateFormat dateFormat = null;
        static LogBuffer instance = null;
        boolean enabled = false;
        long markTime = 0;

        public static synchronized LogBuffer getInstance() {
            if (instance == null)
                instance = new LogBuffer();

            return instance;
        }

        private LogBuffer() {
            dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        }

        private String formatTimestamp(long timestamp) {
            Date date = new Date(timestamp);
            return dateFormat.format(date);
        }

        public synchronized void setEnabled(boolean value) {
            enabled = value;
        }

        /** Starts a traced section: lines logged after it carry the milliseconds since the mark. */
        public synchronized void mark() {
            markTime = System.currentTimeMillis();
        }

        public synchronized void log(String line) {
            if (enabled)
                append(markTime == 0 ? line : line + " (+" + (System.currentTimeMillis() - markTime) + " ms)");
        }

        public synchronized void append(String line) {
            if (count >= 50) {
                lines.poll();
            } else
                count++;

            String timeStamp = formatTimestamp(System.currentTimeMillis());

            lines.add(timeStamp + ": " + line);
        }

        public synchronized void clear() {
            if (lines != null)
                lines.clear();
            count = 0;
        }

        @Override
        public synchronized String toString() {
            StringBuilder str = new StringBuilder();
            for (String line : lines)
                str.append(line).append("\n");

            return str.toString();
        }
    }
}
