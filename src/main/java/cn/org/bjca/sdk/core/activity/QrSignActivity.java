/*
 * Runs a signing job identified by a scanned QR and returns the outcome to the caller. onCreate
 * parses "qrData" with SignPresenter, treats the QR content as the only sign-data id and calls
 * requestSign with mHandler. MyHandler passes the sign info in message 1005 to CertInfo.startSign
 * and sends message 1007 to signSuccess. signDataCallBack takes the signing result, stores the
 * PIN, builds a SignedBatchBean and submits it with signBatch. Results go back as JSON under
 * "signBack". When PinStore reports a remembered PIN, RememberActivity (request 3001) is opened
 * and the screen finishes only after it returns. onFinish is the exit for errors and cancellation.
 */
package cn.org.bjca.sdk.core.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.org.bjca.qrcode.sdk.QREntity;
import cn.org.bjca.sdk.core.manage.CertStore;
import cn.org.bjca.sdk.core.manage.StampProvider;
import cn.org.bjca.sdk.core.activity.view.MaterialDialog;
import cn.org.bjca.sdk.core.activity.view.SignetView;
import cn.org.bjca.sdk.core.presenter.SignPresenter;
import cn.org.bjca.sdk.core.bean.ResultBean;
import cn.org.bjca.sdk.core.inner.beans.NetBean;
import cn.org.bjca.sdk.core.inner.beans.RequestBean;
import cn.org.bjca.sdk.core.inner.beans.SignBean;
import cn.org.bjca.sdk.core.inner.beans.SignedBatchBean;
import cn.org.bjca.sdk.core.inner.model.CertInfo;
import cn.org.bjca.sdk.core.inner.values.ErrorCode;
import cn.org.bjca.sdk.core.inner.values.MessageStrings;
import cn.org.bjca.sdk.core.inner.values.PinStore;
import cn.org.bjca.sdk.core.utils.CommUtils;
import cn.org.bjca.sdk.core.utils.DialogUtils;
import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.wsecx.outter.WSecurityEnginePackage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class QrSignActivity extends BaseActivity implements SignetView {
    public MaterialDialog mMaterialDialog = null;
    private ProgressDialog mLoadingDialog;
    private SignedBatchBean mSignedBatchBean;
    private SignPresenter<SignetView> mPresenter;
    /**
     * MyHandler holds the activity weakly so queued messages do not keep a finished activity
     * reachable. onDestroy clears both the reference and the queue.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Holds the single scanned id, which signSuccess reports as the signed ids.
     */
    private List<String> mUniqueIds;
    private String mClientId;
    private FrameLayout mFrameLayout;
    private TextView mTvLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initRootView());
        mLoadingDialog = DialogUtils.getLoading(this, MessageStrings.LOADING);
        mPresenter = new SignPresenter<>(this);
        mPresenter.attachView(this);
        Intent intent = getIntent();
        WSecurityEnginePackage.init(getApplicationContext());
        // Any exception while reading extras or building the request closes with "007x001" and the
        // exception's message.
        try {
            mClientId = intent.getStringExtra("clientId");
            String qrData = intent.getStringExtra("qrData");
            QREntity qrEntity = mPresenter.parseQr(qrData);
            // A QR without content finishes the screen with "2002", as a bad QR does in QrOAuthActivity.
            if (qrEntity != null && !TextUtils.isEmpty(qrEntity.getContent())) {
                String signDataId = qrEntity.getContent();
                RequestBean bean = new RequestBean();

                bean.setClientId(mClientId);
                bean.setDeviceId(CommUtils.getDeviceId(this));
                bean.setOpenId(CertStore.getCertInfo(this).getOpenId());
                List<String> signDataIdList = new ArrayList<>();
                signDataIdList.add(signDataId);
                bean.setSignDataIdList(signDataIdList);
                // The same one-element list is sent in the request and kept for the result, e.g.
                // content "abc" gives ["abc"] in both.
                mUniqueIds = signDataIdList;
                // The request goes out together with mHandler, whose handleMessage below
                // dispatches messages 1005 and 1007.
                if (mPresenter != null)
                    mPresenter.requestSign(bean, mHandler);
            } else {
                onFinish("2002", "二维码解析失败", null);
            }
        } catch (Exception e) {
            Logs.e(e);
            onFinish("007x001", e.getMessage(), null);
        }

    }

    private FrameLayout initRootView() {
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTvLoading = new TextView(this);
        mTvLoading.setText(MessageStrings.LOADING);
        mTvLoading.setBackgroundColor(Color.WHITE);
        mTvLoading.setVisibility(View.GONE);
        mTvLoading.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mFrameLayout.addView(mTvLoading, params);
        return mFrameLayout;
    }

    @Override
    public void onFinish(String status, String msg, SignBean data) {
        // The result code is always RESULT_OK, so the status inside the "signBack" JSON is what
        // tells the caller whether signing failed.
        Intent intent = new Intent();
        ResultBean resultBean = new ResultBean(status, msg);
        if (data != null) {
            // Only the single id from the data is reported, not the ids of the field mUniqueIds.
            List<String> uniqueIds = new ArrayList<>();
            uniqueIds.add(data.getUniqueId());
            resultBean.setUniqueIds(uniqueIds);
        }
        intent.putExtra("signBack", resultBean.toJson());
        setResult(RESULT_OK, intent);
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
        finish();
    }

    @Override
    public void signDataCallBack(final ResultEntity resultEntity) {
        if (resultEntity == null) {
            onFinish("3000", MessageStrings.NULL_RESULT, null);
        } else if (TextUtils.equals(resultEntity.getStatus(), "0000")) {
            String userpin = resultEntity.getUserPin();
            String signId = resultEntity.getSignId();
            // The PIN from the signing result is stored even when it is empty.
            PinStore.getInstance().setPin(userpin);
            List<SignDataReturnInfo> signDatas = resultEntity.getSignDatas();

            // The batch is built and submitted only while mLoadingDialog is non-null. finish sets
            // it to null, so a result arriving after finish does nothing.
            if (mLoadingDialog != null) {
                mLoadingDialog.show();
                SignedBatchBean signedBatchBean = mPresenter.buildBatch(signDatas);
                signedBatchBean.setClientId(mClientId);
                // The sign id of the result becomes the batch's business group id, alongside the
                // client id from the launching intent.
                signedBatchBean.setBusinessGroupId(signId);
                if (mPresenter != null)
                    mPresenter.signBatch(this, signedBatchBean, mHandler);
            }
        } else if (resultEntity.getStatus().equals("E0006")) {// 取消
            onFinish("3000", resultEntity.getMsg(), null);
        } else {
            onFinish("007x001", resultEntity.getMsg(), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3001 is RememberActivity, opened by savePin after the result was already set in
        // signSuccess. Its return finishes this screen whatever it reports.
        if (requestCode == 3001) {
            finish();
        }
        if (resultCode == 0) {
            // A cancelled child replaces the earlier result with a bare RESULT_CANCELED that
            // carries no data.
            setResult(0);
            finish();
        }
    }

    /**
     * Runs only while mLoadingDialog is non-null, i.e. before finish. The server NetBean in
     * msg.obj supplies the mapped status and message. The client id comes from the bundled batch,
     * and StampProvider supplies the stamp and stamp picture.
     */
    private void signSuccess(Message msg) {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            Intent intent = new Intent();
            NetBean netBean = (NetBean) msg.obj;
            SignedBatchBean signedBatchBean = null;
            Bundle bundle = msg.getData();
            // signedData is read from the message's Bundle. If it is not a SignedBatchBean,
            // signedBatchBean stays null and the getClientId call below throws.
            Object obj = bundle.get("signedData");
            ResultBean resultBean = new ResultBean(ErrorCode.getErrorCode(netBean.getStatus()),
                    netBean.getMessage());
            if (obj instanceof SignedBatchBean) {
                signedBatchBean = (SignedBatchBean) bundle.get("signedData");
            }

            if (resultBean != null)
                resultBean.setClientId(signedBatchBean.getClientId());
            resultBean.setUniqueIds(mUniqueIds);
            String stamp = StampProvider.getStamp(this);
            String stampPic = StampProvider.getStampPic(this);
            resultBean.setStamp(stamp);
            resultBean.setStampPic(stampPic);
            intent.putExtra("signBack", resultBean.toJson());
            setResult(RESULT_OK, intent);

            // When the PIN is remembered, finishing waits for RememberActivity to return via
            // onActivityResult.
            if (!savePin()) {
                finish();
            }
        }
    }

    /**
     * Returns true only when RememberActivity was started, telling the caller not to finish yet.
     */
    private boolean savePin() {
        if (PinStore.getInstance().isRemembered()) {
            startActivityForResult(new Intent(QrSignActivity.this, RememberActivity.class), 3001);
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        mLoadingDialog = null;
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        mPresenter = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The presenter may already be null here because finish clears it.
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        mHandler.clear();
        super.onDestroy();
    }

    private class MyHandler extends Handler {
        private WeakReference<QrSignActivity> mWeakRef;

        public MyHandler(QrSignActivity activity) {
            mWeakRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected activity means the screen is gone, so the message is dropped.
            QrSignActivity activity = mWeakRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case 1005:
                    // msg.obj is converted with String.valueOf, so a null obj becomes the text
                    // "null" before it reaches startSign.
                    String signInfo = String.valueOf(msg.obj);
                    Context context = mWeakRef.get();
                    CertInfo certInfo = CertStore.getCertInfo(context);
                    certInfo.startSign(context, signInfo);
                    break;
                case 1007:
                    mWeakRef.get().signSuccess(msg);
                    break;
            }
        }

        /**
         * Passing null to removeCallbacksAndMessages removes every pending message and callback of
         * this handler.
         */
        public void clear() {
            mWeakRef.clear();
            removeCallbacksAndMessages(null);
        }
    }
}
