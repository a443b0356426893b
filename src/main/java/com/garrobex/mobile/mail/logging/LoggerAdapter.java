package com.garrobex.mobile.mail.logging;

import ch.qos.logback.classic.Logger;

import com.garrobex.mobile.mailcore.logging.LogSink;

import org.slf4j.LoggerFactory;

/**
 * Forwards every level to one shared logback logger. loggerName must be set before the first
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
    }

    @Override
    public void info(String msg)
    {
    	if(logger != null) logger.info(msg);  
    }

    @Override
    public void verbose(String msg)
    {
       if(logger != null) logger.trace(msg);   
    }

    @Override
    public void debug(String msg)
    {
       if(logger != null) logger.debug(msg);   
    }

    @Override
    public void error(String msg)
    {
       if(logger != null) logger.error(msg);   
    }

    @Override
    public void errorWithCause(String msg, Throwable e)
    {
       if(logger != null) logger.error(msg, e);   
    }
}
