/*
 * User-facing messages for results. CertPresenter and SignPresenter send PARSE_FAILED when a
 * service answer parses to null.
 */
package cn.org.bjca.sdk.core.inner.values;

/**
 * 提示文字
 */
public class MessageStrings {
    public static final String MSG_EMPTY_CLIENT_ID = "clientId不能为空";
    public static final String MSG_NO_CERT = "证书不存在，请先下载证书";
    public static final String MSG_PARSE_FAILED = "数据解析失败";
    public static final String LOADING = "加载中...";
    public static final String NULL_RESULT = "签名结果为空";
    public static final String SIGN_DATA_INVALID = "签名数据无效";
    public static final String PARSE_FAILED = "服务端数据解析失败";
    public static final String NETWORK_FAILED = "网络请求失败";
}
