/*
 * Default callback run after CAS ticket validation: it maps the validated user name to a local
 * user id through a Spring DAO. It stores that id, and the request locale when present, in the
 * HTTP session, and adds a locale cookie.
 */
package com.sf.integration.cas.filter;

import com.sf.integration.SpringContext;
import com.sf.integration.cas.dao.ICASUserDao;
import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsuraValidateTicketCallback implements IValidateTicketCallback {
    /**
     * Resolved when the object is constructed, so SpringContext must already hold the context; a
     * missing bean throws a RuntimeException.
     */
    private ICASUserDao userDao = SpringContext.getBean("casUserDao", true);

    /**
     * Returns true whenever it does not throw; the attribute flags are not consulted here.
     */
    public boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp,
                                          String userName, Locale locale, ValidateAttribute attribute)
            throws UserNotFoundError, DynamicPasswordError {
        setUserContext(req, resp, userName);
        setContextLocale(req, resp, locale);
        return true;
    }

    private void setUserContext(HttpServletRequest req, HttpServletResponse resp,
                                String userName)
            throws UserNotFoundError {
        // The catch also wraps the null-id UserNotFoundError thrown below, so every failure,
        // including DAO exceptions, reaches the caller as UserNotFoundError.
        try {
            Long userId = userDao.getUserId(userName);
            if (userId == null)
                throw new UserNotFoundError("can't find user [" + userName + "] in system.");

            req.getSession().setAttribute(
                    "__com.sf.framework.server.core.USER_ID_KEY__",
                    userId);
        } catch (Exception e) {
            throw new UserNotFoundError("can't find user [" + userName + "] in system.", e);
        }
    }

    private void setContextLocale(HttpServletRequest req, HttpServletResponse resp, Locale locale) {
        // A null locale leaves both the session and the cookies unchanged.
        if (locale != null) {
            req.getSession().setAttribute("__com.sf.framework.server.core.LOCALE_KEY__", locale);
            Cookie cookie = new Cookie("locale", locale.toString());
            // 60000 seconds is about 16.7 hours; path "/" sends the cookie for every path on the
            // host.
            cookie.setMaxAge(60000);
            cookie.setPath("/");
            resp.addCookie(cookie);
        }
    }
}
