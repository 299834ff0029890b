/*
 * Wraps a javax.crypto Mac, chosen by algorithm name, as a MacFunction. The constructor resolves
 * the algorithm and caches its output length. setKey must run before doFinal, update or
 * finalizeMac. Checked exceptions are rethrown unchecked.
 */
package app.crypto.pbkdf2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacPrf
implements MacFunction {

	protected Mac mac;
	protected String algorithm;
	protected int macLength;

	public MacPrf(String algorithm) {
		this.algorithm = algorithm;
		try {
			this.mac = Mac.getInstance(algorithm);
			// Pbkdf2 uses this cached length as its block size hLen.
			this.macLength = mac.getMacLength();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] doFinal(byte[] message) {
		// Mac.doFinal resets the Mac but keeps its key, so Pbkdf2 can chain its iterations on a
		// single key.
		return mac.doFinal(message);
	}

	@Override
	public int getMacLength2() {
		return macLength;
	}

	@Override
	public void setKey(byte[] rawKey) {
		try {
			mac.init(new SecretKeySpec(rawKey, algorithm));
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] finalizeMac() {
		return mac.doFinal();
	}

	public void update(byte[] buffer, int offset, int length) {
		try {
			mac.update(buffer, offset, length);
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		}
	}

}
