/*
 * Extends a CAS authentication filter with a hook, beforeRedirect, that can handle a request
 * itself before the CAS redirect. On init it loads an optional SSO token filter, user DAO and
 * cache client from Spring when /WEB-INF/sso.xml exists, and it parses the safe-URL and suffix
 * settings. For each request the hook tries four steps in order: the URL whitelist, an SSO token
 * or a user already cached for the session, a single-sign-out check that writes a localized
 * not-logged-in page, and the global CAS switch. Returning true means this filter has already
 * answered the request or passed it down the chain. The user code is shared through the cache
 * under keys built from the context name and the session id.
 */
package com.sf.integration.cas.filter;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.integration.SpringContext;
import com.sf.integration.cas.dao.ICASUserDao;
import com.sf.integration.cas.filter.cassource.AuthenticationFilter;
import com.sf.integration.cas.filter.util.ServletUtil;
import com.sf.integration.sso.ConfigFactory;
import com.sf.integration.sso.Token;
import com.sf.integration.sso.access.TokenFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.session.SingleSignOutHandler;
import org.jasig.cas.client.validation.AssertionImpl;

public class SSOAuthenticationFilter extends AuthenticationFilter {
	
	private static Log logger = LogFactory.getLog(SSOAuthenticationFilter.class);
	
	private TokenFilter tokenFilter;
	private ICASUserDao userDao;
	private Set<String> safeUrls;
	private String checkUrlSuffix;
	private MCClient mcProxy;
	/**
	 * Lifetime in seconds of the cached user entries: 60*60*3 = 10800 seconds, three hours.
	 */
	private int tokenTimeout = 60*60*3; // 3 小时
	private String appName;
	
	/**
	 * Static and public, so one switch covers every instance; when it is false, a request that no
	 * earlier step handled gets an empty-user assertion and is passed on.
	 */
	public static boolean enableCAS = true ;
	
	@Override
	protected void initInternal(FilterConfig filterConfig) throws ServletException {
		super.initInternal(filterConfig);
		
		appName = filterConfig.getServletContext().getServletContextName();
		
		try {
			
			SpringContext.setServletContext(filterConfig.getServletContext());
			
			// SSO support is set up only when this resource exists; otherwise userDao stays null
			// and beforeRedirect skips the token step.
			if (filterConfig.getServletContext().getResource("/WEB-INF/sso.xml") != null) {
				
				userDao = SpringContext.getBean("casUserDao", false);
				
				mcProxy = SpringContext.getBean("casMcProxy", false);
				
				if (userDao != null) {
					tokenFilter = new TokenFilter();
					tokenFilter.init(filterConfig);
				}
			}
		} catch (Exception e) {
			logger.warn("init SSOAuthenticationFilter error.", e);
			// Clearing the DAO after any init failure turns off the token step instead of stopping
			// filter startup.
			userDao = null;
		}
		
		safeUrls = new HashSet<String>();
		String url = getPropertyFromInitParams(filterConfig, "safeUrls", null);
		if (url != null) {
			// One servlet path per line; lines are trimmed and blank ones dropped, e.g. "/a.jsp\n
			// /b.do \n" gives {"/a.jsp", "/b.do"}.
			String[] urls = url.split("\n");
			for (String s : urls) {
				s = s.trim();
				if (!"".equals(s)) {
					safeUrls.add(s);
				}
			}
		}
		
		// 需要登录检查的url后缀，其他url直接放行
		checkUrlSuffix = getPropertyFromInitParams(filterConfig, "checkUrlSuffix", null);
		// An empty suffix counts as unset, so isSafeUrl falls back to whitelist-only mode.
		if (checkUrlSuffix != null && checkUrlSuffix.length() == 0) {
			checkUrlSuffix = null;
		}
	}
	
	
	@Override
	protected boolean beforeRedirect(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		
		if (isSafeUrl(request)) {
			filterChain.doFilter(servletRequest, servletResponse);
			return true;
		}
		
		// 检查sso token
		if (userDao != null) {
			if (ssoTokenFilter(servletRequest, servletResponse, filterChain)) return true;
		}
		
		// Runs after the token step, so a valid token or cached user is handled before a pending
		// sign-out is checked.
		if (checkDupLogin(request, servletResponse)) return true;
		
		// 是否禁用CAS
		if (! enableCAS) {
			
			HttpSession session = request.getSession(true);
			session.setAttribute(CONST_CAS_ASSERTION, new AssertionImpl(""));
			
			filterChain.doFilter(servletRequest, servletResponse);
			return true;
		}
		return false;
	}
	
	
	private boolean ssoTokenFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		// The session is created if needed because the cache keys are built from its id.
		HttpSession session = ( (HttpServletRequest) servletRequest).getSession(true);
		String tokenStr = servletRequest.getParameter("TOKEN");
		
		boolean containSsoToken;
		if (tokenStr != null) {
			
			containSsoToken = true;
			
			Token token = Token.valueOf(tokenStr);
			
			// 检查应用识别码
			if (ConfigFactory.getApplication(token.getApplicationId()) != null) {
				// 设置Locale
				setSsoLocale((HttpServletRequest)servletRequest, (HttpServletResponse) servletResponse);
				
				tokenFilter.doFilter(servletRequest, servletResponse, filterChain);
				
				// 设置session
				String userId = ConfigFactory.getUserIdManager().getUserId(session);
				if (userId == null) {
					containSsoToken = false;
				} else {
					String userCode;
					// UserCodeManager returns "USER_CODE" followed by the code, and substring(9)
					// strips that nine-character prefix, e.g. "USER_CODEabc" gives "abc"; any
					// other id is parsed as a number and looked up in the DAO.
					if (userId.startsWith("USER_CODE")) {
						// 如果使用USER_CODE作为标识
						userCode = userId.substring(9);
					} else {
						userCode = userDao.getUserCode(Long.parseLong(userId));
					}
					
					if (userCode == null) throw new RuntimeException(String.format("can't find user id [%s] in system.", userId));
					session.setAttribute(CONST_CAS_ASSERTION, new AssertionImpl(userCode));
					if (mcProxy != null) {
						// Each session gets two entries: "<app>_<sessionId>" holds the user code
						// and "<app>_<sessionId>_TOKEN_USER" holds the token's user id, "@", and
						// application id; both expire after tokenTimeout.
						String key = appName + "_" + session.getId();
						mcProxy.set(key, tokenTimeout, userCode);
						
						String outUser = token.getUserId() + "@" + token.getApplicationId();
						key = appName + "_" + session.getId() + "_TOKEN_USER";
						mcProxy.set(key, tokenTimeout, outUser);
					}
				}
			} else {
				containSsoToken = false;
			}
		} else {
			// not contain sso token
			containSsoToken = false;
			// Without a token, a user code cached under this session id restores the assertion,
			// the numeric user id and the token user into the session before the request goes on.
			if (mcProxy != null) {
				String key = appName + "_" + session.getId();
				String userCode = (String) mcProxy.get(key);
				if (userCode != null) {
					session.setAttribute(CONST_CAS_ASSERTION, new AssertionImpl(userCode));
					
					Long userId = userDao.getUserId(userCode);
						
					if (userId != null) {
						session.setAttribute("__com.sf.framework.server.core.USER_ID_KEY__", userId);
					}
					
					key = appName + "_" + session.getId() + "_TOKEN_USER";
					String outUser = (String) mcProxy.get(key);
					if (outUser != null) {
						session.setAttribute("TOKEN_USER", outUser);
					}
					
					filterChain.doFilter(servletRequest, servletResponse);
					containSsoToken = true;
				}
			}
		}
		
		// True tells beforeRedirect the request is finished; false lets it go on to the sign-out
		// and CAS-switch checks.
		return containSsoToken;
	}
	
	
	private void setSsoLocale(HttpServletRequest req, HttpServletResponse resp) {
		Locale locale = ServletUtil.getLocale(req);
		if (locale != null) {
			req.getSession().setAttribute("__com.sf.framework.server.core.LOCALE_KEY__", locale);
			Cookie cookie = new Cookie("locale", locale.toString());
			cookie.setMaxAge(60 * 1000);
			// Root path so the cookie is sent for every page of the host; getNotLoginRespRes reads
			// it back.
			cookie.setPath("/");
			resp.addCookie(cookie);
		}
	}
	
	
	/**
	 * With a suffix, only paths ending in it that are not whitelisted need login, e.g. suffix
	 * ".do": "/x.do" is checked and "/x.jsp" passes. Without a suffix, only whitelisted paths
	 * pass.
	 */
	private boolean isSafeUrl(HttpServletRequest request) {
		
		String url = request.getServletPath();
		
		if (checkUrlSuffix != null) {
			
			if (url.endsWith(checkUrlSuffix) && (! safeUrls.contains(url))) {
				return false;
			}
			
			return true;
			
		} else {
			return safeUrls.contains(url);
		}
	}
	
	
	private boolean checkDupLogin(HttpServletRequest request, ServletResponse response) throws IOException {
		
		HttpSession session = request.getSession(false);
		// Only existing, non-new sessions are checked; a "_is_logout_" value of "1" is consumed
		// once and skips the sign-out check.
		if (session != null && ! session.isNew()) {
			
			Object obj = session.getAttribute("_is_logout_");
			if ("1".equals(obj)) {
				session.removeAttribute("_is_logout_");
				return false;
			}
			
			String sessionId = session.getId();
			// A session id found in SingleSignOutHandler's logoutSession map is removed from it,
			// answered with the localized not-logged-in page and invalidated.
			if (SingleSignOutHandler.logoutSession.containsKey(sessionId)) {
				SingleSignOutHandler.logoutSession.remove(sessionId);
				response.setContentType("text/html; charset=utf-8");
				response.setCharacterEncoding("UTF-8");
				response.getOutputStream().write(getNotLoginRespRes(request));
				session.invalidate();
				return true;
			}
		}
		
		return false;
	}
	
	
	private byte[] getNotLoginRespRes(HttpServletRequest request) {
		String locale = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if ("locale".equals(cookie.getName())) {
					String value = cookie.getValue();
					// Keeps only language and country, e.g. "en_US_x" gives "en_US"; "zh" has no
					// page and falls back to zh_CN.
					String[] parts = value.split("_");
					if (parts.length > 1) {
						locale = parts[0] + "_" + parts[1];
					} else {
						locale = parts[0];
					}
					break;
				}
			}
		}
		
		byte[] res = notLoginRespLocal.get(locale);
		if (res == null) {
			// 默认响应中文
			res =  notLoginRespLocal.get("zh_CN");
		}
		
		return res;
	}
	
	private static Map<String, byte[]> initNotLoginRespLocal() {
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		String pageStart = "<!DOCTYPE HTML><html><body>";
		// Every page ends with the same hidden marker comment, so the three pages differ only in
		// their message.
		String pageEnd = "\n<!--\n____isLogin:false____\n-->\n</body></html>";
		try {
			String s = pageStart + "您需要登录后才能正常使用系统，谢谢。" + pageEnd;
			map.put("zh_CN", s.getBytes("utf-8"));
			
			s = pageStart + "您需要登錄後才能正常使用系統，謝謝。" + pageEnd;
			map.put("zh_TW", s.getBytes("utf-8"));
			
			s = pageStart + "You need to log in to use the system properly, thank you." + pageEnd;
			map.put("en_US", s.getBytes("utf-8"));
			
			return map;
		} catch (Exception e) {
			// getBytes with a charset name throws a checked exception, so it is wrapped, and a
			// failure here fails class loading.
			throw new RuntimeException(e);
		}
	}
	
	private static Map<String, byte[]> notLoginRespLocal;
	
	static {
		// Built once when the class loads and then only read.
		notLoginRespLocal = initNotLoginRespLocal();
	}
	
}
