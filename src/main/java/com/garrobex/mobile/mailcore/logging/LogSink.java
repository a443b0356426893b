/*
 * Lets Logger2 forward messages to an app-supplied destination besides the Android log, one method
 * per level.
 */
package com.garrobex.mobile.mailcore.logging;

public interface LogSink {
    void warn(String message);

    void errorWithCause(String message, Throwable t);

    void info(String message);

    void verbose(String message);

    void debug(String message);

    void error(String message);
}
