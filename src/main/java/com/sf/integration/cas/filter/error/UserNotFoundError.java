package com.sf.integration.cas.filter.error;

/**
 * The CAS user has no account in the local system.
 */
public class UserNotFoundError extends Exception {

    public UserNotFoundError(String message) {
        super(message);
    }

    public UserNotFoundError(String message, Throwable cause) {
        super(message, cause);
    }
}
