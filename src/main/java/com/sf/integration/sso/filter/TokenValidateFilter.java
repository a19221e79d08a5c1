/*
 * Checks an SSO token posted in the request body against the copy cached under that token's
 * session id, replying 200 when they match and 403 otherwise. init must run first, since it sets
 * the cache client that getToken reads. doFilter reads the token text and passes it to
 * validateToken, which parses it, requires its ids and compares it with the cached token. The
 * filter chain is not invoked here.
 */
package com.sf.integration.sso.filter;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.integration.SpringContext;
import com.sf.integration.sso.Token;
import com.sf.integration.sso.TokenException;
import com.sf.integration.sso.TokenValidationException;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TokenValidateFilter implements Filter {
	private static Log logger = LogFactory.getLog(TokenValidateFilter.class);

	/**
	 * Cache client set once in init and read by getToken on each request.
	 */
	private MCClient mcProxy;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletResponse resp = (HttpServletResponse) response;
		
		try {
			ObjectInputStream in = new ObjectInputStream(request.getInputStream()) {
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
					throw new InvalidClassException(desc.getName(), "not a token");
				}
			};
			// the request body carries the token as a serialized String, which is read without a
			// class lookup; an object of any class is refused
			Object remoteSIGN = in.readObject();
			
			// A deserialized String's toString is the token text itself; a null object is turned
			// into a TokenException.
			String token = remoteSIGN != null ? remoteSIGN.toString() : null;
			if (token == null)
				throw new TokenException("token is null!");
				
			validateToken(token);
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (TokenException e) {
			logger.debug("TokenValidateServlet===TokenException:"+e.getMessage(), e);
			System.out.println("令牌验证失败: " + e.getMessage());
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch (Exception e) {
			logger.debug("TokenValidateServlet===Exception:"+e.getMessage(), e);
			System.out.println("令牌验证失败: " + e.getMessage());
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		SpringContext.setServletContext(config.getServletContext());
		mcProxy = SpringContext.getBean("casMcProxy", true);
	}

	private Token getToken(String tokenSessionId) {
		// The cache key is "SSO_" plus the session id, e.g. session "abc" gives "SSO_abc"; a
		// missing entry returns null.
		String tokenStr = (String) mcProxy.get("SSO_" + tokenSessionId);
		return tokenStr == null ? null : Token.valueOf(tokenStr);
	}

	private void validateToken(String tokenString) {
		if (tokenString == null) {
			throw new TokenValidationException("令牌不能为空值!");
		}
		Token token = Token.valueOf(tokenString);
		// The user, session and application ids must all be present before the cache is consulted.
		if (token.getUserId() == null || token.getSessionId() == null || token.getApplicationId() == null) {
			throw new TokenValidationException("令牌的" + " userId:" + token.getUserId() + "sessionId:"
					+ token.getSessionId() + "applicationId:" + token.getApplicationId() + " 不能有空值!");
		}

		Token sessionToken = getToken(token.getSessionId());
		// A match relies on Token.equals; a missing or different cached token falls through to the
		// throw.
		if (sessionToken != null && sessionToken.equals(token)) {
			return;
		}

		throw new TokenValidationException("sso token 不匹配: request token: " + token + ", session token: "
				+ sessionToken);
	}
}
