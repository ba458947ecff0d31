// Stand-in for the OpenIM SDK's IWxCallback (the IM service cannot be had here).
package com.alibaba.mobileim.channel.event;

public interface IWxCallback {
    void onSuccess(Object... result);

    void onProgress(int progress);

    void onError(int code, String info);
}
