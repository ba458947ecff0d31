package cn.org.bjca.signet.helper.params;

/**
 * RSA client key parameter sent with m2/useractive.
 */
public class CertParamRSA {
    /**
     * Write-only here: set, but this class has no getter.
     */
    private String encPin;

    public void setEncPin(String encPin) {
        this.encPin = encPin;
    }
}
