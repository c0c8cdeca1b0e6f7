/*
 * Keeps one shared instance of each QuotaPacket class that passes through isHandled, stored by
 * class name, and returns them re-keyed by group id.
 */
package org.zkoss.zkex.rt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zkoss.zk.ui.util.AggregationListener;

public class QuotaPacketRegister implements AggregationListener {
	
	private static Map<String, QuotaPacket> _packets = new ConcurrentHashMap<String, QuotaPacket>();

	@Override
	public boolean isHandled(Class<?> clazz) {
		if (QuotaPacket.class.isAssignableFrom(clazz)) {
			try {
				if (!_packets.containsKey(clazz.getName()))
					_packets.put(clazz.getName(), (QuotaPacket)clazz.newInstance());
			} catch (Throwable e) {
				// A failed instantiation is reported, but the class still counts as handled.
				Runtime.sendError(e);
			}
			return true;
		}
		return false;
	}

	public static Map<String, QuotaPacket> getAllQuotaPackets() {
		Map<String, QuotaPacket> result = new HashMap<String, QuotaPacket>();
		for (QuotaPacket packet : _packets.values()) {
			// Packets that share a group id overwrite each other, so only the last one iterated
			// remains.
			result.put(packet.getGroupId(), packet);
		}
		return result;
	}

}
