/*
 * Renders export items into a PDF document, with text localised through the locale's resource
 * bundle. drawItem writes a plain item as an optional title and a one-column table of its data
 * lines. A COMPLIANCE_RULES item gets, for each selected source, a new page with a heading, a
 * status summary table built from getChartDetails, and each act's status line. In detailed mode,
 * each act also gets a table of its result rows.
 */
package com.calvodex.ads.fw.common.compliance.export.design;

import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ResponseStatusCode;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws a compliance analysis into a PDF with OpenPDF: per selected source, the rules' status
 * summary, then each act with its status and, in detailed mode (7), its result rows.
 */
public class ComplianceAnalyzerItextDesign
{
	public static final Color BACKGROUND_COLOR = new Color(250, 250, 250);
	private static final Font HEADING = new Font(Font.HELVETICA, 16, Font.BOLD);
	private static final Font TITLE = new Font(Font.HELVETICA, 12, Font.BOLD);
	private final ADSResourceBundle resourceBundle;

	public ComplianceAnalyzerItextDesign(Locale locale)
	{
		this.resourceBundle = I18N.getInstance().getBundle(locale);
	}

	/** The number of rules by status display key for one source. */
	public JSONObject getChartDetails(JSONArray actList, String source)
	{
		JSONObject chart = new JSONObject();
		for (ResponseStatusCode code : ResponseStatusCode.values()) {
			// Every status display key starts at 0, so the summary also lists statuses that no act
			// reached.
			chart.put(code.getDisplayText(), 0);
		}
		for (int i = 0; i < actList.length(); i++) {
			JSONObject actData = actList.getJSONObject(i).optJSONObject("ACT_DATA");
			if (actData != null && actData.optJSONObject(source) != null) {
				// Acts lacking ACT_DATA or an entry for this source are not counted, and an entry
				// without STATUS_ID counts under code 7.
				chart.increment(ResponseStatusCode.getCode(actData.getJSONObject(source).optInt("STATUS_ID", 7)).getDisplayText());
			}
		}
		return chart;
	}

	public void drawItem(Document document, ExportItem item) throws DocumentException
	{
		if (!"COMPLIANCE_RULES".equals(item.getType())) {
			if (item.getTitle() != null) {
				document.add(new Paragraph(item.getTitle(), TITLE));
			}
			PdfPTable table = new PdfPTable(1);
			JSONArray lines = item.getDataSource().getData();
			for (int i = 0; i < lines.length(); i++) {
				table.addCell(lines.getJSONObject(i).optString("data"));
			}
			document.add(table);
			return;
		}
		JSONObject params = item.getParams();
		JSONArray acts = item.getDataSource().getData();
		// SELECTED_SOURCE must be a JSON array here; a missing key or a plain string throws.
		JSONArray sources = params.getJSONArray("SELECTED_SOURCE");
		// A missing EXPORT_MODE defaults to 7, so exports are detailed unless another mode is
		// given.
		boolean detailed = params.optInt("EXPORT_MODE", 7) == 7;
		for (int s = 0; s < sources.length(); s++) {
			String source = sources.getString(s);
			document.newPage();
			document.add(new Paragraph(source, HEADING));
			document.add(new Paragraph(params.optString("DESCRIPTION")));
			PdfPTable summary = new PdfPTable(2);
			JSONObject chart = getChartDetails(acts, source);
			// Rows follow the JSONObject's key set order, not the enum order of
			// ResponseStatusCode.
			for (String key : chart.keySet()) {
				summary.addCell(resourceBundle.getString(key));
				summary.addCell(String.valueOf(chart.getInt(key)));
			}
			document.add(summary);
			for (int i = 0; i < acts.length(); i++) {
				JSONObject act = acts.getJSONObject(i);
				JSONObject actData = act.optJSONObject("ACT_DATA");
				JSONObject result = actData == null ? null : actData.optJSONObject(source);
				if (result == null) {
					continue;
				}
				// ACT_NAME is used as a resource key, not shown as it is.
				document.add(new Paragraph(resourceBundle.getString(act.getString("ACT_NAME")) + " - "
						+ resourceBundle.getString(ResponseStatusCode.getCode(result.optInt("STATUS_ID", 7)).getDisplayText()), TITLE));
				JSONArray rows = result.optJSONArray("RESULT_LIST");
				// The table needs both the per-source RESULT_LIST, which summary results lack, and
				// the act-level RESULT_TYPE naming the columns.
				if (detailed && rows != null && actData.has("RESULT_TYPE")) {
					JSONArray columns = actData.getJSONObject("RESULT_TYPE").getJSONArray("COLUMNS");
					PdfPTable table = new PdfPTable(columns.length());
					for (int c = 0; c < columns.length(); c++) {
						// Header keys are built from the lower-cased column name; for example,
						// column NAME reads ads.compliance.analyzer.column.name.
						table.addCell(resourceBundle.getString("ads.compliance.analyzer.column." + columns.getString(c).toLowerCase()));
					}
					for (int r = 0; r < rows.length(); r++) {
						for (int c = 0; c < columns.length(); c++) {
							Object value = rows.getJSONObject(r).opt(columns.getString(c));
							// A JSONObject cell, such as a row's STATUS, is shown as the localised
							// text of its VALUE key. A column absent from the row prints as null.
							table.addCell(value instanceof JSONObject ? resourceBundle.getString(((JSONObject) value).optString("VALUE")) : String.valueOf(value));
						}
					}
					document.add(table);
				}
			}
		}
	}
}
