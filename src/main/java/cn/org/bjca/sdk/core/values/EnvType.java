package cn.org.bjca.sdk.core.values;

/**
 * comment: 服务环境 (base URLs in EnvCheck)
 */
public enum EnvType {
    /**
     * Any type EnvCheck does not test for, here PUBLIC, gets its https default.
     */
    DEV, TEST, PUBLIC
}
