package com.garmedor;

/**
 * The add-on as installed: the edition its licence grants.
 */
public final class Addon {

	/**
	 * UNLICENSED is a copy without a licence: none of the licensed editions.
	 */
	public enum Edition {
		UNLICENSED, TRIAL, PRO, ORO
	}

	private final Edition edition;

	Addon(Edition edition) {
		this.edition = edition;
	}

	public Edition edition() {
		return edition;
	}

}
