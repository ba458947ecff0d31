/*
 * Pairs an mssp id with a name. Both are plain strings with getters and setters, and nothing here
 * requires them to be unique or non-null.
 */
package cn.org.bjca.signet.helper.params;

/**
 * One entry of the local user list.
 */
public class ParamUserRef {
    private String msspID;
    private String name;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
