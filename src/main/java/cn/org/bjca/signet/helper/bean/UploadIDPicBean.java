package cn.org.bjca.signet.helper.bean;

import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;

/**
 * Answer of an ID-card picture upload.
 */
public class UploadIDPicBean extends MSSPResponseBase {
    /**
     * The id that SelfRegUserInfo takes as a picture reference.
     */
    private String fileId;

    public String getFileId() {
        return fileId;
    }
}
