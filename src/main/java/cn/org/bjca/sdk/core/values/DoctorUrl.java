package cn.org.bjca.sdk.core.values;

import android.content.Context;

import cn.org.bjca.sdk.core.inner.values.PinStore;
import cn.org.bjca.sdk.core.kit.SdkInterface.PageNum;

/**
 * comment: 医生服务地址, under the base URL of the current environment (PinStore's EnvType).
 */
public class DoctorUrl {
    /** Pages by PageNum: INDEX, SET_STAMP, CERT_UPDATE. */
    private static final String[] PAGES = {"ywq/index.html", "ywq/stamp.html", "ywq/certupdate.html"};
    /**
     * One instance serves all callers. The environment is read anew on each call.
     */
    private static final DoctorUrl INSTANCE = new DoctorUrl();

    /**
     * The context is not used.
     */
    public static DoctorUrl getInstance(Context context) {
        return INSTANCE;
    }

    public String getBaseUrl() {
        // Read each time, so a change of EnvType in PinStore applies to the next URL built.
        return EnvCheck.getUrlByEnvType(PinStore.getInstance().getEnvType());
    }

    public String getIndexPage(int pageNum) {
        // pageNum indexes PAGES directly. A value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return getBaseUrl() + PAGES[pageNum];
    }

    /** The index page: the back key there closes the certificate screen. */
    public String getIndexPrefixes() {
        return getIndexPage(PageNum.INDEX);
    }

    public String getUserInfo() {
        return getBaseUrl() + "ywq/api/userinfo";
    }

    public String getOAuthToken() {
        return getBaseUrl() + "ywq/api/oauth";
    }

    /** 获取待签数据 */
    public String getSignData() {
        return getBaseUrl() + "ywq/api/signdata";
    }

    /** 提交签名结果 */
    public String getSignSubmit() {
        return getBaseUrl() + "ywq/api/signsubmit";
    }

    /** 协同签名服务 (signet) */
    public String getXbyUrl() {
        // Every path here is relative and relies on getBaseUrl ending with "/".
        return getBaseUrl() + "MSSPServer/m/";
    }
}
