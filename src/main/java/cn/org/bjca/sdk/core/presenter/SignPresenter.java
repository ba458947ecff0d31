/*
 * Runs the doctor-service side of signing. requestSign posts a RequestBean and, on a usable
 * answer, sends message 1005 with the sign group id to the given handler. signBatch posts the
 * signed results and sends message 1007 with any parsed answer. Parse and network failures never
 * reach the handler; the shared Listener ends the screen through the attached view instead.
 */
package cn.org.bjca.sdk.core.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.org.bjca.qrcode.sdk.QREntity;
import cn.org.bjca.qrcode.sdk.QRUtils;
import cn.org.bjca.sdk.core.activity.view.SignetView;
import cn.org.bjca.sdk.core.inner.beans.NetBean;
import cn.org.bjca.sdk.core.inner.beans.RequestBean;
import cn.org.bjca.sdk.core.inner.beans.SignedBatchBean;
import cn.org.bjca.sdk.core.inner.model.HttpRequestClient;
import cn.org.bjca.sdk.core.inner.values.ErrorCode;
import cn.org.bjca.sdk.core.inner.values.MessageStrings;
import cn.org.bjca.sdk.core.utils.JsonUtils;
import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.sdk.core.utils.network.HttpResultListener;
import cn.org.bjca.sdk.core.utils.network.entity.HttpResultEntity;
import cn.org.bjca.sdk.core.values.ConstantValue;
import cn.org.bjca.sdk.core.values.DoctorUrl;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Signing with the doctor service: asks it for the data to sign (its answer names the signet sign
 * group, message 1005), then submits the signed batch (message 1007 with the answer, and the batch
 * under "signedData").
 */
public class SignPresenter<V extends SignetView> {
    private final Activity activity;
    /**
     * This is null after detachView, and finish then drops errors without reporting them.
     */
    private V view;

    public SignPresenter(Activity activity) {
        this.activity = activity;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    /**
     * Any exception from the QR library is logged and turned into null, so callers must check for
     * null.
     */
    public QREntity parseQr(String qrData) {
        try {
            return QRUtils.analyzeQR(qrData);
        } catch (Exception e) {
            Logs.e("parseQr", e);
            return null;
        }
    }

    public void requestSign(RequestBean bean, final Handler handler) {
        String url = DoctorUrl.getInstance(activity).getSignData();
        HttpRequestClient.getInstance().postJson(url, bean, new Listener() {
            @Override
            void onAnswer(NetBean netBean) {
                // Only status "200" with data goes on to signing. Otherwise, for example with
                // "200" but no data, ErrorCode maps the status and the screen finishes with "0".
                if (netBean.check() && netBean.getData() != null) {
                    // With SignDataHandler as the target, the message runs on the main looper, so
                    // signing starts on the UI thread whichever thread delivered the answer.
                    handler.obtainMessage(1005, netBean.getData().getBusinessGroupId()).sendToTarget();
                } else {
                    finish(ErrorCode.getErrorCode(netBean.getStatus()), netBean.getMessage());
                }
            }
        });
    }

    public SignedBatchBean buildBatch(List<SignDataReturnInfo> signDatas) {
        SignedBatchBean bean = new SignedBatchBean();
        // A null list becomes an empty one, so the posted JSON holds an empty array rather than
        // leaving signDatas out.
        bean.setSignDatas(signDatas == null ? new ArrayList<SignDataReturnInfo>() : signDatas);
        return bean;
    }

    /**
     * The activity parameter shadows the field and is used only to pick the URL. The bean is
     * returned as it was passed in.
     */
    public SignedBatchBean signBatch(Activity activity, final SignedBatchBean bean, final Handler handler) {
        String url = DoctorUrl.getInstance(activity).getSignSubmit();
        HttpRequestClient.getInstance().postJson(url, bean, new Listener() {
            @Override
            void onAnswer(NetBean netBean) {
                // Unlike requestSign, every parsed answer goes to the handler whether or not it
                // succeeded, so the receiver must check the NetBean itself.
                Message msg = handler.obtainMessage(1007, netBean);
                Bundle data = new Bundle();
                // The batch travels in the message's data Bundle, which requires SignedBatchBean
                // to be Serializable.
                data.putSerializable("signedData", bean);
                msg.setData(data);
                msg.sendToTarget();
            }
        });
        return bean;
    }

    private void finish(String status, String msg) {
        if (view != null) {
            view.onFinish(status, msg, null);
        }
    }

    /** An answer that parses goes to onAnswer; otherwise the screen finishes with the error. */
    private abstract class Listener implements HttpResultListener {
        abstract void onAnswer(NetBean netBean);

        @Override
        public void onSuccess(HttpResultEntity result) {
            NetBean netBean = JsonUtils.toBean(result.getContent(), NetBean.class);
            if (netBean == null) {
                // Uses the same codes as CertPresenter: "007x001" when parsing gives null, and
                // "2001" on network failure.
                finish("007x001", MessageStrings.PARSE_FAILED);
            } else {
                onAnswer(netBean);
            }
        }

        @Override
        public void onFailure(HttpResultEntity result) {
            finish("2001", ConstantValue.ERROR_NET_TIP);
        }
    }
}
