/*
 * Writes each access log entry through the normal Tomcat valve, then passes the same text to the
 * syslog forwarder tagged as access logs.
 */
package com.calvodex.ads.fw.onpremise.logging;

import com.calvodex.ads.fw.logforward.SyslogForwardFileConfigHandler;

import java.io.CharArrayWriter;

import org.apache.catalina.valves.AccessLogValve;

public class DefaultAccessLogForwarder extends AccessLogValve
{
    @Override
    public void log(CharArrayWriter message) {
        super.log(message);
        SyslogForwardFileConfigHandler forwardHandler = SyslogForwardFileConfigHandler.getInstance();
        forwardHandler.forwarderInitiator(forwardHandler,message.toString(),"ACCESS_LOGS");
    }
}
