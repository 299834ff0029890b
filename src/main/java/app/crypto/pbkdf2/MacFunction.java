package app.crypto.pbkdf2;

/**
 * The pseudo-random function that Pbkdf2 runs on: a keyed MAC whose output length is the PBKDF2
 * block size. MacPrf is the Mac-backed one.
 */
public interface MacFunction {

	/** Keys the function; called before doFinal. */
	void setKey(byte[] rawKey);

	/** The MAC of message under the current key. */
	byte[] doFinal(byte[] message);

	/** The length of doFinal's output, in bytes. */
	int getMacLength2();
}
