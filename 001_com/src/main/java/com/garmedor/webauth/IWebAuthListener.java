package com.garmedor.webauth;

import java.util.Map;

/**
 * Receives the query parameters of an auth redirect and returns the text the browser shows.
 */
public interface IWebAuthListener {
	String finishAuth(Map<String, String[]> params) throws Exception;
}
