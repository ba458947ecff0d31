/*
 * Carries a uniqueId that has no setter; SignetView.onFinish takes it as its data.
 */
package cn.org.bjca.sdk.core.inner.beans;

/**
 * comment: 签名失败的数据
 */
public class SignBean {
    private String uniqueId;

    public String getUniqueId() {
        return uniqueId;
    }
}
