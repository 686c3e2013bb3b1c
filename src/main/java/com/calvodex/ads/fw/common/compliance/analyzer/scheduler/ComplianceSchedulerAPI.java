/*
 * Handles servlet requests that read a policy's analysis schedule status, start a policy's
 * analysis schedules, and save the repeating analysis schedule. Each handler reads POLICY_ID or
 * params from the request and calls ComplianceSchedulerUtil, ComplianceHandler or the scheduler
 * from ObjectFactory. It then writes a JSON response through ClientRequestHandler, with status 0
 * on success. All handlers are static, so the lazily created singleton carries no state.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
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

import org.json.JSONObject;

/**
 * Servlet handlers for compliance analysis schedules. An exception inside a try block is logged
 * and answered with the failure status 9002.
 */
public class ComplianceSchedulerAPI {

    /**
     * volatile makes the double-checked creation in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile ComplianceSchedulerAPI instance = null;
    private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());

    public static ComplianceSchedulerAPI getInstance() {
        if (instance == null) {
            synchronized (ComplianceSchedulerAPI.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new ComplianceSchedulerAPI();
                }

            }
        }
        return instance;
    }

    public static void getScheduleStatus(HttpServletRequest request, HttpServletResponse response)
            throws InstantiationException, IllegalAccessException, DataAccessException, IOException {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            // The returned bundle is not kept; the locale is used again later to resolve the
            // status message.
            I18N.getInstance().getBundle(requestHandler.getLocale());
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // A missing or non-numeric POLICY_ID makes parseLong throw, and the request is
            // answered with the failure status.
            Long compliancePolicyId = Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
            // Fixed to false, so only the non-custom schedule details are looked up.
            boolean isCustomCompliance=false;
            HashMap scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(compliancePolicyId,isCustomCompliance);
            // SCHEDULE_STATUS is copied from the detail map as it is, and a missing key becomes a
            // null value.
            responseBuilder.addKeyPair("SCHEDULE_STATUS", scheduleDetails.get("SCHEDULE_STATUS"));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in fetching compliance schedules history | {0}", e);
            ResponseBuilder failure = new ResponseBuilder();
            failure.setStatus(BaseStatusCode.getBaseStatusCode(9002));
            // The failure path builds a fresh handler and resolves the message with the servlet
            // request's locale instead of the handler's.
            new ClientRequestHandler(request, response).writeResponse(failure.resolveStatusMsg(request.getLocale()).getResponse());
        }
    }

    /**
     * Delegates straight to initiateAnalysisSchedules, so both entry points behave the same.
     */
    public static void runAnalysis(HttpServletRequest request, HttpServletResponse response)
            throws InstantiationException, IllegalAccessException, DataAccessException, IOException {
        initiateAnalysisSchedules(request, response);
    }

    public static void initiateAnalysisSchedules(HttpServletRequest request, HttpServletResponse response)
            throws InstantiationException, IllegalAccessException, DataAccessException, IOException {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            I18N.getInstance().getBundle(requestHandler.getLocale());
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // A missing or non-numeric POLICY_ID makes parseLong throw, and the request is
            // answered with 9002.
            Long compliancePolicyId = Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
            boolean isCustomCompliance=false;
            // Passes isCustomCompliance as false and null as the third argument.
            ComplianceSchedulerUtil.initiateAnalysisSchedules(compliancePolicyId,isCustomCompliance,null);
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

    /**
     * Unlike the other handlers, parsing params sits outside the try. Missing or malformed params,
     * or a missing SCHEDULE_REQUEST_PARAMS key, throws to the caller and no response is written.
     */
    public static void saveAnalysisSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException{
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);

        ResponseBuilder responseBuilder = new ResponseBuilder();

        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        // Preset to 9002 and replaced by 0 only on success; a failure writes the 9002 status.
        responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(9002));

        JSONObject params = new JSONObject(clientRequestHandler.getRequestParameter("params"));

        params = params.getJSONObject("SCHEDULE_REQUEST_PARAMS");

        try {
            // The analyzer schedule's SCHEDULE_ID must hold a Long or the cast throws. The details
            // are fetched again below, after the update, to read NEXT_SCHEDULE_TIME.
            Long scheduleId = (Long) ComplianceHandler.getAnalyzerScheduleDetails().get("SCHEDULE_ID");

            ObjectFactory.getInstance().getScheduler().updateCalenderRepetitiveSchedule(scheduleId, params);

            // NEXT_SCHEDULE_TIME is parsed from its string form as milliseconds. It is formatted
            // with the user's DATE_TIME_FORMAT, or yyyy-MM-dd HH:mm:ss when none is set, in the
            // client's time zone.
            responseBuilder.addKeyPair("NEXT_SCHEDULE_TIME", CommonUtil.millisecondsToDate(Long.parseLong(ComplianceHandler.getAnalyzerScheduleDetails().get("NEXT_SCHEDULE_TIME").toString()), PersonalizeUtil.getDateTimeFormat(clientRequestHandler.getUserID(), request).optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"), clientRequestHandler.getTimeZone()));

            responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(0));

            // The success response is written without resolveStatusMsg, unlike the failure path
            // below.
            clientRequestHandler.writeResponse(responseBuilder.getResponse());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in saveAnalysisSchedule request {0}", e);
            // Any exception from the lookup, the update or the date formatting ends here and
            // writes the preset failure response.
            clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
        }
    }
}
