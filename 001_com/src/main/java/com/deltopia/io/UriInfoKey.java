package com.deltopia.io;

/**
 * Keys of the properties a location carries beside its URI.
 */
public enum UriInfoKey {
	AUTH_TOKEN, EMAIL, ACCOUNT_ID
}
