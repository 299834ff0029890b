/*
 * Holds the MAC algorithm name, salt and iteration count that Pbkdf2 reads through getters. The
 * salt array is returned as stored, and Pbkdf2 treats a null salt as empty.
 */
package app.crypto.pbkdf2;

public class Pbkdf2Params {

	protected String algorithm;
	protected String label;
	protected byte[] salt;
	protected int iterations;

	protected byte[] cache;

	public Pbkdf2Params(String algorithm, String label, byte[] salt, int iterations) {
		this.algorithm = algorithm;
		this.label = label;
		this.salt = salt;
		this.iterations = iterations;
		this.cache = null;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getIterations() {
		return iterations;
	}

	public byte[] getSalt() {
		return salt;
	}

}
