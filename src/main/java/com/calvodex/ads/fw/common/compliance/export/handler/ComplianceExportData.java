/*
 * Base for a module's export. init reads the request settings, subclasses fill exportItemList and
 * supply index parameters and completion, and write renders the items to the stream given through
 * setOutputStream. CSV output is each item's title line, its data lines and a blank line; any
 * other type produces a PDF with an index page followed by each item drawn by the design. After
 * writing, the number of items is recorded as exported entries unless setupdateExportEntries
 * turned this off.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.calvodex.ads.fw.common.compliance.export.design.ComplianceAnalyzerItextDesign;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One export of a module: its request (LOGIN_ID, LOCALE, type pdf or csv, IS_SCHEDULED,
 * RECIPIENTS), its name, mode, file and progress, and the items it builds, which write writes to
 * the file: CSV each item's title, then its data lines; PDF an index page, then each item through
 * the design.
 */
public abstract class ComplianceExportData
{
	protected final ExportAdapter exportAdapter = new ExportAdapter();
	protected final ArrayList<ExportItem> exportItemList = new ArrayList<>();
	protected ADSResourceBundle resourceBundle;
	private Long exportId;
	private Long userId;
	private Locale locale;
	private String type;
	private boolean scheduled;
	private String recipients;
	private String exportName;
	private int exportMode;
	private String outFileName;
	private OutputStream outputStream;
	private ComplianceAnalyzerItextDesign design;
	private Color backgroundPageColor = Color.WHITE;
	private long startedTime;
	private boolean updateExportEntries = true;

	public void init(Long exportId, JSONObject requestObject) throws Exception
	{
		this.exportId = exportId;
		this.userId = requestObject.optLong("LOGIN_ID", 1L);
		// LOCALE is read as a language tag and defaults to en.
		this.locale = Locale.forLanguageTag(requestObject.optString("LOCALE", "en"));
		this.resourceBundle = I18N.getInstance().getBundle(locale);
		// Lower-cased so that PDF and pdf compare equal in write.
		this.type = requestObject.optString("type", "pdf").toLowerCase();
		this.scheduled = requestObject.optBoolean("IS_SCHEDULED");
		this.recipients = requestObject.optString("RECIPIENTS", "");
	}

	public abstract boolean completeModuleExport();

	public abstract JSONObject getIndexParams();

	public void write() throws Exception
	{
		// The try closes the output stream, so setOutputStream must be called before each write,
		// and the stream cannot be used afterwards.
		try (OutputStream out = outputStream) {
			if (type.equals("csv")) {
				// The writer is flushed but not closed; closing the stream in the try ends the
				// output.
				Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				for (ExportItem item : exportItemList) {
					// A missing title still writes an empty line, so each item starts on its own
					// line.
					writer.write((item.getTitle() == null ? "" : item.getTitle()) + "\n");
					JSONArray lines = item.getDataSource().getData();
					for (int i = 0; i < lines.length(); i++) {
						writer.write(lines.getJSONObject(i).optString("data") + "\n");
					}
					writer.write("\n");
				}
				writer.flush();
			} else {
				Document document = new Document();
				// Pages are 595 by 842 points and take the background colour set before write,
				// which is white by default.
				Rectangle page = new Rectangle(595, 842);
				page.setBackgroundColor(backgroundPageColor);
				document.setPageSize(page);
				// The writer must be attached before open so that the document's output reaches
				// the stream.
				PdfWriter.getInstance(document, out);
				document.open();
				writeIndexPage(document);
				for (ExportItem item : exportItemList) {
					// The design must be set before writing a PDF that has items.
					design.drawItem(document, item);
				}
				document.close();
			}
		}
		// Runs only after the stream is closed, and not at all if writing threw. The count is of
		// items, not data lines.
		if (updateExportEntries) {
			exportAdapter.updateExportedEntries(exportId, exportItemList.size());
		}
	}

	private void writeIndexPage(Document document) throws Exception
	{
		JSONObject index = getIndexParams();
		File image = new File(index.optString("indexImagePath"));
		// The image is added only when the path names an existing file. It is scaled to fit 200 by
		// 100 points with its proportions kept.
		if (image.isFile()) {
			Image picture = Image.getInstance(image.getAbsolutePath());
			picture.scaleToFit(200, 100);
			document.add(picture);
		}
		Paragraph name = new Paragraph(index.optString("reportName"), new Font(Font.HELVETICA, 20, Font.BOLD));
		name.setAlignment(Element.ALIGN_CENTER);
		document.add(name);
		PdfPTable values = new PdfPTable(2);
		JSONArray tableValues = index.optJSONArray("tableValues", new JSONArray());
		for (int i = 0; i < tableValues.length(); i++) {
			// Each key and value pair of every tableValues object becomes one two-cell row.
			for (String key : tableValues.getJSONObject(i).keySet()) {
				values.addCell(key);
				values.addCell(tableValues.getJSONObject(i).getString(key));
			}
		}
		document.add(values);
	}

	public Long getExportId()
	{
		return exportId;
	}

	public Long getUserId()
	{
		return userId;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public String getType()
	{
		return type;
	}

	public boolean isScheduled()
	{
		return scheduled;
	}

	public String getRecipients()
	{
		return recipients;
	}

	public String getExportName()
	{
		return exportName;
	}

	public void setExportName(String exportName)
	{
		this.exportName = exportName;
	}

	public int getExportMode()
	{
		return exportMode;
	}

	public void setExportMode(int exportMode)
	{
		this.exportMode = exportMode;
	}

	public String getOutFileName()
	{
		return outFileName;
	}

	public void setOutFileName(String outFileName)
	{
		this.outFileName = outFileName;
	}

	public void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}

	/** The export's name with its start time and its export id, fit for a file name. */
	public String getExportFileName()
	{
		// Example: name Audit Report with export id 5 becomes Audit_Report_, followed by the
		// timestamp digits, then _5.
		return getExportFileName(exportName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + exportId);
	}

	public String getExportFileName(String name)
	{
		// Each run of characters other than letters, digits, dot, underscore or hyphen becomes one
		// underscore: Audit Report: Q1 gives Audit_Report_Q1.
		return name.replaceAll("[^A-Za-z0-9._-]+", "_");
	}

	public ComplianceAnalyzerItextDesign getDesign()
	{
		return design;
	}

	public void setDesign(ComplianceAnalyzerItextDesign design)
	{
		this.design = design;
	}

	public void setBackgroundPageColor(Color backgroundPageColor)
	{
		this.backgroundPageColor = backgroundPageColor;
	}

	public long getStartedTime()
	{
		return startedTime;
	}

	public void setStartedTime(long startedTime)
	{
		this.startedTime = startedTime;
	}

	public String getDateTimefromSeconds(long milliseconds)
	{
		// Formats epoch milliseconds in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(milliseconds));
	}

	/** Whether write counts the written items as the exported entries. */
	public void setupdateExportEntries(boolean updateExportEntries)
	{
		this.updateExportEntries = updateExportEntries;
	}
}
