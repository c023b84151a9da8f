package com.netease.gameservice.util;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with PKCS#1 v1.5 padding. Data longer than one block (key bytes - 11, so 117 for
 * a 1024-bit key) is encrypted block by block and the cipher blocks are joined. Keys are Base64:
 * public keys X.509, private keys PKCS#8. Returns null on any error.
 */
public class RSAUtils {
	private static final String TAG = "RSAUtils";
	private static final String ALGORITHM = "RSA";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static byte[] encryptByPublicKey(byte[] data, String publicKey) {
		try {
			Key key = KeyFactory.getInstance(ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
			return encrypt(data, key);
		} catch (Exception e) {
			LogHelper.e(TAG, e.toString());
			return null;
		}
	}

	public static byte[] encryptByPrivateKey(byte[] data, String privateKey) {
		try {
			Key key = KeyFactory.getInstance(ALGORITHM)
					.generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey)));
			return encrypt(data, key);
		} catch (Exception e) {
			LogHelper.e(TAG, e.toString());
			return null;
		}
	}

	private static byte[] encrypt(byte[] data, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 v1.5 padding takes 11 bytes of each block. A 1024-bit modulus is 128 bytes, so
		// 128 - 11 = 117 data bytes fit.
		int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - 11;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 200 bytes with a 1024-bit key are encrypted as 117 + 83, giving two 128-byte blocks (256
		// bytes). Empty data yields an empty array.
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return out.toByteArray();
	}
}
