package com.calvodex.ads.fw.logforward;

import java.util.List;

import org.json.JSONObject;

/**
 * A queued message, the names of the forwarders it goes to, and its time when it has one.
 */
public class MessageObject
{
	private final JSONObject message;
	private final List<String> profiles;
	private final Long time;

	public MessageObject(JSONObject message, List profiles)
	{
		this(message, profiles, null);
	}

	public MessageObject(JSONObject message, List profiles, Long time)
	{
		this.message = message;
		this.profiles = profiles;
		this.time = time;
	}

	public JSONObject getMessage()
	{
		return message;
	}

	public List<String> getProfiles()
	{
		return profiles;
	}

	public Long getTime()
	{
		return time;
	}
}
