package com.garrobex.mobile.mail.logging;

import ch.qos.logback.classic.Logger;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.logging.LogSink;
import com.garrobex.mobile.mailcore.logging.Logger2;

import org.slf4j.LoggerFactory;

/**
 * Forwards every level to one shared logback logger, and appends each line to the app log file
 * that the problem report sends (Logger2.loadAltoLog). loggerName must be set before the first
 * adapter is built to take effect.
 */
public class LoggerAdapter implements LogSink
{
    /**
     * Static, so each new adapter replaces it. It stays null until the first construction, and
     * calls made before then are dropped.
     */
    private static Logger logger;
    public static String loggerName = "Logger";
    
    public LoggerAdapter()
    {
    	logger = (Logger) LoggerFactory.getLogger(loggerName);
    }

    @Override
    public void warn(String msg)
    {
       if(logger != null) logger.warn(msg);   
       toFile(msg);
    }

    @Override
    public void info(String msg)
    {
    	if(logger != null) logger.info(msg);  
       toFile(msg);
    }

    @Override
    public void verbose(String msg)
    {
       if(logger != null) logger.trace(msg);   
       toFile(msg);
    }

    @Override
    public void debug(String msg)
    {
       if(logger != null) logger.debug(msg);   
       toFile(msg);
    }

    @Override
    public void error(String msg)
    {
       if(logger != null) logger.error(msg);   
       toFile(msg);
    }

    @Override
    public void errorWithCause(String msg, Throwable e)
    {
       if(logger != null) logger.error(msg, e);   
       toFile(msg);
    }

    /** Lines logged before AppGlobals.init has set the context are not written to the file. */
    private static void toFile(String msg)
    {
       if(AppGlobals.appContext != null) Logger2.appendAltoLog(AppGlobals.appContext, msg);
    }
}
