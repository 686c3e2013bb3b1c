package com.calvodex.ads.fw.common.response;

/**
 * A response status: its code, and a message that is the resource key ads.status.&lt;code&gt;.
 */
public class BaseStatusCode extends Exception
{
	private final int statusCode;

	public BaseStatusCode(int statusCode)
	{
		super("ads.status." + statusCode);
		this.statusCode = statusCode;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCode)
	{
		return new BaseStatusCode(statusCode);
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
