/*
 * Encrypts and decrypts byte arrays with the JCE "RC4" stream cipher, keyed by the UTF-8 bytes of
 * a string. Both methods build a fresh Cipher on each call, differ only in the init mode, return
 * null for null data, and log each checked exception they catch before returning null.
 */
package com.netease.gameservice.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class RC4Utils {
	private static final String TAG = "RC4Utils";
	public static final String ALGORITHM = "RC4";
	
	/**
	 * Suppresses the Android lint check for this method.
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] encryptData(byte[] data, String key) {
		byte[] result = null;
		if (data != null) {
			try {
				Cipher cipher = Cipher.getInstance(ALGORITHM);  
				// The key bytes are the UTF-8 encoding of the key string, so the same string must
				// be passed to decryptData to restore the data.
				Key secretKey = new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM); 
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);  
				// As a stream cipher, RC4 output has the same length as the input.
				result = cipher.doFinal(data);
			} catch (NoSuchAlgorithmException e) {
				LogHelper.e(TAG, e.toString());
			} catch (NoSuchPaddingException e) {
				LogHelper.e(TAG, e.toString());
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.toString());
			} catch (InvalidKeyException e) {
				LogHelper.e(TAG, e.toString());
			} catch (IllegalBlockSizeException e) {
				LogHelper.e(TAG, e.toString());
			} catch (BadPaddingException e) {
				LogHelper.e(TAG, e.toString());
			}
		}
		return result;
	}
	
	/**
	 * Mirrors encryptData with DECRYPT_MODE. With the same key string, this returns the original
	 * bytes.
	 */
	public static byte[] decryptData(byte[] data, String key) {
		byte[] result = null;
		if (data != null) {
			try {
				Cipher cipher = Cipher.getInstance(ALGORITHM);  
				Key secretKey = new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM);  
				cipher.init(Cipher.DECRYPT_MODE, secretKey);  
				result = cipher.doFinal(data);
			} catch (NoSuchAlgorithmException e) {
				LogHelper.e(TAG, e.toString());
			} catch (NoSuchPaddingException e) {
				LogHelper.e(TAG, e.toString());
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.toString());
			} catch (InvalidKeyException e) {
				LogHelper.e(TAG, e.toString());
			} catch (IllegalBlockSizeException e) {
				LogHelper.e(TAG, e.toString());
			} catch (BadPaddingException e) {
				LogHelper.e(TAG, e.toString());
			}
		}
		return result;
	}
}
