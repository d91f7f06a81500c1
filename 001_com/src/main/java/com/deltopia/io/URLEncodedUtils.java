package com.deltopia.io;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class URLEncodedUtils {
	private URLEncodedUtils() {
	}

	/**
	 * Name to decoded values of the URI's query; a null charset means UTF-8.
	 */
	public static Map<String, String[]> parseToMap(URI uri, String charset) {
		Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		String query = uri.getRawQuery();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int ix = pair.indexOf('=');
			String name = URLDecoder.decode(ix < 0 ? pair : pair.substring(0, ix), cs);
			String value = ix < 0 ? "" : URLDecoder.decode(pair.substring(ix + 1), cs);
			String[] values = params.get(name);
			values = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
			values[values.length - 1] = value;
			params.put(name, values);
		}
		return params;
	}

	public static String getValue(Map<String, String[]> params, String name) {
		String[] values = params.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}
}
