package com.calvodex.ads.fw.logforward;

import java.util.List;

import org.json.JSONObject;

/**
 * A queued message, the names of the forwarders it goes to, and its time when it has one.
 */
public class MessageObject
{
	private final JSONObject messsage;
	private final List<String> profiles;
	private final Long time;

	public MessageObject(JSONObject messsage, List profiles)
	{
		this(messsage, profiles, null);
	}

	public MessageObject(JSONObject messsage, List profiles, Long time)
	{
		this.messsage = messsage;
		this.profiles = profiles;
		this.time = time;
	}

	public JSONObject getMesssage()
	{
		return messsage;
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
