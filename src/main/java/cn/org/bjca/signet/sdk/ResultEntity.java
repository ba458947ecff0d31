/*
 * A plain mutable holder for one operation's outcome: status and message, the signing output, a
 * certificate, an account id, a PIN, a request code and a list of per-item sign results. Every
 * field starts null, or 0 for requestCode, until its setter runs, and each getter returns exactly
 * what was stored.
 */
package cn.org.bjca.signet.sdk;

import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;
import java.util.List;

/**
 * Result of a signet operation, handed to SignetCallBack.
 */
public class ResultEntity {
    /**
     * status and msg are free strings; nothing here checks them against a set of codes.
     */
    private String status;
    private String msg;
    private String signId;
    private String signData;
    private String cert;
    private String msspID;
    private String userPin;
    private int requestCode;
    /**
     * The setter keeps the caller's list object itself, so later changes to that list show through
     * getSignDatas.
     */
    private List<SignDataReturnInfo> signDatas;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getUserPin() {
        return userPin;
    }

    public void setUserPin(String userPin) {
        this.userPin = userPin;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public List<SignDataReturnInfo> getSignDatas() {
        return signDatas;
    }

    public void setSignDatas(List<SignDataReturnInfo> signDatas) {
        this.signDatas = signDatas;
    }
}
