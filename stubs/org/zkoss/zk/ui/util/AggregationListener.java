/* Stand-in for the web framework's AggregationListener: the framework hands it each class it scans. */
package org.zkoss.zk.ui.util;

public interface AggregationListener {
	boolean isHandled(Class<?> clazz);
}
