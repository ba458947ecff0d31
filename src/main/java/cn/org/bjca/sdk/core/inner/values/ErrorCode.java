package cn.org.bjca.sdk.core.inner.values;

import cn.org.bjca.sdk.core.inner.beans.NetBean;

/**
 * 服务端状态码 -> SDK结果码: the service's success is "0"; any other status is passed on.
 */
public class ErrorCode {

    /**
     * For example, "200" becomes "0", "500" stays "500", and null stays null.
     */
    public static String getErrorCode(String serverStatus) {
        return NetBean.SUCCESS.equals(serverStatus) ? "0" : serverStatus;
    }
}
