package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/** The ciphers the app speaks: RC4 under the device's key, RSA with the project's key pair, Base64, MD5. */
public final class Crypto {

    private Crypto() {
    }

    /** Standard RC4 (KSA + PRGA); the same call encrypts and decrypts. */
    public static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    /** Base64(RC4(key, text)), the form of the app's encrypted replies and parameters. */
    public static String rc4Encode(String key, String text) {
        return base64(rc4(key.getBytes(StandardCharsets.UTF_8), text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Text of Base64(RC4(key, text)); null when the input is not Base64. */
    public static String rc4Decode(String key, String base64) {
        byte[] raw = unbase64(base64);
        return raw == null ? null
                : new String(rc4(key.getBytes(StandardCharsets.UTF_8), raw), StandardCharsets.UTF_8);
    }

    public static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Lenient: line breaks are skipped, and a '+' turned into a space by form decoding is put back. */
    public static byte[] unbase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** RSA/ECB/PKCS1Padding decryption, block by block, with a PKCS#8 Base64 private key. */
    public static byte[] rsaDecrypt(byte[] data, String privateKeyBase64) throws Exception {
        RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(unbase64(privateKeyBase64)));
        int block = (key.getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
        }
        return out.toByteArray();
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
