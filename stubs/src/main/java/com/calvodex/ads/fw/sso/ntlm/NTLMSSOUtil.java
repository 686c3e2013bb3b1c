// Stand-in for the sign-in services (custom SSO of an integrated product, NTLM): not rebuilt, see README.
package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.common.util.CommonUtil;

public class NTLMSSOUtil
{
	/** NTLM sign-in is on when the centralized setting NTLM_SSO is true. */
	public static boolean isSSOEnabled()
	{
		return Boolean.parseBoolean(CommonUtil.getCentralizedSettings("NTLM_SSO"));
	}
}
