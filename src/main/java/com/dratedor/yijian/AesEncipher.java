package com.dratedor.yijian;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a 128-bit key taken from the SHA-256 of the given key text. The
 * cipher text is the random IV followed by the encrypted bytes, written as hex.
 */
public class AesEncipher {
	private static final String TAG = "AesEncipher";

	/**
	 * Returns null for a null text or when the cipher fails.
	 */
	public static String encrypt(String strKey, String strClearText) {
		if (strClearText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, GetKey(strKey), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(strClearText.getBytes("UTF-8"));
			return ToHex(iv) + ToHex(encrypted);
		} catch (Exception e) {
			android.util.Log.e(TAG, "encrypt failed: " + e);
			return null;
		}
	}

	/**
	 * Returns null for a null or malformed text, a wrong key or a failing cipher.
	 */
	public static String decrypt(String strKey, String strEncryptText) {
		if (strEncryptText == null || strEncryptText.length() <= 32 || strEncryptText.length() % 2 != 0) {
			return null;
		}
		try {
			byte[] bytes = FromHex(strEncryptText);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, GetKey(strKey), new IvParameterSpec(bytes, 0, 16));
			byte[] clear = cipher.doFinal(bytes, 16, bytes.length - 16);
			return new String(clear, "UTF-8");
		} catch (Exception e) {
			android.util.Log.e(TAG, "decrypt failed: " + e);
			return null;
		}
	}

	private static SecretKeySpec GetKey(String strKey) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(strKey.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	private static String ToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] FromHex(String strHex) {
		byte[] bytes = new byte[strHex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
