package com.deltopia.interfaces;

import java.io.IOException;

/**
 * A file that knows its content's mime type; null when it is undefined.
 */
public interface IMimeTypeAccessor {
	String mimeType() throws IOException;
}
