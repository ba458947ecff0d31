/*
 * Static helpers that open the signing SDK's doctor home page and sign a recipe. Both calls pass
 * the shared CA_CLIENTID.
 */
package com.zenvoria.frame.ca;

import android.app.Activity;
import android.widget.Toast;

import cn.org.bjca.sdk.core.kit.BJCASDK;
import cn.org.bjca.sdk.core.values.ConstantParams;

public class YWQHelper {
public static String CA_CLIENTID = "YOUR_CA_CLIENT_ID";

/**
 * 调用'医网签'home页
 */
public static void doctorPageHome(Activity context) {
    BJCASDK.getInstance().startDoctor(context, CA_CLIENTID);
}

/**
 * 调用签名
 */
public static void signRecipe(Activity context, String recipeId) {
    int flag = BJCASDK.getInstance().signRecipe(context, CA_CLIENTID, recipeId);

    // A zero result shows nothing. Each recognised non-zero code is shown as a long toast with its
    // message, and an unlisted code leaves the toast text empty.
    if (flag != 0) {
        String content = "";
        if (flag == 1001) {
            content = "'医网签'签名错误,证书不存在!";
        } else if (flag == 1002) {
            content = "'医网签'签名错误,签章不存在!";
        } else if (flag == 1003) {
            content = "'医网签'签名错误,参数为空!";
        } else if (flag == 1004) {
            content = "'医网签'签名错误,程序运行缺少权限!";
        } else if (flag == 1005) {
            content = "'医网签'签名错误,签章不存在!";
        } else if (flag == 1006) {
            content = "'医网签'签名错误,批量签名数量错误--不能大于100条!";
        } else if (flag == ConstantParams.QR_ANALYZE_ERROR) {
            content = "'医网签'签名错误,当前二维码业务医网签无法处理!";
        }
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }
}
}
