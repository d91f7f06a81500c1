package com.garmedor;

import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A location: its URI, file type, optional content type and display URI, and properties such as
 * the auth token of a cloud account. Two are equal when URI, file type and email are.
 */
public final class UriInfo {
	private final String uri;
	private final FileType fileType;
	private final ContentType contentType;
	private final String displayUri;
	private final Map<UriInfoKey, Object> properties;

	public UriInfo(String uri, FileType fileType, Map<UriInfoKey, Object> properties) {
		this(uri, fileType, null, null, properties);
	}

	public UriInfo(String uri, FileType fileType, ContentType contentType, String displayUri,
			Map<UriInfoKey, Object> properties) {
		this.uri = uri == null ? "" : uri;
		this.fileType = fileType;
		this.contentType = contentType;
		this.displayUri = displayUri;
		this.properties = properties == null ? Collections.<UriInfoKey, Object>emptyMap()
				: Collections.unmodifiableMap(new HashMap<UriInfoKey, Object>(properties));
	}

	public String uri() {
		return uri;
	}

	public String displayUri() {
		return displayUri == null ? uri : displayUri;
	}

	public FileType fileType() {
		return fileType;
	}

	public ContentType contentType() {
		return contentType;
	}

	public Map<UriInfoKey, Object> properties() {
		return properties;
	}

	public String email() {
		return property(UriInfoKey.EMAIL);
	}

	public String authToken() {
		return property(UriInfoKey.AUTH_TOKEN);
	}

	public String accountId() {
		return property(UriInfoKey.ACCOUNT_ID);
	}

	private String property(UriInfoKey key) {
		Object value = properties.get(key);
		return value == null ? "" : value.toString();
	}

	public boolean isEmpty() {
		return uri.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UriInfo)) {
			return false;
		}
		UriInfo other = (UriInfo) obj;
		return uri.equals(other.uri) && fileType == other.fileType && email().equals(other.email());
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, fileType, email());
	}

	@Override
	public String toString() {
		return displayUri() + " (" + fileType + ")";
	}
}
