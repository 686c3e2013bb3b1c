package com.calvodex.ads.fw.logforward;

import org.json.JSONObject;

/**
 * A log forwarder: formats a message by its config's PARAMS and sends it, at the current time or
 * at the given one (epoch milliseconds).
 */
public interface LogForwardInterface
{
	boolean sendMessage(JSONObject msg, JSONObject config);

	boolean sendMessage(JSONObject msg, JSONObject config, Long time);

	String formatMessage(JSONObject msg, JSONObject config);

	String formatMessage(JSONObject msg, JSONObject config, Long time);
}
