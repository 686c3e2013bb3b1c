/*
 * Servlet-facing handlers for the compliance analyzer. Each static method wraps the request in a
 * ClientRequestHandler, delegates to ComplianceData, ComplianceSchedulerUtil, ComplianceHandler or
 * the scheduler, and writes a JSON response built with a ResponseBuilder, where status 0 marks
 * success. Three of the methods read POLICY_ID and IS_PREDEFINED to pick a policy. Those same
 * three catch any exception, log it, and answer with a fresh builder carrying status 9002.
 * saveAnalysisSchedule instead sets 9002 up front and swaps in 0 once the update succeeds. The
 * methods share no state and are all static, so the singleton instance plays no part in them.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.api;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.RequestConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ScheduleStatus;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerAPI;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Compliance Analyzer class which handles the request according to compliance Analyzer
 *
 */
public class ComplianceAnalyzerAPI {

    private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());

    /**
     * Declared volatile so that a thread reading a non-null instance also sees the fully
     * constructed object.
     */
    private static volatile ComplianceAnalyzerAPI instance = null;

    private ComplianceAnalyzerAPI() {
    }

    /**
     * Creates and retrieves instance of {@link ComplianceAnalyzerAPI}
     *
     * @return instance of ComplianceAnalyzerAPI
     */
    public static ComplianceAnalyzerAPI getInstance() {
        // The instance is checked twice: the unlocked check skips locking once it exists, and the
        // check inside the lock ensures that two threads which both saw null create only one
        // instance.
        if (instance == null) {
            synchronized (com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerAPI.class) {
                if (instance == null) {
                    instance = new ComplianceAnalyzerAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Serves one policy's analysis page. Any exception is logged and answered with the failure
     * status 9002.
     */
    public static void getRuleAnalysisResults(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // A missing or non-numeric POLICY_ID makes parseLong throw, and the catch turns that
            // into the 9002 response.
            Long complianceId = Long.parseLong(requestHandler.getRequestParameter(RequestConstants.POLICY_ID));
            // IS_PREDEFINED is negated into the custom flag. Only a value equal to "true",
            // ignoring case, marks a predefined policy; a missing or any other value makes the
            // policy custom.
            boolean isCustomCompliance = !Boolean.parseBoolean(requestHandler.getRequestParameter(RequestConstants.IS_PREDEFINED));
            String selectedSourceFilter = requestHandler.getRequestParameter(RequestConstants.SOURCE_ID);
            JSONArray jsonArray = new JSONArray();
            // The source filter holds at most one entry: the SOURCE_ID value when it is sent,
            // otherwise an empty array.
            if (selectedSourceFilter != null) {
                jsonArray.put(selectedSourceFilter);
            }
            // A main policy ID will give information about a policy and rules
            ComplianceData complianceData = new ComplianceData(complianceId, isCustomCompliance);
            complianceData.setSelectedSourceFilter(jsonArray);
            // The policy's data object supplies the CompliancePolicy and ADSLayout rows read next,
            // and it also feeds the schedule lookup below.
            DataObject dataObject = complianceData.getDataObject();
            Row complianceRow = dataObject.getFirstRow("CompliancePolicy");
            final boolean isSecurityPostureCompliance = (Boolean) complianceRow.get("IS_SECURITY_POSTURE");
            Row layoutRow = dataObject.getFirstRow("ADSLayout");
            responseBuilder.addKeyPair(RequestConstants.POLICY_ID, complianceId);
            // The layout's DESCRIPTION and LAYOUT_NAME columns are used as bundle keys, so the
            // client receives text in the requester's locale.
            responseBuilder.addKeyPair(RequestConstants.DESCRIPTION, resourceBundle.getString((String) layoutRow.get("DESCRIPTION")));
            responseBuilder.addKeyPair(RequestConstants.NAME, resourceBundle.getString((String) layoutRow.get("LAYOUT_NAME")));
            responseBuilder.addKeyPair(RequestConstants.IS_PREDEFINED, !isCustomCompliance);
            HashMap<String, Object> scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(dataObject);

            // IS_ANALYSIS_RUNNING is written as false, then written again as true only when the
            // schedule status equals RUNNING. A null status makes equals throw, and the request
            // fails with 9002.
            responseBuilder.addKeyPair(RequestConstants.IS_ANALYSIS_RUNNING, false);
            if (scheduleDetails.get(RequestConstants.SCHEDULE_STATUS).equals(ScheduleStatus.RUNNING)) {
                responseBuilder.addKeyPair(RequestConstants.IS_ANALYSIS_RUNNING, true);
            }
            // LAST_EXECUTED_TIME is parsed from its string form as milliseconds and formatted with
            // the user's personal DATE_TIME_FORMAT, falling back to yyyy-MM-dd HH:mm:ss, in the
            // request's time zone.
            responseBuilder.addKeyPair(RequestConstants.LAST_ANALYSED_TIME,
                    CommonUtil.millisecondsToDate(
                            Long.parseLong(scheduleDetails.get(RequestConstants.LAST_EXECUTED_TIME).toString()),
                            PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"),
                            requestHandler.getTimeZone()));
            responseBuilder.addKeyPair(RequestConstants.SOURCE, complianceData.getSelectedSourceDataForClient());
            JSONObject exportParams = new JSONObject();
            exportParams.put("EXPORT_MODES", ComplianceHandler.getExportModes(true));
            responseBuilder.addKeyPair(RequestConstants.EXPORT, exportParams);
            JSONArray actResults = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, resourceBundle, true, true);
            responseBuilder.addKeyPair(RequestConstants.ACT_LIST, actResults);

            JSONObject scheduleDetailsJson = ComplianceHandler.getAnalyzerScheduleDetails();
            // NEXT_SCHEDULE_TIME is overwritten in place: its raw millisecond value is replaced by
            // a formatted string using the same format and time zone as LAST_ANALYSED_TIME.
            scheduleDetailsJson.put("NEXT_SCHEDULE_TIME",
                    CommonUtil.millisecondsToDate(
                            Long.parseLong(scheduleDetailsJson.get("NEXT_SCHEDULE_TIME").toString()),
                            PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"),
                            requestHandler.getTimeZone()));

            responseBuilder.addKeyPair(RequestConstants.SCHEDULE_ANALYZER_DETAILS, scheduleDetailsJson);

            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting rule results | {0}", e);
            ResponseBuilder failure = new ResponseBuilder();
            failure.setStatus(BaseStatusCode.getBaseStatusCode(9002));
            // The handler from the try block is out of scope here, so a new one is built and the
            // locale is taken straight from the servlet request.
            new ClientRequestHandler(request, response).writeResponse(failure.resolveStatusMsg(request.getLocale()).getResponse());
        }
    }

    /**
     * Returns only the SCHEDULE_STATUS of one policy, looked up by policy ID and by the custom
     * flag derived from IS_PREDEFINED as above. The other schedule details are dropped, and any
     * exception gives 9002.
     */
    public static void getScheduleStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);

            Long compliancePolicyId = Long.parseLong(requestHandler.getRequestParameter(RequestConstants.POLICY_ID));
            boolean isCustomCompliance = !Boolean.parseBoolean(requestHandler.getRequestParameter(RequestConstants.IS_PREDEFINED));
            HashMap<String, Object> scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(compliancePolicyId, isCustomCompliance);

            responseBuilder.addKeyPair(RequestConstants.SCHEDULE_STATUS, scheduleDetails.get(RequestConstants.SCHEDULE_STATUS));

            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in fetching compliance schedules history | {0}", e);
            ResponseBuilder failure = new ResponseBuilder();
            failure.setStatus(BaseStatusCode.getBaseStatusCode(9002));
            new ClientRequestHandler(request, response).writeResponse(failure.resolveStatusMsg(request.getLocale()).getResponse());
        }
    }

    /**
     * Starts analysis for one policy through ComplianceSchedulerUtil and, once that call returns,
     * answers with status 0 and no other keys. Any exception gives 9002.
     */
    public static void initiateAnalysisSchedules(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);

            Long compliancePolicyId = Long.parseLong(requestHandler.getRequestParameter(RequestConstants.POLICY_ID));
            boolean isCustomCompliance = !Boolean.parseBoolean(requestHandler.getRequestParameter(RequestConstants.IS_PREDEFINED));

            ComplianceSchedulerUtil.initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance, null);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in starting compliance schedules | {0}", e);
            ResponseBuilder failure = new ResponseBuilder();
            failure.setStatus(BaseStatusCode.getBaseStatusCode(9002));
            new ClientRequestHandler(request, response).writeResponse(failure.resolveStatusMsg(request.getLocale()).getResponse());
        }
    }

    // This function is used to update the recurring schedule of the compliance analyzer
    public static void saveAnalysisSchedule(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // Status 9002 is set first and replaced by 0 only after the schedule update succeeds; a
        // failure writes the 9002 status.
        responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(9002));

        // params is parsed before the try, so a missing or malformed value, or one without
        // SCHEDULE_REQUEST_PARAMS, throws out of this method instead of writing the 9002 response.
        JSONObject params = new JSONObject(clientRequestHandler.getRequestParameter(RequestConstants.PARAMS))
                .getJSONObject(RequestConstants.SCHEDULE_REQUEST_PARAMS);

        try {
            // The schedule ID comes from getAnalyzerScheduleDetails, which takes no policy, so
            // every call updates that single analyzer schedule with the posted
            // SCHEDULE_REQUEST_PARAMS.
            final Long scheduleId = (Long) ComplianceHandler.getAnalyzerScheduleDetails().get(RequestConstants.SCHEDULE_ID);
            ObjectFactory.getInstance().getScheduler().updateCalenderRepetitiveSchedule(scheduleId, params);
            responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(0));
            clientRequestHandler.writeResponse(responseBuilder.getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in saveAnalysisSchedule request | {0}", e);
            clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
        }
    }
}
