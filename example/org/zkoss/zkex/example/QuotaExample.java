/* Example: the host's part, as the loading web framework does it. Registers a quota packet, makes a web app
 * current, starts the quota server and client, prints the verdict that the client leaves and stops the server.
 * Usage: QuotaExample UID, with -Dorg.zkoss.zkex.rt.quota.address=127.0.0.1 */
package org.zkoss.zkex.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.WebApps;
import org.zkoss.zkex.rt.QuotaPacket;
import org.zkoss.zkex.rt.QuotaPacketRegister;
import org.zkoss.zkex.rt.QuotaServer;
import org.zkoss.zkex.rt.Runtime;
import org.zkoss.zkex.util.Base64Coder;

public class QuotaExample {
	public static void main(String[] args) throws InterruptedException {
		final QuotaPacketRegister register = new QuotaPacketRegister();
		// Asking the register about a quota packet class puts it among the packets that startQuota
		// hands to the server and client; String is not a packet, so it is not kept.
		System.out.println("ExamplePacket handled: " + register.isHandled(ExamplePacket.class));
		System.out.println("String handled: " + register.isHandled(String.class));

		final WebApp webapp = new WebApp();
		// The client leaves its verdict in the current web app, so this must be set before
		// startQuota.
		WebApps.setCurrent(webapp);
		final Map<String, String> params = new HashMap<String, String>();
		params.put(QuotaPacket.UID, args[0]);
		Runtime.startQuota(params);

		Object prefs = null;
		// Waits at most 50 × 100 ms = 5 s; the client only starts about 1 s after startQuota.
		for (int i = 0; i < 50 && (prefs = webapp.getAttribute(Runtime.RT_PREFS)) == null; i++)
			Thread.sleep(100);
		System.out.println(prefs == null ? "No verdict came." : "Verdict: " + Base64Coder.decodeString((String) prefs));
		QuotaServer.getInstance().stop();
	}

	public static class ExamplePacket implements QuotaPacket {
		private String _uid, _prefix;

		public void init(Map<String, String> quotaAttrs) {
			_uid = quotaAttrs.get(UID);
		}

		public String getGroupId() {
			return "example";
		}

		public String getRemoteData() {
			return _uid + "@" + _prefix;
		}

		public void setNetworkPrefix(String nwTag) {
			_prefix = nwTag;
		}

		public String validate(String... packDatas) {
			return packDatas.length + " server(s) answered: " + Arrays.toString(packDatas);
		}

		public String getScript(String... packDatas) {
			return null;
		}

		public String getUid() {
			return _uid;
		}
	}
}
