package com.deltopia.io;

/**
 * Name, attributes, size and last-modified time of a file. Attribute bits: 1 folder, 0x40 symbolic
 * link, and from 0x10000 up owner, group and world read/write/execute, then setuid 0x2000000,
 * setgid 0x4000000 and sticky 0x8000000.
 */
public final class FileInfo {
	private static final int OWNER_READ = 0x10000;
	private static final int SYMBOLIC_LINK = 0x40;

	private final String name;
	private final int attributes;
	private final long size;
	private final long lastModifiedTime;

	public FileInfo(String name, int attributes, long size, long lastModifiedTime) {
		this.name = name;
		this.attributes = attributes;
		this.size = size;
		this.lastModifiedTime = lastModifiedTime;
	}

	public String name() {
		return name;
	}

	public int attributes() {
		return attributes;
	}

	public long size() {
		return size;
	}

	public long lastModifiedTime() {
		return lastModifiedTime;
	}

	public boolean hasPermission(int bit) {
		return (attributes & bit) != 0;
	}

	public boolean isReadable() {
		return hasPermission(OWNER_READ);
	}

	public boolean isSymbolicLink() {
		return hasPermission(SYMBOLIC_LINK);
	}

	public FileInfo cloneUsingNewName(String newName) {
		return new FileInfo(newName, attributes, size, lastModifiedTime);
	}

	public FileInfo cloneUsingNewAttributes(int newAttributes) {
		return new FileInfo(name, newAttributes, size, lastModifiedTime);
	}

	@Override
	public String toString() {
		return name + " (0x" + Integer.toHexString(attributes) + ", " + size + ", " + lastModifiedTime + ")";
	}
}
