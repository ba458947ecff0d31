/*
 * Keeps app strings in two private SharedPreferences files. Each value in the cipher file is
 * AES-GCM encrypted under a fresh 12-byte IV that is stored in front of the ciphertext, all
 * Base64-encoded; the plain file holds values as given. The AES key is the first 16 bytes of
 * SHA-256 over a random 32-byte secret, created on first use and kept in a third file.
 * localHasCert and removeOfflineCert build per-user keys by appending msspID to fixed names.
 */
package cn.org.bjca.signet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two persistent String stores of the app: a cipher one (AES-GCM at rest, key derived from a
 * per-install random secret) and a plain one. A missing key reads as "".
 */
public final class DeviceStore {
	public static final String CIPHER_PREFS = "signet_cipher_store";
	public static final String PLAIN_PREFS = "signet_plain_store";
	public static final String SECRET_PREFS = "signet_store_secret";
	private static final String SECRET_KEY = "secret";
	private static final String[] CERT_KEYS = { "RSA_SIGN_CERT", "RSA_LOGIN_CERT", "SM2_SIGN_CERT", "SM2_LOGIN_CERT" };
	private static final String[] OFFLINE_KEYS = { "OFFLINE_LOGIN_RSA", "OFFLINE_SIGN_RSA", "OFFLINE_LOGIN_SM2", "OFFLINE_SIGN_SM2" };
	private static final SecureRandom RANDOM = new SecureRandom();

	private DeviceStore() {
	}

	private static SharedPreferences prefs(Context ctx, String name) {
		return ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static SecretKeySpec key(Context ctx) throws Exception {
		SharedPreferences sp = prefs(ctx, SECRET_PREFS);
		String secret = sp.getString(SECRET_KEY, null);
		if (secret == null) {
			byte[] b = new byte[32];
			RANDOM.nextBytes(b);
			secret = Base64.encodeToString(b, Base64.NO_WRAP);
			// commit writes synchronously, so the secret is on disk before anything is encrypted
			// with it; without that secret, earlier cipher values can no longer be decrypted.
			sp.edit().putString(SECRET_KEY, secret).commit();
		}
		byte[] k = MessageDigest.getInstance("SHA-256").digest(Base64.decode(secret, Base64.NO_WRAP));
		// AES-128: only bytes 0 to 15 of the 32-byte digest are used.
		return new SecretKeySpec(k, 0, 16, "AES");
	}

	public static synchronized String getCipherInfo(Context ctx, String key) {
		String stored = prefs(ctx, CIPHER_PREFS).getString(key, null);
		if (stored == null || stored.length() == 0) {
			return "";
		}
		try {
			byte[] all = Base64.decode(stored, Base64.NO_WRAP);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			// Bytes 0 to 11 are the IV and the tag is 128 bits; the remainder is ciphertext plus
			// tag, as setCipherInfo writes it.
			c.init(Cipher.DECRYPT_MODE, key(ctx), new GCMParameterSpec(128, all, 0, 12));
			return new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
		} catch (Exception e) {
			// A changed value or a changed secret fails the GCM check and comes out here as an
			// unchecked exception, not as "".
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void setCipherInfo(Context ctx, String key, String value) {
		// Null or empty removes the key, so a later read gives "" in both cases.
		if (value == null || value.length() == 0) {
			prefs(ctx, CIPHER_PREFS).edit().remove(key).commit();
			return;
		}
		try {
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(ctx), new GCMParameterSpec(128, iv));
			byte[] ct = c.doFinal(value.getBytes("UTF-8"));
			byte[] all = new byte[iv.length + ct.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(ct, 0, all, iv.length, ct.length);
			prefs(ctx, CIPHER_PREFS).edit().putString(key, Base64.encodeToString(all, Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized String getPlainInfo(Context ctx, String key) {
		return prefs(ctx, PLAIN_PREFS).getString(key, "");
	}

	public static synchronized void setPlainInfo(Context ctx, String key, String value) {
		// Unlike the cipher store, an empty string is stored as is; only null removes the key.
		if (value == null) {
			prefs(ctx, PLAIN_PREFS).edit().remove(key).commit();
		} else {
			prefs(ctx, PLAIN_PREFS).edit().putString(key, value).commit();
		}
	}

	public static boolean localHasCert(String msspID, Context ctx) {
		for (String k : CERT_KEYS) {
			// True as soon as any of the four certificate entries for this user is non-empty; a
			// decrypt failure propagates instead of counting as absent.
			if (getCipherInfo(ctx, k + msspID).length() > 0) {
				return true;
			}
		}
		return false;
	}

	public static void removeOfflineCert(String msspID, Context ctx) {
		for (String k : OFFLINE_KEYS) {
			setCipherInfo(ctx, "CERT_" + k + msspID, null);
			setPlainInfo(ctx, "KEY_" + k + msspID, null);
		}
	}
}
