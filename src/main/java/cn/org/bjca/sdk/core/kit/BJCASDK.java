/*
 * A static access point that returns one shared SDKManager as an SdkInterface.
 */
package cn.org.bjca.sdk.core.kit;

/**
 * comment: SDK入口
 */
public final class BJCASDK {

    private static final SdkInterface INSTANCE = new SDKManager();

    private BJCASDK() {
    }

    public static SdkInterface getInstance() {
        return INSTANCE;
    }
}
