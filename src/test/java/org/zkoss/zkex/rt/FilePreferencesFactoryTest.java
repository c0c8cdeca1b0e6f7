/*
 * Tests the file-backed preferences from end to end through FilePreferencesFactory, in one
 * temporary folder. The test writes and flushes a key, picks up a node written straight to disk,
 * removes a node, and checks that the system tree stays apart from the user tree.
 */
package org.zkoss.zkex.rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePreferencesFactoryTest {
	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	@Test
	public void keepsPreferencesInFiles() throws Exception {
		// Points the user tree at the temporary folder, so its files land under .userPrefs there.
		System.setProperty("java.util.prefs.userRoot", FOLDER.getRoot().getPath());
		final File top = new File(FOLDER.getRoot(), ".userPrefs");
		final Preferences root = new FilePreferencesFactory().userRoot();
		final Preferences node = root.node("app");
		node.put("color", "blue");
		// Without the flush the key would stay in memory, and the file read below would not find
		// it.
		node.flush();
		final Properties disk = new Properties();
		try (InputStream in = new FileInputStream(new File(top, "app/prefs.properties"))) {
			disk.load(in);
		}
		assertEquals("blue", disk.getProperty("color"));

		// a node that an earlier run left on disk
		new File(top, "earlier").mkdirs();
		// The node is written behind the preferences' back. It is seen only because children are
		// listed from the subfolders on disk.
		try (Writer out = new FileWriter(new File(top, "earlier/prefs.properties"))) {
			out.write("size=7\n");
		}
		final List<String> children = Arrays.asList(root.childrenNames());
		assertTrue(children.contains("app") && children.contains("earlier"));
		// The node loads size=7 from its file when it is first asked for.
		assertEquals("7", root.node("earlier").get("size", null));
		assertArrayEquals(new String[] { "color" }, node.keys());

		node.removeNode();
		root.flush();
		// removeNode has already deleted app's file and folder. The flush of the root only writes
		// the root's own file.
		assertFalse(new File(top, "app").exists());
		assertFalse(root.nodeExists("app"));

		// system preferences keep a tree of their own
		System.setProperty("java.util.prefs.systemRoot", FOLDER.getRoot().getPath());
		final Preferences system = new FilePreferencesFactory().systemRoot();
		system.node("site").put("mode", "shared");
		system.flush();
		assertTrue(new File(FOLDER.getRoot(), ".systemPrefs/site/prefs.properties").isFile());
		// The site node is not visible from the user root, because the two trees live under
		// separate folders.
		assertFalse(root.nodeExists("site"));
	}
}
