/*
 * Runs compliance exports through the running test server against results analysed once for the
 * class. The checks cover the CSV text and its export record, two exports running at once for
 * different sources, a PDF written to disk after a fresh analysis, and a scheduled export mailed
 * to an SMTP receiver inside the test. The tests share the analysis state left by the setup. The
 * scheduled test also rewrites the mail server and schedule rows with TestServer.setData, then
 * moves schedule 2 to the next minute so it fires while the test waits.
 */
package com.calvodex.ads.fw.common.compliance.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.compliance.analyzer.api.ComplianceAnalysisTest;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.server.TestServer;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Exports of the analysed predefined policy through the running server. */
class ComplianceExportTest
{
	/**
	 * Runs once before any test, so every test reads the counts these two calls leave behind, such
	 * as five sources for the password rule with two successful and three failed.
	 */
	@BeforeAll
	static void analyse() throws Exception
	{
		ComplianceAnalysisTest.domain();
		ComplianceAnalysisTest.analyse();
	}

	@Test
	void csvOfOneSourceAgreesWithTheAnalysis() throws Exception
	{
		// .body is the CSV text returned directly by the request; EXPORT_MODE 7 is paired here
		// with a single plain source name.
		String csv = TestServer.get("/api/export/exportAnalysis", Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true", "type", "csv",
				"EXPORT_MODE", "7", "SELECTED_SOURCE", ComplianceAnalysisTest.DOMAIN)).body;
		// The CSV is a run of sections, each opened by a title line and a header row, so fragments
		// are matched together with their newlines.
		assertTrue(csv.startsWith("Security Posture - Active Directory Security - compliance.local\nStatus,Percentage\n"), csv);
		// Matching "\nHigh Risk,50 %\n" with both newlines keeps the fragment from matching inside
		// a longer line; two rules split evenly give 50 % each.
		assertTrue(csv.contains("\nLow / No Risk,50 %\n") && csv.contains("\nHigh Risk,50 %\n") && csv.contains("\nUnable to verify,0 %\n"), csv);
		assertTrue(csv.contains("Rules Overview\nRules,Status\nGuest account disabled,Low / No Risk\nNo password that never expires,High Risk\n"), csv);
		// The summary adds up: 2 successful plus 3 failed makes the 5 in All Sources, with 0
		// unable to verify.
		assertTrue(csv.contains("No password that never expires - Summary\nAll Sources,5\nUnable to verify,0\nSuccessful Sources,2\nFailed Sources,3\n"), csv);
		assertTrue(csv.contains("No password that never expires - Source Details\nUser,Status\n"), csv);
		assertTrue(csv.contains("\ncarol,Failure\n") && csv.contains("\nalice,Success\n"), csv);
		assertTrue(csv.contains("Domain Admins membership - Source Details\nDomain,Status\ncompliance.local,Success\n"), csv);
		// Keeps only the csv rows of ADSExportDetails, and reduce((a, b) -> b) takes the last one
		// in the order the table returns them; get() throws if there is none.
		JSONObject export = JSONUtil.getTableDataAsJSON("ADSExportDetails", null).toList().stream().map(o -> new JSONObject((Map<?, ?>) o))
				.filter(o -> "csv".equals(o.optString("EXPORT_TYPE"))).reduce((a, b) -> b).get();
		assertEquals("COMPLETED", export.getString("STATUS"));
	}

	@Test
	void exportsStartedTogetherEachAnswerTheirOwnSource() throws Exception
	{
		String[] sources = {ComplianceAnalysisTest.DOMAIN, "other.local"};
		String[] answers = new String[2];
		Thread[] threads = new Thread[2];
		// Both requests are started before either thread is joined, so the server handles the two
		// exports at the same time.
		for (int i = 0; i < 2; i++) {
			int index = i;
			threads[i] = new Thread(() -> {
				try {
					answers[index] = TestServer.get("/api/export/exportAnalysis", Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true", "type", "csv",
							"EXPORT_MODE", "6", "SELECTED_SOURCE", sources[index])).body;
				} catch (Exception e) {
					// The exception text is stored so that the assertion below prints it, rather
					// than the failure being lost inside the thread.
					answers[index] = e.toString();
				}
			});
			threads[i].start();
		}
		for (int i = 0; i < 2; i++) {
			// join() also makes the thread's write to answers visible to this thread before it is
			// read.
			threads[i].join();
			// Each answer must begin with its own source, so a reply carrying the other thread's
			// source fails.
			assertTrue(answers[i].startsWith("Security Posture - Active Directory Security - " + sources[i] + "\n"), answers[i]);
		}
	}

	@Test
	void pdfOfTwoSourcesWithAFreshAnalysis() throws Exception
	{
		// Taken before the request, so END_TIME >= before proves that RUN_ANALYSIS wrote the
		// history row during this call.
		long before = System.currentTimeMillis();
		// SELECTED_SOURCE here is a JSON array text of two domains; only the status is checked,
		// because the PDF is read from the disk.
		assertEquals(200, TestServer.get("/api/export/exportAnalysis", Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true", "type", "pdf",
				"EXPORT_MODE", "7", "RUN_ANALYSIS", "true", "SELECTED_SOURCE", "[\"" + ComplianceAnalysisTest.DOMAIN + "\", \"other.local\"]")).status);
		assertTrue(JSONUtil.getTableFirstRowASJSON("FwComplianceRuleScheduleHistory", new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), 2, 0)).getLong("END_TIME") >= before);
		// start() supplies the server home. The newest .pdf by lastModified in the export folder
		// is taken, and get() throws if none exists.
		java.io.File pdf = java.nio.file.Files.list(TestServer.start().resolve("exports/1/Compliance Analyzer")).map(java.nio.file.Path::toFile)
				.filter(f -> f.getName().endsWith(".pdf")).max(java.util.Comparator.comparingLong(java.io.File::lastModified)).get();
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1, hence the inclusive upper bound.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		assertTrue(text.toString().contains("Security Posture - Active Directory Security"), text.toString());
		assertTrue(text.toString().contains(ComplianceAnalysisTest.DOMAIN) && text.toString().contains("other.local"), text.toString());
		assertTrue(text.toString().contains("No password that never expires - High Risk"), text.toString());
		assertTrue(text.toString().contains("carol"), text.toString());
	}

	@Test
	void scheduledExportWritesHistoryAndMailsTheFile() throws Exception
	{
		// Hands each received message from the receiver thread to the test, which waits on it with
		// a timeout.
		LinkedBlockingQueue<String> mails = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port, and the socket is bound to loopback only.
		ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread receiver = new Thread(() -> {
			// A single accepted connection is served: a 220 greeting, 354 after DATA, 221 for QUIT
			// and 250 for every other command.
			try (Socket socket = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				out.print("220 localhost\r\n");
				out.flush();
				StringBuilder mail = new StringBuilder();
				for (String line; (line = in.readLine()) != null; ) {
					String command = line.toUpperCase();
					if (command.startsWith("DATA")) {
						out.print("354 go on\r\n");
						out.flush();
						// Message lines are gathered up to the lone "." that ends SMTP data.
						for (String data; !(data = in.readLine()).equals("."); ) {
							mail.append(data).append('\n');
						}
						mails.add(mail.toString());
						out.print("250 OK\r\n");
					} else {
						out.print(command.startsWith("QUIT") ? "221 bye\r\n" : "250 OK\r\n");
					}
					out.flush();
				}
			} catch (Exception ignored) {
			}
		});
		// Daemon, so a receiver still blocked in accept cannot keep the JVM running.
		receiver.setDaemon(true);
		receiver.start();
		// Example: at 10:42:30 this gives 10:43, which fires at 10:43:00, at most about a minute
		// away and well inside the 150 s wait.
		ZonedDateTime next = ZonedDateTime.now().plusMinutes(1);
		// JSONObject.NULL keeps the SELECTED_SOURCE key in the parameters with a JSON null value.
		String params = new JSONObject().put("POLICY_ID", 1).put("IS_PREDEFINED", true).put("type", "csv").put("EXPORT_MODE", 6)
				.put("EXPORT_NAME", "Weekly").put("RECIPIENTS", "auditor@localhost").put("SELECTED_SOURCE", JSONObject.NULL).toString();
		// Points the mail server at the receiver's port, and stores schedule 2 with its task
		// parameters as a quoted JSON string; its 0:00 time is replaced on the next line.
		TestServer.setData("{\"ADSMailServer\": {\"COLUMNS\": [\"MAIL_SERVER_ID\", \"SERVER_NAME\", \"PORT\", \"FROM_ADDRESS\"], \"ROWS\": [[1, \"127.0.0.1\", " + smtp.getLocalPort() + ", \"security@localhost\"]]},"
				+ "\"TaskSchedules\": {\"COLUMNS\": [\"SCHEDULE_ID\", \"SCHEDULE_NAME\", \"TASK_CLASS\", \"TASK_PARAMS\", \"SCHEDULE_TYPE\", \"HOUR\", \"MINUTE\", \"DAY_OF_WEEK\", \"DAY_OF_MONTH\"], \"ROWS\": [[2, \"EXPORT\", "
				+ "\"com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportAPI\", " + JSONObject.quote(params) + ", \"daily\", 0, 0, 1, 1]]}}");
		ObjectFactory.getInstance().getScheduler().updateCalenderRepetitiveSchedule(2L, new JSONObject().put("SCHEDULE_TYPE", "daily").put("HOUR", next.getHour()).put("MINUTE", next.getMinute()));
		// A null here means no mail arrived in 150 s; closing the socket afterwards ends an accept
		// that is still waiting.
		String mail = mails.poll(150, TimeUnit.SECONDS);
		smtp.close();
		assertNotNull(mail);
		assertTrue(mail.contains("Subject: Security Posture - Active Directory Security") && mail.contains("Active_Directory_Security_Weekly.csv"), mail);
		// The history row is found by the recipient address set in the task parameters.
		JSONObject history = JSONUtil.getTableFirstRowASJSON("ComplianceExportHistory", new Criteria(Column.getColumn("ComplianceExportHistory", "RECIPIENTS"), "auditor@localhost", 0));
		assertTrue(history.getString("FILE_NAME").endsWith("Active_Directory_Security_Weekly.csv"));
	}
}
