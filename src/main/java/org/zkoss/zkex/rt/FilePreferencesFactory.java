/*
 * Supplies the user and system preference roots by reflectively calling the hidden static getter
 * of the JDK's macOS class on a Mac, or of its file-system class on other non-Windows systems. On
 * Windows, or after any failure in that lookup, both methods fall back to this package's
 * FileSystemPreferences roots.
 */
package org.zkoss.zkex.rt;

import java.lang.reflect.Method;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class FilePreferencesFactory implements PreferencesFactory {
	public Preferences userRoot() {
		try {
			if (FileSystemPreferences.isMac()) {
				Class c = Class.forName("java.util.prefs.MacOSXPreferences");
				Method m = c.getDeclaredMethod("getUserRoot");
				// Lifts the access check so invoke can reach a getter that need not be public.
				m.setAccessible(true);
				// The getter is static, so invoke takes a null receiver.
				return (Preferences) m.invoke(null);
			} else if (!FileSystemPreferences.isWindows()) {
				Class c = Class.forName("java.util.prefs.FileSystemPreferences");
				Method m = c.getDeclaredMethod("getUserRoot");
				m.setAccessible(true);
				return (Preferences) m.invoke(null);
			}
		} catch (Throwable t) {
			// Errors are reported rather than thrown, so the caller still gets the fallback root
			// below.
			Runtime.sendError(t);
		}
		//try the default factory
		return FileSystemPreferences.getUserRoot();
	}

	@Override
	public Preferences systemRoot() {
		try {
			if (FileSystemPreferences.isMac()) {
				Class c = Class.forName("java.util.prefs.MacOSXPreferences");
				Method m = c.getDeclaredMethod("getSystemRoot");
				m.setAccessible(true);
				return (Preferences) m.invoke(null);
			} else if (!FileSystemPreferences.isWindows()) {
				Class c = Class.forName("java.util.prefs.FileSystemPreferences");
				Method m = c.getDeclaredMethod("getSystemRoot");
				m.setAccessible(true);
				return (Preferences) m.invoke(null);
			}
		} catch (Throwable t) {
			// Same reporting as in userRoot, after which the system root falls back too.
			Runtime.sendError(t);
		}
		//try the default factory
		return FileSystemPreferences.getSystemRoot();
	}
}
