/*
 * Stand-in for the framework's memcached client, which cannot be had here. It hands on to
 * spymemcached against a real memcached server.
 */
package com.sf.framework.mcproxy.client;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class MCClient {

    private final MemcachedClient client;

    /**
     * @param servers server list such as "localhost:11211"
     */
    public MCClient(String servers) throws IOException {
        client = new MemcachedClient(AddrUtil.getAddresses(servers));
    }

    public Object get(String key) {
        return client.get(key);
    }

    /**
     * Waits until memcached has stored the value.
     */
    public void set(String key, int expirySeconds, Object value) {
        try {
            client.set(key, expirySeconds, value).get();
        } catch (Exception e) {
            throw new RuntimeException("memcached set [" + key + "] failed.", e);
        }
    }

    public void shutdown() {
        client.shutdown();
    }
}
