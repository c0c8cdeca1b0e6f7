/*
 * Turns a serializable object into a hex string and back. encrypt Java-serializes the object,
 * encrypts it with DES in CBC mode with PKCS5 padding under the key and IV fixed at construction,
 * and hex-encodes the result. decrypt reverses each step. Errors go to Runtime.sendError instead
 * of propagating, so encrypt then yields "" and decrypt yields "" as its object.
 */
package org.zkoss.zkex.rt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zkoss.zk.ui.sys.DigestUtilsHelper;

final class ObjectCrypter {

	private IvParameterSpec ivSpec;
	private SecretKeySpec key;
	private Cipher enCipher, deCipher;

	/**
	 * The second argument becomes the CBC IV, which Cipher.init accepts only at 8 bytes;
	 * DESKeySpec uses the first 8 key bytes.
	 */
	private ObjectCrypter(byte[] encryptionKey, byte[] encryptionScheme) {
		ivSpec = new IvParameterSpec(encryptionScheme);

		try {
			DESKeySpec ks = new DESKeySpec(encryptionKey);
			key = new SecretKeySpec(ks.getKey(), "DES");

			// Both ciphers are re-initialized before each use, so no call depends on state left by
			// an earlier one.
			deCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			enCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

		} catch (Throwable t) {
			Runtime.sendError(t);
		}
	}

	public static ObjectCrypter getInstance(byte[] encryptionKey,
			byte[] encryptionScheme) {
		return new ObjectCrypter(encryptionKey, encryptionScheme);
	}

	public static ObjectCrypter getInstance() {
		try {
			String myEncryptionKey = "";
			byte[] keyAsBytes = myEncryptionKey.getBytes();
			// The same bytes serve as both key and IV.
			return new ObjectCrypter(keyAsBytes, keyAsBytes);
		} catch (Throwable t) {
			Runtime.sendError(t);
		}

		return null;
	}

	public String encrypt(Object object) {
		byte[] raw = null;
		try {
			raw = convertToByteArray(object);

			enCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

			// Bytes are hex-encoded so the result can travel as a plain string.
			return DigestUtilsHelper.encodeHexString(enCipher.doFinal(raw));

		} catch (Throwable t) {
			Runtime.sendError(t);
		}

		return "";
	}

	public Object decrypt(String encrypted) {

		try {

			deCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			byte[] enc = DigestUtilsHelper.decodeHexString(encrypted);
			// doFinal checks and strips the PKCS5 padding; a padding error lands in the catch and
			// yields "".
			byte[] raw = deCipher.doFinal(enc);

			return convertFromByteArray(raw);

		} catch (Throwable t) {
			Runtime.sendError(t);
		}

		return "";
	}

	private Object convertFromByteArray(byte[] bytes) throws IOException,
			ClassNotFoundException {
		ObjectInputStream in = null;
		try {
			// Read an object from the byte[]
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			in = new ObjectInputStream(bis);
			return in.readObject();
		} finally {
			if (in != null)
				in.close();
		}
	}

	private byte[] convertToByteArray(Object object) throws IOException {
		ObjectOutputStream out = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(object);
		} finally {
			// Closing flushes the object stream's buffered bytes into bos, so toByteArray must run
			// after this finally.
			if (out != null)
				out.close();
		}
		return bos.toByteArray();
	}

}
