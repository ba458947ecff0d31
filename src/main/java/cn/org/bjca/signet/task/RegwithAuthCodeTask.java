/*
 * Submits a prepared auth-code registration request to "m2/regwithauthcode" and, on success, saves
 * the returned app policy, MSSP ID, access token and name in cipher storage. The saved policy then
 * decides the next step. If it requires a mobile live check, a face live-check activity starts,
 * and its callback writes images under the app files directory. Otherwise the whole response goes
 * to the web view through SignetFactory. On failure a tip dialog shows errMsg and reports "E0004"
 * through CommonSigner.
 */
package cn.org.bjca.signet.task;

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
import cn.org.bjca.signet.helper.protocol.RegWithAuthCodeResponse;
import cn.org.bjca.signet.helper.protocol.RegwithAuthCodeRequest;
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
import java.util.Map;

/**
 * 提交授权码
 *
 */
public class RegwithAuthCodeTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private ProgressDialog progressDialog;
    private String errMsg;
    private RegwithAuthCodeRequest request;
    private RegWithAuthCodeResponse response;
    /**
     * Static, so it keeps counting across callbacks and task instances in the process; it prefixes
     * image names so files written in the same per-minute folder do not share a name.
     */
    private static int count = 0;
    private WebView webView;
    /**
     * Request code used for the failure report to msspBack.
     */
    private int requestCode;


    private RegwithAuthCodeTask() {
    }

    public RegwithAuthCodeTask(Context context, RegwithAuthCodeRequest request, WebView webView, int requestCode) {
        this.context = context;
        this.request = request;
        this.webView = webView;
        this.requestCode = requestCode;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DialogUtils.showProcessDialog(context, "请稍候...");
    }

    @Override
    protected Boolean doInBackground(Void... strings) {
        try {
            // Only error code "0" is success; otherwise the server message, or an exception's
            // message, becomes errMsg.
            response = HTTPUtils.postRequest("m2/regwithauthcode", JSONUtils.Object2JSON(request), RegWithAuthCodeResponse.class);
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                errMsg = response.getErrMsg();
                return false;
            }
            return true;
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        DialogUtils.closeProcessDialog(progressDialog);
        if (aBoolean) {

            String appPolicyBody = response.getAppPolicy();
            // Token and name keys are suffixed with the MSSP ID, the same key form
            // ReqChallengeSignIdtask uses to read the token back.
            DeviceStore.setCipherInfo(context, "APP_POLICY", appPolicyBody);
            DeviceStore.setCipherInfo(context, "KEY_MSSP_ID", response.getMsspID());
            DeviceStore.setCipherInfo(context, "KEY_ACCESS_TOKEN" + response.getMsspID(), response.getAccessToken());
            DeviceStore.setCipherInfo(context, "KEY_USER_NAME" + response.getMsspID(), response.getName());
            AppPolicy appPolicy = JSONUtils.JSON2Object(appPolicyBody, AppPolicy.class);
            if (appPolicy.isMobileLiveCheck()) {
                // Without a usable camera the task stops after an error notice; the values saved
                // above stay in storage.
                if (!AndroidUtils.cameraIsCanUse()) {
                    AndroidUtils.showCameraErr(context);
                    return;
                }
                // The response, access token included, is kept in cipher storage so the result of
                // the live-check activity can pick it up later.
                DeviceStore.setCipherInfo(context, "TMP_AUTHCODE_RESPONSE", JSONUtils.Object2JSON(response));
                // The action list is a semicolon-separated string of integers, e.g. "1;3" becomes
                // the actions [1, 3] in the loop below; each part must parse as an int.
                final String[] liveCheckAction = appPolicy.getLiveCheckAction().split(";");


                // Folder names use two-digit year, month, day, hour and minute, so callbacks
                // within one minute share a folder.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
                ResultCallBack resultCallBack = new ResultCallBack() {
                    @Override
                    public void result(boolean isSuccess, boolean isTimeOut, String errorMsg, double score, int errorCode, byte[] imageData, HashMap<Integer, byte[]> imageDatas) {
                        String folderName = context.getFilesDir().getAbsolutePath();
                        String filePathName = folderName + File.separator + "cloudwalk" + File.separator + sdf.format(new Date());
                        FileUtil.mkDir(filePathName);
                        // Incremented before naming, so the first callback in the process writes
                        // "1bestface.jpg".
                        count++;

                        if (imageData != null && imageData.length > 0) {
                            String path = new StringBuilder().append(filePathName).append("/").append(count).append("bestface").append(".jpg").toString();
                            FileUtil.writeByteArrayToFile(imageData, path);
                            // The best image's path is kept in plain storage so later steps can
                            // find the file.
                            DeviceStore.setPlainInfo(context, "KEY_LIVE_CHECK_BEST_IMG", filePathName + "/" + count + "bestface" + ".jpg");
                        }
                        if (imageDatas != null && imageDatas.size() > 0) {
                            for (Map.Entry<Integer, byte[]> entrys : imageDatas.entrySet()) {
                                String file = null;
                                // Each listed key selects the file name for its image; the name
                                // carries the current count prefix.
                                switch (entrys.getKey()) {
                                    case 700:
                                        file = "/" + count + "mouth" + ".jpg";
                                        break;
                                    case 701: {
                                        file = "/" + count + "eye" + ".jpg";
                                    }
                                    break;
                                    case 702:
                                        file = "/" + count + "headup" + ".jpg";
                                        break;
                                    case 703:
                                        file = "/" + count + "headdown" + ".jpg";
                                        break;
                                    case 704:
                                        file = "/" + count + "headleft" + ".jpg";
                                        break;
                                    case 705: {
                                        file = "/" + count + "headright" + ".jpg";

                                    }
                                    break;
                                }
                                String path = new StringBuilder().append(filePathName).append(file).toString();
                                FileUtil.writeByteArrayToFile(entrys.getValue(), path);
                            }
                        }
                    }
                };

                ArrayList<Integer> actions = new ArrayList<>();
                for (int i = 0; i < liveCheckAction.length; i++) {

                    actions.add(Integer.parseInt(liveCheckAction[i]));
                }
                // Configures the live check with the parsed actions, a result page and the
                // callback above.
                Bulider liveBulider = new Bulider()
                        .setLicence("YOUR_CLOUDWALK_LICENCE")
                        .isResultPage(true)
                        .setLives(actions, 3, true, true, 2)
                        .setResultCallBack(resultCallBack);

                // Launched from the Activity context with request code 200003, so context must be
                // an Activity.
                liveBulider.startActivity((Activity) context, LiveActivity.class, 200003);
            } else {
                // When the policy does not ask for a live check, the full response JSON is handed
                // to the web view through "setRegwithAuthCodeResponse".
                SignetFactory signetFactory = new SignetFactory(context, webView);
                signetFactory.invoke("setRegwithAuthCodeResponse", JSONUtils.Object2JSON(response));
            }

        } else {

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                    // Empty values plus "E0004" report the failed registration back under
                    // requestCode.
                    new CommonSigner(context).msspBack("", "", "", "E0004", requestCode);
                }
            };


            DialogUtils.showMsg((Activity) context, "提示", errMsg, "关闭", listener);

        }

        super.onPostExecute(aBoolean);
    }
}
