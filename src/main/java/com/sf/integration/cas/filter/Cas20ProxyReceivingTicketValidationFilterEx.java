/*
 * Extends a CAS 2.0 ticket validation filter: after the parent handles a validated ticket, it
 * passes the user name, locale and two assertion flags to a pluggable callback. It turns callback
 * failures or failed validation into an error page, a logout redirect or a dynamic-password
 * redirect, invalidating the session. initInternal wires Spring, the callback, the CAS URL prefix
 * and the logout URL. onCreateTicketValidator keeps the validator and records whether a proxy
 * callback URL was configured; when none was, the first request through preFilter builds one from
 * the server's own address. Localized error pages are prebuilt as UTF-8 bytes in two static maps.
 */
package com.sf.integration.cas.filter;

import com.sf.integration.SpringContext;
import com.sf.integration.cas.filter.cassource.Cas20ProxyReceivingTicketValidationFilter;
import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;
import com.sf.integration.cas.filter.util.ServletUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;

public class Cas20ProxyReceivingTicketValidationFilterEx
        extends Cas20ProxyReceivingTicketValidationFilter {
    /**
     * Starts true and is set by onCreateTicketValidator; false means preFilter still has to derive
     * the proxy callback URL. volatile lets the unsynchronized first check in preFilter see the
     * update made inside the lock.
     */
    private volatile boolean isCheckProxyCallback = true;

    /**
     * Kept from onCreateTicketValidator so preFilter can set the derived proxy callback URL on it
     * later.
     */
    private Cas20ServiceTicketValidator validator;
    private IValidateTicketCallback validateCallback;

    /**
     * Null means failed validations get the built-in error page instead of a redirect.
     */
    private String logoutUrl;
    /**
     * Stored with a trailing slash by getUrlParam, so paths such as dyncardpassword can be
     * appended directly.
     */
    private String casServerUrlPrefix;

    protected void initInternal(FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);

        // Must come before creation of the default callback, whose field initializer fetches the
        // casUserDao bean from SpringContext.
        SpringContext.setServletContext(filterConfig.getServletContext());
        String appName = filterConfig.getServletContext().getServletContextName();
        // Memcached-backed ticket storage is given the servlet context name as its app name; other
        // storage types are left as they are.
        if (this.proxyGrantingTicketStorage instanceof MemcachedBackedProxyGrantingTicketStorageImpl) {
            MemcachedBackedProxyGrantingTicketStorageImpl mstorage = (MemcachedBackedProxyGrantingTicketStorageImpl) this.proxyGrantingTicketStorage;
            mstorage.setAppName(appName);
        }

        String validateCallbackClass = this.getPropertyFromInitParams(filterConfig, "validateCallback", null);
        if (validateCallbackClass == null)
            log.warn("!!! please config [CAS Validation Filter]'s validateCallback class.");
        else {
            try {
                // Needs a public no-arg constructor; any reflection or cast failure is only logged
                // and leaves the field null, so the default callback below is used.
                this.validateCallback = (IValidateTicketCallback) Class.forName(validateCallbackClass).newInstance();
            } catch (Exception e) {
                log.error("!!! instance " + validateCallbackClass + " error.");
            }
        }

        if (this.validateCallback == null) {
            log.warn("!!! use default validateCallback class " + AsuraValidateTicketCallback.class.getName());
            this.validateCallback = new AsuraValidateTicketCallback();
        }

        this.casServerUrlPrefix = this.getUrlParam(filterConfig, "casServerUrlPrefix");

        this.logoutUrl = filterConfig.getInitParameter("logoutUrl");
        // Falls back to the logoutUrl key of /WEB-INF/sysconfig.properties; a missing file or read
        // error is logged and leaves logoutUrl null.
        if (this.logoutUrl == null) {
            try (InputStream in = filterConfig.getServletContext().getResourceAsStream("/WEB-INF/sysconfig.properties")) {
                Properties systemConfig = new Properties();
                systemConfig.load(in);
                this.logoutUrl = systemConfig.getProperty("logoutUrl");
            } catch (Exception e) {
                log.error("get config error.", e);
            }
        }
    }

    /**
     * Returns null when the parameter is absent; otherwise ensures one trailing slash, e.g. a
     * value ending in /cas becomes /cas/, while one already ending in / is kept.
     */
    private String getUrlParam(FilterConfig filterConfig,
                               String paramName) {
        String url = this.getPropertyFromInitParams(filterConfig, paramName, null);
        if (url != null && !url.endsWith("/")) url = url + "/";

        return url;
    }

    protected void onCreateTicketValidator(Cas20ServiceTicketValidator validator, FilterConfig filterConfig) {
        String proxyCallbackUrl = this.getPropertyFromInitParams(filterConfig, "proxyCallbackUrl", null);
        // An empty or absent value leaves the flag false, which makes preFilter derive the URL on
        // the first request.
        this.isCheckProxyCallback = proxyCallbackUrl != null && proxyCallbackUrl.length() > 0;
        this.validator = validator;
    }

    protected boolean preFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                                FilterChain filterChain) throws IOException, ServletException {
        // Without a configured proxy callback URL, derive one from the first request.
        if (!this.isCheckProxyCallback) {
            // Double-checked lock: only the first thread to enter sets the URL; later threads see
            // the flag true and skip the block.
            synchronized (this) {
                if (!this.isCheckProxyCallback) {
                    HttpServletRequest request = (HttpServletRequest) servletRequest;
                    // getProxyCallbackUrl may throw UnknownHostException, an IOException, which
                    // propagates and leaves the flag false so a later request tries again.
                    String proxyCallbackUrl = this.getProxyCallbackUrl(request);

                    this.validator.setProxyCallbackUrl(proxyCallbackUrl);
                    System.out.println("auto set cas proxy callback url: " + proxyCallbackUrl);

                    this.isCheckProxyCallback = true;
                }
            }
        }

        // The parent's preFilter result decides whether filtering continues.
        return super.preFilter(servletRequest, servletResponse, filterChain);
    }

    protected boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp,
                                             Assertion assertion) {
        // The parent's result is returned unchanged when the principal name is empty; otherwise
        // the callback's result replaces it.
        boolean success = super.onSuccessfulValidation(req, resp, assertion);

        String userName = assertion.getPrincipal().getName();
        if (!"".equals(userName)) {
            ValidateAttribute attribute = new ValidateAttribute();
            // Attribute values count only when they equal the string "true"; a missing key gives
            // false.
            attribute.setDynamicPassCheck("true".equals(assertion.getAttributes().get("dynamicPassCheck")));
            attribute.setBlackList("true".equals(assertion.getAttributes().get("blackList")));

            Locale locale = ServletUtil.getLocale(req);
            try {
                // Each error type gets its own response. UserNotFoundError writes the localized
                // not-in-system page, and DynamicPasswordError redirects to the CAS
                // dynamic-password page. Any other exception writes its message, or its toString
                // when the message is null. All three make the method return false.
                success = this.validateCallback.onSuccessfulValidation(req, resp, userName, locale, attribute);
            } catch (UserNotFoundError e) {
                log.error("validate callback error.", e);
                this.onLocalUserError(req, resp);
                success = false;
            } catch (DynamicPasswordError e) {
                log.error("validate callback error.", e);

                this.onRequiredDynamicPasswordError(req, resp);
                success = false;
            } catch (Exception e) {
                log.error("validate callback error.", e);
                this.onOtherError(req, resp, e.getMessage() != null ? e.getMessage() : e.toString());
                success = false;
            }
        }

        return success;
    }

    protected void onFailedValidation(HttpServletRequest req, HttpServletResponse resp) {
        Locale locale = ServletUtil.getLocale(req);

        // With a logout URL the session is invalidated and the browser redirected; if the redirect
        // throws IOException, execution falls through to the error page below.
        if (this.logoutUrl != null) {
            try {
                String url = this.logoutUrl;
                if (locale != null) {
                    // Example: logout URL /logout with locale zh_CN gives
                    // /logout?language=zh&country=CN&variant=; a URL already holding ? gets &
                    // instead.
                    url = url.contains("?") ? (url + "&") : (url + "?");
                    url = url + "language=" + locale.getLanguage() + "&country=" + locale.getCountry() + "&variant=" + locale.getVariant();
                }

                // getSession() creates a session if none exists, so invalidate always has a
                // session to act on.
                HttpSession session = req.getSession();
                session.invalidate();

                resp.sendRedirect(url);
                log.info("validate user error, redirect to: " + url);
                return;
            } catch (IOException e) {
                log.error("redirect to url error: " + this.logoutUrl, e);
            }
        }


        // Lookup key is language_country, e.g. en_US; keys not in the map, such as en_ for a
        // locale with no country, fall back to the zh_CN page.
        String localeStr = locale == null ? "zh_CN" : (locale.getLanguage() + "_" + locale.getCountry());
        byte[] res = userLoginErrorMsg.get(localeStr);
        if (res == null) res = userLoginErrorMsg.get("zh_CN");

        try {
            resp.getOutputStream().write(res);

            // getSession(false) avoids creating a session only to invalidate it.
            HttpSession session = req.getSession(false);
            if (session != null) session.invalidate();

        } catch (IOException e) {
            log.error("validate error.", e);
        }
    }

    /**
     * Uses the same key and zh_CN fallback rule as onFailedValidation, but writes the
     * not-in-system page.
     */
    private void onLocalUserError(HttpServletRequest req, HttpServletResponse resp) {
        Locale locale = ServletUtil.getLocale(req);
        String localeStr = locale == null ? "zh_CN" : (locale.getLanguage() + "_" + locale.getCountry());
        byte[] res = userNotInSystemMsg.get(localeStr);
        if (res == null) res = userNotInSystemMsg.get("zh_CN");
        try {
            resp.getOutputStream().write(res);
            HttpSession session = req.getSession(false);
            if (session != null) session.invalidate();
        } catch (IOException e) {
            log.error("on local user error.", e);
        }
    }

    private void onRequiredDynamicPasswordError(HttpServletRequest req, HttpServletResponse resp) {
        try {
            HttpSession session = req.getSession(false);
            if (session != null) session.invalidate();

            // getRequestURL excludes the query string, so the service parameter carries the
            // request URL without its query.
            String url = casServerUrlPrefix + "dyncardpassword?service=" + req.getRequestURL();

            resp.sendRedirect(url);
        } catch (Exception e) {
            log.error("on require dynamic password error.", e);
        }
    }

    private void onOtherError(HttpServletRequest req, HttpServletResponse resp, String error) {
        try {
            // getBytes() encodes with the platform default charset, unlike the prebuilt UTF-8
            // pages.
            resp.getOutputStream().write(error.getBytes());
            HttpSession session = req.getSession(false);
            if (session != null) session.invalidate();
        } catch (IOException e) {
            log.error("on local user error.", e);
        }
    }

    private String getProxyCallbackUrl(HttpServletRequest request) throws UnknownHostException {
        String addr = request.getLocalAddr();
        // A loopback local address is replaced by the host's address, and then by its host name if
        // that too is loopback.
        if (addr.startsWith("127.0")) {
            InetAddress inetAddr = InetAddress.getLocalHost();
            addr = inetAddr.getHostAddress();
            if (addr.startsWith("127.0")) addr = inetAddr.getHostName();
        }

        String serverName = "http://" + addr + ":" + request.getLocalPort();

        return serverName + request.getContextPath() + "/proxyCallback";
    }

    /**
     * Builds the failed-login pages as complete XHTML documents encoded in UTF-8, keyed zh_CN,
     * zh_TW and en_US; zh_TW reuses the zh_CN text. The checked UnsupportedEncodingException from
     * getBytes is rethrown unchecked, which would fail class initialization.
     */
    private static Map<String, byte[]> initUserLoginErrorMsgLocal() {
        Map<String, byte[]> map = new HashMap<String, byte[]>();

        String pageStart = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                "</head>\n";
        String pageEnd = "\n</html>";

        try {
            String s = (pageStart +
                    "您提供的凭证有误。请登录！"
                    + pageEnd);
            map.put("zh_CN", s.getBytes("utf8"));

            s = (pageStart +
                    "您提供的凭证有误。请登录！"
                    + pageEnd);
            map.put("zh_TW", s.getBytes("utf8"));

            s = (pageStart +
                    "The credentials you provided cannot be determined to be authentic.Please login!"
                    + pageEnd);
            map.put("en_US", s.getBytes("utf8"));
            return map;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same layout as the failed-login pages, with the not-in-system message for each of the three
     * locales.
     */
    private static Map<String, byte[]> initUserNotInSystemMsgLocal() {
        Map<String, byte[]> map = new HashMap<String, byte[]>();

        String pageStart = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                "</head>\n";
        String pageEnd = "\n</html>";

        try {
            String s = (pageStart +
                    "本地系统没有开通用户的权限，请联系系统管理员！"
                    + pageEnd);
            map.put("zh_CN", s.getBytes("utf8"));

            s = (pageStart +
                    "本地系統沒有開通用戶的權限，請聯繫系統管理員！"
                    + pageEnd);
            map.put("zh_TW", s.getBytes("utf8"));

            s = (pageStart +
                    "The local system does not open the user's permission, please contact your system administrator!"
                    + pageEnd);
            map.put("en_US", s.getBytes("utf8"));

            return map;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static initializers run in textual order at class load; both builders use only local
     * variables, so declaring these fields last causes no ordering problem.
     */
    private static Map<String, byte[]> userLoginErrorMsg = initUserLoginErrorMsgLocal();
    private static Map<String, byte[]> userNotInSystemMsg = initUserNotInSystemMsgLocal();
}
