package cn.org.bjca.sdk.core.utils.network;

import cn.org.bjca.sdk.core.utils.network.entity.HttpResultEntity;

/**
 * comment: 网络请求回调 (on the main thread); onSuccess for HTTP 200
 */
public interface HttpResultListener {
    void onSuccess(HttpResultEntity result);

    /**
     * Called for every status but 200, including 0 when nothing came back. Content is then null.
     */
    void onFailure(HttpResultEntity result);
}
