package com.deltopia.io;

import com.deltopia.interfaces.IPrincipal;

public final class Principal implements IPrincipal {
	private final int id;

	public Principal(int id) {
		this.id = id;
	}

	@Override
	public int id() {
		return id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
