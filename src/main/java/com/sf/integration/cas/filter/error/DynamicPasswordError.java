package com.sf.integration.cas.filter.error;

/**
 * The login needs the dynamic password as well; the filter sends the browser to CAS's
 * dyncardpassword page.
 */
public class DynamicPasswordError extends Exception {

    public DynamicPasswordError(String message) {
        super(message);
    }
}
