package com.evneto.android;

import android.content.Context;
import android.util.Base64;

import com.evneto.android.widgets.LogWrapper;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored bank credentials with keys derived from the seed Evneto keeps. SHA-512 of
 * the seed gives two 256-bit keys: one for AES/CBC, one for an HMAC-SHA256 over the IV and the
 * cipher text. The result is Base64 text of IV, cipher text and MAC. decrypt checks the MAC first,
 * so a wrong seed or damaged text gives null rather than garbage.
 */
public class SecurityUtils {

	private static final String TAG = SecurityUtils.class.getSimpleName();
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;

	/**
	 * The context is not needed by the cipher; it is taken for the callers' form.
	 */
	public static String encrypt(String plainText, String seed, Context context) {
		try {
			byte[][] keys = deriveKeys(seed);
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
			byte[] mac = mac(keys[1], iv, cipherText);

			byte[] out = new byte[IV_LENGTH + cipherText.length + MAC_LENGTH];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
			System.arraycopy(mac, 0, out, IV_LENGTH + cipherText.length, MAC_LENGTH);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Every JVM and Android platform has these algorithms, so this is not expected.
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * Null when the text is not what encrypt gave for this seed.
	 */
	public static String decrypt(String encryptedText, String seed, Context context) {
		try {
			byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
			byte[][] keys = deriveKeys(seed);
			byte[] iv = Arrays.copyOfRange(in, 0, IV_LENGTH);
			byte[] cipherText = Arrays.copyOfRange(in, IV_LENGTH, in.length - MAC_LENGTH);
			byte[] mac = Arrays.copyOfRange(in, in.length - MAC_LENGTH, in.length);
			if (!MessageDigest.isEqual(mac, mac(keys[1], iv, cipherText))) {
				LogWrapper.w(TAG, "Stored credentials do not match the seed");
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
			return new String(cipher.doFinal(cipherText), "UTF-8");
		} catch (Exception e) {
			// Bad Base64, text too short for IV and MAC, bad padding and the like.
			LogWrapper.w(TAG, "Stored credentials could not be decrypted", e);
			return null;
		}
	}

	private static byte[][] deriveKeys(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-512").digest(seed.getBytes("UTF-8"));
		return new byte[][] { Arrays.copyOfRange(hash, 0, 32), Arrays.copyOfRange(hash, 32, 64) };
	}

	private static byte[] mac(byte[] key, byte[] iv, byte[] cipherText) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(iv);
		return mac.doFinal(cipherText);
	}
}
