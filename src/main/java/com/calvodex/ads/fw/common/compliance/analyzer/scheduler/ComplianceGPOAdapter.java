package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import org.json.JSONObject;

/**
 * The GPO helper: for a request of GPO_INFO (CONTEXT.CONNECTION_INFO, one entry per domain, and
 * DATA, domain name to GPO GUID to {TYPE}), answers STATUS, domain name to GPO GUID to ERROR_CODE
 * ("0" when read) and DATA (the settings, each a CATEGORY and a SETTING_VALUE).
 */
public interface ComplianceGPOAdapter
{
	JSONObject execute(JSONObject request);
}
