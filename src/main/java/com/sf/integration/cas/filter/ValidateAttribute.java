package com.sf.integration.cas.filter;

/**
 * Attributes of a validated CAS login, handed to the validate callback.
 */
public class ValidateAttribute {
    private boolean dynamicPassCheck;
    private boolean blackList;

    public boolean isDynamicPassCheck() {
        return dynamicPassCheck;
    }

    public void setDynamicPassCheck(boolean dynamicPassCheck) {
        this.dynamicPassCheck = dynamicPassCheck;
    }

    public boolean isBlackList() {
        return blackList;
    }

    public void setBlackList(boolean blackList) {
        this.blackList = blackList;
    }
}
