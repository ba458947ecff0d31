/*
 * Holds a stamp value and picture with no setters; LegacyData returns an empty instance.
 */
package cn.org.bjca.sdk.core.inner.beans;

/**
 * comment: 旧版用户信息 (印章)
 */
public class UserInnerBean {
    private String stampValue;
    private String stampPic;

    public String getStampValue() {
        return stampValue;
    }

    public String getStampPic() {
        return stampPic;
    }
}
