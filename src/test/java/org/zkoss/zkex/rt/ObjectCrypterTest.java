/*
 * Checks that ObjectCrypter round-trips a map through lowercase hex and gives an empty string for
 * text it cannot decrypt. It also checks that an instance made without keys encrypts to an empty
 * string.
 */
package org.zkoss.zkex.rt;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class ObjectCrypterTest {
	@Test
	public void encryptsAndDecrypts() {
		final ObjectCrypter crypter = ObjectCrypter.getInstance("12345678".getBytes(), "abcdefgh".getBytes());
		final HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("servers", 3);
		final String hex = crypter.encrypt(map);
		assertEquals(hex, hex.replaceAll("[^0-9a-f]", ""));
		assertEquals(map, crypter.decrypt(hex));
		assertEquals("", crypter.decrypt("not its output"));
		// Dropping the first byte's two hex digits leaves hex that no longer decrypts.
		assertEquals("", crypter.decrypt(hex.substring(2)));
	}

	@Test
	public void noKeyCannotEncrypt() {
		assertEquals("", ObjectCrypter.getInstance().encrypt("text"));
	}
}
