package com.deltopia.interfaces;

/**
 * An owner or group of a file, known by its numeric id.
 */
public interface IPrincipal {
	int id();
}
