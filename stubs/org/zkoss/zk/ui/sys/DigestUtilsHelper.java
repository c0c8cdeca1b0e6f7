/* Stand-in for the web framework's DigestUtilsHelper: hex coding, handed on to commons-codec. */
package org.zkoss.zk.ui.sys;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class DigestUtilsHelper {
	public static String encodeHexString(byte[] data) {
		return Hex.encodeHexString(data);
	}

	public static byte[] decodeHexString(String data) throws DecoderException {
		return Hex.decodeHex(data);
	}
}
