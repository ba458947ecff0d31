/*
 * Holds one stamp type with no setter, so only deserialization can fill it.
 */
package cn.org.bjca.sdk.core.inner.beans;

/**
 * comment: 旧版业务数据
 */
public class BusinessBean {
    private String stampType;

    public String getStampType() {
        return stampType;
    }
}
