// Stand-in for the OpenIM SDK's kit (a sign-in and chat service that cannot be had here): login
// succeeds for a non-empty user id and password, and both intents open StandInImActivity.
package com.alibaba.mobileim;

import android.content.Context;
import android.content.Intent;

import com.alibaba.mobileim.channel.event.IWxCallback;

public class YWIMKit {
    private final Context context;
    private final String userId;

    YWIMKit(Context context, String userId, String appKey) {
        this.context = context;
        this.userId = userId;
    }

    public IYWLoginService getLoginService() {
        return new IYWLoginService() {
            @Override
            public void login(YWLoginParam param, IWxCallback callback) {
                // The password is never checked against anything, unlike the OpenIM service, which
                // verifies it at sign-in.
                if (param.userId == null || param.userId.isEmpty() || param.password == null || param.password.isEmpty()) {
                    callback.onError(-1, "user id and password are required");
                } else {
                    callback.onSuccess(param.userId);
                }
            }
        };
    }

    public Intent getConversationActivityIntent() {
        return new Intent(context, StandInImActivity.class).putExtra(StandInImActivity.EXTRA_TEXT, "Conversations of " + userId);
    }

    public Intent getChattingActivityIntent(String targetUserId, String appKey) {
        return new Intent(context, StandInImActivity.class).putExtra(StandInImActivity.EXTRA_TEXT, "Chat of " + userId + " with " + targetUserId);
    }
}
