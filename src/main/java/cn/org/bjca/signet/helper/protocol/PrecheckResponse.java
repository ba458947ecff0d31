/*
 * Adds a single result string, with a getter and setter, to the common error fields.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/precheck.
 */
public class PrecheckResponse extends MSSPResponseBase {
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
