package com.sf.integration.cas.filter;

import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps a validated CAS user to the local system. Named by the validateCallback init parameter of
 * Cas20ProxyReceivingTicketValidationFilterEx; needs a public no-arg constructor.
 */
public interface IValidateTicketCallback {

    boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp,
                                   String userName, Locale locale, ValidateAttribute attribute)
            throws UserNotFoundError, DynamicPasswordError;
}
