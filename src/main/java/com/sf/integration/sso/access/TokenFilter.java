/*
 * Trades an SSO token for a login. The token's application id selects a validation URL from
 * ConfigFactory, and the token string is posted there as a serialized Java object. Only a 200
 * answer lets the user id manager log the token's user into the session and the request go on.
 * ConfigFactory must be loaded in init before any request arrives.
 */
package com.sf.integration.sso.access;

import com.sf.integration.sso.ConfigFactory;
import com.sf.integration.sso.Token;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs a user in from the TOKEN parameter: the token is posted to its application's validation
 * URL and, when that answers 200, its user goes into the session and the request goes on. Else
 * the response is left alone.
 */
public class TokenFilter implements Filter {
	private static Log logger = LogFactory.getLog(TokenFilter.class);
	
	public void init(FilterConfig config) throws ServletException {
		try {
			// Loading sets the static config and user id manager that doFilter reads.
			ConfigFactory.load(config.getServletContext());
		} catch (Exception e) {
			throw new ServletException("can't load /WEB-INF/sso.xml", e);
		}
	}
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		Token token = Token.valueOf(request.getParameter("TOKEN"));
		String url = ConfigFactory.getApplication(token.getApplicationId());
		if (url == null) {
			logger.warn("unknown sso application: " + token.getApplicationId());
			return;
		}
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
		// Written with Java serialization, so the receiving end must read it back with an
		// ObjectInputStream; FiltersTest posts tokens the same way.
		out.writeObject(token.toString());
		out.close();
		// Reading the status sends the request and waits for the answer.
		int status = conn.getResponseCode();
		conn.disconnect();
		if (status != HttpURLConnection.HTTP_OK) {
			logger.warn("sso token " + token + " refused by " + url + ": " + status);
			return;
		}
		
		try {
			// The token's user id is the user's code; any exception from the login stops the
			// request here.
			ConfigFactory.getUserIdManager().login(((HttpServletRequest) request).getSession(), token.getUserId());
		} catch (Exception e) {
			logger.warn("can't find sso token user [" + token.getUserId() + "].", e);
			return;
		}
		chain.doFilter(request, response);
	}
	
	public void destroy() {
	}
}
