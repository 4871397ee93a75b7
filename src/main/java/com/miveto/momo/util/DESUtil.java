/*
 * Encrypts a UTF-8 string with DES in CBC mode and returns single-line Base64 text.
 */
package com.miveto.momo.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {
	/**
	 * DES/CBC/PKCS5Padding，IV 与 key 相同，结果 Base64（不换行）
	 */
	public static String encryptDES(String data, String key) throws Exception {
		byte[] k = key.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// The key bytes also serve as the IV, which must be 8 bytes here, so the key must encode
		// to exactly 8 UTF-8 bytes or init throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
