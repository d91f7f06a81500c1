package com.garmedor;

/**
 * The running program.
 */
public final class App {

	private static final App INSTANCE = new App();

	public static App instance() {
		return INSTANCE;
	}

	private final DocBoss docBoss = new DocBoss();

	private App() {
	}

	public DocBoss docBoss() {
		return docBoss;
	}

}
