package com.sf.integration.sso;

/**
 * An SSO token is missing or cannot be used.
 */
public class TokenException extends RuntimeException {

	public TokenException(String message) {
		super(message);
	}
}
