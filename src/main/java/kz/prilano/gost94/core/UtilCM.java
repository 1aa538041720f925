package kz.prilano.gost94.core;

public class UtilCM {

	/**
	 * Returns a new array of length bytes: src[offset .. offset+length) in reverse order. The
	 * blobs store numbers little-endian, BigInteger reads them big-endian.
	 */
	public static byte[] inverseCopyByte(byte[] src, int offset, int length) {
		byte[] res = new byte[length];
		for (int i = 0; i < length; i++) {
			res[i] = src[offset + length - 1 - i];
		}
		return res;
	}
}
