// Stand-in for the live-check SDK's builder: it keeps the licence and the callback for LiveActivity
// and starts it for a result.
package cn.org.bjca.ocr.core;

import android.app.Activity;
import android.content.Intent;

import cn.org.bjca.ocr.callback.ResultCallBack;

import java.util.ArrayList;

public class Bulider {
    static String licence;
    static ResultCallBack resultCallBack;

    public Bulider setLicence(String licence) {
        Bulider.licence = licence;
        return this;
    }

    public Bulider isResultPage(boolean resultPage) {
        return this;
    }

    public Bulider setLives(ArrayList<Integer> actions, int actionCount, boolean random, boolean voice, int level) {
        return this;
    }

    public Bulider setResultCallBack(ResultCallBack callBack) {
        resultCallBack = callBack;
        return this;
    }

    public void startActivity(Activity activity, Class<?> cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }
}
