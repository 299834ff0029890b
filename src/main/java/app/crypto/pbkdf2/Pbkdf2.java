/*
 * Derives a key from a password with PBKDF2. deriveKey keys the MAC with the password bytes, then
 * deriveBlocks fills ceil(dkLen/hLen) blocks and trims the result to dkLen. Each block is built by
 * computeBlock, which chains the MAC c times and XORs every output together. The MacPrf is created
 * on first use and rekeyed on each call.
 */
package app.crypto.pbkdf2;

import app.util.ByteConverter;

public class Pbkdf2 {

	protected Pbkdf2Params params;
	protected MacFunction prf;

	// Big-endian 32-bit block index
	protected void writeInt(byte[] buffer, int offset, int value) {
		// For a non-negative value, each division shifts the wanted byte down and the cast keeps
		// its low 8 bits; index 1 is written as 00 00 00 01.
		buffer[offset++] = (byte) (value / 0x1000000);
		buffer[offset++] = (byte) (value / 0x00010000);
		buffer[offset++] = (byte) (value / 0x00000100);
		buffer[offset++] = (byte) (value / 0x00000001);
	}

	protected void xorInto(byte[] dest, byte[] src) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] ^= src[i];
		}
	}

	protected int blockCount(int dkLen, int hLen) {
		// This is ceiling division: dkLen 40 with hLen 32 gives 1 + 1 = 2 blocks.
		return (dkLen / hLen) + ((dkLen % hLen > 0) ? 1 : 0);
	}

	protected void computeBlock(byte[] dk, int dkOffset, MacFunction prf, byte[] salt, int c, int blockIndex) {
		int hLen = prf.getMacLength2();
		byte[] t = new byte[hLen];
		byte[] u = new byte[salt.length + 4];
		System.arraycopy(salt, 0, u, 0, salt.length);
		// U1 is computed from the salt followed by the block index; each later U is the MAC of the
		// previous one, and t collects U1 XOR ... XOR Uc.
		writeInt(u, salt.length, blockIndex);
		for (int j = 0; j < c; j++) {
			u = prf.doFinal(u);
			xorInto(t, u);
		}
		System.arraycopy(t, 0, dk, dkOffset, hLen);
	}

	protected byte[] deriveBlocks(MacFunction prf, byte[] salt, int c, int dkLen) {
		if (salt == null) {
			salt = new byte[0];
		}
		int hLen = prf.getMacLength2();
		int blocks = blockCount(dkLen, hLen);
		int lastBlock = blocks - 1;
		// With dkLen 40 and hLen 32 this is 8, so the 64 computed bytes are cut to 40.
		int lastBlockSize = dkLen - lastBlock * hLen;
		byte[] dk = new byte[hLen * blocks];
		int offset = 0;
		for (int i = 1; i <= blocks; i++) {
			computeBlock(dk, offset, prf, salt, c, i);
			offset += hLen;
		}
		if (lastBlockSize < hLen) {
			final byte[] dk2 = new byte[dkLen];
			System.arraycopy(dk, 0, dk2, 0, dkLen);
			dk = dk2;
		}
		return dk;
	}

	public Pbkdf2(Pbkdf2Params params) {
		this.params = params;
		this.prf = null;
	}

	protected void initMac(byte[] key) {
		if (prf == null) {
			prf = new MacPrf(params.getAlgorithm());
		}
		prf.setKey(key);
	}

	public byte[] deriveKey(char[] password, int dkLen) {
		if (password == null) throw new NullPointerException();
		initMac(ByteConverter.toBytes(password));
		// A dkLen of 0 yields exactly one MAC-length block.
		if (dkLen == 0) dkLen = prf.getMacLength2();
		return deriveBlocks(prf, params.getSalt(), params.getIterations(), dkLen);
	}

}
