/*
 * Discovers peer servers over UDP and turns their replies into preferences stored on the current
 * web app. run sends one request to the configured address and collects replies per host until a
 * receive times out or three seconds pass. Each reply is Base64 JSON mapping group ids to data
 * strings, and these are grouped by group id. Each local packet whose group id has data gets that
 * data through validate and getScript. Any messages and scripts are then saved, Base64-encoded as
 * JSON, under Runtime.RT_PREFS. init must supply the packet map before run gets a reply.
 */
package org.zkoss.zkex.rt;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.WebApps;
import org.zkoss.zkex.util.Base64Coder;

public class QuotaClient implements Runnable {
	/**
	 * Volatile so a map given to init on one thread is seen by the thread that calls run; keys are
	 * group ids.
	 */
	private volatile Map<String, QuotaPacket> _packs; // groupId:pack

	private QuotaClient() {
	}

	/**
	 * The holder class is loaded on the first call, so the JVM builds the single instance lazily
	 * and only once.
	 */
	public static QuotaClient getInstance() {
		return QuotaClientThreadHolder.INSTANCE;
	}

	void init(final Map<String, QuotaPacket> packs) {
		_packs = packs;
	}

	private static Map<String, String> checkQuota() {
		final Map<String, String> packetMap = new HashMap<String, String>();
		DatagramSocket sock = null;
		try {
			sock = new DatagramSocket();
			sock.setBroadcast(true);
			// Each receive waits at most 300 ms, so any gap between replies longer than that ends
			// collection early.
			sock.setSoTimeout(300);

			byte[] sendData = QuotaServer.QUOTA_SERVER_REQUEST.getBytes();
			// Defaults to the limited broadcast address unless the system property names another
			// host.
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
					InetAddress.getByName(System.getProperty("org.zkoss.zkex.rt.quota.address", "255.255.255.255")), QuotaServer.QUOTA_SERVER_SERVICE_PORT);
			sock.send(sendPacket);

			// An overall three-second window also caps collection even when replies keep arriving.
			long endTime = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() <= endTime) {
				// 65507 bytes is the largest UDP payload over IPv4, so no reply is cut off.
				byte[] recvBuf = new byte[65507];
				DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);

				try {
					sock.receive(receivePacket);
				} catch (SocketTimeoutException e) {
					break; // ignore
				}

				// The whole zero-filled buffer is decoded, not just getLength bytes; trim removes
				// the trailing NUL characters because they are below the space character.
				final String message = new String(receivePacket.getData()).trim();

				if (message == null || !message.startsWith(QuotaServer.QUOTA_SERVER_RESPONSE)) {
					continue; // ignore
				}

				final String remoteData = message.substring(QuotaServer.QUOTA_SERVER_RESPONSE.length());
				// Keyed by host address, so a second reply from the same host replaces the first.
				packetMap.put(receivePacket.getAddress().getHostAddress(), remoteData);
			}
		} catch (Throwable e) {
			Runtime.sendError(e);
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
		return packetMap;
	}

	@Override
	public void run() {
		try {
			final WebApp webapp = WebApps.getCurrent();
			if (webapp == null) {
				return;
			}

			final Map<String, String> remotePackDataMap = checkQuota(); // hostAddress:remoteData

			// groupId:remoteData list
			final Map<String, List<String>> remoteGroupIdPackDataMap = new HashMap<String, List<String>>(5);
			// For example, a 27-character value fails the length check and the 24 characters after
			// its first three are decoded.
			for (String remoteData : remotePackDataMap.values()) {
				// not a whole Base64 length: skip a 3-character prefix
				if (remoteData.length() % 4 != 0) {
					remoteData = remoteData.substring(3);
				}
				final JSONObject object = (JSONObject) JSONValue
						.parse(Base64Coder.decodeString(remoteData));
				// Every key is a group id; values from all hosts for the same id are collected
				// into one list.
				for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) object.entrySet())) {
					List<String> packDataList = remoteGroupIdPackDataMap.get(entry.getKey());
					if (packDataList == null) {
						packDataList = new LinkedList<String>();
						remoteGroupIdPackDataMap.put(entry.getKey(), packDataList);
					}
					packDataList.add(entry.getValue());
				}
			}

			final StringBuffer msgBuf = new StringBuffer();
			final StringBuffer scriptBuf = new StringBuffer();

			// With no replies there is nothing to match, so no packet is consulted.
			if (!remoteGroupIdPackDataMap.isEmpty()) {
				for (Map.Entry<String, QuotaPacket> entry : _packs.entrySet()) {
					final String groupId = entry.getKey();
					final List<String> packDataList = remoteGroupIdPackDataMap.get(groupId);
					if (packDataList != null) {
						final QuotaPacket pack = entry.getValue();
						final String[] packDatas = packDataList.toArray(new String[0]);

						String msg = null;
						// A null result means no message; other messages are joined with a newline
						// after each.
						if ((msg = pack.validate(packDatas)) != null) {
							msgBuf.append(msg).append("\n");
						}

						final String initScript = pack.getScript(packDatas);
						if (initScript != null) {
							scriptBuf.append(initScript);
						}
					}
				}
			}

			// The attribute is written only when there is a message or script; otherwise any
			// earlier value stays in place.
			if (msgBuf.length() > 0 || scriptBuf.length() > 0) {
				final JSONObject prefsObj = new JSONObject();
				if (msgBuf.length() > 0) {
					prefsObj.put("msg", msgBuf.toString());
				}
				if (scriptBuf.length() > 0) {
					prefsObj.put("script", scriptBuf.toString());
				}
				webapp.setAttribute(Runtime.RT_PREFS,
						Base64Coder.encodeString(prefsObj.toJSONString()));
			}
		} catch (Throwable e) {
			// Any failure, including a malformed reply, is reported here instead of escaping the
			// thread that runs this.
			Runtime.sendError(e);
		}
	}

	private static class QuotaClientThreadHolder {
		private static final QuotaClient INSTANCE = new QuotaClient();
	}
}
