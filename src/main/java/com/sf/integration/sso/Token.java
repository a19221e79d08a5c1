/*
 * Parses and prints the three-part SSO token; valueOf and toString undo each other except that
 * empty parts become null on parsing and empty again on printing.
 */
package com.sf.integration.sso;

/**
 * SSO token passed between applications: "&lt;userId&gt;~&lt;sessionId&gt;~&lt;applicationId&gt;".
 * The user id is the user's code; a missing or empty part is null.
 */
public class Token {
	
	private static final String SEPARATOR = "~";
	
	private final String userId;
	private final String sessionId;
	private final String applicationId;
	
	public Token(String userId, String sessionId, String applicationId) {
		this.userId = userId;
		this.sessionId = sessionId;
		this.applicationId = applicationId;
	}
	
	public static Token valueOf(String token) {
		// The -1 limit keeps trailing empty strings; "admin~~portal" gives [admin, "", portal],
		// whose empty middle becomes a null session id.
		String[] parts = token.split(SEPARATOR, -1);
		return new Token(part(parts, 0), part(parts, 1), part(parts, 2));
	}
	
	private static String part(String[] parts, int index) {
		return index < parts.length && parts[index].length() > 0 ? parts[index] : null;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getApplicationId() {
		return applicationId;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality goes through toString, so a null part and an empty part compare equal: new
		// Token("a", null, "p") equals Token.valueOf("a~~p").
		return obj instanceof Token && toString().equals(obj.toString());
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	@Override
	public String toString() {
		return new StringBuilder(userId == null ? "" : userId).append(SEPARATOR)
				.append(sessionId == null ? "" : sessionId).append(SEPARATOR)
				.append(applicationId == null ? "" : applicationId).toString();
	}
}
