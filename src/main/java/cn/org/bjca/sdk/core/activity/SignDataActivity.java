/*
 * Signs a batch of sign-data ids passed in by the caller and returns the outcome. onCreate reads a
 * RequestBean from the "batchRequstBean" extra, keeps its id list and calls requestSign with a
 * SignDataHandler. signDataCallBack compares the signed items with the requested ids to find the
 * ones that failed, stores a non-empty PIN and builds the batch. It submits the batch with
 * signBatch and keeps the returned bean in mSignedBatchBean. batchSignSuccess reports the client
 * id, all requested ids, the failed ids and the stamp. onFinish reports errors, using
 * RESULT_CANCELED only for code "3000". A remembered PIN opens RememberActivity (request 3001)
 * before the screen finishes.
 */
package cn.org.bjca.sdk.core.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.org.bjca.sdk.core.manage.StampProvider;
import cn.org.bjca.sdk.core.activity.view.MaterialDialog;
import cn.org.bjca.sdk.core.activity.view.SignetView;
import cn.org.bjca.sdk.core.presenter.SignDataHandler;
import cn.org.bjca.sdk.core.presenter.SignPresenter;
import cn.org.bjca.sdk.core.bean.ResultBean;
import cn.org.bjca.sdk.core.inner.beans.NetBean;
import cn.org.bjca.sdk.core.inner.beans.RequestBean;
import cn.org.bjca.sdk.core.inner.beans.SignBean;
import cn.org.bjca.sdk.core.inner.beans.SignedBatchBean;
import cn.org.bjca.sdk.core.inner.values.ErrorCode;
import cn.org.bjca.sdk.core.inner.values.MessageStrings;
import cn.org.bjca.sdk.core.inner.values.PinStore;
import cn.org.bjca.sdk.core.utils.DialogUtils;
import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.wsecx.outter.WSecurityEnginePackage;

import java.util.ArrayList;
import java.util.List;

public class SignDataActivity extends BaseActivity implements SignetView {
    public static String mAppIdTemp;
    public MaterialDialog mMaterialDialog = null;
    private String pin = "";
    private ProgressDialog mLoadingDialog;
    private SignedBatchBean mSignedBatchBean;
    private SignPresenter<SignetView> mPresenter;
    private SignDataHandler mHandler;
    /**
     * Every requested id, reported in full by batchSignSuccess even when some of them failed.
     */
    private List<String> mUniqueIds;
    private String mClientId;
    private FrameLayout mFrameLayout;
    private TextView mTvLoading;
    /**
     * Stays null unless the signing result returned fewer items than were requested.
     */
    private List<String> mFailureUniqueIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initRootView());
        mLoadingDialog = DialogUtils.getLoading(this, MessageStrings.LOADING);
        mPresenter = new SignPresenter<>(this);
        mPresenter.attachView(this);
        mHandler = new SignDataHandler(this);

        Intent intent = getIntent();
        WSecurityEnginePackage.init(getApplicationContext());
        try {
            mClientId = intent.getStringExtra("clientId");
            // A missing or non-RequestBean extra makes the next lines throw. That exception is
            // caught below and closes with "007x001".
            RequestBean bean = (RequestBean) intent.getSerializableExtra("batchRequstBean");

            mUniqueIds = bean.getSignDataIdList();
            mPresenter.requestSign(bean, mHandler);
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
        Intent intent = new Intent();
        ResultBean resultBean = new ResultBean(status, msg);
        if (data != null) {
            List<String> uniqueIds = new ArrayList<>();
            uniqueIds.add(data.getUniqueId());
            resultBean.setUniqueIds(uniqueIds);
            // Failed ids are attached only when a SignBean is given. Error exits called with null
            // data carry neither list.
            resultBean.setFailUniqueIds(mFailureUniqueIds);
        }
        intent.putExtra("signBack", resultBean.toJson());
        // Only "3000" (cancel or empty result) is reported as RESULT_CANCELED. The JSON is
        // attached in both cases.
        if (status.equals("3000")) {
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
        finish();
    }


    @Override
    public void signDataCallBack(final ResultEntity resultEntity) {
        if (resultEntity == null) {
            onFinish("3000", MessageStrings.NULL_RESULT, null);
        } else if (TextUtils.equals(resultEntity.getStatus(), "0000")) {
            List<SignDataReturnInfo> signDatas = resultEntity.getSignDatas();
            // Failed ids are the requested ids minus the returned business ids. For example,
            // requesting [a, b, c] and getting back items for a and c leaves [b]. With an equal or
            // larger count the list stays null.
            if (mUniqueIds.size() > signDatas.size()) {
                mFailureUniqueIds = new ArrayList<>();
                mFailureUniqueIds.addAll(mUniqueIds);
                for (int i = 0; i < signDatas.size(); i++) {
                    mFailureUniqueIds.remove(signDatas.get(i).getBusinessId());
                }
            }
            String userpin = resultEntity.getUserPin();
            String signId = resultEntity.getSignId();
            // An empty PIN leaves the previously stored PIN unchanged.
            if (!TextUtils.isEmpty(userpin)) {
                PinStore.getInstance().setPin(userpin);
            }

            if (mLoadingDialog != null)
                mLoadingDialog.show();
            if (mPresenter != null) {

                SignedBatchBean signedBatchBean = mPresenter.buildBatch(signDatas);
                signedBatchBean.setClientId(mClientId);
                signedBatchBean.setBusinessGroupId(signId);
                // The bean returned by signBatch is kept because batchSignSuccess reads its client
                // id.
                mSignedBatchBean = mPresenter.signBatch(this, signedBatchBean, mHandler);
            }

        } else if (resultEntity.getStatus().equals("E0006")) {// 取消
            this.onFinish("3000", resultEntity.getMsg(), null);
        } else if (resultEntity.getMsg().contains("网络连接")) {
            this.onFinish("2001", resultEntity.getMsg(), null);
        } else {
            this.onFinish("007x001", resultEntity.getMsg(), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3001 is RememberActivity from savePin. The result was already set in
        // batchSignSuccess, so this screen just finishes.
        if (requestCode == 3001) {
            finish();
        }
        if (resultCode == 0) {
            setResult(0);
            finish();
        }
    }


    @Override
    public void finish() {
        // Clearing the dialog and presenter makes batchSignSuccess and signDataCallBack skip their
        // work after finish.
        mLoadingDialog = null;
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        mPresenter = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        // Drops the handler's pending work when the screen is destroyed.
        mHandler.clear();
    }

    /**
     * Does nothing once finish has nulled mLoadingDialog. The server NetBean in msg.obj supplies
     * the status, mapped through ErrorCode, and the message.
     */
    public void batchSignSuccess(Message msg) {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            Intent intent = new Intent();
            NetBean netBean = (NetBean) msg.obj;
            ResultBean resultBean = new ResultBean(ErrorCode.getErrorCode(netBean.getStatus()), netBean.getMessage());
            resultBean.setClientId(mSignedBatchBean.getClientId());
            resultBean.setUniqueIds(mUniqueIds);
            resultBean.setFailUniqueIds(mFailureUniqueIds);
            String stamp = StampProvider.getStamp(this);
            String stampPic = StampProvider.getStampPic(this);
            resultBean.setStamp(stamp);
            resultBean.setStampPic(stampPic);
            intent.putExtra("signBack", resultBean.toJson());
            setResult(RESULT_OK, intent);
            // With a remembered PIN, finishing waits for RememberActivity to return through
            // onActivityResult.
            if (!savePin()) {
                finish();
            }
        }
    }

    /**
     * Returns true only when RememberActivity was started, so the caller leaves finishing to
     * onActivityResult.
     */
    private boolean savePin() {
        if (PinStore.getInstance().isRemembered()) {
            startActivityForResult(new Intent(SignDataActivity.this, RememberActivity.class), 3001);
            return true;
        }
        return false;
    }
}
