/*
 * Validates the CAS 2.0 service ticket found in a request's ticket parameter against the CAS
 * server and keeps the resulting assertion in both the request and the session. By default it then
 * redirects to the service URL rebuilt without the ticket. CAS's callbacks to the proxy receptor
 * path are answered before any ticket handling and stored in a proxy granting ticket storage that
 * the validator also reads from. initInternal must run before doFilter, since it builds the
 * validator and the storage that doFilter uses.
 */
package com.sf.integration.cas.filter.cassource;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.ReflectUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * Validates CAS 2.0 service tickets and receives proxy granting tickets at the proxy receptor
 * path. Subclasses hook into validator creation, the request before validation and its outcome.
 */
public class Cas20ProxyReceivingTicketValidationFilter extends AbstractCasFilter {

    /**
     * Shared with the validator, which reads proxy granting tickets from it after CAS has
     * delivered them through preFilter.
     */
    protected ProxyGrantingTicketStorage proxyGrantingTicketStorage;

    private Cas20ServiceTicketValidator ticketValidator;
    private String proxyReceptorUrl;
    private boolean redirectAfterValidation;

    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
        this.proxyReceptorUrl = getPropertyFromInitParams(filterConfig, "proxyReceptorUrl", "/proxyCallback");
        this.redirectAfterValidation = parseBoolean(getPropertyFromInitParams(filterConfig, "redirectAfterValidation", "true"));

        String storageClass = getPropertyFromInitParams(filterConfig, "proxyGrantingTicketStorageClass", null);
        // Without proxyGrantingTicketStorageClass the storage is the in-memory implementation; a
        // named class is created by reflection and so needs a public no-arg constructor.
        this.proxyGrantingTicketStorage = storageClass == null ? new ProxyGrantingTicketStorageImpl()
                : (ProxyGrantingTicketStorage) ReflectUtils.newInstance(storageClass);

        this.ticketValidator = new Cas20ServiceTicketValidator(getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null));
        this.ticketValidator.setProxyCallbackUrl(getPropertyFromInitParams(filterConfig, "proxyCallbackUrl", null));
        this.ticketValidator.setProxyGrantingTicketStorage(this.proxyGrantingTicketStorage);
        // Called last, so an override sees the validator with its URL prefix, proxy callback URL
        // and storage already set.
        onCreateTicketValidator(this.ticketValidator, filterConfig);
    }

    protected void onCreateTicketValidator(Cas20ServiceTicketValidator validator, FilterConfig filterConfig) {
    }

    /**
     * Answers CAS's proxy granting ticket callback and returns false for it; true for any other
     * request.
     */
    protected boolean preFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                                FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // Matched by suffix, so with the default "/proxyCallback" a request to
        // /example/proxyCallback is treated as the receptor.
        if (!request.getRequestURI().endsWith(this.proxyReceptorUrl)) return true;

        CommonUtils.readAndRespondToProxyReceptorRequest(request, (HttpServletResponse) servletResponse,
                this.proxyGrantingTicketStorage);
        return false;
    }

    /**
     * Returns false when the response has been written and the request must stop here.
     */
    protected boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp,
                                             Assertion assertion) {
        return true;
    }

    protected void onFailedValidation(HttpServletRequest req, HttpServletResponse resp) {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        if (!preFilter(servletRequest, servletResponse, filterChain)) return;

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String ticket = CommonUtils.safeGetParameter(request, getArtifactParameterName());

        if (CommonUtils.isNotBlank(ticket)) {
            try {
                Assertion assertion = this.ticketValidator.validate(ticket, constructServiceUrl(request, response));
                // The assertion is stored before the hook runs, so onSuccessfulValidation can read
                // it from the session, and a later request finds it there and passes
                // AuthenticationFilter.
                request.setAttribute(CONST_CAS_ASSERTION, assertion);
                request.getSession().setAttribute(CONST_CAS_ASSERTION, assertion);

                if (!onSuccessfulValidation(request, response, assertion)) return;

                if (this.redirectAfterValidation) {
                    // Rebuilding the service URL drops the ticket parameter, so the browser
                    // reloads the page without the ticket and the next pass finds no ticket and
                    // goes straight down the chain.
                    response.sendRedirect(constructServiceUrl(request, response));
                    return;
                }
            } catch (TicketValidationException e) {
                log.warn(e.getMessage(), e);
                // The 403 is set before onFailedValidation, so a subclass may still replace it,
                // for example with a redirect.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                onFailedValidation(request, response);
                return;
            }
        }

        // Reached with no ticket, or after a successful validation when redirectAfterValidation is
        // false.
        filterChain.doFilter(request, response);
    }
}
