package com.garmedor;

import java.util.Set;
import java.util.StringJoiner;

public final class AddonInfoUtil {

	/**
	 * No licence is installed with this copy, so it runs as the unlicensed edition.
	 */
	private static final Addon ADDON = new Addon(Addon.Edition.UNLICENSED);

	private AddonInfoUtil() {
	}

	public static Addon addonInfo() {
		return ADDON;
	}

	/**
	 * The title suffix naming the editions a feature is available in, e.g. " (TRIAL, PRO)"; empty
	 * for no editions.
	 */
	public static String constructSuffix(Set<Addon.Edition> editions) {
		if (editions.isEmpty()) {
			return "";
		}
		StringJoiner suffix = new StringJoiner(", ", " (", ")");
		for (Addon.Edition edition : editions) {
			suffix.add(edition.name());
		}
		return suffix.toString();
	}

}
