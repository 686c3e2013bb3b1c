/*
 * Serves the compliance reporter: it lists export modes, reports the analyzer schedule with its
 * next run time from the scheduler, and finishes a scheduled export. saveHistoryAndSendMail first
 * stores a ComplianceExportHistory row for the export's file. If there are recipients, it then
 * mails that file over SMTP through the first ADSMailServer row. The history row is written before
 * any mail work, so it exists even when there are no recipients or sending fails.
 */
package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The compliance reporter's settings: the export modes (ComplianceExportModes), the recurring
 * analyzer schedule (the TaskSchedules row named COMPLIANCE_ANALYZER), and the history and mail of
 * scheduled exports (ComplianceExportHistory, the mail server of ADSMailServer).
 */
public class ComplianceHandler
{
	/** The export modes, {MODE_ID, MODE_NAME}; with analyzerOnly those offered for an analysis. */
	public static JSONArray getExportModes(boolean analyzerOnly)
	{
		Criteria criteria = analyzerOnly ? new Criteria(Column.getColumn("ComplianceExportModes", "IS_ANALYZER_MODE"), true, QueryConstants.EQUAL) : null;
		return JSONUtil.getTableDataAsJSON("ComplianceExportModes", criteria);
	}

	/** SCHEDULE_ID, NEXT_SCHEDULE_TIME (milliseconds) and the schedule's parameters. */
	public static JSONObject getAnalyzerScheduleDetails() throws DataAccessException
	{
		JSONObject schedule = JSONUtil.getTableFirstRowASJSON("TaskSchedules", new Criteria(Column.getColumn("TaskSchedules", "SCHEDULE_NAME"), "COMPLIANCE_ANALYZER", QueryConstants.EQUAL));
		Long scheduleId = schedule.getLong("SCHEDULE_ID");
		// getLong converts whatever the row holds, a number or a numeric string, to a long;
		// putting it back makes SCHEDULE_ID a Long in the returned JSON, and the same value keys
		// the scheduler lookup.
		schedule.put("SCHEDULE_ID", scheduleId);
		schedule.put("NEXT_SCHEDULE_TIME", ObjectFactory.getInstance().getScheduler().getNextScheduleTime(scheduleId));
		return schedule;
	}

	/** Records the export in its history and mails its file to the export's recipients. */
	public static void saveHistoryAndSendMail(ComplianceExportData exportData) throws Exception
	{
		File file = ObjectFactory.getInstance().getFileAdapter().getFile(exportData.getUserId(), exportData.getOutFileName());
		DataObject history = new DataObject();
		Row row = new Row("ComplianceExportHistory");
		row.set("EXPORT_ID", exportData.getExportId());
		row.set("EXPORT_NAME", exportData.getExportName());
		// The absolute path is stored, so the history names the file independently of the working
		// directory.
		row.set("FILE_NAME", file.getAbsolutePath());
		row.set("RECIPIENTS", exportData.getRecipients());
		row.set("EXPORTED_TIME", System.currentTimeMillis());
		history.addRow(row);
		CommonUtil.getPersistence().update(history);
		// Empty recipients end the method here: the history is kept and no mail is built.
		if (exportData.getRecipients().isEmpty()) {
			return;
		}
		JSONObject server = JSONUtil.getTableFirstRowASJSON("ADSMailServer", null);
		Properties properties = new Properties();
		properties.put("mail.smtp.host", server.getString("SERVER_NAME"));
		// Stored as a String because Properties.getProperty, which JavaMail uses to read its
		// settings, returns null for values that are not Strings.
		properties.put("mail.smtp.port", String.valueOf(server.get("PORT")));
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		message.setFrom(new InternetAddress(server.getString("FROM_ADDRESS")));
		// InternetAddress.parse splits a comma-separated list, so the recipients string gives one
		// TO address per entry.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(exportData.getRecipients()));
		message.setSubject(exportData.getExportName());
		// The subject and the body text are both the export name; the file follows as the second
		// part.
		MimeBodyPart text = new MimeBodyPart();
		text.setText(exportData.getExportName());
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.attachFile(file);
		MimeMultipart content = new MimeMultipart();
		content.addBodyPart(text);
		content.addBodyPart(attachment);
		message.setContent(content);
		Transport.send(message);
	}
}
