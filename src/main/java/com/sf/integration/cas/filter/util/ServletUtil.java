/*
 * Builds a request's Locale from "language", "country" and "variant" parameters, each taken from
 * the request or, failing that, from the Referer header's query string.
 */
package com.sf.integration.cas.filter.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
	
	public static Locale getLocale(HttpServletRequest req) {
		String language = getParameter(req, "language");
		String country = getParameter(req, "country");
		String variant = getParameter(req, "variant");
		
		Locale locale = null;
		
		// Country is used only with a language and variant only with both; with no language the
		// result is null.
		if (language != null) {
			if (country != null) {
				if (variant != null) {
					locale = new Locale(language, country, variant);
				} else {
					locale = new Locale(language, country);
				}
			} else {
				locale = new Locale(language);
			}
		}
		
		return locale;
	}
	
	
	/**
	 * 取请求参数，请求中没有时从referer的查询串中取
	 */
	public static String getParameter(HttpServletRequest req, String paramName) {
		
		String paramValue = req.getParameter(paramName);
		
		if (paramValue == null) {
			String referer = req.getHeader("referer");
			if (referer != null) {
				int beginIndex = referer.lastIndexOf(paramName + "=");
				if (beginIndex > 0) {
					beginIndex = beginIndex + paramName.length() + 1;
					int endIndex = referer.indexOf('&', beginIndex);
					if (endIndex == -1) {
						endIndex = referer.length();
					}
					paramValue = referer.substring(beginIndex, endIndex);
				}
			}
		}
		
		return paramValue;
	}
	
	
}
