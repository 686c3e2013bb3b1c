/*
 * Exercises log forwarding end to end against the shared server that TestServer starts once. Each
 * test opens a Listener on a loopback port the system picks and registers a forwarder aimed at it
 * through the /api/logforward routes. It then causes traffic, either with an HTTP request, which
 * yields an access log entry, or with a record on the ADSLogger logger. A random marker in each
 * request or record lets await pick out the one message that step caused. Every forwarder created
 * is removed in a finally block, so forwarders do not pile up on the server all tests share.
 */
package com.calvodex.ads.fw.logforward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.server.TestServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Forwarders created through the running server's routes, with syslog listeners on loopback. */
class LogForwardingTest
{
	/** A syslog receiver on loopback over UDP or TCP that keeps what it receives. */
	static class Listener
	{
		/**
		 * Filled by the receiving thread, one entry per TCP line or UDP datagram; await consumes
		 * entries, while the parallel test copies the queue without consuming it.
		 */
		final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		/**
		 * Chosen by the system because the socket binds port 0; config puts it in the forwarder's
		 * PORT.
		 */
		final int port;

		Listener(boolean tcp) throws Exception
		{
			Thread thread;
			if (tcp) {
				ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				port = server.getLocalPort();
				// The thread accepts a single connection and splits it on line ends; when the
				// stream ends or any error occurs it stops quietly, and later awaits just time out
				// with null.
				thread = new Thread(() -> {
					try (Socket socket = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
						for (String line; (line = in.readLine()) != null; ) {
							received.add(line);
						}
					} catch (Exception ignored) {
					}
				});
			} else {
				DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				port = socket.getLocalPort();
				thread = new Thread(() -> {
					// 65535 bytes fit any UDP payload, so no datagram is cut short; reusing the
					// buffer works because each message is copied into a String before the next
					// receive.
					byte[] buffer = new byte[65535];
					while (true) {
						// A fresh packet each loop restores the full length, which receive narrows
						// to the size of the datagram it got.
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(packet);
						} catch (Exception e) {
							return;
						}
						received.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
					}
				});
			}
			// Daemon threads keep listeners still blocked in accept or receive from holding the
			// JVM open after the tests.
			thread.setDaemon(true);
			thread.start();
		}

		/** The first message that holds one of the markers, within five seconds. */
		String await(String... markers) throws InterruptedException
		{
			// One deadline covers all polls: each poll waits only what is left, so after 3 s of
			// unrelated messages the next poll waits at most 2 s. Messages without a marker are
			// taken off the queue, so a later await cannot find them.
			long end = System.currentTimeMillis() + 5000;
			for (String message; (message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
				for (String marker : markers) {
					if (message.contains(marker)) {
						return message;
					}
				}
			}
			// Null means no matching message arrived before the deadline; several tests assert
			// this to prove nothing was forwarded.
			return null;
		}
	}

	private static JSONObject config(String name, Listener listener, boolean tcp, String version, boolean accessLogs, boolean debugLogs)
	{
		// The tests expect severity 14 to show up as the "<14>" prefix. The cef values and
		// PRODUCT_NAME fill the CEF header in order, giving "CEF:0|Vendor|Security|1.0|1|log|5|".
		// CATEGORIES picks the sources: ACCESS_LOGS for HTTP access entries, DEBUG_LOGS for
		// ADSLogger records.
		JSONObject params = new JSONObject().put("protocol", tcp ? "tcp" : "udp").put("version", version).put("severity", 14)
				.put("hostNameSeparator", "").put("keyPrefix", "").put("keyValueSeparator", "=").put("valueSuffix", ";")
				.put("PRODUCT_NAME", "Security").put("cefVersion", "CEF:0").put("cefDeviceVendor", "Vendor").put("cefDeviceVersion", "1.0")
				.put("cefDeviceEventClassId", "1").put("cefEventDescription", "log").put("cefSeverity", "5")
				.put("CATEGORIES", new JSONObject().put("ACCESS_LOGS", accessLogs).put("DEBUG_LOGS", debugLogs));
		// FORWARDER_NAME is the key that enableDisableForwarders, updateForwarder and the saved
		// conf/log-forwarding.json use; removeForwarder takes the CONFIG_ID instead.
		return new JSONObject().put("FORWARDER_NAME", name).put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SyslogForwarder")
				.put("HOST", "127.0.0.1").put("PORT", listener.port).put("IS_ENABLED", true).put("PARAMS", params);
	}

	private static long create(JSONObject config) throws Exception
	{
		// The whole configuration travels as one JSON string in the data query parameter.
		return TestServer.get("/api/logforward/createForwarder", Map.of("data", config.toString())).json().getLong("CONFIG_ID");
	}

	private static String marker()
	{
		// Unique per call, so a message holding it can only come from the step that made it, not
		// from another test's traffic on the shared server.
		return "m" + UUID.randomUUID().toString().replace("-", "");
	}

	private static void request(String marker) throws Exception
	{
		// The marker rides as an extra query parameter, so it appears in the query string of the
		// access log line.
		assertEquals(200, TestServer.get("/api/filebrowser/getLocalFolders", Map.of("url", "/", "marker", marker)).status);
	}

	private static void assertForwards(boolean tcp, String version, String accessStart, String logStart) throws Exception
	{
		Listener listener = new Listener(tcp);
		// Both categories on; the name, e.g. "f3164false", differs between the UDP and TCP tests.
		long id = create(config("f" + version + tcp, listener, tcp, version, true, true));
		try {
			String accessMarker = marker();
			request(accessMarker);
			String access = listener.await(accessMarker);
			assertNotNull(access);
			assertTrue(access.startsWith(accessStart), access);
			assertTrue(access.contains("GET /api/filebrowser/getLocalFolders?"), access);
			String logMarker = marker();
			// Expected to arrive as "INFO ADSLogger forwarded <marker>": level, logger name, then
			// the message.
			Logger.getLogger("ADSLogger").info("forwarded " + logMarker);
			String log = listener.await(logMarker);
			assertNotNull(log);
			assertTrue(log.startsWith(logStart), log);
			assertTrue(log.contains("INFO ADSLogger forwarded " + logMarker), log);
		} finally {
			// Runs even when an assertion fails, so this forwarder stops sending once the test is
			// over.
			TestServer.get("/api/logforward/removeForwarder", Map.of("CONFIG_ID", String.valueOf(id)));
		}
	}

	@Test
	void standardFormatOverUdp() throws Exception
	{
		assertForwards(false, "3164", "<14>", "<14>");
	}

	@Test
	void rfc5424FormatOverTcp() throws Exception
	{
		// Version 5424 puts "1 " after the priority, so both kinds of message start with "<14>1 ".
		assertForwards(true, "5424", "<14>1 ", "<14>1 ");
	}

	@Test
	void cefFormatOverUdp() throws Exception
	{
		Listener listener = new Listener(false);
		long id = create(config("cef", listener, false, "cef", true, false));
		try {
			String marker = marker();
			request(marker);
			String message = listener.await(marker);
			assertTrue(message.contains(" CEF:0|Vendor|Security|1.0|1|log|5|dvchost="), message);
			// Inside msg an equals sign is escaped with a backslash, so both the entry's MESSAGE
			// key and the query's marker key appear as "\=".
			assertTrue(message.contains(" msg=MESSAGE\\=") && message.contains("marker\\=" + marker), message);
		} finally {
			TestServer.get("/api/logforward/removeForwarder", Map.of("CONFIG_ID", String.valueOf(id)));
		}
	}

	@Test
	void rawFormatOverTcp() throws Exception
	{
		Listener listener = new Listener(true);
		// DEBUG_LOGS only, so the warning record is what arrives; rawlog sends a JSON object with
		// productName from PRODUCT_NAME and the formatted record under message.MESSAGE.
		long id = create(config("raw", listener, true, "rawlog", false, true));
		try {
			String marker = marker();
			Logger.getLogger("ADSLogger").warning(marker);
			JSONObject raw = new JSONObject(listener.await(marker));
			assertEquals("Security", raw.getString("productName"));
			assertTrue(raw.getJSONObject("message").getString("MESSAGE").contains("WARNING ADSLogger " + marker));
		} finally {
			TestServer.get("/api/logforward/removeForwarder", Map.of("CONFIG_ID", String.valueOf(id)));
		}
	}

	@Test
	void disabledForwarderAndCategoryOffGetNothingAndAnUpdateChangesWhatIsSent() throws Exception
	{
		Listener listener = new Listener(false);
		long id = create(config("toggle", listener, false, "3164", false, true));
		try {
			String accessOff = marker();
			// Sent while the forwarder is still enabled, so only the off ACCESS_LOGS category can
			// hold it back.
			request(accessOff);
			TestServer.get("/api/logforward/enableDisableForwarders", Map.of("profiles", "[\"toggle\"]", "enable", "false"));
			assertFalse(TestServer.get("/api/logforward/getForwarders", Map.of()).json().getJSONObject("FORWARDERS").getJSONObject("toggle").getBoolean("IS_ENABLED"));
			String disabled = marker();
			Logger.getLogger("ADSLogger").info(disabled);
			// One five-second wait for either marker: null shows the access entry was held back by
			// its category and the info record by the disabled forwarder.
			assertNull(listener.await(accessOff, disabled));

			TestServer.get("/api/logforward/enableDisableForwarders", Map.of("profiles", "[\"toggle\"]", "enable", "true"));
			// The update names the forwarder and replaces only its PARAMS, here switching to
			// version 5424 with access entries on.
			JSONObject update = new JSONObject().put("FORWARDER_NAME", "toggle").put("PARAMS", config("toggle", listener, false, "5424", true, true).getJSONObject("PARAMS"));
			TestServer.get("/api/logforward/updateForwarder", Map.of("data", update.toString()));
			String accessOn = marker();
			request(accessOn);
			// The new format arriving at the same listener shows the update took effect on the
			// existing forwarder.
			assertTrue(listener.await(accessOn).startsWith("<14>1 "));
		} finally {
			TestServer.get("/api/logforward/removeForwarder", Map.of("CONFIG_ID", String.valueOf(id)));
		}
		// start returns the existing server home without restarting; after removal the saved
		// configuration must no longer hold a "toggle" key.
		String file = Files.readString(TestServer.start().resolve("conf/log-forwarding.json"));
		assertFalse(new JSONObject(file).has("toggle"), file);
	}

	@Test
	void badAndFailingForwardersArePassedOverAndTheirErrorLogIsNotForwarded() throws Exception
	{
		Listener listener = new Listener(false);
		// TCP to a port that was free when picked, so sending is expected to fail; its own
		// Listener only supplies a port that is then replaced.
		JSONObject failing = config("failing", new Listener(false), true, "3164", true, true).put("PORT", TestServer.freePort());
		JSONObject noParams = config("noParams", listener, false, "3164", true, true);
		noParams.remove("PARAMS");
		JSONObject notAForwarder = config("notAForwarder", listener, false, "3164", true, true).put("FORWARDER_CLASS", "java.lang.String");
		// The working forwarder is created last; its listener gets both messages only if the three
		// bad ones created before it do not stop forwarding.
		long[] ids = {create(failing), create(noParams), create(notAForwarder), create(config("working", listener, false, "3164", true, true))};
		try {
			String accessMarker = marker();
			request(accessMarker);
			assertNotNull(listener.await(accessMarker));
			String logMarker = marker();
			Logger.getLogger("ADSLogger").info(logMarker);
			assertNotNull(listener.await(logMarker));
			// Waits five more seconds and expects no message containing "SyslogForwarder.", which
			// the test takes as no error log from the failing forwarder having been forwarded.
			assertNull(listener.await("SyslogForwarder."));
		} finally {
			for (long id : ids) {
				TestServer.get("/api/logforward/removeForwarder", Map.of("CONFIG_ID", String.valueOf(id)));
			}
		}
	}

	@Test
	void parallelLogsSendEachLineOnceToItsOwnUdpForwarder() throws Exception
	{
		Listener first = new Listener(false);
		Listener second = new Listener(false);
		// Two UDP forwarders with only logger records on; each must get every line.
		long[] ids = {create(config("first", first, false, "3164", false, true)), create(config("second", second, false, "3164", false, true))};
		try {
			String marker = marker();
			List<Thread> threads = new ArrayList<>();
			for (int t = 0; t < 4; t++) {
				String threadMarker = marker + "-" + t + "-";
				Thread thread = new Thread(() -> {
					for (int i = 0; i < 200; i++) {
						Logger.getLogger("ADSLogger").info(threadMarker + i + ".");
					}
				});
				threads.add(thread);
				thread.start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			// The checks below read a copy of the queue without waiting, so this pause lets the
			// last datagrams arrive first.
			Thread.sleep(1000);
			for (Listener listener : List.of(first, second)) {
				List<String> received = new ArrayList<>(listener.received);
				for (int t = 0; t < 4; t++) {
					for (int i = 0; i < 200; i++) {
						// The trailing dot keeps lines apart: "-1-2." is not found inside
						// "-1-20.", so each of the 4 × 200 = 800 lines is counted on its own.
						String line = marker + "-" + t + "-" + i + ".";
						// Exactly one match per line on each listener shows that no line was lost
						// or sent twice.
						assertEquals(1, received.stream().filter(m -> m.contains(line)).count(), line);
					}
				}
			}
		} finally {
			for (long id : ids) {
				TestServer.get("/api/logforward/removeForwarder", Map.of("CONFIG_ID", String.valueOf(id)));
			}
		}
	}

	@Test
	void logForwarderApiSendsToTheDefaultProfilesInOrder() throws Exception
	{
		Listener listener = new Listener(true);
		// A default rawlog forwarder over TCP with both categories off, so only what
		// LogForwarderAPI sends arrives.
		long id = create(config("default", listener, true, "rawlog", false, false).put("IS_DEFAULT", true));
		try {
			String marker = marker();
			LogForwarderAPI api = LogForwarderAPI.getInstance();
			for (int i = 0; i < 5; i++) {
				// The five awaits below each take the next marked message, so they also check that
				// messages arrive in the order sent.
				api.sendMessage(new JSONObject().put("EVENT", marker + "-" + i));
			}
			api.sendMessage(new JSONObject().put("EVENT", marker + "-timed"), 0L);
			for (int i = 0; i < 5; i++) {
				assertEquals(marker + "-" + i, new JSONObject(listener.await(marker)).getJSONObject("message").getString("EVENT"));
			}
			JSONObject timed = new JSONObject(listener.await(marker));
			// The time field is expected in the MMM dd HH:mm:ss format in the JVM's zone, e.g.
			// "Jan 01 00:00:00" when that zone is UTC.
			assertEquals(new java.text.SimpleDateFormat("MMM dd HH:mm:ss").format(0L), timed.getString("time"));
			// The default profile list must hold this forwarder's name alone.
			assertEquals(List.of("default"), LogForwardHandler.getInstance().getDefaultProfiles());
		} finally {
			TestServer.get("/api/logforward/removeForwarder", Map.of("CONFIG_ID", String.valueOf(id)));
		}
	}
}
