/*
 * Fetches the current user's certificate validity dates and caches them in CertPrefs. checkCert2
 * returns early when there is no clientId or no stored msspId. It sends a request only while no
 * startDate is stored, so dates that are already saved are not refreshed here. On a successful
 * reply the start and end dates are reformatted and saved as startDate and endDate.
 */
package cn.org.bjca.sdk.core.manage;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.sdk.core.inner.beans.NetBean;
import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.sdk.core.utils.network.HttpAsyncTask;
import cn.org.bjca.sdk.core.utils.network.HttpResultListener;
import cn.org.bjca.sdk.core.utils.network.entity.HttpResultEntity;
import cn.org.bjca.sdk.core.values.DoctorUrl;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 有效期获取
 */
public final class CertValidity {

    public static void checkCert2(final Context context, final String clientId) {
        if ((TextUtils.isEmpty(clientId)) || (TextUtils.isEmpty(CertPrefs.getString("msspId")))){
            return;
        }
        //保存的startDate
        String startDate = CertPrefs.getString("startDate");
        String openId = CertStore.getInstance(context).getOpenId();
        // Once a startDate is saved, later calls stop after this check.
        if (TextUtils.isEmpty(startDate)){
            DoctorUrl instance = DoctorUrl.getInstance(context);
            String userInfoUrl = instance.getUserInfo();
            Map<String, String> params = new HashMap<>();
            params.put("openId", openId);
            params.put("clientId", clientId);
            // Sends openId and clientId to the DoctorUrl user-info address; the listener below
            // handles the reply.
            new HttpAsyncTask(0, userInfoUrl,
                    params, new HttpResultListener() {
                @Override
                public void onSuccess(HttpResultEntity resultEntity) {
                    String content = resultEntity.getContent();
                    NetBean bean = new Gson().fromJson(content, NetBean.class);
                    // Dates are stored only when bean.check() passes and the reply carries data;
                    // otherwise nothing is saved and the next call requests again.
                    if (bean.check()) {
                        if (bean.getData() != null) {
                            String start = bean.getData().getStartDate();
                            String end = bean.getData().getEndDate();
                            String startDate = formatDate(start);
                            String endDate = formatDate(end);
                            CertPrefs.putString("startDate", startDate);
                            CertPrefs.putString("endDate", endDate);
                        }
                    }
                }

                @Override
                public void onFailure(HttpResultEntity resultEntity) {
                    // A failure is only logged; with no startDate stored, a later call tries
                    // again.
                    Logs.e("checkCert()" + resultEntity.getContent());
                }
            }).execute();
        }
    }

    private static String formatDate(String date) {
        String value = null;
        if (!TextUtils.isEmpty(date)){
            // Takes characters 0–3, 5–6 and 8–9 and drops the separators at 4 and 7, so YYYY-MM-DD
            // becomes YYYY年MM月DD日. Non-empty input shorter than ten characters throws
            // StringIndexOutOfBoundsException; empty or null input returns null.
            value  = date.substring(0, 4) + "年" + date.substring(5, 7) + "月" +
                    date.substring(8, 10) + "日";
        }
        return value;
    }

}
