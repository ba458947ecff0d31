/*
 * Wraps a list of IdCardTypeInfo entries, each holding one type string. The list has only a getter
 * and has no initial value.
 */
package cn.org.bjca.signet.helper.protocol;

import java.util.List;

/**
 * ID-card types allowed by the app configuration (GetIdCardTypeResponse.appConfig as JSON).
 */
public class IdCardTypeResponse {
    private List<IdCardTypeInfo> idcardType;

    public List<IdCardTypeInfo> getIdcardType() {
        return idcardType;
    }

    /**
     * Static, so no outer instance is needed to create it.
     */
    public static class IdCardTypeInfo {
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
