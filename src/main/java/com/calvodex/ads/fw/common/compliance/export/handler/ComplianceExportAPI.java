/*
 * Starts a compliance export either from an HTTP request, sending the finished file back, or from
 * a scheduled task. Both paths build a request JSON and pass it to export. export registers the
 * export, then initialises, writes and completes the export data, in that order.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.adventnet.taskengine.Task;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports a policy's analysis: on request, answering the file (POLICY_ID, IS_PREDEFINED, type,
 * EXPORT_MODE, SELECTED_SOURCE as a name or a JSON array, RUN_ANALYSIS), and as a scheduled task
 * (TASK_PARAMS hold the same keys with EXPORT_NAME and RECIPIENTS).
 */
public class ComplianceExportAPI implements Task
{
	static ComplianceAnalyzerExportData export(JSONObject requestObject) throws Exception
	{
		// LOGIN_ID falls back to 1 and type to pdf when absent.
		Long exportId = new ExportAdapter().createExport(requestObject.optLong("LOGIN_ID", 1L), requestObject.optString("type", "pdf"));
		ComplianceAnalyzerExportData exportData = new ComplianceAnalyzerExportData();
		exportData.init(exportId, requestObject);
		exportData.write();
		exportData.completeModuleExport();
		return exportData;
	}

	public static void exportAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject requestObject = new JSONObject();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
			String name = names.nextElement();
			String value = request.getParameter(name);
			// Only a SELECTED_SOURCE starting with [ is parsed: ["a","b"] becomes a two-entry
			// array, while a stays the string a.
			requestObject.put(name, name.equals("SELECTED_SOURCE") && value.startsWith("[") ? new JSONArray(value) : value);
		}
		Long userId = new ClientRequestHandler(request, response).getUserID();
		// Set after copying the parameters, so a client-sent LOGIN_ID is replaced. A null user id
		// removes the key, and export then falls back to 1.
		requestObject.put("LOGIN_ID", userId);
		requestObject.put("IS_SCHEDULED", false);
		ComplianceAnalyzerExportData exportData = export(requestObject);
		File file = ObjectFactory.getInstance().getFileAdapter().getFile(userId, exportData.getOutFileName());
		// Only a type of csv is sent as CSV; anything else is sent as PDF.
		response.setContentType(exportData.getType().equals("csv") ? "text/csv;charset=UTF-8" : "application/pdf");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		response.getOutputStream().write(Files.readAllBytes(file.toPath()));
	}

	@Override
	public void executeTask(Long scheduleId, JSONObject taskParams) throws Exception
	{
		// The params are copied through their JSON text, so adding IS_SCHEDULED leaves the task's
		// own object unchanged.
		export(new JSONObject(taskParams.toString()).put("IS_SCHEDULED", true));
	}
}
