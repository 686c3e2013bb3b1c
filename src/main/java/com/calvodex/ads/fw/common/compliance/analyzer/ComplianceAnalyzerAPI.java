/*
 * Serves one compliance policy's analysis summary to the client. A process-wide instance is
 * available through getInstance, but the request method is static and keeps no state between
 * calls. The request method reads the policy id and an optional source filter. It loads the policy
 * through ComplianceData and collects the policy name and description, the last analysis time,
 * source data, export modes, per-act results from ComplianceAnalyzerHandler and schedule details
 * into one JSON response.
 */
package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceAnalyzerAPI
{
	private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerAPI.class.getName());

    ComplianceData data;

    private static volatile ComplianceAnalyzerAPI instance = null;

    private ComplianceAnalyzerAPI()
    {

    }

    /**
     * Uses double-checked locking so only one instance is ever created. The field is volatile so a
     * thread passing the unsynchronized first check sees a fully constructed object.
     */
    public static ComplianceAnalyzerAPI getInstance()
    {
        if(instance == null)
        {
            synchronized (ComplianceAnalyzerAPI.class)
            {
                if(instance == null)
                {
                	instance = new ComplianceAnalyzerAPI();
                }
            }
        }
        return instance;
    }
    
	/**
	 * Writes the analysis summary of one compliance policy as JSON. Any exception, including a
	 * missing or non-numeric POLICY_ID, is logged and answered with the failure status 9002.
	 */
	public static void getRuleAnalysisResults(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
			// Status 0 is set up front and only turned into a localized message by
			// resolveStatusMsg when the response is written at the end.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			
			// Long.parseLong throws on a missing or non-numeric POLICY_ID, so control jumps
			// straight to the catch block before any output is written.
			Long complianceId = Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
			boolean isCustomCompliance = false;
			String selectedSourceFilter = requestHandler.getRequestParameter("SOURCE_ID");
			JSONArray jsonArray = new JSONArray();
			// A supplied SOURCE_ID becomes a one-element filter array. Without it the filter array
			// is empty.
			if(selectedSourceFilter != null) {
				jsonArray.put(selectedSourceFilter);
			}
			ComplianceData complianceData = new ComplianceData(complianceId, isCustomCompliance);
			complianceData.setSelectedSourceFilter(jsonArray);
			DataObject dataObject = complianceData.getDataObject();
			Row complianceRow = dataObject.getFirstRow("CompliancePolicy");
			boolean isSecurityPosture = (Boolean) complianceRow.get("IS_SECURITY_POSTURE");
			Row layoutRow = dataObject.getFirstRow("ADSLayout");
			responseBuilder.addKeyPair("POLICY_ID", complianceId);
			// The layout columns hold resource keys, which are translated into the caller's locale
			// here.
			responseBuilder.addKeyPair("DESCRIPTION", resourceBundle.getString((String) layoutRow.get("DESCRIPTION")));
			responseBuilder.addKeyPair("NAME", resourceBundle.getString((String) layoutRow.get("LAYOUT_NAME")));
			responseBuilder.addKeyPair("IS_PREDEFINED", true);
			HashMap scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(dataObject);
			boolean isAnalysisRunning = false;
			responseBuilder.addKeyPair("IS_ANALYSIS_RUNNING", isAnalysisRunning);
			// LAST_EXECUTED_TIME is parsed as epoch milliseconds from its string form. For
			// example, "86400000" is one day after the epoch in UTC.
			Date date = new Date(Long.parseLong(scheduleDetails.get(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME).toString()));
			// Uses the user's personalised DATE_TIME_FORMAT, falling back to "yyyy-MM-dd
			// HH:mm:ss". The request's time zone is applied so the same instant is shown in the
			// caller's local time.
			DateFormat formatter = new SimpleDateFormat(PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"));
			formatter.setTimeZone(requestHandler.getTimeZone());
			responseBuilder.addKeyPair("LAST_ANALYSED_TIME", formatter.format(date));
			responseBuilder.addKeyPair("SOURCE", complianceData.getSelectedSourceDataForClient());
			JSONObject exportParams = new JSONObject();
			exportParams.put("EXPORT_MODES", ComplianceHandler.getExportModes(true));
			responseBuilder.addKeyPair("EXPORT", exportParams);
			// Both flags true request summary, consolidated results, so the handler does not add
			// RESULT_TYPE to each automated act.
			JSONArray actResults = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, resourceBundle, true, true);
			responseBuilder.addKeyPair("ACT_LIST", actResults);
			responseBuilder.addKeyPair("SCHEDULE_ANALYZER_DETAILS", ComplianceHandler.getAnalyzerScheduleDetails());
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse()); //No i18n
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception while fetching compliance rule analysis details | {0}",ex); //No i18n
			ResponseBuilder failure = new ResponseBuilder();
			failure.setStatus(BaseStatusCode.getBaseStatusCode(9002));
			// A fresh ClientRequestHandler is built because the one from the try block is out of
			// scope. The locale here comes from the servlet request itself.
			new ClientRequestHandler(request, response).writeResponse(failure.resolveStatusMsg(request.getLocale()).getResponse());
		}
	}
}
