package com.deltopia.io;

public enum ContentType {
	FOLDER, UNKNOWN
}
