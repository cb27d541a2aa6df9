package com.syvodex.lockpattern.widget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

	/**
	 * The pattern's SHA-1 as lower-case hex text. Each cell goes into the digest as one byte, its
	 * index row * 3 + column, in the order drawn.
	 */
	public static String patternToSha1(List<LockPatternView.Cell> pattern) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (LockPatternView.Cell cell : pattern)
				md.update((byte) (cell.getRow() * 3 + cell.getColumn()));
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
