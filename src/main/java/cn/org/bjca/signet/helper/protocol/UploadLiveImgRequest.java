/*
 * Adds one image string to RequestBase, with a setter and no getter.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m2/uploadliveimage.
 */
public class UploadLiveImgRequest extends RequestBase {
    private String image;

    public void setImage(String image) {
        this.image = image;
    }
}
