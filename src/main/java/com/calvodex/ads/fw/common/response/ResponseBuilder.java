package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a JSON response: the added keys and STATUS with STATUS_CODE and STATUS_MESSAGE, which
 * is the status's resource key until resolveStatusMsg turns it into text.
 */
public class ResponseBuilder
{
	private JSONObject response = new JSONObject();
	private BaseStatusCode status = BaseStatusCode.getBaseStatusCode(0);
	private String statusMessage = status.getMessage();

	public void setStatus(BaseStatusCode status)
	{
		this.status = status;
		this.statusMessage = status.getMessage();
	}

	public void setResponse(BaseStatusCode status)
	{
		setStatus(status);
	}

	/** The rows of a table response, under ROWS. */
	public void setResponse(JSONArray rows)
	{
		response.put("ROWS", rows);
	}

	public void addKeyPair(String key, Object value)
	{
		response.put(key, value == null ? JSONObject.NULL : value);
	}

	public void setTotalCount(long totalCount)
	{
		response.put("TOTAL_COUNT", totalCount);
	}

	public void reset()
	{
		response = new JSONObject();
		setStatus(BaseStatusCode.getBaseStatusCode(0));
	}

	public ResponseBuilder resolveStatusMsg(Locale locale)
	{
		statusMessage = I18N.getInstance().getBundle(locale).getString(status.getMessage());
		return this;
	}

	public int getStatusCode()
	{
		return status.getStatusCode();
	}

	public JSONObject getResponse()
	{
		JSONObject statusJSON = new JSONObject();
		statusJSON.put("STATUS_CODE", status.getStatusCode());
		statusJSON.put("STATUS_MESSAGE", statusMessage);
		JSONObject result = new JSONObject(response.toMap());
		result.put("STATUS", statusJSON);
		return result;
	}
}
