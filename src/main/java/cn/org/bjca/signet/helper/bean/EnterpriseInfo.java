/*
 * Wraps a single upper-case field, NAME, which is read and written through getNAME and setNAME.
 */
package cn.org.bjca.signet.helper.bean;

/**
 * Enterprise of an enterprise registration.
 */
public class EnterpriseInfo {
    private String NAME;

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }
}
