/*
 * Runs a UDP responder on a fixed port that answers a fixed request string with the remote data of
 * every registered quota packet. init must supply the packets before run starts. run blocks,
 * receiving datagrams, until stop closes the socket or an error ends the loop. The single instance
 * comes from a lazily loaded holder class.
 */
package org.zkoss.zkex.rt;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.UUID;

import org.zkoss.json.JSONObject;
import org.zkoss.zkex.util.Base64Coder;
import org.zkoss.zkex.util.ObfuscatedString;

public class QuotaServer implements Runnable {
	
	static final int QUOTA_SERVER_SERVICE_PORT = 12630;

	static final String QUOTA_SERVER_REQUEST = new ObfuscatedString(new long[] {-5280160079698134864L,6816310321625333069L,7124877924464830494L,4662657535783743143L,}).toString();
	static final String QUOTA_SERVER_RESPONSE = new ObfuscatedString(new long[] {685434516663572746L,-3130458535885330448L,-1468303277238357638L,-2239106465336737241L,}).toString();
	
	private volatile boolean _running;
	private volatile Map<String, QuotaPacket> _packs;
	private volatile DatagramSocket socket = null;
	
	private QuotaServer() { }
	
	void init(Map<String, QuotaPacket> packs, Map<String, String> params) {
		_packs = packs;
		for (QuotaPacket packet : _packs.values())
			packet.init(params);
	}
	
	public void stop() {
		_running = false;
		if (socket != null)
			socket.close();
	}
	
	public boolean isRunning() {
		return _running;
	}

	public void run() {
		_running = true;
		try {
			socket = new DatagramSocket(QUOTA_SERVER_SERVICE_PORT);
			socket.setBroadcast(true);
			while (_running) {
				byte[] buf = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);

				String ip = packet.getAddress().getHostAddress();
				if (ip != null) {
					int dot = ip.lastIndexOf(".");
					if (dot > 0)
						ip = ip.substring(0, dot);
				}
				// Trim removes the trailing zero bytes of the unused buffer, so only the sent text
				// is compared.
				String code = new String(packet.getData()).trim();
				if (QUOTA_SERVER_REQUEST.equals(code)) {
					JSONObject obj = new JSONObject();
					for (QuotaPacket quotaPacket : _packs.values()) {
						quotaPacket.setNetworkPrefix(ip);
						obj.put(quotaPacket.getGroupId(), quotaPacket.getRemoteData());
					}
					// The reply is the response prefix, then three characters of a random UUID,
					// then the Base64 of a JSON object mapping each group id to its data.
					String s = QUOTA_SERVER_RESPONSE + UUID.randomUUID().toString().substring(0, 3) + Base64Coder.encodeString(obj.toJSONString());
					byte[] bytes = s.getBytes();
					DatagramPacket backPack = new DatagramPacket(bytes, bytes.length, packet.getAddress(),
							packet.getPort());
					socket.send(backPack);
				}
			}
		} catch (Exception e) {
			// any socket failure ends the server; cleanup happens below
			return;
		} finally {
			if (socket != null)
				socket.close();
			// Clearing the flag here makes isRunning report false however the loop ended.
			_running = false;
		}
	}
	
	public static QuotaServer getInstance() {
		return QuotaServerThreadHolder.INSTANCE;
	}
	
	private static class QuotaServerThreadHolder {
		private static final QuotaServer INSTANCE = new QuotaServer();
	}

}
