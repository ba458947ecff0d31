/*
 * Activates the device with the server and then either starts a face live check or passes the
 * result to the signing bridge. onPreExecute shows a progress dialog and completes the request
 * with the app id, device info and user type. doInBackground posts the request to
 * "m2/activedevice" and reports success only when the error code is "0". On success, onPostExecute
 * saves the policy, MSSP id, token and user name in cipher storage, and the stored policy decides
 * between the two next steps. On failure, it shows the error in a dialog whose close button
 * reports "E0006". The errMsg and response fields carry results from the background thread to the
 * UI thread.
 */
package cn.org.bjca.signet.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.ocr.callback.ResultCallBack;
import cn.org.bjca.ocr.core.Bulider;
import cn.org.bjca.ocr.core.LiveActivity;
import cn.org.bjca.ocr.utils.FileUtil;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.bean.AppPolicy;
import cn.org.bjca.signet.helper.bean.EnterpriseInfo;
import cn.org.bjca.signet.helper.bean.UserInfo;
import cn.org.bjca.signet.helper.protocol.ActiveDeviceRequest;
import cn.org.bjca.signet.helper.protocol.ActiveDeviceResponse;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.invoke.SignetFactory;
import cn.org.bjca.signet.main.CommonSigner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The suppression covers the SimpleDateFormat in onPostExecute, which is built without a Locale.
 */
@SuppressLint("SimpleDateFormat")
public class ActiveDeviceTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private WebView webView;
    private ProgressDialog progressDialog;
    private int requestCode;

    /**
     * Set by doInBackground from the server's error text or from an exception message, and shown
     * in the failure dialog; it can be null when the exception has no message.
     */
    private String errMsg;
    /**
     * Static, so it is shared by every task in the process and starts at 0 only once per process.
     * Each live-check callback increments it and uses it as a file name prefix, so a second check
     * in the same minute folder writes "2bestface.jpg" rather than overwriting "1bestface.jpg".
     */
    private static int count = 0;

    /**
     * The constructors fill part of the request and onPreExecute fills the rest, all before
     * doInBackground serializes it.
     */
    private ActiveDeviceRequest request;
    /**
     * Replaced by the parsed server reply in doInBackground; if posting throws, the empty object
     * from the private constructor remains.
     */
    private ActiveDeviceResponse response;

    /**
     * Both public constructors chain here through this(), so request and response are never null
     * when the task runs.
     */
    private ActiveDeviceTask() {
        request = new ActiveDeviceRequest();
        response = new ActiveDeviceResponse();
    }

    /**
     * Personal constructor: enterprise info stays unset, so onPreExecute sends a personal request.
     */
    public ActiveDeviceTask(Context context, WebView webView, UserInfo userInfo,
                            int requestCode) {
        this();
        this.context = context;
        this.webView = webView;
        this.requestCode = requestCode;
        request.setUserInfo(userInfo);
    }

    /**
     * Enterprise constructor: because the enterprise branch in onPostExecute writes second, the
     * stored user name ends up as the enterprise name.
     */
    public ActiveDeviceTask(Context context, WebView webView, UserInfo userInfo,
                            EnterpriseInfo enterpriseInfo, int requestCode) {
        this();
        this.context = context;
        this.webView = webView;
        this.requestCode = requestCode;
        request.setEnterpriseInfo(enterpriseInfo);
        request.setUserInfo(userInfo);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the background work; onPostExecute closes this dialog on
        // both outcomes.
        progressDialog = DialogUtils.showProcessDialog(context, "请稍候...");
        request.setAppId(DeviceStore.getCipherInfo(context, "KEY_APP_ID"));
        request.setDeviceInfo(AndroidUtils.getDeviceInfo(context));
        // The user type follows only from whether enterprise info was set, which only the
        // enterprise constructor does; the other constructor always sends a personal request.
        request.setUserType((request.getEnterpriseInfo() != null ? "ENTERPRISE" : "PERSONAL"));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Sends the request as JSON and overwrites the response field with the parsed reply.
            response = HTTPUtils.postRequest("m2/activedevice", JSONUtils.Object2JSON(request),
                    ActiveDeviceResponse.class);
            // The code is compared case-insensitively with "0", and any other value counts as
            // failure; a null code would throw inside the try and end in the catch branch.
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                errMsg = response.getErrMsg();
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DialogUtils.closeProcessDialog(progressDialog);
        if (result) {

            String appPolicy = response.getAppPolicy();
            // The MSSP id becomes the suffix of per-identity keys; ActiveUserTask reads
            // APP_POLICY, the MSSP id and the token back with these same keys.
            DeviceStore.setCipherInfo(context, "APP_POLICY", appPolicy);
            DeviceStore.setCipherInfo(context, "KEY_MSSP_ID", response.getMsspID());
            DeviceStore.setCipherInfo(context, "KEY_ACCESS_TOKEN" + response.getMsspID(), response.getAccessToken());

            if (request.getUserInfo() != null) {
                DeviceStore.setCipherInfo(context, "KEY_USER_NAME" + response.getMsspID(), request.getUserInfo().getName());
            }
            // Both branches write the same key, so when both infos are present the enterprise name
            // wins.
            if (request.getEnterpriseInfo() != null) {
                DeviceStore.setCipherInfo(context, "KEY_USER_NAME" + response.getMsspID(), request.getEnterpriseInfo().getNAME());
            }

            // Parses the same policy JSON that was just stored.
            AppPolicy appPolicyInfo = JSONUtils.JSON2Object(appPolicy, AppPolicy.class);
            if (appPolicyInfo.isMobileLiveCheck()) {
                // When the camera is unusable, the method shows an error and returns without
                // calling the bridge or reporting back.
                if (!AndroidUtils.cameraIsCanUse()) {
                    AndroidUtils.showCameraErr(context);
                    return;
                }
                // The response, access token included, is kept in cipher storage because this
                // method returns before the signing bridge is called; the live check result is
                // handled later, outside this task.
                DeviceStore.setCipherInfo(context, "TMP_AUTHCODE_RESPONSE", JSONUtils.Object2JSON(response));
                // The policy lists actions as integers separated by semicolons, e.g. "700;701"
                // becomes [700, 701]; each piece must parse as an int, and the parsing below does
                // not catch errors.
                String[] actions = appPolicyInfo.getLiveCheckAction().split(";");
                // The ten-digit pattern holds two digits each for year, month, day, hour and
                // minute, so callbacks within the same minute share one folder.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
                // Saves the best face image and the per-action images of the live check
                ResultCallBack resultCallBack = new ResultCallBack() {
                    @Override
                    public void result(boolean isSuccess, boolean isBack, String errorMes, double score, int liveType, byte[] bestFaceImage, HashMap<Integer, byte[]> images) {
                        // The folder name is taken when the callback runs, not when the check
                        // starts.
                        String fileName = sdf.format(new Date());
                        String rootPath = context.getFilesDir().getAbsolutePath()
                                + File.separator + "cloudwalk" + File.separator + fileName;
                        FileUtil.mkDir(rootPath);
                        // Incremented before any write, so the first callback in a process uses
                        // prefix 1.
                        count++;
                        if (bestFaceImage != null && bestFaceImage.length > 0) {
                            FileUtil.writeByteArrayToFile(bestFaceImage, rootPath + "/" + count
                                    + "bestface.jpg");
                            // Only the latest best-face path is kept in plain storage; each later
                            // check replaces it.
                            DeviceStore.setPlainInfo(context, "KEY_LIVE_CHECK_BEST_IMG", rootPath + "/" + count
                                    + "bestface.jpg");
                        }
                        if (images != null && images.size() > 0) {
                            Iterator<Map.Entry<Integer, byte[]>> iterator = images.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<Integer, byte[]> actionImg = iterator.next();
                                int action = actionImg.getKey();
                                byte[] b = actionImg.getValue();
                                String imageName = null;
                                // Action keys 700 to 705 select the file names for mouth, eye,
                                // head up, head down, head left and head right.
                                switch (action) {
                                    case 700:
                                        imageName = "/" + count + "mouth.jpg";
                                        break;
                                    case 701:
                                        imageName = "/" + count + "eye.jpg";
                                        break;
                                    case 702:
                                        imageName = "/" + count + "headup.jpg";
                                        break;
                                    case 703:
                                        imageName = "/" + count + "headdown.jpg";
                                        break;
                                    case 704:
                                        imageName = "/" + count + "headleft.jpg";
                                        break;
                                    case 705:
                                        imageName = "/" + count + "headright.jpg";
                                        break;
                                    default:
                                        break;
                                }
                                FileUtil.writeByteArrayToFile(b, rootPath + imageName);

                            }
                        }
                    }
                };
                // Builds the integer action list that setLives takes.
                ArrayList<Integer> actionList = new ArrayList<>();
                for (int i = 0; i < actions.length; i++) {
                    actionList.add(Integer.parseInt(actions[i]));
                }

                // The context must be an Activity for this cast; the live-check screen is started
                // for a result with request code 200003.
                new Bulider()
                        .setLicence("YOUR_LIVE_CHECK_LICENCE")
                        .isResultPage(true)
                        .setLives(actionList, 3, true, true, 2)
                        .setResultCallBack(resultCallBack)
                        .startActivity((Activity) context, LiveActivity.class, 200003);
                // Returning here means the bridge call below runs only when no live check is
                // required.
                return;
            }

            // The signing bridge receives the whole response as JSON through the
            // "setRegwithAuthCodeResponse" call.
            SignetFactory factory = new SignetFactory(context, webView);
            factory.invoke("setRegwithAuthCodeResponse", JSONUtils.Object2JSON(response));
        } else {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                    CommonSigner signer = new CommonSigner(context);
                    // The error code "E0006" is reported with the request code given at
                    // construction.
                    signer.msspBack("", "", "", "E0006", requestCode);
                }
            };

            // This cast also requires the context to be an Activity.
            DialogUtils.showMsg((Activity) context, "提示", errMsg,
                    "关闭", listener);
        }
        super.onPostExecute(result);
    }

}
