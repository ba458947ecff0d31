/*
 * A main-thread handler that brings SignPresenter's network answers back into SignDataActivity. It
 * holds the activity only weakly, so a pending message does not keep a finished screen alive.
 */
package cn.org.bjca.sdk.core.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.org.bjca.sdk.core.activity.SignDataActivity;
import cn.org.bjca.sdk.core.manage.CertStore;

import java.lang.ref.WeakReference;

/**
 * SignDataActivity's messages: 1005 the sign group is ready (start signing), 1007 the batch was
 * submitted.
 */
public class SignDataHandler extends Handler {
    private final WeakReference<SignDataActivity> mWeakRef;

    public SignDataHandler(SignDataActivity activity) {
        super(Looper.getMainLooper());
        mWeakRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        SignDataActivity activity = mWeakRef.get();
        // A cleared reference means the screen is gone, so the message is dropped.
        if (activity == null) {
            return;
        }
        switch (msg.what) {
            case 1005:
                // msg.obj is the sign group id. String.valueOf turns null into the text "null"
                // rather than failing.
                CertStore.getCertInfo(activity).startSign(activity, String.valueOf(msg.obj));
                break;
            case 1007:
                activity.batchSignSuccess(msg);
                break;
        }
    }

    /**
     * Call this when the screen goes away. It drops the reference and every queued message, so
     * nothing pending runs afterwards.
     */
    public void clear() {
        mWeakRef.clear();
        removeCallbacksAndMessages(null);
    }
}
