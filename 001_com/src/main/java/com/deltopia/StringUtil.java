package com.deltopia;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
