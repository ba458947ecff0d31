/*
 * A result handed back to the SDK's caller. The constructor sets the status and message, setters
 * fill the optional fields, and Gson serializes the whole object.
 */
package cn.org.bjca.sdk.core.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * comment: 返回给调用方的结果 ("signBack" / "oauthBack")
 */
public class ResultBean {
    private String status;
    private String message;
    private String clientId;
    private List<String> uniqueIds;
    private List<String> failUniqueIds;
    private String stamp;
    private String stampPic;

    public ResultBean(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public void setFailUniqueIds(List<String> failUniqueIds) {
        this.failUniqueIds = failUniqueIds;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public void setStampPic(String stampPic) {
        this.stampPic = stampPic;
    }

    /**
     * Gson leaves out fields that are still null by default, so a result built with only a status
     * and message serializes to just those two keys.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
