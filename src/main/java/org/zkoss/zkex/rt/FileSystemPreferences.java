/*
 * Keeps java.util.prefs nodes on disk, each node holding its keys in memory in a Properties object
 * that is loaded once, when the node is built. AbstractPreferences calls the SPI methods below, so
 * reads and writes touch only that in-memory copy until flush or sync writes the whole copy back
 * to the node's file. Child names come from the subfolders on disk, so nodes that an earlier run
 * left there appear again and reload their keys. Removing a node deletes its file and then its
 * folder.
 */
package org.zkoss.zkex.rt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Preferences kept in files: each node is a folder holding its keys in one properties file.
 * The user tree lies in ".userPrefs" under the folder named by the system property
 * java.util.prefs.userRoot, the system tree in ".systemPrefs" under java.util.prefs.systemRoot
 * (default for both: user.home).
 */
class FileSystemPreferences extends AbstractPreferences {
	/**
	 * Name of the file inside each node's folder that holds that node's keys.
	 */
	private static final String PREFS_FILE = "prefs.properties";
	/**
	 * Each root is built once, under the class lock, and then reused, so a later change to the
	 * root system properties does not move an existing tree.
	 */
	private static Preferences _userRoot, _systemRoot;

	private final File _dir;
	private final Properties _props = new Properties();

	static boolean isMac() {
		return System.getProperty("os.name", "").startsWith("Mac");
	}

	static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	static synchronized Preferences getUserRoot() {
		if (_userRoot == null) {
			// For example, java.util.prefs.userRoot=/tmp/p puts the user tree in
			// /tmp/p/.userPrefs.
			final String base = System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home"));
			_userRoot = new FileSystemPreferences(null, "", new File(base, ".userPrefs"));
		}
		return _userRoot;
	}

	static synchronized Preferences getSystemRoot() {
		if (_systemRoot == null) {
			final String base = System.getProperty("java.util.prefs.systemRoot", System.getProperty("user.home"));
			_systemRoot = new FileSystemPreferences(null, "", new File(base, ".systemPrefs"));
		}
		return _systemRoot;
	}

	/**
	 * If the file is missing the node starts with no keys. A read failure is only logged through
	 * Runtime.sendError, and the node then starts empty instead of failing.
	 */
	private FileSystemPreferences(FileSystemPreferences parent, String name, File dir) {
		super(parent, name);
		_dir = dir;
		final File file = new File(_dir, PREFS_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				_props.load(in);
			} catch (IOException e) {
				Runtime.sendError(e);
			}
		}
	}

	@Override
	protected void putSpi(String key, String value) {
		// The value stays in memory until flushSpi writes it out.
		_props.setProperty(key, value);
	}

	@Override
	protected String getSpi(String key) {
		return _props.getProperty(key);
	}

	@Override
	protected void removeSpi(String key) {
		_props.remove(key);
	}

	@Override
	protected void removeNodeSpi() throws BackingStoreException {
		new File(_dir, PREFS_FILE).delete();
		// The exists check lets a node that was never flushed, and so has no folder, be removed
		// without error. Deleting fails while any other file or subfolder remains, and that
		// failure becomes a BackingStoreException.
		if (_dir.exists() && !_dir.delete())
			throw new BackingStoreException("cannot remove " + _dir);
	}

	@Override
	protected String[] keysSpi() {
		return _props.stringPropertyNames().toArray(new String[0]);
	}

	@Override
	protected String[] childrenNamesSpi() {
		final List<String> names = new ArrayList<String>();
		// listFiles gives null when the folder does not exist yet or cannot be read, and then the
		// node has no children.
		final File[] files = _dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					names.add(f.getName());
		return names.toArray(new String[0]);
	}

	@Override
	protected AbstractPreferences childSpi(String name) {
		// The child's file is read here, so values written by an earlier run come back.
		return new FileSystemPreferences(this, name, new File(_dir, name));
	}

	@Override
	protected void syncSpi() throws BackingStoreException {
		// Sync only writes. It does not reread the file, so changes made on disk after this node
		// was loaded are overwritten.
		flushSpi();
	}

	@Override
	protected void flushSpi() throws BackingStoreException {
		// Creates the folder path on the node's first flush. If that fails, the stream below
		// throws, and the error surfaces as a BackingStoreException.
		_dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(_dir, PREFS_FILE))) {
			_props.store(out, null);
		} catch (IOException e) {
			throw new BackingStoreException(e);
		}
	}
}
