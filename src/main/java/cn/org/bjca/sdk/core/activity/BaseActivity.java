/*
 * Base activity that clears the cached PIN when created and checks runtime permissions on every
 * resume, opening the permission screen with request code 101 when any are missing. Activity
 * results that carry data are passed to the Signet message handler whenever a Signet instance is
 * obtained. Its Signet callbacks do nothing, and subclasses override the ones they need.
 */
package cn.org.bjca.sdk.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.org.bjca.sdk.core.inner.values.PinStore;
import cn.org.bjca.sdk.core.manage.CertManager;
import cn.org.bjca.sdk.core.permission.PermissionActivity;
import cn.org.bjca.sdk.core.permission.PermissionChecker;
import cn.org.bjca.signet.sdk.MessageControler;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignImgEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;
import cn.org.bjca.signet.sdk.SignetSDKInstance;

/**
 * 动态权限获取装饰类
 */
public class BaseActivity extends Activity implements SignetCallBack {

    /**
     * Built in onCreate, which runs before onResume, so it is set when checkPermission is called
     * from onResume.
     */
    private PermissionChecker mPermissionsChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating any activity of this type resets the PIN held by the PinStore singleton to
        // null.
        PinStore.getInstance().setPin(null);
        mPermissionsChecker = new PermissionChecker(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SignetSDKInstance instance = CertManager.getSignetInstance(this);
        // The result goes to MessageControler only when a Signet instance is obtained and the
        // result intent is non-null; the permission-screen check below runs either way.
        if (instance != null) {
            if (data != null) {
                MessageControler.messageHandle(this, data);
            }
        }
        //权限页面返回结果为1时关闭当前界面
        if (requestCode == 101 && resultCode == 1){
            // Request code 101 is the one startPermissionsActivity uses, so only the permission
            // screen returning result code 1 closes this activity.
            finish();
        }
    }

    /**
     * These SignetCallBack methods are empty; CertMainActivity overrides registerCallBack and
     * findBackUserCallBack.
     */
    @Override
    public void signDataCallBack(ResultEntity e) {
    }

    @Override
    public void findBackUserCallBack(ResultEntity e) {
    }

    @Override
    public void loginCallBack(ResultEntity e) {
    }

    @Override
    public void qrLoginCallBack(ResultEntity e) {
    }

    @Override
    public void registerCallBack(ResultEntity e) {
    }

    @Override
    public void qrRegisterCallBack(ResultEntity e) {
    }

    @Override
    public void qrSignDataCallBack(ResultEntity e) {

    }

    @Override
    public void setSignImageCallBack(SignImgEntity e) {

    }

    @Override
    public void signDocuCallBack(ResultEntity resultEntity) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the permission screen, so that screen
        // opens again while any permission is still lacking.
        checkPermission();
    }

    private void startPermissionsActivity() {
        PermissionActivity.startForResult(this, 101, PermissionChecker.PERMISSIONS);
    }

    /**
     * 检测权限
     */
    public void checkPermission() {
        // 缺少权限时, 进入权限配置页面
        if (mPermissionsChecker.lacksPermissions(PermissionChecker.PERMISSIONS)) {
            startPermissionsActivity();
        }
    }

}
