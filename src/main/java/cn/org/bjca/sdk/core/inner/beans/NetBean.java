/*
 * A parsed service answer. The data field has no setter, so it is filled only when JSON is parsed
 * into this object.
 */
package cn.org.bjca.sdk.core.inner.beans;

/**
 * comment: 服务端应答 {status, message, data}; status "200" is success
 */
public class NetBean {
    public static final String SUCCESS = "200";

    private String status;
    private String message;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Compares against the constant so that a null status counts as failure rather than throwing.
     */
    public boolean check() {
        return SUCCESS.equals(status);
    }
}
