/*
 * Formats a JSON message as a syslog line, a CEF line or raw JSON, and sends it over TCP or UDP to
 * the configured HOST and PORT. The public sendMessage overloads format the message with the
 * current time or a given epoch time. The private sendMessage then picks tcpSend or udpSend from
 * PARAMS.protocol, and both of those call initSockets, which resolves the host once and opens a
 * socket only when none is open. The resolved address, sockets, stream and local host name stay on
 * the instance across calls. Format and send failures are logged and come back as null or false.
 */
package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.logforward.LogForwardInterface;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyslogForwarder implements LogForwardInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");        //No I18N
    
    Socket tcpClientSocket = null;
    public DatagramSocket udpSocket = null;
    /**
     * Host name and port joined with no separator; for example, host h and port 514 give h514.
     */
    String connectedServer = null;

    public DataOutputStream tcpOPStream = null;

    public InetAddress ipAddress = null;
    String hostName;
    /**
     * Static, so every instance shares one cached product tag name.
     */
    static String productName;

    public void initSockets(String type, JSONObject config) throws UnknownHostException {
        try {
            // The host is resolved only on the first call, so a later HOST change does not reach
            // this instance.
            if (this.ipAddress == null) {
                this.ipAddress = InetAddress.getByName(config.optString("HOST", null));
            }
            // Does a reverse lookup of the address; the Socket below then resolves this name
            // again.
            String hostname = this.ipAddress.getHostName();
            int port = config.getInt("PORT");
            if (type.equalsIgnoreCase("tcp")) {//No I18N
                if (tcpClientSocket == null || this.tcpClientSocket.isClosed()) {
                    this.tcpClientSocket = new Socket(hostname, port);
                    this.connectedServer = hostname + port;
                    // A stream is created only when the field is null. tcpSend clears it before
                    // reconnecting so that the new stream is bound to the new socket.
                    if (this.tcpOPStream == null) {
                        this.tcpOPStream = new DataOutputStream(this.tcpClientSocket.getOutputStream());
                    }
                }
            } else if (type.equalsIgnoreCase("udp")) {//No I18N
                if (this.udpSocket == null || this.udpSocket.isClosed()) {
                    this.udpSocket = new DatagramSocket();
                    this.connectedServer = hostname + port;
                }
            }
        } catch (Exception e) {
            // After a failure the socket or stream can stay null. The write in tcpSend or udpSend
            // then throws, which is caught there and returns false.
            logger.log(Level.INFO, "SyslogForwarder.initSockets", e);        //No I18N

        }
    }

    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config) {
        String message = formatMessage(msg, config);
        return sendMessage(message, config);
    }

    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config, Long time) {
        String message = formatMessage(msg, config, time);
        return sendMessage(message, config);
    }

    /**
     * A message that could not be formatted, a protocol that is neither tcp nor udp, or a
     * JSONException sends nothing and returns false.
     */
    private boolean sendMessage(String message, JSONObject config) {
        boolean retval = false;
        if (message == null) {
            return false;
        }
        try {
            JSONObject params = config.getJSONObject("PARAMS");
            // The protocol is compared without regard to case. A missing protocol gives an empty
            // string, matches neither branch and returns false.
            if (params.optString("protocol").equalsIgnoreCase("tcp")) {//No I18N
                retval = tcpSend(message, config);
            } else if (params.optString("protocol").equalsIgnoreCase("udp")) {//No I18N
                retval = udpSend(message, config);
            }
        } catch (UnknownHostException ex) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage", ex);        //No I18N
            retval = false;
        } catch (JSONException e) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);        //No I18N
        }
        return retval;
    }

    public boolean udpSend(String message, JSONObject config) throws UnknownHostException {
        try {
            this.initSockets("udp", config);
            int port = config.getInt("PORT");
            // Encoded with the platform default charset.
            byte[] sendData = message.getBytes();
            // Each message goes out as a single datagram, including the trailing newline the
            // formatters add.
            this.udpSocket.send(new DatagramPacket(sendData, sendData.length, this.ipAddress, port));
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);        //No I18N
        }
        return false;
    }

    public boolean tcpSend(String message, JSONObject config) throws UnknownHostException {
        try {

            this.initSockets("tcp", config);
            try {
                // A newline ends each message on the TCP stream.
                this.tcpOPStream.write((message + '\n').getBytes());
            } catch (SocketException e) {
                // Retries once: an optional one-second wait, which happens when the product
                // parameter is absent (default true), then reconnect and write again. A second
                // failure reaches the outer catch and returns false.
                String isWaitEnabled = CommonUtil.getProductParamValue("LOGFORWARDER_WAIT_ON_SOCKET_ERROR", "true");
                if (Boolean.parseBoolean(isWaitEnabled)) {
                    Thread.sleep(1000);
                }
                // This must be cleared before initSockets, which only creates a stream when the
                // field is null.
                this.tcpOPStream = null;
                this.tcpClientSocket.close();
                this.initSockets("tcp", config);
                this.tcpOPStream.write((message + '\n').getBytes());
            }

            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.sendMessage", e);        //No I18N
        }
        return false;
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config) {
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            String version = dataFormat.optString("version", "");
            // Version 5424 uses an ISO-8601 timestamp with milliseconds and a UTC offset; any
            // other version uses month, day and time, with no year.
            String dateFormatPattern = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";     //No I18N
            SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
            if (config.has("TIMEZONE")) {        //No I18N
                // Without TIMEZONE the JVM default zone applies. A value that is not a TimeZone
                // throws ClassCastException, which is caught here and returns null.
                sdfDate.setTimeZone((TimeZone) config.get("TIMEZONE"));        //No I18N

            }
            Calendar cal = new GregorianCalendar();
            String time = sdfDate.format(cal.getTime());
            return this.formatMessage(msg, config, time);
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessage", e);        //No I18N
        }
        return null;
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config, Long time) {
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            String version = dataFormat.optString("version", "");
            String dateFormatPattern = version.equals("5424") ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "MMM dd HH:mm:ss";     //No I18N
            SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
            if (config.has("TIMEZONE")) {        //No I18N
                sdfDate.setTimeZone((TimeZone) config.get("TIMEZONE"));        //No I18N

            }
            // DateFormat.format accepts a Number as epoch milliseconds. A null time throws, is
            // caught, and returns null.
            String formattedTime = sdfDate.format(time);
            return this.formatMessage(msg, config, formattedTime);
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessage", e);        //No I18N
        }
        return null;
    }

    private String formatMessage(JSONObject msg, JSONObject config, String time) {
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            // version may be null here, which throws and is caught, returning null. A null message
            // is then not sent.
            String version = dataFormat.optString("version", null);

            // rawlog and cef are matched without regard to case. Every other version, including
            // 5424, takes the standard syslog form.
            if (version.equalsIgnoreCase("rawlog")) {        //No I18N
                return formatMessageToRaw(msg, config, time);
            } else if (version.equalsIgnoreCase("cef")) {        //No I18N
                return formatMessageToCEF(msg, config, time);
            } else {
                return formatMessageToStandard(msg, config, time);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageInterface", e);        //No I18N
        }
        return null;
    }

    private String formatMessageToRaw(JSONObject msg, JSONObject config, String time) {
        String retString = "";
        try {
            JSONObject rawlogMsg = new JSONObject();
            rawlogMsg.put("time", time);        //No I18N
            if (this.hostName == null) {
                // The local host name is looked up once and cached on the instance.
                this.hostName = InetAddress.getLocalHost().getHostName();
            }
            rawlogMsg.put("host", this.hostName);        //No I18N
            rawlogMsg.put("productName", getProductName(config.getJSONObject("PARAMS")));        //No I18N
            // The message is nested as a JSON object, not as a string.
            rawlogMsg.put("message", msg);        //No I18N
            retString = rawlogMsg.toString();
            retString += "\n";        //No I18N
            return retString;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToRaw", e);        //No I18N
        }
        return null;
    }

    private String formatMessageToStandard(JSONObject msg, JSONObject config, String time) {
        String retString = "";
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            String version = dataFormat.optString("version", null);
            // The severity value becomes the leading priority in angle brackets; for example, 14
            // gives <14>. A missing severity throws, and the method returns null.
            retString += "<" + dataFormat.get("severity") + ">";        //No I18N

            if (version.equals("5424")) {
                // The syslog protocol version field of the 5424 form.
                retString += "1 ";        //No I18N
            }
            retString += time;
            if (this.hostName == null) {
                this.hostName = InetAddress.getLocalHost().getHostName();
            }
            if (version.equals("5424")) {
                // The three dashes are the empty PROCID, MSGID and STRUCTURED-DATA fields.
                // Example: severity 14 gives <14>1, then the time, host, product name and three
                // dashes.
                retString += " " + this.hostName + " " + getProductName(dataFormat) + " - - - ";        //No I18N
            } else {
                retString += " " + this.hostName + " " + getProductName(dataFormat) + ": ";        //No I18N
            }
            retString += dataFormat.optString("hostNameSeparator", "");

            // An empty message makes names() return null, which throws, so the method returns
            // null. Pairs appear in the order names() returns them.
            for (int i = 0; i < msg.names().length(); i++) {
                String key = msg.names().optString(i, null);

                // keyValueSeparator and valueSuffix are required here (get throws if they are
                // missing). Example: separator =, suffix a space and {"user":"a"} give "user=a ".
                retString += dataFormat.optString("keyPrefix", "") + key + dataFormat.get("keyValueSeparator") + msg.get(key).toString() + dataFormat.get("valueSuffix");
            }
            retString += "\n";        //No I18N
            return retString;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToStandard", e);        //No I18N
        }
        return null;
    }

    private String formatMessageToCEF(JSONObject msg, JSONObject config, String time) {
        String retString = "";
        String cefSeparator = "|";        //No I18N
        String singleSpace = " ";        //No I18N
        try {
            JSONObject dataFormat = config.getJSONObject("PARAMS");
            // A time that does not parse with the first pattern is returned unchanged by
            // reformatDate.
            time = reformatDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "MMM dd yyyy HH:mm:ss.SSS zzz", time);        //No I18N

            retString += time;
            if (this.hostName == null) {
                try {
                    this.hostName = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    // Only the CEF form falls back to a fixed name when the lookup fails; the
                    // other formatters return null instead.
                    this.hostName = "Unknown Host";
                }
            }

            retString += singleSpace + this.hostName;

            // A missing header field appears as the text null, because concatenating a null String
            // gives that text.
            retString += singleSpace + dataFormat.optString("cefVersion", null);        //No I18N
            retString += cefSeparator + dataFormat.optString("cefDeviceVendor", null);        //No I18N
            retString += cefSeparator + getProductName(dataFormat);
            retString += cefSeparator + dataFormat.optString("cefDeviceVersion", null);        //No I18N
            retString += cefSeparator + dataFormat.optString("cefDeviceEventClassId", null);        //No I18N            
            retString += cefSeparator + dataFormat.optString("cefEventDescription", null);        //No I18N
            retString += cefSeparator + dataFormat.optString("cefSeverity", null);        //No I18N

            retString += cefSeparator + "dvchost=" + this.hostName;        //No I18N
            // dvc is the local IP address. dtz is the JVM default zone's display name, not the
            // configured TIMEZONE.
            retString += singleSpace + "dvc=" + InetAddress.getLocalHost().getHostAddress();        //No I18N
            retString += singleSpace + "dtz=" + TimeZone.getDefault().getDisplayName();

            String msgKey = "msg=";        //No I18N
            String msgValue = "";        //No I18N

            JSONArray msgKeys = msg.names();

            for (int i = 0; i < msgKeys.length(); i++) {
                // Unlike the standard form, all separators are optional here and default to empty.
                msgValue += dataFormat.optString("keyPrefix", "") + msgKeys.optString(i, null) + dataFormat.optString("keyValueSeparator", "") + msg.optString(msgKeys.optString(i, null), null) + dataFormat.optString("valueSuffix", "");        //No I18N
            }
            // Escapes each = as \=; for example, user=a becomes user\=a. The escaping also applies
            // to the separator, but not to the msg= prefix, which is added after it.
            msgValue = msgValue.replaceAll("=", "\\\\=");
            retString += singleSpace + msgKey + msgValue;

            // Unlike the raw and standard forms, no trailing newline is added.
            return retString;
        } catch (Exception e) {
            logger.log(Level.INFO, "SyslogForwarder.formatMessageToCEF", e);        //No I18N
        }
        return null;
    }

    /**
     * The old pattern parses with the default locale and zone. Any parse failure returns the input
     * unchanged.
     */
    private static String reformatDate(String oldFormat, String newFormat, String date) {
        SimpleDateFormat oldSdf = new SimpleDateFormat(oldFormat);
        SimpleDateFormat newSdf = new SimpleDateFormat(newFormat, Locale.ENGLISH);
        try {
            return newSdf.format(oldSdf.parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    private String getProductName(JSONObject params) {
        // A PRODUCT_NAME in PARAMS overrides the shared product tag name, which is fetched only
        // once.
        if (params.has("PRODUCT_NAME")) {
            return params.getString("PRODUCT_NAME");
        }
        if (productName == null) {
            productName = CommonUtil.getProductTagName();
        }
        return productName;
    }

}
