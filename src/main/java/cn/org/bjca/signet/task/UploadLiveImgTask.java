/*
 * Uploads the best frame saved by the liveness check so the service can compare it, then resumes
 * registration. The background step reads the stored image path and prepares the image with
 * ImgUtil using a 1600 by 1600 limit and RGB_565. It turns the image by the degree read from the
 * file, compresses it to JPEG at quality 70 and base64-encodes it. It then posts the result with
 * the token. On success, a previously stored auth-code response is handed to SignetFactory, and on
 * failure a closable dialog shows the error.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.ocr.utils.ImgUtil;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;
import cn.org.bjca.signet.helper.protocol.UploadLiveImgRequest;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.invoke.SignetFactory;

public class UploadLiveImgTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    //进度条
    private ProgressDialog pDialog;
    //token
    private String token;

    //错误信息
    private String errMsg;

    /**
     * Passed to SignetFactory, so that the resumed registration step works on the same WebView.
     */
    private WebView contentWebView;

    public UploadLiveImgTask(WebView webView, Context context, String token) {
        this.contentWebView = webView;
        this.mContext = context;
        this.token = token;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = DialogUtils.showProcessDialog(mContext, "图片比对中,请稍候...");
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        // The image preparation sits outside the try, so only the request and its reply check are
        // covered by the catch below.
        String filePath = DeviceStore.getPlainInfo(mContext, "KEY_LIVE_CHECK_BEST_IMG");
        Bitmap bitmap = ImgUtil.zoomPic(filePath, 1600, 1600, Bitmap.Config.RGB_565);
        int degree = ImgUtil.readPictureDegree(filePath);
        bitmap = ImgUtil.rotaingImageView(degree, bitmap);
        // JPEG quality 70, on Android's 0–100 scale, trades size for detail before the base64
        // step.
        byte[] bit = ImgUtil.bitmapToByte(bitmap, Bitmap.CompressFormat.JPEG, 70);
        final String base64code = StringUtils.base64Encode(bit);
        UploadLiveImgRequest request = new UploadLiveImgRequest();
        request.setImage(base64code);
        request.setAccessToken(token);
        try {
            MSSPResponseBase response = HTTPUtils.postRequest("m2/uploadliveimage", request, MSSPResponseBase.class);
            // The comparison with "0" ignores case. Any other code keeps the service's message for
            // the dialog.
            if (response.getErrCode().equalsIgnoreCase("0")) {
                return true;
            } else {
                errMsg = response.getErrMsg();
                return false;
            }

        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        DialogUtils.closeProcessDialog(pDialog);
        if (result) {
            // The stored response was saved under "TMP_AUTHCODE_RESPONSE" in an earlier step and
            // is only replayed here once the image has been accepted.
            String responseStr = DeviceStore.getCipherInfo(mContext, "TMP_AUTHCODE_RESPONSE");
            SignetFactory signetFactory = new SignetFactory(mContext, contentWebView);
            // The step is selected by its method-name string, "setRegwithAuthCodeResponse", with
            // the stored response as its argument.
            signetFactory.invoke("setRegwithAuthCodeResponse", responseStr);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                }
            };
            // The context must be an Activity for this cast. Closing the dialog only dismisses it.
            DialogUtils.showMsg((Activity) mContext, "提示", errMsg, "确认", listener);
        }
        super.onPostExecute(result);
    }
}
