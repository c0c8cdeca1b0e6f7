package org.zkoss.zkex.rt;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Runtime {
	/** The web app's attribute that holds the quota verdict (Base64 JSON). */
	public static final String RT_PREFS = "org.zkoss.zkex.rt.prefs";

	/** Reports the throwable through java.util.logging; never throws. */
	public static void sendError(Throwable t) {
		Logger.getLogger(Runtime.class.getName()).log(Level.WARNING, String.valueOf(t), t);
	}

	/**
	 * Starts the quota server, unless it is running, and runs the quota client once, a moment later,
	 * with the quota packets that the framework has registered.
	 */
	public static void startQuota(Map<String, String> params) {
		final Map<String, QuotaPacket> packs = QuotaPacketRegister.getAllQuotaPackets();
		final QuotaServer server = QuotaServer.getInstance();
		// A running server is kept with the packets and params it was started with; only the
		// client is set up again on each call.
		if (!server.isRunning()) {
			server.init(packs, params);
			startDaemon(server);
		}
		final QuotaClient client = QuotaClient.getInstance();
		client.init(packs);
		startDaemon(() -> {
			try {
				Thread.sleep(1000); // lets this machine's server listen first
			} catch (InterruptedException e) {
				// An interrupt during the wait means the client never runs.
				return;
			}
			client.run();
		});
	}

	private static void startDaemon(Runnable task) {
		final Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}
}
