package com.calvodex.ads.fw.onpremise.logging;

import com.adventnet.mfw.logging.DefaultFormatter;
import com.calvodex.ads.fw.logforward.SyslogForwardFileConfigHandler;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Sends every published record, formatted, to the syslog forwarder as debug logs.
 */
public class DefaultServerOutForwarder extends Handler
{
    @Override
    public void publish(LogRecord logRecord)
    {
        SyslogForwardFileConfigHandler forwardHandler = SyslogForwardFileConfigHandler.getInstance();
        DefaultFormatter formatter = new DefaultFormatter();
        String messsage=formatter.format(logRecord);
        forwardHandler.forwarderInitiator(forwardHandler,messsage,"DEBUG_LOGS");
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
