/*
 * Answers the two client table requests. Both find the table's ADSClientTables row, turn the
 * request parameters into JSON and create the configured class by reflection through its
 * no-argument constructor. They then write the ResponseBuilder as JSON, with the status message
 * resolved for the request's locale. A thrown BaseStatusCode, such as 7428 for an unknown table,
 * is kept as the status along with any keys already added. Any other exception is logged, and the
 * builder is reset before the generic status is set.
 */
package com.calvodex.ads.fw.common.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Requests on the client tables (ADSClientTables: TABLE_NAME, MODEL_CLASS, STRUCTURE_CLASS): their
 * columns and their rows. The request's parameters reach the table; search makes it a search
 * (IS_SEARCH_REQUEST) and refresh=true a refresh (IS_REFRESH). A request the table cannot answer
 * gets the product's status: 9002 for the columns, 7429 for the rows.
 */
public class TableAPI
{
	private static final Logger LOGGER = Logger.getLogger(TableAPI.class.getName());

	private static Row getTable(String tableName) throws Exception
	{
		Row table = CommonUtil.getPersistence().get("ADSClientTables", new Criteria(Column.getColumn("ADSClientTables", "TABLE_NAME"), tableName, QueryConstants.EQUAL)).getFirstRow("ADSClientTables");
		if (table == null) {
			throw BaseStatusCode.getBaseStatusCode(7428);
		}
		return table;
	}

	private static JSONObject getRequestJSON(HttpServletRequest request)
	{
		JSONObject requestJSON = new JSONObject();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
			String name = names.nextElement();
			// getParameter gives only the first value of a repeated parameter.
			requestJSON.put(name, request.getParameter(name));
		}
		// These flags are set after the copy, so they overwrite any parameters of the same names;
		// search counts as present even when its value is empty.
		requestJSON.put("IS_SEARCH_REQUEST", requestJSON.has("search"));
		// optBoolean accepts true or "true" in any letter case; refresh=yes, or no refresh
		// parameter at all, gives false.
		requestJSON.put("IS_REFRESH", requestJSON.optBoolean("refresh"));
		return requestJSON;
	}

	public static void getTableStructure(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String tableName = request.getParameter("TABLE_NAME");
		try {
			Object structureClass = getTable(tableName).get("STRUCTURE_CLASS");
			// Without STRUCTURE_CLASS the base provider is used; a named class must extend it,
			// otherwise the cast fails and the request gets 9002.
			ClientTableStructureProviderImpl provider = structureClass == null ? new ClientTableStructureProviderImpl()
					: (ClientTableStructureProviderImpl) Class.forName((String) structureClass).getDeclaredConstructor().newInstance();
			responseBuilder.addKeyPair("COLUMNS", provider.getColumns(new TableUniqueIdentifier(tableName, getRequestJSON(request))));
		} catch (BaseStatusCode status) {
			responseBuilder.setStatus(status);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The columns of table " + tableName + " could not be read", e);
			// The reset drops keys added before the failure, so no partial columns are sent.
			responseBuilder.reset();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// resolveStatusMsg runs before getResponse, so STATUS_MESSAGE carries locale text instead
		// of the resource key.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	public static void getTableData(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			Row table = getTable(request.getParameter("TABLE_NAME"));
			// MODEL_CLASS has no default: a null, unknown or non-ClientTableModel class ends in
			// 7429.
			ClientTableModel model = (ClientTableModel) Class.forName((String) table.get("MODEL_CLASS")).getDeclaredConstructor().newInstance();
			model.execute(requestHandler, getRequestJSON(request), responseBuilder);
		} catch (BaseStatusCode status) {
			responseBuilder.setStatus(status);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The rows of table " + request.getParameter("TABLE_NAME") + " could not be read", e);
			// Discards whatever the model added to the builder before it failed.
			responseBuilder.reset();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
