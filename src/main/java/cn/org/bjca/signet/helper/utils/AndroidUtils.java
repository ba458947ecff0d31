/*
 * Static Android helpers for the signing flows: a camera probe, name and ID-number checks per
 * document type, and WebView setup whose TLS error handler accepts a server certificate only if it
 * equals one bundled in the app assets. It also provides dialogs, lock-time text, device-info
 * assembly and toasts. The WebView handler calls getTrustCert on every SSL error, so the asset
 * files are read again each time. The dialog helpers cast their Context to Activity, so callers
 * must pass an Activity.
 */
package cn.org.bjca.signet.helper.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.org.bjca.signet.helper.bean.DeviceInfo;
import cn.org.bjca.signet.main.CommonSigner;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

@SuppressLint("JavascriptInterface")
public class AndroidUtils {


    /**
     * Probes the camera by opening it and writing its own parameters back, and any exception on
     * the way yields false. A camera that did open is released in both cases, so the probe never
     * keeps hold of the device.
     */
    public static boolean cameraIsCanUse() {
        boolean isCanUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters;
            mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            isCanUse = false;
        }
        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
                return isCanUse;
            }
        }
        return isCanUse;
    }



    //校验用户信息，空类型按身份证规则校验
    public static boolean checkUserInfo(String userName, String area, String num) {
        boolean flag = false;
        // A null area makes the String switch throw NullPointerException, and an area code not
        // listed leaves flag false.
        switch (area) {
            case "":
            case "SF":
                // Empty or SF area: the name must be 2 to 16 characters and pass isChinese, and
                // the number must be 16 or 18 characters and pass isCardID. For example, a
                // 3-character Chinese name with a valid 18-character number gives true.
                if (userName.length() <= 16 && userName.length() >= 2 && (num.length() == 18 || num.length() == 16) && StringUtils.isChinese(userName) && StringUtils.isCardID(num))
                    flag = true;
                break;
            case "JG":
                // Every other listed code checks only the name rule. num is never read there, so
                // an empty or null number still passes, while a null userName throws in any
                // branch.
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
            case "SG":
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
            case "SB":
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
            case "WZ":
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
            case "JI":
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
            case "JL":
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
            case "HZ":
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
            case "HK":
                if (userName.length() <= 16 && userName.length() >= 2 && StringUtils.isChinese(userName))
                    flag = true;
                break;
        }
        return flag;
    }

    /**
     * Turns on JavaScript, DOM storage and file/content access, but keeps file URLs from reading
     * other files or origins. It then installs a client whose only custom behaviour is certificate
     * checking on TLS errors; the start, finish and error callbacks defer to the base class.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public static void initWebView(final WebView webView, final Context mContext) {
        //设置WebChromeClient类
        webView.setWebChromeClient(new WebChromeClient());
        //配置WebSettings
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setCacheMode(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            // The page loads only when the presented certificate matches a bundled one, and every
            // other path calls cancel.
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                String[] certStrings = null;
                // A read failure leaves certStrings null, which forces cancel below instead of
                // throwing out of the callback.
                try {
                    certStrings = getTrustCert(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SslCertificate sslCert = error.getCertificate();
                Class mySSLCertificateClazz = sslCert.getClass();
                // The X509Certificate is read by reflection from a declared field named
                // mX509Certificate on the certificate's runtime class. If that field is absent or
                // unreadable, x509Certificate stays null.
                Field[] fields = mySSLCertificateClazz.getDeclaredFields();
                X509Certificate x509Certificate = null;
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    field.setAccessible(true);
                    if (field.getName().equals("mX509Certificate")) {
                        try {
                            x509Certificate = (X509Certificate) field.get(sslCert);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Stays empty when no certificate was found or encoding failed, and the next check
                // treats that as untrusted.
                String certBase64 = "";
                try {
                    if (x509Certificate != null)
                        certBase64 = StringUtils.base64Encode(x509Certificate.getEncoded());
                } catch (CertificateEncodingException e) {
                    e.printStackTrace();
                }
                if (StringUtils.isEmpty(certBase64) || certStrings == null || certStrings.length == 0) {
                    handler.cancel();
                    return;
                }
                // Matching is exact string equality, so an asset's text must be identical to what
                // base64Encode returns for the certificate bytes. A trailing newline or header
                // line in the asset prevents a match.
                for (int k = 0; k < certStrings.length; k++) {
                    if (certStrings[k].equals(certBase64)) {
                        handler.proceed();
                        return;
                    }
                }
                handler.cancel();
            }
        });

    }

    /**
     * Reads two asset files, in this order, into a two-element array of UTF-8 strings. Each file
     * is taken in one read into a buffer sized by available(). An IOException is rethrown as a new
     * IOException with no message or cause, and other exceptions become a plain Exception with
     * only the message.
     */
    public static String[] getTrustCert(Context context) throws Exception {
        String[] certBase64s;
        String[] certNames = {"servercert.cer", "signet2048.cer"};
        certBase64s = new String[certNames.length];
        AssetManager assets = context.getResources().getAssets();
        for (int i = 0; i < certNames.length; i++) {
            InputStream trustCertIs;
            try {
                trustCertIs = assets.open(certNames[i]);
                byte[] buffer = new byte[trustCertIs.available()];
                trustCertIs.read(buffer);
                certBase64s[i] = new String(buffer, "UTF-8");
            } catch (IOException e) {
                throw new IOException();
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
            trustCertIs.close();
        }

        return certBase64s;
    }

    /**
     * Confirming closes the dialog and reports back through msspBack with empty strings, code
     * E0006 and the caller's request code. Continuing only closes the dialog.
     */
    public static void showConfirmIDBackDlg(final Context mContext, final WebView webView, final int mRequestCode) {
        DialogUtils.showMsg((Activity) mContext, "提示", "信息未填写完整,退出后需重新上传", "确认退出",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DialogUtils.closeSelectWindow();
                        new CommonSigner(mContext).msspBack("", "", "", "E0006", mRequestCode);

                    }
                }, "继续填写", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DialogUtils.closeSelectWindow();
                    }
                });
    }

    /**
     * The close button dismisses the tip window, then sets result code 303 on the Activity and
     * finishes it.
     */
    public static void showCameraErr(final Context mContext) {
        View.OnClickListener onDlgBtnClick = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                DialogUtils.closeTipWindow();
                ((Activity) mContext).setResult(303);
                ((Activity) mContext).finish();
            }
        };
        DialogUtils.showMsg((Activity) mContext, "提示", "摄像头不可用,请在设置中开启摄像头权限\n", "关闭", onDlgBtnClick);
    }

    /**
     * Formats seconds in whole units by integer division: 7200 gives 2小时, 3600 gives 1小时, 90 gives
     * 1分钟, 45 gives 45秒, and a negative value such as -5 gives -5秒.
     */
    public static String showLockTime(long unlockTime) {
        if (unlockTime >= 3600) {
            return String.valueOf(unlockTime / 3600) + "小时";
        } else if (unlockTime >= 60 && unlockTime <= 3600) {
            return String.valueOf(unlockTime / 60) + "分钟";
        } else {
            return String.valueOf(unlockTime) + "秒";
        }
    }

    /**
     * The device id is stored with YWQ_SDK appended, and the app version is fixed to YWQ_SDK.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.setImei(DeviceInfoUtils.getDeviceId(context)+"YWQ_SDK");
        info.setImsi(DeviceInfoUtils.getMobile(context));
        info.setOsVersion(DeviceInfoUtils.getOSVersion());
        info.setDeviceName(DeviceInfoUtils.getName());
        info.setWifiSSID(DeviceInfoUtils.getWifiSSID(context));
        info.setWifiSSID("");
        info.setAppVersion("YWQ_SDK");

        return info;
    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread, so both toast helpers
     * must be called from there.
     */
    public static void showLongToast(Context context, String  str){
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String  str){
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }
}
