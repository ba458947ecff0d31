package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/regwithauthcode: the device activation's answer and the user's name.
 */
public class RegWithAuthCodeResponse extends ActiveDeviceResponse {
    /**
     * Adds only the name; msspID, accessToken and appPolicy come from ActiveDeviceResponse.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
