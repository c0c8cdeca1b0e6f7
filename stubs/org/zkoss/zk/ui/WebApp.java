/* Stand-in for the web framework's WebApp: only the attributes that this package uses. */
package org.zkoss.zk.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebApp {
	private final Map<String, Object> _attrs = new ConcurrentHashMap<String, Object>();

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}
}
