/*
 * Adds one image string to RequestBase, with a setter and no getter.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m/updatepersonalseal.
 */
public class UpdateUserSealRequest extends RequestBase {
    private String image;

    public void setImage(String image) {
        this.image = image;
    }
}
