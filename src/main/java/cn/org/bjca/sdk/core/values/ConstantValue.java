/*
 * Holds the message text for a failed network connection.
 */
package cn.org.bjca.sdk.core.values;

/**
 * comment: 常量
 */
public class ConstantValue {
    public static final String ERROR_NET_TIP = "网络连接失败，请检查网络后重试";
}
