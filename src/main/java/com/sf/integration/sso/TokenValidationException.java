package com.sf.integration.sso;

/**
 * An SSO token does not match the one its session keeps.
 */
public class TokenValidationException extends TokenException {

	public TokenValidationException(String message) {
		super(message);
	}
}
