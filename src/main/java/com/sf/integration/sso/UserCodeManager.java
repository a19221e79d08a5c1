/*
 * Makes the inherited user id manager report user codes prefixed with "USER_CODE", looked up
 * through a CAS user DAO fetched lazily from Spring.
 */
package com.sf.integration.sso;

import com.sf.framework.server.core.integration.C2UserIdManager;
import com.sf.integration.SpringContext;
import com.sf.integration.cas.dao.ICASUserDao;

import javax.servlet.http.HttpSession;

/**
 * 用户ID管理
 *
 */
public class UserCodeManager extends C2UserIdManager {
	
	
	private ICASUserDao userDao;
	
	/**
	 * 获取当前用户编码（带USER_CODE前缀），无用户id时返回 null
	 */
	@Override
	public String getUserId(HttpSession session) {
		
		String userId = super.getUserId(session);
		
		if (userId != null) {
			// using userCode as <code>userId</code>;
			return "USER_CODE" + getUserDao().getUserCode(Long.parseLong(userId));
		}
		
		return null;
	}
	
	
	protected String getUserIdByUserCode(String userCode) {
		return String.valueOf(getUserDao().getUserId(userCode));
	}
	
	
	private ICASUserDao getUserDao() {
		if (userDao == null) {
			// The DAO is fetched from Spring on first use and then reused.
			synchronized (this) {
				if (userDao == null) {
					userDao = SpringContext.getBean("casUserDao", true);
				}
			}
		}
		return userDao;
	}
	

}
