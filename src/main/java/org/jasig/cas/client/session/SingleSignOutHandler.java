package org.jasig.cas.client.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;

/**
 * Single sign-out for SingleSignOutFilter and SingleSignOutHttpSessionListener. A CAS logout
 * request does not invalidate the session: it removes the CAS assertion and records the session's
 * id in logoutSession, so that SSOAuthenticationFilter can tell the user on the next request.
 */
public final class SingleSignOutHandler {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Ids of the sessions that CAS has logged out and that have not been told yet.
     */
    public static final Map<String, Boolean> logoutSession = new ConcurrentHashMap<String, Boolean>();

    private SessionMappingStorage sessionMappingStorage = new HashMapBackedSessionMappingStorage();
    private String artifactParameterName = "ticket";
    private String logoutParameterName = "logoutRequest";

    public void setSessionMappingStorage(SessionMappingStorage storage) {
        this.sessionMappingStorage = storage;
    }

    public SessionMappingStorage getSessionMappingStorage() {
        return this.sessionMappingStorage;
    }

    public void setArtifactParameterName(String name) {
        this.artifactParameterName = name;
    }

    public void setLogoutParameterName(String name) {
        this.logoutParameterName = name;
    }

    public void init() {
    }

    public boolean isTokenRequest(HttpServletRequest request) {
        return CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, this.artifactParameterName));
    }

    public boolean isLogoutRequest(HttpServletRequest request) {
        return "POST".equals(request.getMethod())
                && CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, this.logoutParameterName));
    }

    /**
     * Maps the request's service ticket to its session.
     */
    public void recordSession(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        String token = CommonUtils.safeGetParameter(request, this.artifactParameterName);
        this.sessionMappingStorage.removeBySessionById(session.getId());
        this.sessionMappingStorage.addSessionById(token, session);
    }

    /**
     * Logs out the session that the logout request's SessionIndex ticket maps to.
     */
    public void destroySession(HttpServletRequest request) {
        String logoutMessage = CommonUtils.safeGetParameter(request, this.logoutParameterName);
        String token = XmlUtils.getTextForElement(logoutMessage, "SessionIndex");
        if (CommonUtils.isBlank(token)) return;

        HttpSession session = this.sessionMappingStorage.removeSessionByMappingId(token);
        if (session != null) {
            log.debug("logout of session " + session.getId() + " for ticket " + token);
            session.removeAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
            logoutSession.put(session.getId(), Boolean.TRUE);
        }
    }
}
