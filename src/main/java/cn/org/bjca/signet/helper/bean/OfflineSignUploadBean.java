/*
 * Extends RequestBase with the mssp id, one signing certificate and a list of
 * OfflineSignDataInfos. A single request therefore carries one certificate for all the listed
 * signatures.
 */
package cn.org.bjca.signet.helper.bean;

import cn.org.bjca.signet.helper.protocol.RequestBase;
import java.util.ArrayList;
import java.util.List;

/**
 * Upload of the cached offline signatures.
 */
public class OfflineSignUploadBean extends RequestBase {
    private String msspId;
    private String signCert;
    /**
     * Starts as an empty ArrayList, so getSignDataInfos returns a list until setSignDataInfos
     * replaces it, possibly with null.
     */
    private List<OfflineSignDataInfos> signDataInfos = new ArrayList<OfflineSignDataInfos>();

    public String getMsspId() {
        return msspId;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public List<OfflineSignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }

    public void setSignDataInfos(List<OfflineSignDataInfos> signDataInfos) {
        this.signDataInfos = signDataInfos;
    }
}
