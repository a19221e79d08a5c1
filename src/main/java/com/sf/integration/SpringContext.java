/*
 * Holds the Spring web application context in a static field so code outside Spring, such as
 * servlet filters, can look up beans by id; setServletContext must run before any getBean call.
 */
package com.sf.integration;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SpringContext {
    private static Log logger =
            LogFactory.getLog(SpringContext.class);

    private static WebApplicationContext webApplicationContext;

    public static void setServletContext(
            ServletContext servletContext) {
        SpringContext.webApplicationContext =
                WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
    }

    /**
     * Any lookup exception, including a call made before setServletContext, is logged and treated
     * as a missing bean. With throwIfNull false the caller gets null, otherwise a
     * RuntimeException. The cast to T is unchecked, so a wrong type fails later at the caller's
     * assignment.
     */
    public static <T> T getBean(String beanId, boolean throwIfNull) {
        Object bean = null;

        try {
            bean = webApplicationContext.getBean(beanId);
        } catch (Exception e) {
            logger.warn("can't find bean [" + beanId + "].");
        }

        if (bean == null && throwIfNull) throw new RuntimeException("can't find bean [" + beanId + "].");
        return (T) bean;
    }
}
