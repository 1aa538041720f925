package kz.prilano.gost94.core;

import java.math.BigInteger;

/**
 * An EC GOST 34.310-2004 public key as the MGD blob stores it: X then Y, each half little-endian.
 */
public class GammaGOST3410PublicKey {

	private BigInteger keyX = null;
	private BigInteger keyY = null;
	private static GammaGOST3410PublicKey GammaGOST3410PublicKeyinstance = null;

	public static GammaGOST3410PublicKey getInstance() {
		if (GammaGOST3410PublicKeyinstance == null)
			GammaGOST3410PublicKeyinstance = new GammaGOST3410PublicKey();
		return GammaGOST3410PublicKeyinstance;
	}

	public void setKey(byte[] key) {
		int half = key.length / 2;
		keyX = new BigInteger(1, UtilCM.inverseCopyByte(key, 0, half));
		keyY = new BigInteger(1, UtilCM.inverseCopyByte(key, half, half));
	}

	public BigInteger getKeyX() {
		return keyX;
	}

	public BigInteger getKeyY() {
		return keyY;
	}
}
