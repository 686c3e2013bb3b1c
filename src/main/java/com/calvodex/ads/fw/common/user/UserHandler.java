package com.calvodex.ads.fw.common.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The product's users: logins of AaaLogin with their roles (AaaAuthorizedRole of AaaRole).
 */
public class UserHandler
{
	/** A login is an admin when it holds the Administrator role. */
	public static boolean isAdmin(Long loginId) throws DataAccessException
	{
		DataObject roles = CommonUtil.getPersistence().get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		DataObject admin = CommonUtil.getPersistence().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "Administrator", QueryConstants.EQUAL));
		return loginId != null && admin.getFirstRow("AaaRole") != null
				&& roles.getRow("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), admin.getFirstRow("AaaRole").get("ROLE_ID"), QueryConstants.EQUAL)) != null;
	}
}
