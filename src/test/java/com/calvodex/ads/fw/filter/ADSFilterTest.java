/*
 * Sends requests through the running server to check the filter in front of it. A REST call needs
 * a valid AUTHTOKEN, and an authorised call must not let the next untokened call through, even
 * after servlet exceptions. The allowed address list, demo mode and NTLM sign-in are switched on
 * by rewriting rows with TestServer.setData, and switched back in finally blocks so that later
 * tests see the earlier values. Routed URIs are checked for both an API target and a page.
 */
package com.calvodex.ads.fw.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.server.TestServer;
import com.calvodex.ads.fw.server.TestServer.Response;

import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** Every request passes ADSFilter on the running server. */
class ADSFilterTest
{
	private static final String LOCAL = "/api/filebrowser/getLocalFolders";
	/**
	 * The system temporary folder is used so that getLocalFolders lists a folder that exists.
	 */
	private static final Map<String, String> TMP = Map.of("url", System.getProperty("java.io.tmpdir"));

	private static void setting(String name, String value) throws Exception
	{
		// NTLM_SSO uses id 91 and every other name 92, so repeated calls for the same setting
		// reuse one row id.
		TestServer.setData("{\"ADSCentralizedSettings\": {\"COLUMNS\": [\"SETTING_ID\", \"SETTING_NAME\", \"SETTING_VALUE\"], \"ROWS\": [["
				+ (name.equals("NTLM_SSO") ? 91 : 92) + ", \"" + name + "\", \"" + value + "\"]]}}");
	}

	@Test
	void restApiNeedsATokenAndTheCredentialEndsWithTheRequest() throws Exception
	{
		// An empty header map sends no token, while TestServer.get is answered 200 below, so the
		// loop alternates authorised and untokened calls.
		Response refused = TestServer.request("GET", LOCAL, TMP, Map.of());
		assertEquals(401, refused.status);
		assertEquals(401, refused.json().getJSONObject("STATUS").getInt("STATUS_CODE"));
		assertEquals(401, TestServer.request("GET", LOCAL, TMP, Map.of("AUTHTOKEN", "not-a-token")).status);
		// Alternating calls show that an authorised request's credential does not carry over to
		// the next request.
		for (int i = 0; i < 4; i++) {
			assertEquals(200, TestServer.get(LOCAL, TMP).status);
			assertEquals(401, TestServer.request("GET", LOCAL, TMP, Map.of()).status);
		}
		// Adds a servlet that throws on every call to the root context while the server is
		// running.
		Context context = (Context) TestServer.tomcat.getHost().findChild("");
		Tomcat.addServlet(context, "failing", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException
			{
				throw new ServletException("failing servlet");
			}
		});
		context.addServletMappingDecoded("/api/failing", "failing");
		// After 30 requests end in an exception, untokened requests must still get 401.
		for (int i = 0; i < 30; i++) {
			assertEquals(500, TestServer.get("/api/failing", Map.of()).status);
		}
		for (int i = 0; i < 10; i++) {
			assertEquals(401, TestServer.request("GET", LOCAL, TMP, Map.of()).status);
		}
	}

	@Test
	void addressOutsideTheAllowedListIsRefusedButExcludedUrlsPass() throws Exception
	{
		setting("ALLOWED_IP_ADDRESSES", "10.20.30.40");
		try {
			assertEquals(403, TestServer.get(LOCAL, TMP).status);
			assertEquals(404, TestServer.request("GET", "/images/none.png", Map.of(), Map.of()).status);
		} finally {
			setting("ALLOWED_IP_ADDRESSES", "");
		}
		assertEquals(200, TestServer.get(LOCAL, TMP).status);
		setting("ALLOWED_IP_ADDRESSES", "10.20.30.40, 127.0.0.1");
		try {
			assertEquals(200, TestServer.get(LOCAL, TMP).status);
		} finally {
			setting("ALLOWED_IP_ADDRESSES", "");
		}
	}

	@Test
	void demoModeRefusesAChange() throws Exception
	{
		TestServer.setData("{\"ADSProductParams\": {\"COLUMNS\": [\"PARAM_ID\", \"PARAM_NAME\", \"PARAM_VALUE\"], \"ROWS\": [[93, \"IS_DEMO_MODE\", \"true\"]]}}");
		try {
			// In demo mode a POST is refused with 403 while a GET of the same missing page gets
			// 404; after the reset the POST gets 404 too.
			assertEquals(403, TestServer.request("POST", "/index.html", Map.of(), Map.of()).status);
			assertEquals(404, TestServer.request("GET", "/index.html", Map.of(), Map.of()).status);
		} finally {
			TestServer.setData("{\"ADSProductParams\": {\"COLUMNS\": [\"PARAM_ID\", \"PARAM_NAME\", \"PARAM_VALUE\"], \"ROWS\": [[93, \"IS_DEMO_MODE\", \"false\"]]}}");
		}
		assertEquals(404, TestServer.request("POST", "/index.html", Map.of(), Map.of()).status);
	}

	@Test
	void routedUriIsServedByItsNewOneAndAnApiOneStillNeedsAToken() throws Exception
	{
		// /old/browse is answered by the local folder listing, yet without a token it still gets
		// 401.
		Response routed = TestServer.get("/old/browse", TMP);
		assertEquals(200, routed.status);
		assertTrue(routed.json().has("filesInFolder"));
		Response refused = TestServer.request("GET", "/old/browse", TMP, Map.of());
		assertEquals(401, refused.status);
		assertEquals(401, refused.json().getJSONObject("STATUS").getInt("STATUS_CODE"));
		// A page written into the server's webapps folder is served through /old/page without a
		// token.
		Files.writeString(TestServer.start().resolve("webapps/page.html"), "routed page");
		Response page = TestServer.request("GET", "/old/page", Map.of(), Map.of());
		assertEquals(200, page.status);
		assertEquals("routed page", page.body);
	}

	@Test
	void ntlmSignInAsksForNtlmThenAccepts() throws Exception
	{
		// Both the feature row and the NTLM_SSO setting are written before the challenge below is
		// expected.
		TestServer.setData("{\"ADSFeatures\": {\"COLUMNS\": [\"FEATURE_ID\", \"FEATURE_NAME\", \"IS_ENABLED\", \"FEATURE_PARAMS\"], \"ROWS\": [[94, \"CENTRALIZED_NTLM_SSO\", true, null]]}}");
		setting("NTLM_SSO", "true");
		try {
			Response challenge = TestServer.get(LOCAL, TMP);
			assertEquals(401, challenge.status);
			// The 401 carries an NTLM WWW-Authenticate challenge; a second request with the token
			// and an NTLM Authorization header gets 200.
			assertEquals("NTLM", challenge.authenticate);
			assertEquals(200, TestServer.request("GET", LOCAL, TMP, Map.of("AUTHTOKEN", TestServer.ADMIN_TOKEN, "Authorization", "NTLM TlRMTVNTUAABAAAA")).status);
		} finally {
			setting("NTLM_SSO", "false");
		}
		// With NTLM_SSO back to false, the same request gets 200 without a challenge.
		assertEquals(200, TestServer.get(LOCAL, TMP).status);
	}
}
