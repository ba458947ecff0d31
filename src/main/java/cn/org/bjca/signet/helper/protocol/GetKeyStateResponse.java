/*
 * Adds a state string and a long lockTime to MSSPResponseBase; both can only be read through this
 * class.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/getuserkeystate; lockTime in seconds.
 */
public class GetKeyStateResponse extends MSSPResponseBase {
    private String state;
    private long lockTime;

    public String getState() {
        return state;
    }

    public long getLockTime() {
        return lockTime;
    }
}
