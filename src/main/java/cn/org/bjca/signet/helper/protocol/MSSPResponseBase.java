package cn.org.bjca.signet.helper.protocol;

/**
 * Common fields of every signing-service answer; errCode "0" is success.
 */
public class MSSPResponseBase {
    /**
     * A string, so compare it with "0" by equals; it is null when absent.
     */
    private String errCode;
    private String errMsg;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
