/* Stand-in for the web framework's WebApps: holds the current web app, which the host sets. */
package org.zkoss.zk.ui;

public class WebApps {
	private static volatile WebApp _current;

	public static WebApp getCurrent() {
		return _current;
	}

	public static void setCurrent(WebApp webapp) {
		_current = webapp;
	}
}
