/*
 * Symmetric RC4 helpers built on the JCE Cipher. encrypt turns ASCII text into Base64 ciphertext,
 * and decrypt reverses it with the same ASCII key. Each call builds a fresh cipher, so the
 * keystream restarts and the same key and text always give the same output. On any exception
 * encrypt returns null and decrypt returns an empty string.
 */
package com.lorvotra.smartdna6.internal;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class RC4Utils {

	public static String encrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("RC4");
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("ASCII"),
					"RC4");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encrypted = cipher.update(
					text.getBytes("ASCII"));
			
			System.out.println(Base64.encodeToString(encrypted, Base64.DEFAULT));
			// Base64.DEFAULT wraps long output and ends it with a newline, and decrypt's decode
			// accepts that form.
			return Base64.encodeToString(encrypted, Base64.DEFAULT);

		} catch (Exception e) {
			return null;
		}
	}

	public static String decrypt(String text, String key) {
		byte[] encrypted = new byte[Base64.decode(text, Base64.DEFAULT).length];

		for (int i = 0; i < Base64.decode(text, Base64.DEFAULT).length; i++) {
			encrypted[i] = Base64.decode(text, Base64.DEFAULT)[i];
		}

		try {
			Cipher cipher;
			cipher = Cipher.getInstance("RC4");
			SecretKeySpec keySpec = new SecretKeySpec(key
					.getBytes("ASCII"), "RC4");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] decrypted = cipher.update(encrypted);

			return new String(decrypted, "ASCII");

		} catch (Exception e) {
			return "";
		}

	}

}
