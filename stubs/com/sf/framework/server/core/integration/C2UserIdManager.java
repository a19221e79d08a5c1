/*
 * Stand-in for the framework's user id manager, which cannot be had here. The user id is kept in
 * the session attribute that AsuraValidateTicketCallback writes.
 */
package com.sf.framework.server.core.integration;

import javax.servlet.http.HttpSession;

public class C2UserIdManager {

    public static final String USER_ID_KEY = "__com.sf.framework.server.core.USER_ID_KEY__";

    /**
     * Returns the session's user id as a string, or null.
     */
    public String getUserId(HttpSession session) {
        Object userId = session.getAttribute(USER_ID_KEY);
        return userId == null ? null : userId.toString();
    }

    protected String getUserIdByUserCode(String userCode) {
        return userCode;
    }

    /**
     * Logs the user of an SSO token in; throws NumberFormatException for an unknown user.
     */
    public void login(HttpSession session, String userCode) {
        session.setAttribute(USER_ID_KEY, Long.valueOf(getUserIdByUserCode(userCode)));
    }
}
