package cn.org.bjca.signet.helper.bean;

import java.util.List;

/**
 * App policy from the server; liveCheckAction is ";"-separated action codes.
 */
public class AppPolicy {
    /**
     * A missing value reads as false, the default of a primitive boolean.
     */
    private boolean mobileLiveCheck;
    private String liveCheckAction;
    private List<CertPolicy> certPolicys;

    public boolean isMobileLiveCheck() {
        return mobileLiveCheck;
    }

    public String getLiveCheckAction() {
        return liveCheckAction;
    }

    /**
     * Null, not empty, when absent, since nothing here creates the list.
     */
    public List<CertPolicy> getCertPolicys() {
        return certPolicys;
    }
}
