// Stand-in for the QR text parser library of the doctor SDK (cn.org.bjca.qrcode.sdk).
package cn.org.bjca.qrcode.sdk;

/**
 * A scanned QR text: its template ("b" QR login, "c" QR sign) and the fields of that template.
 */
public class QREntity {
    private String templateId;
    private String uuid;
    private String data;
    private String content;

    public String getTemplateId() {
        return templateId;
    }

    /** QR login: the login session id. */
    public String getUuid() {
        return uuid;
    }

    /** QR login: the challenge that the certificate signs. */
    public String getData() {
        return data;
    }

    /** QR sign: the sign-data id. */
    public String getContent() {
        return content;
    }
}
