package com.garmedor.script;

/**
 * The role a document plays: read from, or written to.
 */
public enum Role {
	SOURCE, TARGET
}
