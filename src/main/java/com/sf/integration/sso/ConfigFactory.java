package com.sf.integration.sso;

import com.sf.framework.server.core.integration.C2UserIdManager;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * SSO settings from /WEB-INF/sso.xml, a properties XML file: "userIdManager" names the
 * C2UserIdManager class, and each "application.&lt;applicationId&gt;" entry gives that
 * application's token validation URL.
 */
public class ConfigFactory {
	
	private static Properties config = new Properties();
	private static C2UserIdManager userIdManager;
	
	public static synchronized void load(ServletContext context) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = context.getResourceAsStream("/WEB-INF/sso.xml")) {
			properties.loadFromXML(in);
		}
		userIdManager = (C2UserIdManager) Class.forName(properties.getProperty("userIdManager")).newInstance();
		config = properties;
	}
	
	/**
	 * Returns the token validation URL of the configured application, or null for an unknown id.
	 */
	public static String getApplication(String applicationId) {
		return applicationId == null ? null : config.getProperty("application." + applicationId);
	}
	
	public static C2UserIdManager getUserIdManager() {
		return userIdManager;
	}
}
