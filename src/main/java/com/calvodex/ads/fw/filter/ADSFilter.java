/*
 * Servlet filter that sends each request through an ordered series of checks before it reaches the
 * application. init loads this product's parameters from the ADSFilterParams table and passes them
 * to SecurityFilter; every later check reads these parameters. For each request, doFilter
 * normalises the URI and runs doSubFilters unless the URI is excluded. The chain continues only
 * when those checks allow it. Whatever the outcome, REST clean-up, credential flushing and
 * temp-file deletion run afterwards.
 */
package com.calvodex.ads.fw.filter;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIFilter;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.api.URIRouteFilter;
import com.calvodex.ads.fw.appspane.AppsPaneFilter;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterFilter;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.sso.CustomSSOFilter;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOFilter;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSFilter implements Filter {

	private static Logger out = Logger.getLogger("ADSLogger");
	private FilterConfig filterConfig = null;
	private JSONObject filterParams = new JSONObject();
	private String excludeURLs = null;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		// The parameters are loaded first because SecurityFilter.init receives them.
		this.filterParams = getFilterParams();
		this.filterConfig = filterConfig;
		this.excludeURLs = filterConfig.getInitParameter("exclude");
		try {
			SecurityFilter.init(filterConfig ,this.filterParams);
		}
		catch(Exception e) {
			out.log(Level.INFO,"Exception in ADSFilter: init():",e);
		}

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// Strips the context path and collapses doubled slashes, e.g. /ctx//api/x under context
		// /ctx becomes /api/x.
		String reqURI =request.getRequestURI();	
		String contextPath = request.getContextPath()!=null?request.getContextPath():  "";
		reqURI = reqURI.replace(contextPath,"");
		reqURI = reqURI.replace("//", "/");
		
		// Set username and password to AuthUtil for REST API requests.
		boolean haveSetCredential = RestAPI.setUserCredentialsForRestAPI(request, filterParams);
		
		try {
			// The chain runs when the URI is on the exclude list, which skips every sub-filter, or
			// when doSubFilters returns true. Otherwise a sub-filter has already answered the
			// request.
			if (SecurityUtil.isMatches(excludeURLs, reqURI) || doSubFilters(servletRequest, servletResponse, filterChain, reqURI)) {
				filterChain.doFilter(request, response);
			}
		}finally {
			// These clean-up steps run even when a sub-filter stopped the request or an exception
			// escaped.
			if(RestAPIUtil.isRestAPIRequest(request, filterParams))
			{
				RestAPIFilter.doCleanUpTask(request,response);
			}

			if(haveSetCredential){
				// Flush user credential stored in AuthUtil.
				AuthUtil.flushCredentials();
			}

			//Delete temp files
			if(request.getAttribute("TEMP_FILES") != null)
			{
				try {
					FileUtil.deleteTempFiles((ArrayList) request.getAttribute("TEMP_FILES"));
				}catch (Exception e){e.printStackTrace();}
			}
		}
	}
	
	private boolean doSubFilters(ServletRequest servletRequest,ServletResponse  servletResponse, FilterChain filterChain,String reqURI) {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// getSession creates a session if none exists, so every later session lookup has one to
		// use.
		HttpSession session = request.getSession();
		
		JSONObject featureDetails = FeatureUtil.getFeatures();
		String contextPath = request.getContextPath()!=null?request.getContextPath():  "";
		try {
			//Filter for load balancing
			if(FeatureUtil.isFeatureConfigured("LOAD_BALANCING")) {
				if(!ClusterFilter.doAction(request,response,filterParams)) {
					return false;
				}
			}

			//Filter for IP restriction
			if(!IPRestrictionFilter.doAction(request, response, filterParams)) {
				return false;
			}

			// A cookie held in the session is added to this response once and then removed.
			if(session.getAttribute("ADSTFACookie")!=null){
				response.addCookie((Cookie) session.getAttribute("ADSTFACookie"));
				session.removeAttribute("ADSTFACookie");
			}
			
			// Forwarding answers the request, so returning false keeps doFilter from also running
			// the chain.
			if (URIRouteFilter.isRoutingRequired(servletRequest, servletResponse, filterChain)) {
				request.getRequestDispatcher((String) request.getAttribute("routeURL")).forward(servletRequest, servletResponse);
				return false;
			}
			

			//Filter for SSO
			String urlPattern = filterParams.optString("URL_PATTERN", null);
			
			// Pattern.matches requires the whole URI to match. The exclude pattern is tested the
			// same way.
			if(urlPattern!=null && Pattern.matches(urlPattern, reqURI)) {
				String excludedURLs = filterParams.optString("EXCLUDE_URL_PATTERN", null);
				if(excludedURLs==null || !Pattern.matches(excludedURLs, reqURI)) {
					
					// Custom SSO is checked unless the session was authenticated by cookie SSO and
					// has no user principal. It is enforced only for an integrated product with
					// the feature on and the CUSTOM_SSO setting not "false"; a missing setting
					// counts as on. Its result is not consulted, so the code goes on to the NTLM
					// step.
					if(session.getAttribute("IS_COOKIE_SSO_AUTHENTICATED") ==null || request.getUserPrincipal()!=null)
					{
						JSONObject customSSO =  featureDetails.has("CUSTOM_SSO") ? featureDetails.getJSONObject("CUSTOM_SSO") : new JSONObject();
					    boolean isCustomSSOFeatureEnabled = customSSO.has("IS_ENABLED") ? customSSO.getBoolean("IS_ENABLED") : false;
					    boolean isIntegrated = CommonUtil.isProductIntegrated();
					    boolean isCustomSSOSettingDisabled =false;
					    String ssoStatus = CommonUtil.getCentralizedSettings("CUSTOM_SSO");
					    isCustomSSOSettingDisabled = ssoStatus !=null ? ssoStatus.equalsIgnoreCase("false") : false;
					    boolean shouldEnforceCheck= isIntegrated && isCustomSSOFeatureEnabled && !isCustomSSOSettingDisabled;
					    
					    if(shouldEnforceCheck)
						{
							CustomSSOFilter.doAction(servletRequest, servletResponse, filterParams);
						}
						
					}
					
					boolean isNTLMSSOAuthenticated = session.getAttribute("IS_NTLM_SSO_AUTHENTICATED")!=null ? (Boolean) session.getAttribute("IS_NTLM_SSO_AUTHENTICATED") : false;				
					if(!isNTLMSSOAuthenticated) {
						JSONObject ntlmSSO =  featureDetails.has("CENTRALIZED_NTLM_SSO") ? featureDetails.getJSONObject("CENTRALIZED_NTLM_SSO") : new JSONObject();
						boolean isNtlmFilterEnabled = ntlmSSO.has("IS_ENABLED") ? ntlmSSO.getBoolean("IS_ENABLED") : false;
						boolean isAuthenticatedUsingCookie = session.getAttribute("sso_type")!=null? ((String) session.getAttribute("sso_type")).equalsIgnoreCase("cookie") : false;
						
						// A false result from NTLMSSOFilter ends the request. The check runs only
						// for sessions not signed in by cookie, and only when both the feature and
						// NTLMSSOUtil report NTLM SSO as enabled.
						if(!isAuthenticatedUsingCookie && isNtlmFilterEnabled && NTLMSSOUtil.isSSOEnabled()) {
							if(!NTLMSSOFilter.doAction(servletRequest, servletResponse, filterChain, filterParams)) {
								return false;
							}
						}
					}
				}
			}

			// Non-REST requests pass only the demo check, while REST requests go through
			// RestAPIFilter instead.
			if(!RestAPIUtil.isRestAPIRequest(request, filterParams)) {
				if(!RestAPIUtil.isProductAPIAllowedOnDemo(request,response)) {
					return false;
				}
			}
			else if (!RestAPIFilter.doAction(servletRequest, servletResponse, filterParams,filterConfig)) {
				return false;
			}	

			String redirect = filterParams.optString("APPSPANE_REDIRECT_URL", null);
			request.setAttribute("redirect_url", contextPath+"/"+redirect);
			JSONObject singleAppsPane =  featureDetails.has("SINGLE_APPSPANE") ? featureDetails.getJSONObject("SINGLE_APPSPANE") : new JSONObject();
			boolean isAppsPaneEnabled = singleAppsPane.has("IS_ENABLED") ? singleAppsPane.getBoolean("IS_ENABLED") : false;

			// urlPattern is reused here. APPSPANE_URL_PATTERN replaces it when present; otherwise
			// URL_PATTERN also decides where the apps pane applies.
			if(filterParams.has("APPSPANE_URL_PATTERN"))
			{
				urlPattern = filterParams.optString("APPSPANE_URL_PATTERN", null);

			}
			if(isAppsPaneEnabled && urlPattern!=null && Pattern.matches(urlPattern, reqURI))
			{
				// Excluded apps-pane URLs skip the check, except AppsHome.do, which is still
				// checked.
				if(!AppsPaneFilter.isAppsPaneExcludedUrl(filterParams,reqURI) || reqURI.contains("AppsHome.do"))
				{
					if(!AppsPaneFilter.doAction(servletRequest, servletResponse, filterParams))
					{
						return false;
					}
				}
			}

			// This is the only path that returns true. The chain continues only when
			// SecurityFilter.doAction reports false; a true result ends the request here.
			if(!SecurityFilter.doAction(servletRequest,servletResponse,filterParams,featureDetails,reqURI, filterChain))
			{
				return true;
			}
		} catch(Exception e) {
			out.log(Level.INFO, "Exception in ADSFilter: doFilter():", e);
			try {
				// The 500 status can only be sent while the response is uncommitted.
				if (!response.isCommitted()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (IOException ioe) {
				out.log(Level.INFO, "Exception in ADSFilter: doFilter():", ioe);
			}
			return false;
		}
		return false;
	}

	@Override
	public void destroy() {

	}

	/**
	 * Builds a name-to-value object from this product's rows; a repeated PARAM_NAME keeps the last
	 * row read. If reading fails, whatever was gathered so far is returned, which may be nothing.
	 */
	private static JSONObject getFilterParams()
	{
		JSONObject params = new JSONObject();
		String tableName = "ADSFilterParams";
		try{
			Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableName, c);
			if(!dO.isEmpty()) {
				Iterator it = dO.getRows(tableName);
				while(it.hasNext()) {
					Row row = (Row) it.next();
					params.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
				}
			}
		}
		catch(Exception e) {
			out.log(Level.INFO,"",e);
		}
		return params;
	}
}
