/*
 * Lets CertPresenter pass each certificate-page result to its attached view as a JsResultBean.
 */
package cn.org.bjca.sdk.core.activity.view;

import cn.org.bjca.sdk.core.inner.beans.JsResultBean;

/**
 * 证书页面视图
 */
public interface CertView {
    void callBackJsCarryParams(JsResultBean resultBean);
}
