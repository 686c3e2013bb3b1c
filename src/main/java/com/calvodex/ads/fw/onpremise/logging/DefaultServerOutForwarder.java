package com.calvodex.ads.fw.onpremise.logging;

import com.adventnet.mfw.logging.DefaultFormatter;
import com.calvodex.ads.fw.logforward.SyslogForwardFileConfigHandler;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Sends every published record that passes the handler's level and filter, formatted, to the
 * syslog forwarder as debug logs.
 */
public class DefaultServerOutForwarder extends Handler
{
    /** Set while this thread forwards, so a record logged by a failing forward is not forwarded again. */
    private static final ThreadLocal<Boolean> FORWARDING = ThreadLocal.withInitial(() -> false);

    @Override
    public void publish(LogRecord logRecord)
    {
        if (FORWARDING.get() || !isLoggable(logRecord)) {
            return;
        }
        FORWARDING.set(true);
        try {
            SyslogForwardFileConfigHandler forwardHandler = SyslogForwardFileConfigHandler.getInstance();
            DefaultFormatter formatter = new DefaultFormatter();
            String message=formatter.format(logRecord);
            forwardHandler.forwarderInitiator(forwardHandler,message,"DEBUG_LOGS");
        } finally {
            FORWARDING.set(false);
        }
    }

    /**
     * Nothing is buffered, since publish hands each record on at once.
     */
    @Override
    public void flush()
    {

    }

    @Override
    public void close() throws SecurityException
    {

    }

}
