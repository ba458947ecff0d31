/*
 * Activates the user and obtains coordinated certificates in two server round trips.
 * doInBackground reads the MSSP id and token that device activation saved, encrypts the PIN,
 * builds certificate parameters for each "COORDINATION" policy in the stored APP_POLICY, and posts
 * them to "m2/useractive". If that succeeds, it signs each returned to-be-signed request with a
 * temporary key chosen by algorithm and sign type, wraps it as a P10, and posts all P10s to
 * "m2/reqcert". onPostExecute then stores the certificates, adds the identity to the user list,
 * moves the temporary keys to permanent keys and clears them, and starts UserAutoLoginTask. On
 * failure, it shows the error with a close button that reports "E0006".
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.mssp.clientalg.util.SymKeyUtil;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.core.Signet;
import cn.org.bjca.signet.helper.bean.AppPolicy;
import cn.org.bjca.signet.helper.bean.CertPolicy;
import cn.org.bjca.signet.helper.params.ParamActiveUser;
import cn.org.bjca.signet.helper.params.ParamUserRef;
import cn.org.bjca.signet.helper.params.RSAP10ParamBean;
import cn.org.bjca.signet.helper.params.SM2P10ParamBean;
import cn.org.bjca.signet.helper.protocol.ActiveUserRequest;
import cn.org.bjca.signet.helper.protocol.ActiveUserResponse;
import cn.org.bjca.signet.helper.protocol.UserReqCertRequest2;
import cn.org.bjca.signet.helper.protocol.UserReqCertResponse2;
import cn.org.bjca.signet.helper.utils.CertUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.sdk.SignetSDKInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActiveUserTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private ParamActiveUser paramBean;
    private ProgressDialog pDialog;

    private ActiveUserRequest activeUserRequest;
    private ActiveUserResponse activeUserResponse;
    private UserReqCertRequest2 userReqCertRequest;
    private UserReqCertResponse2 userReqCertResponse;
    /**
     * Loaded in doInBackground and walked again in onPostExecute, so certificates are stored for
     * the same policies whose P10s were sent.
     */
    private List<CertPolicy> certPolicyList;

    /**
     * Taken from paramBean in the background; onPostExecute saves the PIN as KEY_TMP_PIN when the
     * no-cert flag is set.
     */
    private String pin;
    private String otp;
    /**
     * Read from DeviceStore in doInBackground; onPostExecute declares a local msspID read through
     * Signet, but it passes this field to UserAutoLoginTask.
     */
    private String msspID;
    private String token;

    private String errMsg;

    /**
     * Created in doInBackground and reused in onPostExecute for the certificate and key
     * properties.
     */
    private Signet isign;

    private int intentRequestCode;

    private ActiveUserTask() {
    }

    public ActiveUserTask(Context context, ParamActiveUser paramBean, int intentRequestCode) {
        this.context = context;
        this.paramBean = paramBean;
        this.intentRequestCode = intentRequestCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = DialogUtils.showProcessDialog(context, "证书申请中,请稍候...");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        isign = new Signet(context);
        pin = paramBean.getPinOne();
        otp = paramBean.getOtp();
        msspID = DeviceStore.getCipherInfo(context, "KEY_MSSP_ID");
        // The token key uses the MSSP id as its suffix, the same key ActiveDeviceTask writes.
        token = DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID);
        String encPin4Back = "";
        // An empty PIN, or an encryption failure, leaves encPin4Back as "", and the request is
        // still sent.
        if (!StringUtils.isEmpty(pin)) {
            try {
                encPin4Back = SymKeyUtil.encPin(pin);
            } catch (Exception e) {
                encPin4Back = "";
            }
        }

        activeUserRequest = new ActiveUserRequest();
        activeUserRequest.setAccessToken(token);
        activeUserRequest.setEncPin4Back(encPin4Back);

        HashMap<String, String> certParams = new HashMap<String, String>();
        // APP_POLICY is the JSON that device activation saved; only its certificate policies are
        // used here.
        certPolicyList = JSONUtils.JSON2Object(
                DeviceStore.getCipherInfo(context, "APP_POLICY"),
                AppPolicy.class).getCertPolicys();
        // Each COORDINATION policy adds its entries to the shared certParams map in place; other
        // generation types add nothing.
        for (CertPolicy certPolicy : certPolicyList) {
            if (certPolicy.getCertGenType().equalsIgnoreCase("COORDINATION")) {
                CertUtils.genParamsWithPolicy(context, otp, pin, msspID, certParams, certPolicy);
            }
        }
        activeUserRequest.setCertParams(certParams);
        try {
            activeUserResponse = HTTPUtils.postRequest("m2/useractive",
                    JSONUtils.Object2JSON(activeUserRequest), ActiveUserResponse.class);
            if (activeUserResponse.getErrCode().equalsIgnoreCase("0")) {
                /**
                 * 使用证书生成p10结构返回服务端，并进行服务端签名
                 */
                String tempLoginRandom = isign.getProperty("TEMP_KEY_LOGIN_RANDOM" + msspID);
                Map<String, String> p10Map = new HashMap<String, String>();
                // Holds one JSON string per policy id; each is parsed into the RSA or SM2 P10
                // parameter bean.
                Map tbsCerts = activeUserResponse.getUserActiveResult();
                for (CertPolicy certPolicy : certPolicyList) {
                    // Stays "" when the PIN policy is neither "USE_PIN" nor "NO_PIN".
                    String keyPin = "";
                    if (certPolicy.getCertGenType().equalsIgnoreCase("COORDINATION")) {
                        // Four branches pick the temporary key by algorithm and sign type; e.g.
                        // RSA with AUTH and NO_PIN uses "TEMP_KEY_LOGIN_RSA" plus the MSSP id,
                        // unlocked with tempLoginRandom.
                        if (certPolicy.getAlgoPolicy().equalsIgnoreCase("RSA")) {
                            if (certPolicy.getSignType().equalsIgnoreCase("SIGN")) {
                                if (certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
                                    keyPin = pin;
                                } else if (certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
                                    keyPin = tempLoginRandom;
                                }
                                RSAP10ParamBean tbsCert = JSONUtils.JSON2Object(
                                        (String) tbsCerts.get(certPolicy.getId()), RSAP10ParamBean.class);
                                // The value clientSign returns is passed to GenerateP10 with the
                                // same algorithm and TBS request.
                                String random = isign.clientSign("TEMP_KEY_SIGN_RSA" + msspID, keyPin,
                                        tbsCert.getRsaSignAlg(), "TEXT", tbsCert.getRsaTBSCertReq(),
                                        tbsCert.getRsaServerSign(), tbsCert.getRsaPubKey());
                                String p10 = isign.GenerateP10(tbsCert.getRsaSignAlg(), tbsCert.getRsaTBSCertReq(), random);
                                // Keyed by policy id, the same id used to read each certificate
                                // from the reqcert reply in onPostExecute.
                                p10Map.put(certPolicy.getId(), p10);
                            } else if (certPolicy.getSignType().equalsIgnoreCase("AUTH")) {
                                if (certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
                                    keyPin = pin;
                                } else if (certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
                                    keyPin = tempLoginRandom;
                                }
                                RSAP10ParamBean tbsCert = JSONUtils.JSON2Object(
                                        (String) tbsCerts.get(certPolicy.getId()), RSAP10ParamBean.class);
                                String random = isign.clientSign("TEMP_KEY_LOGIN_RSA" + msspID, keyPin,
                                        tbsCert.getRsaSignAlg(), "TEXT", tbsCert.getRsaTBSCertReq(),
                                        tbsCert.getRsaServerSign(), tbsCert.getRsaPubKey());
                                String p10 = isign.GenerateP10(tbsCert.getRsaSignAlg(), tbsCert.getRsaTBSCertReq(), random);
                                p10Map.put(certPolicy.getId(), p10);
                            }
                        } else if (certPolicy.getAlgoPolicy().equalsIgnoreCase("SM2")) {
                            if (certPolicy.getSignType().equalsIgnoreCase("SIGN")) {
                                if (certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
                                    keyPin = pin;
                                } else if (certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
                                    keyPin = tempLoginRandom;
                                }

                                // The SM2 branches fix the algorithm to "sm2" and use the server's
                                // SM2 public key fields.
                                SM2P10ParamBean tbsCert = JSONUtils.JSON2Object(
                                        (String) tbsCerts.get(certPolicy.getId()), SM2P10ParamBean.class);
                                String random = isign.clientSign("TEMP_KEY_SIGN_SM2" + msspID, keyPin,
                                        "sm2", "TEXT", tbsCert.getSm2TBSCertReq(),
                                        tbsCert.getSm2ServerSign(), tbsCert.getSm2ServerPubKey());
                                String p10 = isign.GenerateP10("sm2", tbsCert.getSm2TBSCertReq(), random);
                                p10Map.put(certPolicy.getId(), p10);
                            } else if (certPolicy.getSignType().equalsIgnoreCase("AUTH")) {
                                if (certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
                                    keyPin = pin;
                                } else if (certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
                                    keyPin = tempLoginRandom;
                                }
                                SM2P10ParamBean tbsCert = JSONUtils.JSON2Object(
                                        (String) tbsCerts.get(certPolicy.getId()), SM2P10ParamBean.class);
                                String random = isign.clientSign("TEMP_KEY_LOGIN_SM2" + msspID, keyPin,
                                        "sm2", "TEXT", tbsCert.getSm2TBSCertReq(),
                                        tbsCert.getSm2ServerSign(), tbsCert.getSm2ServerPubKey());
                                String p10 = isign.GenerateP10("sm2", tbsCert.getSm2TBSCertReq(), random);
                                p10Map.put(certPolicy.getId(), p10);
                            }
                        }
                    }
                }

                // The second request is sent as version "2.0" with the token read through Signet
                // rather than the token field.
                userReqCertRequest = new UserReqCertRequest2();
                userReqCertRequest.setVersion("2.0");
                userReqCertRequest.setAccessToken(isign.getProperty("KEY_ACCESS_TOKEN" + msspID));
                userReqCertRequest.setP10Map(p10Map);
                userReqCertResponse = HTTPUtils.postRequest("m2/reqcert",
                        JSONUtils.Object2JSON(userReqCertRequest), UserReqCertResponse2.class);
                // Uses the same rule as the first call: only "0" counts as success.
                if (!userReqCertResponse.getErrCode().equalsIgnoreCase("0")) {
                    errMsg = userReqCertResponse.getErrMsg();
                    return false;
                } else {
                    return true;
                }
            } else {
                errMsg = activeUserResponse.getErrMsg();
                return false;
            }
        } catch (Exception e) {
            // Any exception from either call, from parsing or from signing ends here, with its
            // message shown later.
            errMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DialogUtils.closeProcessDialog(pDialog);
        if (result) {
            // Certificates are keyed by policy id, matching the keys of p10Map.
            Map certs = userReqCertResponse.getCerts();
            // This local variable hides the field for the rest of the success branch and keys all
            // the storage below.
            String msspID = isign.getProperty("KEY_MSSP_ID");
            for (CertPolicy certPolicy : certPolicyList) {
                if (certPolicy.getCertGenType().equalsIgnoreCase("COORDINATION")) {
                    if (certPolicy.getAlgoPolicy().equalsIgnoreCase("RSA")) {
                        if (certPolicy.getSignType().equalsIgnoreCase("SIGN")) {
                            // Each certificate is stored under a key for its algorithm and type,
                            // with the MSSP id as suffix, e.g. "RSA_SIGN_CERT" plus the id.
                            isign.setProperty("RSA_SIGN_CERT" + msspID, (String) certs.get(certPolicy.getId()));
                        } else if (certPolicy.getSignType().equalsIgnoreCase("AUTH")) {
                            isign.setProperty("RSA_LOGIN_CERT" + msspID, (String) certs.get(certPolicy.getId()));
                        }
                    } else if (certPolicy.getAlgoPolicy().equalsIgnoreCase("SM2")) {
                        if (certPolicy.getSignType().equalsIgnoreCase("SIGN")) {
                            isign.setProperty("SM2_SIGN_CERT" + msspID, (String) certs.get(certPolicy.getId()));
                        } else if (certPolicy.getSignType().equalsIgnoreCase("AUTH")) {
                            isign.setProperty("SM2_LOGIN_CERT" + msspID, (String) certs.get(certPolicy.getId()));
                        }
                    }
                }
            }

            String name = "";
            // For ids beginning with "ENA_", the display name is the CN of the stored RSA signing
            // certificate; for others, it is the name saved during device activation.
            if (msspID.startsWith("ENA_")) {
                name = (String) SignetSDKInstance.getInstance(DeviceStore.getCipherInfo(context, "KEY_APP_ID"))
                        .analyzeCert(isign.getProperty("RSA_SIGN_CERT" + msspID)).get("CN");
            } else {
                name = isign.getProperty("KEY_USER_NAME" + msspID);
            }

            ParamUserRef paramUserRef = new ParamUserRef();
            paramUserRef.setMsspID(msspID);
            paramUserRef.setName(name);
            // The list is a string of JSON entries joined with "&&".
            String userListOld = isign.getProperty("KEY_USER_LIST");
            String userListNew = "";
            // The id is matched as a whole JSON value, so an id inside another entry does not
            // block adding this one. Entries are joined with "&&", so an empty list starts with "&&".
            if (!userListOld.contains("\"msspID\":\"" + msspID + "\"")) {
                userListNew = userListOld + "&&" + JSONUtils.Object2JSON(paramUserRef);
                isign.setProperty("KEY_USER_LIST", userListNew);
            }

            // The temporary values are copied before the clearing below; clearing first would
            // leave the permanent keys blank.
            isign.setProperty("KEY_LOGIN_RANDOM" + msspID, isign.getProperty("TEMP_KEY_LOGIN_RANDOM" + msspID));
            isign.setProperty("KEY_SIGN_RSA" + msspID, isign.getProperty("TEMP_KEY_SIGN_RSA" + msspID));
            isign.setProperty("KEY_SIGN_SM2" + msspID, isign.getProperty("TEMP_KEY_SIGN_SM2" + msspID));
            isign.setProperty("KEY_LOGIN_RSA" + msspID, isign.getProperty("TEMP_KEY_LOGIN_RSA" + msspID));
            isign.setProperty("KEY_LOGIN_SM2" + msspID, isign.getProperty("TEMP_KEY_LOGIN_SM2" + msspID));

            // Blanks the temporary keys once they have been copied to the permanent ones.
            isign.setProperty("TEMP_KEY_LOGIN_RANDOM" + msspID, "");
            isign.setProperty("TEMP_KEY_LOGIN_RSA" + msspID, "");
            isign.setProperty("TEMP_KEY_LOGIN_SM2" + msspID, "");
            isign.setProperty("TEMP_KEY_SIGN_RSA" + msspID, "");
            isign.setProperty("TEMP_KEY_SIGN_SM2" + msspID, "");

            // When the flag equals "NO_CERT", the plain PIN is also kept under KEY_TMP_PIN.
            String noCertFlag = DeviceStore.getPlainInfo(context, "KEY_NO_CERT_FLAG");
            if (noCertFlag.equalsIgnoreCase("NO_CERT")) {
                isign.setProperty("KEY_TMP_PIN", pin);
            }
            // Auto-login continues with the field msspID and the caller's request code.
            new UserAutoLoginTask(context, this.msspID, intentRequestCode).execute((Void) null);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                    CommonSigner signer = new CommonSigner(context);
                    // Failure is reported with error code "E0006" and the request code given at
                    // construction.
                    signer.msspBack("", "", "", "E0006", intentRequestCode);
                }
            };

            // The context must be an Activity for this dialog.
            DialogUtils.showMsg((Activity) context, "提示", errMsg,
                    "关闭", listener);
        }
        super.onPostExecute(result);
    }

}
