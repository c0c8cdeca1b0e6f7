/* Stand-in: decodes nothing. toString() gives a token computed from the array alone, the same
 * for the same array in every run and different for different arrays. */
package org.zkoss.zkex.util;

public final class ObfuscatedString {
	private final long[] _obfuscated;

	public ObfuscatedString(long[] obfuscated) {
		// Copied so that later changes to the caller's array do not change the token.
		_obfuscated = obfuscated.clone();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (long l : _obfuscated)
			sb.append(String.format("%016x", l));
		return sb.toString();
	}
}
