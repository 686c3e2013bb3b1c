package com.calvodex.ads.fw.logforward;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The forwarders of SyslogForwardFileConfigHandler as LogForwarderAPI reads them; the default
 * profiles are the forwarders whose settings have IS_DEFAULT true.
 */
public class LogForwardHandler
{
	private static final LogForwardHandler INSTANCE = new LogForwardHandler();

	public static LogForwardHandler getInstance()
	{
		return INSTANCE;
	}

	public List<String> getDefaultProfiles()
	{
		SyslogForwardFileConfigHandler configHandler = SyslogForwardFileConfigHandler.getInstance();
		List<String> profiles = new ArrayList<>();
		for (String name : configHandler.allLogForwarderInstance().keySet()) {
			JSONObject config = configHandler.getLogForwarderConfig(name);
			if (config != null && config.optBoolean("IS_DEFAULT")) {
				profiles.add(name);
			}
		}
		return profiles;
	}

	/** A copy of the forwarder's settings, so what a sender adds to it is not stored. */
	public JSONObject getLogForwarderConfig(String profile)
	{
		JSONObject config = SyslogForwardFileConfigHandler.getInstance().getLogForwarderConfig(profile);
		return config == null ? null : new JSONObject(config.toString());
	}

	public TimeZone getTimeZone()
	{
		return TimeZone.getDefault();
	}

	public LogForwardInterface getLogForwarderInstance(JSONObject config)
	{
		return SyslogForwardFileConfigHandler.getInstance().allLogForwarderInstance().get(config.getString("FORWARDER_NAME"));
	}
}
