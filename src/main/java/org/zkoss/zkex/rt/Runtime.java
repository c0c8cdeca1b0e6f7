package org.zkoss.zkex.rt;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Runtime {
	/** The web app's attribute that holds the quota verdict (Base64 JSON). */
	public static final String RT_PREFS = "org.zkoss.zkex.rt.prefs";

	/** Reports the throwable through java.util.logging; never throws. */
	public static void sendError(Throwable t) {
		Logger.getLogger(Runtime.class.getName()).log(Level.WARNING, String.valueOf(t), t);
	}
}
