/*
 * The status, message and data sent to the certificate page. CertPresenter uses the three-argument
 * constructor, and the empty constructor is available to Gson.
 */
package cn.org.bjca.sdk.core.inner.beans;

/**
 * comment: 返回给证书页面的结果, passed to the page's callback(json)
 */
public class JsResultBean {
    private String status;
    private String message;
    private DataBean data;

    public JsResultBean() {
    }

    public JsResultBean(String status, String message, DataBean data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }
}
