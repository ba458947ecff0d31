/*
 * Extends RequestBase with a user type string and three nested beans: UserInfo, EnterpriseInfo and
 * DeviceInfo. Each has a getter and setter.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.DeviceInfo;
import cn.org.bjca.signet.helper.bean.EnterpriseInfo;
import cn.org.bjca.signet.helper.bean.UserInfo;

/**
 * Request of m2/activedevice.
 */
public class ActiveDeviceRequest extends RequestBase {
    /**
     * A plain string. Nothing here ties its value to whether userInfo or enterpriseInfo is filled,
     * so both may be set or both left null.
     */
    private String userType;
    private UserInfo userInfo;
    private EnterpriseInfo enterpriseInfo;
    /**
     * Stored by reference, like the other nested beans.
     */
    private DeviceInfo deviceInfo;

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public EnterpriseInfo getEnterpriseInfo() {
        return enterpriseInfo;
    }

    public void setEnterpriseInfo(EnterpriseInfo enterpriseInfo) {
        this.enterpriseInfo = enterpriseInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
