package com.sf.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.framework.server.core.integration.C2UserIdManager;
import com.sf.integration.cas.filter.Cas20ProxyReceivingTicketValidationFilterEx;
import com.sf.integration.cas.filter.IValidateTicketCallback;
import com.sf.integration.cas.filter.SSOAuthenticationFilter;
import com.sf.integration.cas.filter.ValidateAttribute;
import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.util.ServletUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import stub.CasServer;

/**
 * The example web app in Jetty, against the CAS stand-in and memcached on localhost:11211.
 */
public class FiltersTest {
    /**
     * The example app's address; the validation filters built here use the same host as their
     * serverName.
     */
    private static final String APP = "http://127.1.0.1:8080/example/";
    private static final String PAGE = APP + "index.jsp";
    private static final String CAS = "http://localhost:8081/cas/";

    private static HttpServer cas;
    private static Server jetty;
    private static WebAppContext app;
    private static MCClient memcached;

    @BeforeClass
    public static void start() throws Exception {
        cas = CasServer.start(8081);
        jetty = new Server(new InetSocketAddress("127.1.0.1", 8080));
        app = new WebAppContext("example/webapp", "/example");
        app.addBean(new ServletContextHandler.Initializer(app, new JettyJasperInitializer()), true);
        jetty.setHandler(app);
        jetty.start();
        // Looked up only after Jetty has started the web app; the tests seed and read memcached
        // entries through it.
        memcached = SpringContext.getBean("casMcProxy", true);
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        cas.stop(0);
    }

    static class Response {
        int status;
        String location;
        String body;
        List<String> cookies = new ArrayList<String>();

        /**
         * Returns the value of the named Set-Cookie entry, taken from after "name=" up to the
         * first ';'; "locale=en_US; Path=/" gives "en_US".
         */
        String cookie(String name) {
            for (String cookie : cookies) {
                if (cookie.startsWith(name + "=")) return cookie.substring(name.length() + 1, cookie.indexOf(';'));
            }
            return null;
        }
    }

    private static Response request(String url, String cookies, byte[] post) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so tests can assert the 302 and its Location.
        conn.setInstanceFollowRedirects(false);
        if (cookies != null) conn.setRequestProperty("Cookie", cookies);
        if (post != null) {
            conn.setDoOutput(true);
            // Setting output and writing the body turns the request into a POST.
            conn.getOutputStream().write(post);
        }
        Response response = new Response();
        response.status = conn.getResponseCode();
        response.location = conn.getHeaderField("Location");
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) response.cookies.addAll(header.getValue());
        }
        // For codes of 400 and above HttpURLConnection throws from getInputStream, so the body is
        // read from the error stream, which may be null.
        InputStream in = response.status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            for (int b; (b = in.read()) != -1; ) body.write(b);
        }
        response.body = body.toString("UTF-8");
        return response;
    }

    private static Response get(String url, String cookies) throws Exception {
        return request(url, cookies, null);
    }

    /** Logs in at the CAS stand-in and returns its redirect back, with the ticket. */
    private static Response casLogin(String service, String user) throws Exception {
        // The user is logged in from the username parameter; the answer's Location is then used as
        // the service URL carrying a ticket.
        return get(CAS + "login?service=" + URLEncoder.encode(service, "UTF-8") + "&username=" + user, null);
    }

    private static HttpSession session(String cookie) {
        // The cookie value carries a suffix after its first dot; the part before it is the id the
        // session handler looks up, and null comes back once that session is gone.
        return app.getSessionHandler().getSession(cookie.substring(0, cookie.indexOf('.')));
    }

    @Test
    public void unauthenticatedRequestIsRedirectedToCasLogin() throws Exception {
        Response response = get(PAGE, null);
        assertEquals(302, response.status);
        // With no assertion and no ticket the filter redirects to CAS login with the page URL
        // encoded as the service parameter.
        assertEquals(CAS + "login?service=" + URLEncoder.encode(PAGE, "UTF-8"), response.location);
    }

    @Test
    public void safeUrlsAndUrlsWithoutTheCheckedSuffixPass() throws Exception {
        // The validation filter answers the proxy receptor path itself, even without a login.
        assertEquals(200, get(APP + "proxyCallback", null).status);

        SSOAuthenticationFilter filter = new SSOAuthenticationFilter();
        // The expected results show safeUrls split on whitespace, so the newline and surrounding
        // spaces still list both pages.
        init(filter, "casServerLoginUrl", CAS + "login", "checkUrlSuffix", ".jsp", "safeUrls", "/open.jsp\n /other.jsp ");
        for (String path : new String[] {"/logo.png", "/open.jsp", "/other.jsp", "/index.jsp"}) {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/example" + path);
            request.setServletPath(path);
            MockFilterChain chain = new MockFilterChain();
            MockHttpServletResponse response = new MockHttpServletResponse();
            filter.doFilter(request, response, chain);
            // Only /index.jsp ends with .jsp and is not listed as safe, so it alone is redirected;
            // the others reach the chain, whose getRequest is set once doFilter was called.
            assertEquals(path, !"/index.jsp".equals(path), chain.getRequest() != null);
            assertEquals(path, "/index.jsp".equals(path), response.getRedirectedUrl() != null);
        }
    }

    @Test
    public void validatedTicketSetsLocalUserAndLocale() throws Exception {
        String service = PAGE + "?language=en&country=US";
        // Follows the ticket redirect from CAS to the app, where validation and the callback run
        // and answer with the redirect to the ticket-free service URL.
        Response validated = get(casLogin(service, "admin").location, null);
        assertEquals(service, validated.location);
        // language=en and country=US in the service URL become the locale cookie and the session
        // locale.
        assertEquals("en_US", validated.cookie("locale"));
        String sessionCookie = validated.cookie("JSESSIONID");
        // admin maps to local user id 1; alice, below, maps to 2.
        assertEquals(1L, session(sessionCookie).getAttribute(C2UserIdManager.USER_ID_KEY));
        assertEquals(Locale.US, session(sessionCookie).getAttribute("__com.sf.framework.server.core.LOCALE_KEY__"));

        Response page = get(service, "JSESSIONID=" + sessionCookie);
        assertTrue(page.body, page.body.contains("User: admin") && page.body.contains("User id: 1"));
    }

    @Test
    public void localeComesFromParametersElseFromReferer() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // With neither parameters nor a referer there is no locale.
        assertNull(ServletUtil.getLocale(request));
        request.addHeader("referer", "http://app/page?country=TW&language=zh&x=1");
        assertEquals(Locale.TAIWAN, ServletUtil.getLocale(request));
        request.addParameter("language", "en");
        // Parameters win field by field: language comes from the parameter, country still from the
        // referer, giving en_TW.
        assertEquals(new Locale("en", "TW"), ServletUtil.getLocale(request));
    }

    @Test
    public void failedValidationGoesToLogoutUrlElseToTheErrorPage() throws Exception {
        Response response = get(PAGE + "?language=en&country=US&ticket=ST-forged", null);
        assertEquals(403, response.status);
        // Without logoutUrl a forged ticket leaves the 403 and shows the error page.
        assertTrue(response.body, response.body.contains("The credentials you provided cannot be determined"));

        Cas20ProxyReceivingTicketValidationFilterEx filter = validationFilter("logoutUrl", "/logout?a=1");
        MockHttpServletRequest request = pageRequest("ST-forged");
        request.addParameter("language", "zh");
        request.addParameter("country", "CN");
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        filter.doFilter(request, redirect, new MockFilterChain());
        // With logoutUrl the filter redirects there and appends the locale fields; the URL already
        // has a query, so '&' joins them, and the empty variant still appears.
        assertEquals("/logout?a=1&language=zh&country=CN&variant=", redirect.getRedirectedUrl());
    }

    @Test
    public void unknownCasUserGetsNoPermissionPage() throws Exception {
        String service = PAGE + "?language=en&country=US";
        Response response = get(casLogin(service, "nobody").location, null);
        assertTrue(response.body, response.body.contains("The local system does not open the user's permission"));
        // The no-permission page is shown, and the session created for the request no longer
        // exists.
        assertNull(session(response.cookie("JSESSIONID")));
    }

    /**
     * admin needs a dynamic password, nobody triggers a NullPointerException, and anyone else is
     * refused with an IllegalStateException.
     */
    public static class TestCallback implements IValidateTicketCallback {
        public boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp,
                                              String userName, Locale locale, ValidateAttribute attribute)
                throws DynamicPasswordError {
            if ("admin".equals(userName)) throw new DynamicPasswordError("dynamic password required");
            if ("nobody".equals(userName)) throw new NullPointerException();
            throw new IllegalStateException("user " + userName + " is blocked");
        }
    }

    @Test
    public void validateCallbackClassIsUsedAndFallsBackToDefault() throws Exception {
        Cas20ProxyReceivingTicketValidationFilterEx filter = validationFilter("validateCallback", TestCallback.class.getName());
        MockHttpServletResponse response = validate(filter, "admin");
        assertEquals(CAS + "dyncardpassword?service=http://localhost/example/index.jsp", response.getRedirectedUrl());
        // A callback exception is written as the body: its message when it has one, else, for the
        // NullPointerException without a message, its class name.
        assertEquals("user alice is blocked", validate(filter, "alice").getContentAsString());
        assertEquals("java.lang.NullPointerException", validate(filter, "nobody").getContentAsString());

        MockHttpServletRequest request = pageRequest(ticket("alice"));
        // A callback class that cannot be loaded leaves the filter with its default callback,
        // which logs alice in as user 2.
        validationFilter("validateCallback", "no.such.Callback").doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        assertEquals(2L, request.getSession().getAttribute(C2UserIdManager.USER_ID_KEY));
    }

    @Test
    public void proxyGrantingTicketIsKeptInMemcachedAndGivenToThePrincipal() throws Exception {
        Response validated = get(casLogin(PAGE, "alice").location, null);
        Assertion assertion = (Assertion) session(validated.cookie("JSESSIONID")).getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
        Object pgt = ReflectionTestUtils.getField(assertion.getPrincipal(), "proxyGrantingTicket");
        assertNotNull(pgt);
        // The storage key is the app name "example", an underscore and the IOU; here the IOU is
        // "PGTIOU-" plus the ticket after its first four characters.
        assertEquals(pgt, memcached.get("example_PGTIOU-" + pgt.toString().substring(4)));
    }

    @Test
    public void ssoTokenLogsTheUserIn() throws Exception {
        // The portal's own session is kept in memcached as SSO_<session id> holding the whole
        // token, which tokenValidate compares against.
        memcached.set("SSO_portal-session-8", 60, "admin~portal-session-8~portal");
        Response page = get(PAGE + "?TOKEN=admin~portal-session-8~portal", null);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("User id: 1"));
        HttpSession session = session(page.cookie("JSESSIONID"));
        assertEquals("admin", ((Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION)).getPrincipal().getName());
        // After an SSO login the app caches the user code under example_<session id> and
        // user@application under the _TOKEN_USER key.
        assertEquals("admin", memcached.get("example_" + session.getId()));
        assertEquals("admin@portal", memcached.get("example_" + session.getId() + "_TOKEN_USER"));

        // An unknown application, and a token whose user differs from the cached one, are not
        // logged in and end in a 302.
        assertEquals(302, get(PAGE + "?TOKEN=admin~portal-session-8~unknown", null).status);
        assertEquals(302, get(PAGE + "?TOKEN=alice~portal-session-8~portal", null).status);
    }

    @Test
    public void cachedSsoLoginIsRestored() throws Exception {
        // A first request creates a session, whose id is then used to seed the cached SSO login.
        String sessionCookie = get(PAGE, null).cookie("JSESSIONID");
        HttpSession session = session(sessionCookie);
        memcached.set("example_" + session.getId(), 60, "alice");
        memcached.set("example_" + session.getId() + "_TOKEN_USER", 60, "alice@portal");

        Response page = get(PAGE, "JSESSIONID=" + sessionCookie);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("User: alice") && page.body.contains("User id: 2"));
        // The cached entries are enough to log alice in and restore TOKEN_USER without any TOKEN
        // parameter.
        assertEquals("alice@portal", session.getAttribute("TOKEN_USER"));
    }

    private static Response postToken(Object token) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A null token posts an empty body; other objects are Java-serialized, as TokenFilter
        // does.
        if (token != null) {
            ObjectOutputStream out = new ObjectOutputStream(body);
            out.writeObject(token);
            out.close();
        }
        return request(APP + "tokenValidate", null, body.toByteArray());
    }

    @Test
    public void tokenValidationEndpointComparesWithMemcached() throws Exception {
        memcached.set("SSO_portal-session-10", 60, "admin~portal-session-10~portal");
        assertEquals(200, postToken("admin~portal-session-10~portal").status);
        Response mismatch = postToken("alice~portal-session-10~portal");
        assertEquals(403, mismatch.status);
        assertTrue(mismatch.body, mismatch.body.contains("sso token"));
        // Also refused: an empty session id, a token sent as a non-String object, and an empty
        // body.
        assertEquals(403, postToken("admin~~portal").status);
        assertEquals(403, postToken(new StringBuilder("admin~portal-session-10~portal")).status);
        assertEquals(403, postToken(null).status);
    }

    @Test
    public void singleSignOutTellsTheSessionOnce() throws Exception {
        Response login = casLogin(PAGE, "admin");
        String sessionCookie = get(login.location, null).cookie("JSESSIONID");
        get(CAS + "logout", "CASTGC=" + login.cookie("CASTGC"));

        session(sessionCookie).setAttribute("_is_logout_", "1");
        // After CAS's logout reaches the app, the first request is still redirected; the next gets
        // the login notice page once, in the language of its locale cookie, and the one after that
        // is redirected again.
        assertEquals(302, get(PAGE, "JSESSIONID=" + sessionCookie).status);
        Response notice = get(PAGE, "JSESSIONID=" + sessionCookie + "; locale=en_US");
        assertEquals(200, notice.status);
        assertTrue(notice.body, notice.body.contains("You need to log in") && notice.body.contains("____isLogin:false____"));
        assertEquals(302, get(PAGE, "JSESSIONID=" + sessionCookie).status);
    }

    @Test
    public void requestsPassWhenCasIsDisabled() throws Exception {
        // enableCAS is static and shared by all tests, so it is restored in finally even when an
        // assertion fails.
        SSOAuthenticationFilter.enableCAS = false;
        try {
            Response page = get(PAGE, null);
            assertEquals(200, page.status);
            // No user is logged in, so the page prints an empty user name.
            assertTrue(page.body, page.body.contains("User: </p>"));
        } finally {
            SSOAuthenticationFilter.enableCAS = true;
        }
    }

    private static void init(Filter filter, String... params) throws Exception {
        MockFilterConfig config = new MockFilterConfig(app.getServletContext(), "test");
        config.addInitParameter("serverName", "http://127.1.0.1:8080");
        // params are name/value pairs; serverName is always added so service URLs can be built.
        for (int i = 0; i < params.length; i += 2) config.addInitParameter(params[i], params[i + 1]);
        filter.init(config);
    }

    private static Cas20ProxyReceivingTicketValidationFilterEx validationFilter(String name, String value) throws Exception {
        Cas20ProxyReceivingTicketValidationFilterEx filter = new Cas20ProxyReceivingTicketValidationFilterEx();
        // casServerUrlPrefix is the CAS server on port 8081, so tickets from ticket(user) validate
        // against it.
        init(filter, "casServerUrlPrefix", CAS, "proxyCallbackUrl", APP + "proxyCallback", name, value);
        return filter;
    }

    private static MockHttpServletRequest pageRequest(String ticket) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/example/index.jsp");
        request.addParameter("ticket", ticket);
        // The query string is set as well because the service URL is rebuilt from it, with the
        // ticket removed.
        request.setQueryString("ticket=" + ticket);
        return request;
    }

    private static String ticket(String user) throws Exception {
        String location = casLogin(PAGE, user).location;
        // 7 is the length of "ticket="; everything after it is the ticket.
        return location.substring(location.indexOf("ticket=") + 7);
    }

    private static MockHttpServletResponse validate(Filter filter, String user) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(pageRequest(ticket(user)), response, new MockFilterChain());
        return response;
    }
}
