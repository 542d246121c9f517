/*
 * Static helpers: null-safe entity id text, running a predicate over an iterator, and reading one
 * JAX-RS request header value.
 */
package com.mivaza.blogic.utils.common;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.mivaza.dal.common.BasicEntity;

import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;

public class CommonUtils {
	
	public static String REQUEST_ID = "request-id";
	
	public static String safeId(BasicEntity entity) {
		// A null entity yields null, not the text "null".
		return entity != null ? String.valueOf(entity.getId()) : null;
	}
	
	/**
	 * Predicate results are discarded; the iterator comes back exhausted.
	 */
	public static <T> Iterator<T> forEachElement(Iterator<T> iterator, Predicate<T> function) {
		while (iterator.hasNext()) {
			function.apply(iterator.next());
		}
		return iterator;
	}
	
	public static String getSingleHttpHeaderValue(HttpHeaders httpHeaders, String headerName) {
		if (httpHeaders == null || headerName == null) {
			return null;
		}
		List<String> headerValues = httpHeaders.getRequestHeader(headerName);
		// Missing or empty header lists give null; repeated values keep only the first.
		return headerValues == null ? null : Iterables.getFirst(headerValues, null);
	}
	
}
