package com.deltopia.io;

public enum FileType {
	FILE, FOLDER;

	public boolean isFolder() {
		return this == FOLDER;
	}
}
