// Stand-in for the QR text parser library of the doctor SDK (cn.org.bjca.qrcode.sdk).
package cn.org.bjca.qrcode.sdk;

import com.google.gson.Gson;

/**
 * Reads the QR texts of the doctor service. A QR text is a JSON object:
 * {"templateId":"b","uuid":session id,"data":challenge} for a QR login and
 * {"templateId":"c","content":sign-data id} for a QR sign.
 */
public class QRUtils {

    public static QREntity analyzeQR(String qrText) throws Exception {
        QREntity entity = new Gson().fromJson(qrText, QREntity.class);
        if (entity == null) {
            throw new Exception("empty QR text");
        }
        return entity;
    }

    public static String getTemplateId(String qrText) throws Exception {
        return analyzeQR(qrText).getTemplateId();
    }
}
