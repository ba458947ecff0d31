package cn.org.bjca.sdk.core.values;

/**
 * comment: 结果码
 */
public class ConstantParams {
    /** 二维码无法解析或业务无法处理 */
    public static final int QR_ANALYZE_ERROR = 2002;
}
