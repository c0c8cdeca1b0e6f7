/*
 * Starts the quota server and client once for the whole class on the loopback address, with
 * TestPacket registered. The tests check the packet register, the server's UDP answers, the
 * verdict that the client stores in the current web app, and that the client does nothing when no
 * web app is current. Setup captures the verdict once, and the tests read that copy instead of
 * waiting again. Teardown stops the server and clears the current web app.
 */
package org.zkoss.zkex.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.WebApps;
import org.zkoss.zkex.example.QuotaExample;
import org.zkoss.zkex.util.Base64Coder;

public class QuotaTest {
	private static final String ADDRESS = "org.zkoss.zkex.rt.quota.address";
	private static final WebApp WEBAPP = new WebApp();
	private static final Map<String, String> PARAMS = Collections.singletonMap(QuotaPacket.UID, "u1");
	/**
	 * The verdict captured in setup. It stays null if none came within the wait.
	 */
	private static Object _prefs;

	/** The example's packet, with a script. */
	public static class TestPacket extends QuotaExample.ExamplePacket {
		@Override
		public String getScript(String... packDatas) {
			// The number of answers shows up in the script, so with one server the result is
			// run(1).
			return "run(" + packDatas.length + ")";
		}
	}

	@BeforeClass
	public static void startQuota() throws InterruptedException {
		System.setProperty(ADDRESS, "127.0.0.1");
		// Registering through isHandled puts a TestPacket under group example before startQuota
		// reads all registered packets.
		new QuotaPacketRegister().isHandled(TestPacket.class);
		WebApps.setCurrent(WEBAPP);
		Runtime.startQuota(PARAMS);
		// Waits up to 100 × 50 ms, that is 5 s, while Runtime delays the client by 1 s.
		for (int i = 0; i < 100 && (_prefs = WEBAPP.getAttribute(Runtime.RT_PREFS)) == null; i++)
			Thread.sleep(50);
	}

	@AfterClass
	public static void stopQuota() {
		QuotaServer.getInstance().stop();
		WebApps.setCurrent(null);
	}

	@Test
	public void registerKeepsQuotaPacketsByGroupId() {
		final QuotaPacketRegister register = new QuotaPacketRegister();
		assertTrue(register.isHandled(TestPacket.class));
		assertFalse(register.isHandled(String.class));
		assertTrue(QuotaPacketRegister.getAllQuotaPackets().get("example") instanceof TestPacket);
	}

	@Test
	public void serverAnswersQuotaRequestsOnly() throws Exception {
		// isRunning is true here, so the server is neither re-initialised nor started again. Only
		// a new client run begins.
		Runtime.startQuota(PARAMS); // the running server is kept
		Thread.sleep(300);
		try (DatagramSocket sock = new DatagramSocket()) {
			sock.setSoTimeout(2000);
			final String answer = ask(sock, QuotaServer.QUOTA_SERVER_REQUEST);
			assertTrue(answer.startsWith(QuotaServer.QUOTA_SERVER_RESPONSE));
			// The Base64 payload starts three characters after the response prefix.
			final String data = answer.substring(QuotaServer.QUOTA_SERVER_RESPONSE.length() + 3);
			// The payload maps each group id to its packet's remote data, uid@prefix. Here that is
			// u1 with the network prefix 127.0.0 of the loopback address.
			assertEquals(Collections.singletonMap("example", "u1@127.0.0"), JSONValue.parse(Base64Coder.decodeString(data)));

			sock.setSoTimeout(500);
			try {
				// The server stays silent on other text, so a receive timeout after 500 ms is the
				// expected outcome.
				ask(sock, "other text");
				fail("answered other text");
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	private static String ask(DatagramSocket sock, String text) throws IOException {
		final byte[] data = text.getBytes();
		sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(System.getProperty(ADDRESS)),
				QuotaServer.QUOTA_SERVER_SERVICE_PORT));
		// 65507 bytes is the largest UDP payload over IPv4, so any answer fits.
		final DatagramPacket answer = new DatagramPacket(new byte[65507], 65507);
		sock.receive(answer);
		return new String(answer.getData(), 0, answer.getLength());
	}

	@Test
	public void clientLeavesVerdictInCurrentWebApp() {
		final JSONObject verdict = (JSONObject) JSONValue.parse(Base64Coder.decodeString((String) _prefs));
		// The message is validate's text followed by a newline.
		assertEquals("1 server(s) answered: [u1@127.0.0]\n", verdict.get("msg"));
		assertEquals("run(1)", verdict.get("script"));
	}

	@Test
	public void clientWithoutWebAppDoesNothing() {
		// Collects every record logged through Runtime's logger, which is where sendError reports.
		final List<LogRecord> errors = new ArrayList<LogRecord>();
		final Handler handler = new Handler() {
			public void publish(LogRecord record) {
				errors.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		final Logger logger = Logger.getLogger(Runtime.class.getName());
		logger.addHandler(handler);
		WebApps.setCurrent(null);
		try {
			QuotaClient.getInstance().run();
		} finally {
			// Restores the web app in finally, so the other tests still find the stored verdict's
			// web app current.
			WebApps.setCurrent(WEBAPP);
			logger.removeHandler(handler);
		}
		// With no current web app, the client must return without reporting any error.
		assertEquals(Collections.emptyList(), errors);
	}
}
