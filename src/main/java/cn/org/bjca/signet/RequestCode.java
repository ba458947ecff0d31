package cn.org.bjca.signet;

/**
 * 功能：请求码
 */
public class RequestCode {

    /**
     * 签名请求码
     */
    public final static int RESQ_SIGN = 1001;
    /**
     * 用户名密码登录请求码
     */
    public final static int RESQ_LOGIN = 1002;
    /**
     * 二维码注册请求码
     */
    public final static int RESQ_QR_REG = 1003;
    /**
     * 二维码登录请求码
     */
    public final static int RESQ_QR_LOGIN = 1004;
    /**
     * 单向认证请求码
     */
    public final static int RESQ_REG = 1005;
    /**
     * 二维码签名请求码
     */
    public final static int RESQ_QR_SIGN = 1008;
    /**
     * 二维码签名企业请求码
     */
    public final static int RESQ_QR_SIGN_ENTREPRISE = 1039;
    /**
     * 企业印章签名请求码
     */
    public final static int RESQ_ENTERPRISESEAL = 1038;
    /**
     * 加盖企业印章（返回地址为base64）
     */
    public final static int RESQ_ENTERPRISESEAL_SINGLE = 1040;
    /**
     * 加盖企业印章（返回地址为签章坐标）
     */
    public final static int RESQ_ENTERPRISESEAL_IMAGE_SINGLE = 1041;

    /**
     * 异常码
     */
    public final static int RESQ_NO = -1;
    /**
     * 设置签名图片请求码
     */
    public final static int RESQ_SET_SIGN_IMG = 1010;
    /**
     * 个人印章查找
     */
    public final static int RESQ_FIND_BACK_SIGNET = 1011;
    /**
     * 个人印章查找返回的是图片base64
     */
    public final static int RESQ_PERSONAL_SIGN_IMAGE = 1043;
    /**
     * 自注册请求码
     */
    public final static int RESQ_SELF_REG = 1012;
    /**
     * 签名采图请求码
     */
    public final static int RESQ_CAP_SIGN_IMG = 1013;
    /**
     * 自注册回显信息界面 请求码
     */
    public final static int RESQ_SELF_REG_INFO = 1014;
    /**
     * 身份证提取信息
     */
    public final static int RESQ_SELF_REG_GET_OCR = 1015;
    /**
     * 注销请求码
     */
    public final static int RESQ_USER_EXIT = 1006;
    /**
     * 匿名注册(无论用户是否存在，直接返回新生成证书)
     */
    public final static int RESQ_ANONYMOUS_REG = 1020;
    /**
     * 个人证书查询(加密输入证书序列号，返回证书公钥，个人信息)
     */
    public final static int RESQ_FIND_BACK_USER = 1007;
    /**
     * 企业印章查询(加密输入证书序列号，返回证书公钥，个人信息)
     */
    public final static int RESQ_FIND_BACK_ENTERPRISE = 1037;
    /**
     * 企业印章信息查询
     */
    public final static int RESQ_FIND_BACK_ENTERPRISE_SIGNET = 1034;
    /**
     * 明文加盖图章接口 返回图片base64
     */
    public final static int RESQ_SIGN_DOCU_IMAGE = 1042;
    /**
     * 支持群解模式 (返回证书列表)
     */
    public final static int RESQ_SIGN_GROUP = 1035;
    /**
     * 增加群解模式接口，返回验证码
     */
    public final static int RESQ_SIGN_GROUP_RETURNPIN = 1044;
    /**
     * 增加群解模式接口，证书（二维码）
     * 返回验证码
     */
    public final static int RESQ_SIGN_GROUP_WITHPIN = 1045;
    /**
     * 纯明文加盖图章  返回签章坐标
     */
    public final static int RESQ_SIGN_DOCU = 1009;
    /**
     * 追加印章
     */
    public final static int RESQ_ADD_SIGN = 1036;
    /**
     * 启用指纹
     */
    public final static int RESQ_ENABLE_FINGER = 1031;
    /**
     * 取消指纹
     */
    public final static int RESQ_DISABLE_FINGER = 1032;
    /**
     * 离线个人证书申请
     */
    public static final int RESQ_REQ_OFFLINE_CERT = 1050;
    /**
     * 离线个人证书申请，返回单个签名值
     */
    public static final int RESQ_REQ_OFFLINE_SINGLESIGN = 1051;
    /**
     * 离线个人证书申请，返回多个签名值，以“#”连接
     */
    public static final int RESQ_REQ_OFFLINE_BATCHSIGN = 1052;
}
