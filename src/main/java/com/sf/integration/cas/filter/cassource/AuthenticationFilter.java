/*
 * Sends each request that has neither a CAS assertion in its existing session nor a non-blank
 * ticket parameter to the CAS login page, with the request's own URL as the service to come back
 * to. Requests that carry a ticket are passed on unchecked, so a validation filter further down
 * the chain can check it. A subclass can answer the request itself instead of the redirect by
 * overriding beforeRedirect and returning true.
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
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;

/**
 * Redirects requests without a CAS assertion or ticket to the CAS login. Subclasses may answer a
 * request themselves in beforeRedirect.
 */
public class AuthenticationFilter extends AbstractCasFilter {

    private String casServerLoginUrl;

    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);
        this.casServerLoginUrl = getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Passing false looks up the session without creating one, so an anonymous request leaves
        // no empty session behind.
        HttpSession session = request.getSession(false);

        // A ticket alone is enough to pass: this filter does not check it, it only lets the
        // validation filter see it.
        if ((session != null && session.getAttribute(CONST_CAS_ASSERTION) != null)
                || CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, getArtifactParameterName()))) {
            filterChain.doFilter(request, response);
            return;
        }

        if (beforeRedirect(servletRequest, servletResponse, filterChain)) return;

        String serviceUrl = constructServiceUrl(request, response);
        // The two false arguments turn off CAS renew and gateway; the service URL is URL-encoded,
        // giving for example login?service=http%3A%2F%2F...index.jsp.
        response.sendRedirect(CommonUtils.constructRedirectUrl(this.casServerLoginUrl,
                getServiceParameterName(), serviceUrl, false, false));
    }

    /**
     * Returns true when the request has been answered and must not be redirected.
     */
    protected boolean beforeRedirect(ServletRequest servletRequest, ServletResponse servletResponse,
                                     FilterChain filterChain) throws IOException, ServletException {
        return false;
    }
}
