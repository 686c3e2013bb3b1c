/*
 * Returns a JSON object holding the user's DATE_TIME_FORMAT from ADSUserPersonalize when one is
 * stored; a null user id, a missing row or a null format give an empty object, and the request
 * argument is not read.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A user's personal settings (ADSUserPersonalize).
 */
public class PersonalizeUtil
{
	public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request) throws DataAccessException
	{
		JSONObject format = new JSONObject();
		if (userId != null) {
			Row row = CommonUtil.getPersistence().get("ADSUserPersonalize", new Criteria(Column.getColumn("ADSUserPersonalize", "LOGIN_ID"), userId, QueryConstants.EQUAL)).getFirstRow("ADSUserPersonalize");
			if (row != null && row.get("DATE_TIME_FORMAT") != null) {
				format.put("DATE_TIME_FORMAT", row.get("DATE_TIME_FORMAT"));
			}
		}
		return format;
	}
}
