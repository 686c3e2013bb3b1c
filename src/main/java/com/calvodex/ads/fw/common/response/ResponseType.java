/*
 * Maps each response kind to the HTTP Content-Type it is written with, here JSON in UTF-8.
 */
package com.calvodex.ads.fw.common.response;

public enum ResponseType
{
	APPLICATIONJSON("application/json;charset=UTF-8");

	private final String contentType;

	ResponseType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getContentType()
	{
		return contentType;
	}
}
