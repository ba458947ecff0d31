/*
 * The callback through which SignPresenter ends a sign screen with a status, a message and data.
 */
package cn.org.bjca.sdk.core.activity.view;

import cn.org.bjca.sdk.core.inner.beans.SignBean;

/**
 * 签名界面视图
 */
public interface SignetView {
    void onFinish(String status, String msg, SignBean data);
}
