package com.sf.integration.cas.dao;

/**
 * Maps CAS user codes to the local system's user ids. The web application supplies the
 * implementation as the Spring bean "casUserDao".
 */
public interface ICASUserDao {

    /**
     * Returns null when the user code is unknown.
     */
    Long getUserId(String userCode);

    String getUserCode(Long userId);
}
