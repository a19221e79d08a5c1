package com.sf.integration.cas.filter;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.integration.SpringContext;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;

/**
 * Keeps proxy granting tickets in memcached (the "casMcProxy" bean) under
 * "&lt;appName&gt;_&lt;pgtIou&gt;". Entries expire in memcached, so cleanUp has nothing to do.
 */
public class MemcachedBackedProxyGrantingTicketStorageImpl implements ProxyGrantingTicketStorage {
    /**
     * Seconds a ticket is kept.
     */
    private static final int TIMEOUT = 60 * 60 * 3;

    private MCClient mcProxy;
    private String appName;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void save(String proxyGrantingTicketIou, String proxyGrantingTicket) {
        getMcProxy().set(getKey(proxyGrantingTicketIou), TIMEOUT, proxyGrantingTicket);
    }

    public String retrieve(String proxyGrantingTicketIou) {
        return (String) getMcProxy().get(getKey(proxyGrantingTicketIou));
    }

    public void cleanUp() {
    }

    private String getKey(String proxyGrantingTicketIou) {
        return appName + "_" + proxyGrantingTicketIou;
    }

    /**
     * Looked up on first use: the filter sets the servlet context only after creating this object.
     */
    private synchronized MCClient getMcProxy() {
        if (mcProxy == null) {
            mcProxy = SpringContext.getBean("casMcProxy", true);
        }
        return mcProxy;
    }
}
