/*
 * Looks up a request's context-relative URI in ADSURIRoutes and, on a hit, leaves the target for
 * the caller to route to.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Routes an old URI listed in ADSURIRoutes to its new one, which it sets as the routeURL attribute.
 */
public class URIRouteFilter
{
	public static boolean isRoutingRequired(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws DataAccessException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		// Strips the context path, so "/app/old/page" under "/app" is looked up as "/old/page".
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		// Matches OLD_URI exactly; only the first matching row is used.
		Row route = CommonUtil.getPersistence().get("ADSURIRoutes", new Criteria(Column.getColumn("ADSURIRoutes", "OLD_URI"), uri, QueryConstants.EQUAL)).getFirstRow("ADSURIRoutes");
		if (route == null) {
			// With no route, the request goes on unchanged.
			return false;
		}
		request.setAttribute("routeURL", route.get("NEW_URI"));
		return true;
	}
}
